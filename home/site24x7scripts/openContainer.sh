#!/bin/sh
# Stands in for starting a container of the browser image (docker-wpa-rbm*), which needs a docker
# engine and the image, neither of which can be had here. wpa.DockerDriver calls
#   openContainer.sh <port> <image> [--add-host ...]
# and then talks to the container's program on <port> over loopback. That program,
# com.calvodex.eum.firefox.DockerAgent, is started on this machine instead, in the background, with
# the java, class path (or CLASSPATH) and probe mode of the calling agent, Debian's chromium and a
# virtual display (xvfb-run).
# As in the image it finds its folders at /logfiles (the agent's RealBrowser/ScreenShots, where the
# results are handed over), /script, /selLogs, /chromeDriverLoc and /chromeExt: it runs in its own
# mount namespace (unshare) with those bound there. The image name and extra hosts are not used.
# The program ends itself when idle; its output goes to logs/dockerAgent_<port>.txt.
port="$1"
home=$(cd "$(dirname "$0")/.." && pwd)
java=$(readlink "/proc/$PPID/exe")
cp=$(tr '\0' '\n' < "/proc/$PPID/cmdline" | sed -n '/^\(-cp\|-classpath\|--class-path\|-jar\)$/{n;p;q;}')
probe=$(tr '\0' '\n' < "/proc/$PPID/cmdline" | sed -n 's/^-Dagent\.probe=//p')

[ -f "$home/chromeExt/rbmchromeextn.crx" ] || (cd "$home/chromeExt/rbmchromeextn" && "$(dirname "$java")/jar" cfM ../rbmchromeextn.crx .)
mkdir -p /logfiles /script /selLogs /chromeDriverLoc /chromeExt "$home/RealBrowser/ScreenShots" "$home/RealBrowser/scripts" "$home/logs" "$home/chromeExt"
unshare --mount --propagation private sh -c '
    mount --bind "$1/RealBrowser/ScreenShots" /logfiles && mount --bind "$1/RealBrowser/scripts" /script &&
    mount --bind "$1/logs" /selLogs && mount --bind /usr/bin /chromeDriverLoc && mount --bind "$1/chromeExt" /chromeExt || exit 1
    shift
    exec xvfb-run -a "$@"' openContainer "$home" \
    "$java" -Deum.home="$home" -Dwebnms.rootdir="$home" -Dpython.path="$home/RealBrowser/scripts" -Dagent.probe="${probe:-false}" ${cp:+-cp "$cp"} \
    com.calvodex.eum.firefox.DockerAgent "$port" \
    >> "$home/logs/dockerAgent_$port.txt" 2>&1 < /dev/null &
echo "DockerAgent starting on port $port"
