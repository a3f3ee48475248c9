#!/bin/sh
# Traceroute for the ISP monitor, run through CmdExecutor (the command of its runtime fallback).
# Arguments: probes host protocol(T|I|U) port maxHops [use_ipv6] [disable_asn]
probes=$1 host=$2 protocol=$3 port=$4 hops=$5
shift 5
options=-A
for arg; do
	case $arg in
	use_ipv6) options="-6 $options" ;;
	disable_asn) options=${options%-A} ;;
	esac
done
exec traceroute $options --back -e --max-hops="$hops" -"$protocol" -w 2 -q "$probes" -p "$port" "$host"
