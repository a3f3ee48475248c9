#!/bin/sh
# Ping for the ping monitor and the ISP jitter check, run through CmdExecutor.
# Arguments: count timeout interval host packetSize [use_ipv6] [deadline=N]
count=$1 timeout=$2 interval=$3 host=$4 size=$5
shift 5
options=
for arg; do
	case $arg in
	use_ipv6) options=-6 ;;
	deadline=*) timeout=${arg#deadline=} ;;
	esac
done
[ "$size" -gt 0 ] 2>/dev/null && options="$options -s $size"
exec ping $options -c "$count" -w "$timeout" -i "$interval" "$host"
