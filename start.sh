#!/usr/bin/env bash
# Starts the data-center stand-in and the agent against it, both on loopback (README, "Start").
# Usage: ./start.sh [monitors.xml [stand-in options]]   (default examples/monitors.xml; options such
# as --fail_reports 1 go to standin.datacenter.DataCenterStandIn). Ctrl-C stops both.
# Build first (mvn -B verify). Each start copies home/ to a fresh run/, the agent's eum.home.
set -euo pipefail
root="$(cd "$(dirname "$0")" && pwd)"
monitors="$(realpath "${1:-$root/examples/monitors.xml}")"
run="$root/run"
cp="$root/agent/target/agent-1.0-SNAPSHOT.jar:$root/agent/target/lib/*"
[ -f "$root/agent/target/agent-1.0-SNAPSHOT.jar" ] || { echo "Build first: mvn -B verify" >&2; exit 1; }
rm -rf "$run" && cp -r "$root/home" "$run" && cd "$run"

# Started in the background, both ignore the terminal's Ctrl-C; the trap stops the agent first
# (its shutdown report still reaches the stand-in), then the stand-in.
java -cp "$cp" standin.datacenter.DataCenterStandIn "$monitors" --out received-reports "${@:2}" &
dc=$!
agent=""
stop() {
    trap - INT TERM
    if [ -n "$agent" ]; then kill "$agent" 2>/dev/null || true; wait "$agent" || true; fi
    kill "$dc" 2>/dev/null || true; wait "$dc" || true
    exit 0
}
trap stop INT TERM
until [ -f datacenter-truststore.p12 ]; do
    kill -0 "$dc" 2>/dev/null || { echo "The data-center stand-in did not start" >&2; exit 1; }
    sleep 0.5
done

# Exit status 99 is the agent asking to be started again (RESTART, upgrade), as a service would.
while :; do
    java --add-exports java.security.jgss/sun.security.krb5=ALL-UNNAMED -Deum.home="$run" -Dagent.probe=true \
        -Djavax.net.ssl.trustStore="$run/datacenter-truststore.p12" -Djavax.net.ssl.trustStorePassword=changeit \
        -cp "$cp" com.calvodex.eum.agent.startup.Starter &
    agent=$!
    status=0
    wait "$agent" || status=$?
    agent=""
    [ "$status" -eq 99 ] || break
    echo "The agent exited with 99 (restart): starting it again"
done
stop
