#!/usr/bin/env bash
# Starts the data-center stand-in and the agent against it, both on loopback (README, "Start").
# Usage: ./start.sh [monitors.xml [stand-in options]]   (default examples/monitors.xml; options such
# as --fail_reports 1 go to standin.datacenter.DataCenterStandIn). Ctrl-C stops both.
#        ./start.sh --location   the location agent alone (web server module, port 9090).
#        ./start.sh --apm [port]  the APM-server modules against the APM-server stand-in.
# Build first (mvn -B verify). Each start copies home/ to a fresh run/, the agent's eum.home.
set -euo pipefail
root="$(cd "$(dirname "$0")" && pwd)"
if [ "${1:-}" = "--location" ]; then
    # -Dsite24x7=true: the service asks each check over HTTP. This eum.home lies two levels below
    # run/, where the location agent keeps agent.metrics and bandwidth.props.
    home="$root/run/location/agent"
    rm -rf "$root/run" && mkdir -p "$root/run/location" && cp -r "$root/home" "$home" && cd "$home"
    echo "TOMCAT=com.calvodex.eum.agent.startup.TomcatStartup" > conf/modules.conf
    mvn -q dependency:copy -Dartifact=org.apache.tomcat:tomcat:10.1.34:tar.gz -DoutputDirectory=..
    mkdir -p bin && tar -xzf ../tomcat-10.1.34.tar.gz -C bin --strip-components=2 \
        apache-tomcat-10.1.34/bin/bootstrap.jar apache-tomcat-10.1.34/bin/tomcat-juli.jar
    exec java --add-exports java.security.jgss/sun.security.krb5=ALL-UNNAMED -Deum.home="$home" -Dserver.home="$home" \
        -Dsite24x7=true -DuseJNI=true -Dagent.allowedips=127.0.0. -cp "$root/agent/target/agent-1.0-SNAPSHOT.jar:$root/agent/target/lib/*" \
        com.calvodex.eum.agent.startup.Starter
fi
if [ "${1:-}" = "--apm" ]; then
    # The APM-server modules (APPMANAGER, RBM, and the web server for the web-console login)
    # against the APM-server stand-in on https://127.0.0.1:<port, default 8444> (conf/AppServer.xml),
    # which has no licence for agents: registration is refused and retried every 2 minutes.
    port="${2:-8444}" run="$root/run" cp="$root/agent/target/agent-1.0-SNAPSHOT.jar:$root/agent/target/lib/*"
    rm -rf "$run" && cp -r "$root/home" "$run" && cd "$run"
    printf '%s\n' APPMANAGER=com.calvodex.eum.agent.commframework.am.AMServerManager \
        RBM=com.calvodex.eum.agent.startup.RBMStartup TOMCAT=com.calvodex.eum.agent.startup.TomcatStartup > conf/modules.conf
    sed -i "s/port=\"8444\"/port=\"$port\"/" conf/AppServer.xml
    mvn -q dependency:copy -Dartifact=org.apache.tomcat:tomcat:10.1.34:tar.gz -DoutputDirectory=.
    tar -xzf tomcat-10.1.34.tar.gz -C bin --strip-components=2 apache-tomcat-10.1.34/bin/bootstrap.jar apache-tomcat-10.1.34/bin/tomcat-juli.jar
    java -cp "$cp" standin.apmserver.APMServerStandIn --port "$port" &
    apm=$!
    trap 'kill $apm 2>/dev/null || true' EXIT
    until [ -f apmserver-truststore.p12 ]; do kill -0 $apm 2>/dev/null || exit 1; sleep 0.5; done
    java --add-exports java.security.jgss/sun.security.krb5=ALL-UNNAMED -Deum.home="$run" -Dserver.dir="$run" -Deum.http.port=9090 \
        -DuseJNI=true -Djavax.net.ssl.trustStore="$run/apmserver-truststore.p12" -Djavax.net.ssl.trustStorePassword=changeit \
        -cp "$cp" com.calvodex.eum.agent.startup.Starter
    exit
fi
monitors="$(realpath "${1:-$root/examples/monitors.xml}")"
run="$root/run"
cp="$root/agent/target/agent-1.0-SNAPSHOT.jar:$root/agent/target/lib/*"
# the gRPC monitor's site24x7scripts/grpcSourceBuild.sh compiles against the agent's class path
export CLASSPATH="$cp"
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
    java --add-exports java.security.jgss/sun.security.krb5=ALL-UNNAMED -Deum.home="$run" -Dserver.dir="$run" -Dagent.probe=true -DuseJNI=true \
        -Djavax.net.ssl.trustStore="$run/datacenter-truststore.p12" -Djavax.net.ssl.trustStorePassword=changeit \
        -cp "$cp" com.calvodex.eum.agent.startup.Starter &
    agent=$!
    status=0
    wait "$agent" || status=$?
    agent=""
    [ "$status" -eq 99 ] || break
    # A package the agent downloaded is applied before it starts again, as the poller's service
    # does: ProbeUpdator deploys a staged upgrade or rollback, or lays update.zip over eum.home.
    if [ -f update/update.zip ] || [ -f update/rbm.zip ]; then
        java -Deum.home="$run" -cp "$cp" com.calvodex.eum.agent.commframework.ProbeUpdator
        rm -f update/update.zip update/rbm.zip
    fi
    echo "The agent exited with 99 (restart): starting it again"
done
stop
