#!/bin/bash
# Compiles a gRPC monitor's generated sources into a jar, run through CmdExecutor.
# Arguments: dir packagePath jar. Compiles dir/src/packagePath against the agent's class path
# ($CLASSPATH) and writes dir/jar.
cd "$1" || exit 1
rm -rf classes && mkdir classes
javac -nowarn -d classes $(find "src/$2" -name '*.java') || exit 1
jar cf "$3" -C classes .
