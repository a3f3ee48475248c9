#!/bin/bash
# Runs a node script with Puppeteer:
#   executePuppeteer.sh <script.js> <node modules folder> <defacement.properties> <script arguments...>
#   executePuppeteer.sh <script.js> --option value ...   (PuppeteerRequestHandler: no modules folder)
# The script gets the rest of the arguments; an empty argument comes as "". Without a modules
# folder node looks in npm's global one.
script="$1"
shift
case "$1" in
	--*) ;;
	*) nodePath="$1"; shift ;;
esac
if [ -n "$nodePath" ] && [ "$nodePath" != '""' ]; then
	export NODE_PATH="$nodePath"
fi
export NODE_PATH="${NODE_PATH:-$(npm root -g)}"
exec node "$script" "$@"
