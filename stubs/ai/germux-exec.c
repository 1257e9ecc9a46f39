/*
 * Stand-in for libgermux-exec.so, the exec helper the APK ships in its native folder (the maker's,
 * which cannot be had). brivero-ai preloads it (LD_PRELOAD) into the shells the AI tools start, so
 * that programs in the app's storage can be executed on a device; this machine executes them as
 * they are, so the stand-in is an empty shared library that changes nothing.
 */
