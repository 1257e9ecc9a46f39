#!/usr/bin/env bash
# Builds the app's JNI libraries into the folder given as $1.
set -euo pipefail
out=$1
mkdir -p "$out"
