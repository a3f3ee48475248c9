#!/bin/sh
# Stands in for running the browser image (docker-wpa-rbm*), which needs a docker engine and the
# image, neither of which can be had here. The real-browser agent calls
#   executeDocker.sh REALBROWSER <screenshot folder>/ <script folder> <log folder> <mid_ct> <image> <request>
# where <request> is <?xml ...?><UC key=value ... />. The image's program,
# com.calvodex.eum.chrome.ChromeBrowserSupport, is run on this machine instead, with the key=value
# pairs as its arguments, the java and class path (or CLASSPATH) of the calling agent, the scripts
# folder as python.path (for functions.py), Debian's chromium and chromedriver, and a virtual
# display (xvfb-run). As in the image, it finds its folders at /logfiles (screenshots and the
# res_<mid>_<locId>_<ct>.prop result the agent reads), /script, /selLogs, /chromeDriverLoc and
# /chromeExt: each run gets its own mount namespace (unshare) in which the screenshot, script and
# log folders (made when missing, as docker does), /usr/bin and <eum.home>/chromeExt are bound.
# /chromeExt/rbmchromeextn.crx is the stand-in extension packed from <eum.home>/chromeExt/rbmchromeextn.
[ "$1" = REALBROWSER ] || { echo "executeDocker.sh: only REALBROWSER runs here, not $1"; exit 1; }
home=$(cd "$(dirname "$0")/.." && pwd)
java=$(readlink "/proc/$PPID/exe")
cp=$(tr '\0' '\n' < "/proc/$PPID/cmdline" | sed -n '/^\(-cp\|-classpath\|--class-path\|-jar\)$/{n;p;q;}')
request=$(printf '%s' "$7" | sed 's/^<?xml[^>]*?><UC //; s/ *\/>$//')
probe=false
case " $request " in *" isProbe=true "*) probe=true ;; esac

extension="$home/chromeExt/rbmchromeextn.crx"
[ -f "$extension" ] || (cd "$home/chromeExt/rbmchromeextn" && "$(dirname "$java")/jar" cfM "$extension" .)

mkdir -p /logfiles /script /selLogs /chromeDriverLoc /chromeExt "$2" "$3" "$4"
# $request is split into its key=value arguments on purpose
exec unshare --mount --propagation private sh -c '
    mount --bind "$1" /logfiles && mount --bind "$2" /script && mount --bind "$3" /selLogs &&
    mount --bind /usr/bin /chromeDriverLoc && mount --bind "$4/chromeExt" /chromeExt || exit 1
    shift 4
    exec xvfb-run -a "$@"' executeDocker "$2" "$3" "$4" "$home" \
    "$java" -Deum.home="$home" -Dpython.path="$3" -Dagent.probe=$probe ${cp:+-cp "$cp"} \
    com.calvodex.eum.chrome.ChromeBrowserSupport $request
