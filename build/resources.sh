#!/usr/bin/env bash
# Unpacks the AndroidX AARs (classes into target/classes, res for aapt) and packs the app's and the
# AARs' resources with Debian's aapt into target/resources.ap_, writing the AAR packages' R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r"
res_args=() pkgs=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar); dir="$T/aar/$name"
  mkdir -p "$dir"
  unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml R.txt -d "$dir" 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$T/classes" || true; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 reads neither <id name=".."/> nor API 31's android:lStar.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"/d' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${res_args[@]}" $( [ -d src/main/assets ] && echo "-A src/main/assets" ) --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
# The committed R.java is the app's R.
rm -f "$T/generated-sources/r/com/calteria/cyrven/R.java"
# aapt v1 un-gzips "*.gz" assets and stores them without the suffix; the app opens them by their
# .gz names (as the Android Gradle build packs them), so they are added again as they are.
if [ -d src/main/assets ]; then
  gz=$(cd src/main && find assets -name '*.gz' | sort)
  if [ -n "$gz" ]; then
    args=(); for f in $gz; do args+=(-C src/main "$f"); done
    jar --update --no-compress --file "$T/resources.ap_" "${args[@]}"
  fi
fi
