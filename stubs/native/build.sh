#!/bin/bash
# Builds the stand-in for the native library naxclowsdk (see naxclowsdk.cpp) into OUTDIR/libnaxclowsdk.so.
# Needs Debian's g++, libspeexdsp-dev, libsoundtouch-dev, libturbojpeg0-dev and a JDK.
# Usage: bash stubs/native/build.sh OUTDIR
set -e
OUT="${1:?usage: build.sh OUTDIR}"
SRC="$(dirname "$0")/naxclowsdk.cpp"
LIB="$OUT/libnaxclowsdk.so"
if [ -f "$LIB" ] && [ "$LIB" -nt "$SRC" ]; then
    exit 0
fi
if [ -z "$JAVA_HOME" ]; then
    JAVA_HOME="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
fi
mkdir -p "$OUT"
g++ -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o "$LIB" "$SRC" -lspeexdsp -lSoundTouch -lturbojpeg
