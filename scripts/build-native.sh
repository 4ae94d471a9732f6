#!/usr/bin/env bash
# Builds the native stand-ins: each stubs/native/<name>.c becomes <build dir>/native/lib<name>.so,
# found by tests and runs through -Djava.library.path (surefire's argLine); each
# stubs/native/exec/<name>.c becomes the executable <build dir>/native/lib<name>.so (the name under
# which an app runs a program from its native library dir).
# usage: build-native.sh <project basedir> <build directory>
set -euo pipefail
BASE=$1
OUT=$2/native
JDK=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$OUT"
for c in "$BASE"/stubs/native/*.c; do
  [ -e "$c" ] || continue
  so=$OUT/lib$(basename "$c" .c).so
  if [ ! -f "$so" ] || [ "$c" -nt "$so" ]; then
    gcc -shared -fPIC -O1 -I"$JDK/include" -I"$JDK/include/linux" -o "$so" "$c"
  fi
done
for c in "$BASE"/stubs/native/exec/*.c; do
  [ -e "$c" ] || continue
  exe=$OUT/lib$(basename "$c" .c).so
  if [ ! -f "$exe" ] || [ "$c" -nt "$exe" ] || [ "$(dirname "$c")/socks.h" -nt "$exe" ]; then
    gcc -O1 -o "$exe" "$c"
  fi
done
