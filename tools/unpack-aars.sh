#!/usr/bin/env bash
# Puts the classes of each AAR (copied into target/aars by maven-dependency-plugin) on the class path
# and makes R with Debian's aapt from the app's resources together with the AARs' resources. The
# AARs' assets are packed after the app's own; of two same-named files aapt keeps the first.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
# Test-only AARs go to a class path of their own, handed to surefire.
TEST_AARS='^(monitor|storage|tracing|annotation-experimental|annotation|espresso-idling-resource)-[0-9]'
# R classes that the app's code names besides its own package.
APP_EXTRA_PACKAGES="${APP_EXTRA_PACKAGES:-}"
mkdir -p $T/classes $T/aar-test-classes $T/generated-sources/r $T/aar-res
stamp=$T/aar-res/.stamp
res_args=()
aar_assets=()
extra=""
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-res/$name
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
  fi
  if [[ "$name" =~ $TEST_AARS ]]; then out=$T/aar-test-classes; else out=$T/classes; fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  if [[ ! "$name" =~ $TEST_AARS ]]; then
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
    if [ -d "$dir/assets" ] && [ -n "$(ls -A "$dir/assets")" ]; then aar_assets+=(-A "$dir/assets"); fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && extra="$extra:$pkg"
  fi
done
extra="${extra#:}"
[ -n "$APP_EXTRA_PACKAGES" ] && extra="$extra:$APP_EXTRA_PACKAGES"
app_res=()
[ -d src/main/res ] && app_res=(-S src/main/res)
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
  -J $T/generated-sources/r \
  -M src/main/AndroidManifest.xml \
  "${app_res[@]}" "${res_args[@]}" "${assets[@]}" "${aar_assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F $T/resources.ap_ \
  --extra-packages "$extra"
