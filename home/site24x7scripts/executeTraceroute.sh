#!/bin/sh
# Traceroute for the traceroute monitor, and for RCA and a ping poll-now, run through CmdExecutor.
# Arguments: probes host packetSize protocol(T|I|U) port [use_ipv6]
probes=$1 host=$2 size=$3 protocol=$4 port=$5
options=
[ "$6" = use_ipv6 ] && options=-6
[ "$port" -gt 0 ] && options="$options -p $port"
exec traceroute $options -"$protocol" -q "$probes" "$host" "$size"
