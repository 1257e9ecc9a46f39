#!/usr/bin/env bash
# Builds the stand-ins under stubs/ into the build folder given as $1: the app's assets merged with
# the stand-ins' packed assets (target/assets), and the stand-in native files (target/native).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
target=$1
rm -rf "$target/assets"
mkdir -p "$target/assets" "$target/native"
cp -r "$here/../src/main/assets/." "$target/assets/"

# --- AI tools stand-ins (stubs/ai): the musl loader and the exec helper in the native folder ---
install -m 755 "$here/ai/musl-ld.sh" "$target/native/libgermux-musl-ld.so"
gcc -shared -fPIC -o "$target/native/libgermux-exec.so" "$here/ai/germux-exec.c"
# --- end of AI tools stand-ins ---
