#!/bin/sh
# Stands in for running the Firefox browser image (docker-wpa-rbm-v4 for bv 10101,
# docker-wpa-rbm-firefox otherwise), which needs a docker engine and the image, neither of which can
# be had here. The real-browser agent calls
#   executeFirefoxDocker.sh REALBROWSER firefox<bv> <screenshot folder> <html folder> <log folder> <RealBrowser folder> <forced ips> <mid_locId_ct> <request>
# where <request> is <UC key=value ... />. The image's program,
# com.calvodex.eum.firefox.BrowserRequestHandler, is run on this machine instead, with the key=value
# pairs as its arguments, the java and class path (or CLASSPATH) of the calling agent, eum.home the
# folder above this one, the scripts folder as python.path (for functions.py) and a virtual display
# (xvfb-run). It plays the script with the local Firefox player (geckodriver and firefox under
# RealBrowser/<browser folder>/firefox: the stand-ins over firefox-esr) and leaves the result as
# RealBrowser/ScreenShots/res_<mid>_<locId>_<ct>.prop, which the agent reads. The folders are made
# when missing, as docker does.
[ "$1" = REALBROWSER ] || { echo "executeFirefoxDocker.sh: only REALBROWSER runs here, not $1"; exit 1; }
home=$(cd "$(dirname "$0")/.." && pwd)
java=$(readlink "/proc/$PPID/exe")
cp=$(tr '\0' '\n' < "/proc/$PPID/cmdline" | sed -n '/^\(-cp\|-classpath\|--class-path\|-jar\)$/{n;p;q;}')
request=$(printf '%s' "$9" | sed 's/^<UC //; s/ *\/>$//')
probe=false
case " $request " in *" isProbe=true "*) probe=true ;; esac

mkdir -p "$3" "$4" "$5" "$6/ScreenShots"
# $request is split into its key=value arguments on purpose
exec xvfb-run -a "$java" -Deum.home="$home" -Dpython.path="$6/scripts" -Dagent.probe=$probe ${cp:+-cp "$cp"} \
    com.calvodex.eum.firefox.BrowserRequestHandler $request
