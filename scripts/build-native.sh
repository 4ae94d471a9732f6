#!/usr/bin/env bash
# Builds the native stand-ins: each stubs/native/<name>.c becomes <build dir>/native/lib<name>.so,
# found by tests and runs through -Djava.library.path (surefire's argLine).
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
