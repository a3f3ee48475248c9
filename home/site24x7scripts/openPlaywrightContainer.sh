#!/bin/sh
# Stands in for starting the Playwright browser container (image playwright-server), which needs a
# docker engine and the image, neither of which can be had here. websitedefacement.PlaywrightContainerManager
# calls
#   openPlaywrightContainer.sh <port> <image> <monitor type>
# waits for <port> to be taken and sends each request to ws://127.0.0.1:<port>/. The container's
# program is stood in for by standin.playwright.PlaywrightContainerStandIn, started here in the
# background with the java and class path (or CLASSPATH) of the calling agent: it runs the node
# scripts of the local routes on this machine and ends when the agent has ended. The folders the
# container shares with the agent, WebsiteDefacement/temp_response and HeaderScan/temp_response,
# are made here. The image name and monitor type are not used. Its output goes to
# logs/playwrightContainer_<port>.txt.
port="$1"
home=$(cd "$(dirname "$0")/.." && pwd)
java=$(readlink "/proc/$PPID/exe")
cp=$(tr '\0' '\n' < "/proc/$PPID/cmdline" | sed -n '/^\(-cp\|-classpath\|--class-path\|-jar\)$/{n;p;q;}')

mkdir -p "$home/WebsiteDefacement/temp_response" "$home/HeaderScan/temp_response" "$home/logs"
"$java" -Deum.home="$home" ${cp:+-cp "$cp"} standin.playwright.PlaywrightContainerStandIn "$port" "$PPID" \
    >> "$home/logs/playwrightContainer_$port.txt" 2>&1 < /dev/null &
echo "Playwright container stand-in starting on port $port"
