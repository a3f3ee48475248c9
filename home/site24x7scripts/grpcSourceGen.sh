#!/bin/bash
# Descriptor set and Java sources of a gRPC monitor's proto file, run through CmdExecutor.
# Arguments: dir proto. Writes dir/proto.pb (imports included) and the message and gRPC stub
# sources under dir/src; needs protoc and the protoc-gen-grpc-java plugin on the PATH.
cd "$1" || exit 1
mkdir -p src
protoc -I. --include_imports --descriptor_set_out="$2.pb" --java_out=src --grpc-java_out=src "$2"
