#!/bin/sh
# Builds the transcoder stand-in library (see transcoder_standin.c) as libtranscoderstandin.so beside this script.
set -e
cd "$(dirname "$0")"
JDK=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
[ -f "$JDK/include/jni.h" ] || JDK=$(ls -d /usr/lib/jvm/java-17-openjdk-* | head -1)
gcc -shared -fPIC -O2 -Wall -o libtranscoderstandin.so transcoder_standin.c -I"$JDK/include" -I"$JDK/include/linux" -lpthread
