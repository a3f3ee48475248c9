#!/bin/sh
# Self-monitoring figures read by LinuxMetricsExecutor. $1 = the poller's process id.
# top: system CPU (the idle share of the %Cpu(s) line, second sample) and the poller's %CPU, %MEM;
# free -m: the system's total and available memory in MB (the Mem: line).
top -b -n 2 -d 1 -p "$1"
free -m
