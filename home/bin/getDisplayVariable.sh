#!/bin/sh
echo "${DISPLAY:-:0}"
