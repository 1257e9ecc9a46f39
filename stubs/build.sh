#!/usr/bin/env bash
# Builds the stand-ins under stubs/ into the build folder given as $1: the app's assets merged with
# the stand-ins' packed assets (target/assets), and the stand-in native files (target/native).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
target=$1
rm -rf "$target/assets"
mkdir -p "$target/assets" "$target/native"
cp -r "$here/../src/main/assets/." "$target/assets/"

# Stand-in starter profile (stubs/starter), packed as StarterIndex and StarterInstaller read it:
# index.tsv holds a header (format, SHA-256 of the body, entry count, total bytes) and one line a
# file (path, size, SHA-256, mode as an octal number within 777, "data", "-", owner); data.zip
# holds the files alone, no directory entries.
# The profile's ordinary commands (a real profile ships its own userland) are wrappers that run
# the machine's.
profile="$target/starter-profile"
rm -rf "$profile"
cp -r "$here/starter" "$profile"
for tool in awk base64 basename cat chmod cp cut date dd dirname env find grep gzip head id ln ls \
        mkdir mktemp mv readlink rm sed sha256sum sha512sum sleep sort stat tail tar timeout touch tr \
        uname wc xargs; do
    path=$(command -v "$tool" || true)
    [ -n "$path" ] || continue
    printf '#!/bin/sh\nexec %s "$@"\n' "$path" > "$profile/bin/$tool"
    chmod 755 "$profile/bin/$tool"
done
mkdir -p "$target/assets/starter"
python3 - "$profile" "$target/assets/starter" <<'PY'
import hashlib, os, sys, zipfile
source, out = sys.argv[1], sys.argv[2]
paths = sorted(os.path.relpath(os.path.join(d, f), source)
               for d, _, names in os.walk(source) for f in names)
body = ""
with zipfile.ZipFile(os.path.join(out, "data.zip"), "w", zipfile.ZIP_DEFLATED) as data:
    for path in paths:
        full = os.path.join(source, path)
        content = open(full, "rb").read()
        body += "%s\t%d\t%s\t%o\tdata\t-\tstarter\n" % (path, len(content),
                hashlib.sha256(content).hexdigest(), os.stat(full).st_mode & 0o777)
        data.writestr(zipfile.ZipInfo(path, (1980, 1, 1, 0, 0, 0)), content)
total = sum(os.path.getsize(os.path.join(source, p)) for p in paths)
with open(os.path.join(out, "index.tsv"), "w") as index:
    index.write("brivero-apk-starter-v1\t%s\t%d\t%d\n" % (
        hashlib.sha256(body.encode()).hexdigest(), len(paths), total) + body)
PY

# Stand-in shell: the machine's bash as the app's libgermux-shell.so.
cp "$(readlink -f "$(command -v bash)")" "$target/native/libgermux-shell.so.new"
mv -f "$target/native/libgermux-shell.so.new" "$target/native/libgermux-shell.so"

# Stand-in PC client (stubs/network-client), as the assets PcRuntime installs.
mkdir -p "$target/assets/network"
cp "$here"/network-client/brivero_pc*.py "$target/assets/network/"

# --- AI tools stand-ins (stubs/ai): the musl loader and the exec helper in the native folder ---
install -m 755 "$here/ai/musl-ld.sh" "$target/native/libgermux-musl-ld.so"
gcc -shared -fPIC -o "$target/native/libgermux-exec.so" "$here/ai/germux-exec.c"
# --- end of AI tools stand-ins ---
