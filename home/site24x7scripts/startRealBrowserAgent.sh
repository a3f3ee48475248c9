#!/bin/sh
# Starts the real-browser agent, com.calvodex.eum.realbrowser.agent.RealBrowserAgent: the second
# JVM that takes the browser monitors from the agent's QueueManager over loopback
# (realBrowserPort of conf/geckoprops.conf, 9595). It runs with the java and the class path (or
# CLASSPATH) of the agent that calls this script, as the browser agent of an on-premise poller
# (-DisRProbe=true, as conf/resource.config says RESOURCE_TYPE=PROBE); its output goes to
# logs/realBrowserAgent.txt, and it ends when that agent ends.
# Arguments: [javaAgent] [killRealBrowserAgent]; killRealBrowserAgent first stops the browser
# agent this script started before.
home=$(cd "$(dirname "$0")/.." && pwd)
agent=$PPID
pidfile="$home/temp/realBrowserAgent.pid"
java=$(readlink "/proc/$agent/exe")
cp=$(tr '\0' '\n' < "/proc/$agent/cmdline" | sed -n '/^\(-cp\|-classpath\|--class-path\|-jar\)$/{n;p;q;}')

for arg in "$@"; do
    if [ "$arg" = killRealBrowserAgent ] && [ -f "$pidfile" ]; then
        old=$(cat "$pidfile")
        if tr '\0' ' ' < "/proc/$old/cmdline" 2>/dev/null | grep -q -- "-Deum.home=$home .*RealBrowserAgent"; then
            kill "$old"
            while kill -0 "$old" 2>/dev/null; do sleep 0.2; done
        fi
    fi
done

mkdir -p "$home/temp" "$home/logs"
cd "$home" || exit 1
"$java" -Deum.home="$home" -DisRProbe=true ${cp:+-cp "$cp"} com.calvodex.eum.realbrowser.agent.RealBrowserAgent \
    >> "$home/logs/realBrowserAgent.txt" 2>&1 &
pid=$!
echo "$pid" > "$pidfile"
(while kill -0 "$agent" 2>/dev/null && kill -0 "$pid" 2>/dev/null; do sleep 2; done; kill "$pid" 2>/dev/null) \
    > /dev/null 2>&1 &
echo "RealBrowserAgent started, pid $pid"
