#!/usr/bin/env bash
# Unpacks the AndroidX AARs onto the class path and makes R and resources.ap_ with Debian's aapt.
set -e
src=$(cd "$(dirname "$0")" && pwd)/src/main
cd "$1"
rm -rf aar generated-sources/r && mkdir -p aar classes test-classes generated-sources/r
res=() pkgs=()
for a in aars/*.aar; do
  n=aar/$(basename "$a" .aar); unzip -qo "$a" -d "$n"
  out=classes; case "$n" in *monitor*|*espresso*) out=test-classes;; esac
  for j in "$n"/classes.jar "$n"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out" -x 'META-INF/*'; done
  [ "$out" = classes ] || continue
  [ -d "$n/res" ] && res+=(-S "$n/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$n/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
assets=(); [ -d $src/assets ] && assets=(-A $src/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -M $src/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S $src/res "${res[@]}" "${assets[@]}" \
  --extra-packages "$extra" -J generated-sources/r -F resources.ap_
