/*
 * Stand-in for the native libraries of the cloud calling SDK. MtcDelegate.init loads "zmf" and
 * "mtc" before any SDK call; the SDK itself is the Java stand-in in stubs/com/cyvabex/cloud, so
 * the build compiles this empty file into libzmf.so and libmtc.so (tools/aapt.sh) only so that
 * those loads succeed.
 */
