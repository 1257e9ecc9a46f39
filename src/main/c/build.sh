#!/usr/bin/env bash
# Builds the app's JNI libraries into the folder given as $1.
set -euo pipefail
out=$1
mkdir -p "$out"
src=$(cd "$(dirname "$0")" && pwd)

java_home=${JAVA_HOME:-}
if [ -z "$java_home" ] || [ ! -f "$java_home/include/jni.h" ]; then
    java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
flags=(-shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux")

# library name, then its sources; the libraries it links come after "--".
build() {
    local name=$1 target="$out/lib$1.so" stale=0 file
    shift
    local sources=() libraries=()
    while [ $# -gt 0 ] && [ "$1" != -- ]; do sources+=("$src/$1"); shift; done
    [ $# -gt 0 ] && shift && libraries=("$@")
    for file in "${sources[@]}" "$src/build.sh"; do
        [ "$target" -nt "$file" ] || stale=1
    done
    [ "$stale" = 1 ] || return 0
    gcc "${flags[@]}" -o "$target.tmp" "${sources[@]}" "${libraries[@]}"
    mv "$target.tmp" "$target"
    echo "built $target"
}

build brivero-pty pty.c
build brivero-vterm vterm.c -- -lvterm
