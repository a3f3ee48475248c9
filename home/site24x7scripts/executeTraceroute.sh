#!/bin/sh
# Traceroute for the traceroute monitor, and for RCA and a ping poll-now, run through CmdExecutor;
# the traceroute worker (agent.startup.Worker) gives only the first three arguments.
# Arguments: probes host packetSize [protocol(T|I|U) port [use_ipv6]]
probes=$1 host=$2 size=$3 protocol=$4 port=${5:-0}
options=
[ "$6" = use_ipv6 ] && options=-6
[ "$port" -gt 0 ] && options="$options -p $port"
[ -n "$protocol" ] && options="$options -$protocol"
exec traceroute $options -q "$probes" "$host" "$size"
