#!/bin/sh
# Stand-in for libgermux-musl-ld.so, the musl loader the APK ships in its native folder (the
# maker's, which cannot be had). brivero-ai starts Claude Code as `libgermux-musl-ld.so PROGRAM
# ARGS...`; this machine runs PROGRAM itself, so the stand-in runs it with its arguments.
exec "$@"
