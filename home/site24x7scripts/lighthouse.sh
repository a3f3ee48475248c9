#!/bin/bash
# Runs the Lighthouse audit script (screenshot/lighthouse.mjs) for LightHouseDataCollector:
#   lighthouse.sh <lighthouse.mjs> --option value ...
# The lighthouse and puppeteer-core node packages are taken from npm's global folder unless
# NODE_PATH names another.
export NODE_PATH="${NODE_PATH:-$(npm root -g)}"
exec node "$@"
