#!/usr/bin/env bash
# The Android build step that Maven has no plug-in for, run by pom.xml in generate-sources:
# unpacks every AAR that the dependency plugin copied, puts its classes on the class path, makes R and the resources apk
# with Debian's aapt, and writes the file through which Robolectric finds them.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
target=${1:-$base/target}
app_package=global.juscall.android
# The R packages the files name beside the app's own.
extra_packages=(global.freecall.android com.cyvabex.res com.cyvabex.resources com.cyvabex.ui)

mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=()
for aar in "$target"/aar/*.aar "$target"/aar-test/*.aar; do
  [ -f "$aar" ] || continue
  dir=${aar%.aar}
  [ "$dir" -nt "$aar" ] || { rm -rf "$dir"; unzip -qo "$aar" -d "$dir"; }
  case "$dir" in "$target"/aar-test/*) out=$target/test-classes ;; *) out=$target/classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  if [ -f "$dir/AndroidManifest.xml" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && extra_packages+=("$pkg")
  fi
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
packages=$(IFS=:; echo "${extra_packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/juscall.ap_" \
  --extra-packages "$packages"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/juscall.ap_
android_custom_package=$app_package
EOF

# The calling SDK's native libraries, loaded by MtcDelegate.init: empty stand-ins (stubs/native/empty.c),
# found through -Djava.library.path=$target/native.
mkdir -p "$target/native"
for lib in zmf mtc; do
  gcc -shared -fPIC -o "$target/native/lib$lib.so" stubs/native/empty.c
done
