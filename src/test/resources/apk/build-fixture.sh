#!/bin/sh
# Rebuilds the APK fixtures from fixture-manifest.xml and fixture-Main.smali (run once, output committed).
# Needs Debian's aapt, android-framework-res, smali, zipalign, apksigner and a JDK keytool.
set -e
cd "$(dirname "$0")"; w=$(mktemp -d); mkdir -p "$w/smali/com/example/fixture"
cp fixture-Main.smali "$w/smali/com/example/fixture/Main.smali"
smali assemble -o "$w/classes.dex" "$w/smali"
aapt package -f -M fixture-manifest.xml -I /usr/share/android-framework-res/framework-res.apk -F "$w/unsigned.apk"
(cd "$w" && aapt add unsigned.apk classes.dex && zipalign -f 4 unsigned.apk aligned.apk)
keytool -genkeypair -keystore "$w/ks.p12" -storetype PKCS12 -storepass fixture -keypass fixture -alias fx \
    -keyalg RSA -keysize 2048 -validity 36500 -dname "CN=Fixture"
apksigner sign --ks "$w/ks.p12" --ks-pass pass:fixture --min-sdk-version 21 --out fixture-v1v2v3.apk "$w/aligned.apk"
apksigner sign --ks "$w/ks.p12" --ks-pass pass:fixture --min-sdk-version 21 --v2-signing-enabled false \
    --v3-signing-enabled false --out fixture-v1.apk "$w/aligned.apk"
rm -rf "$w" fixture-*.apk.idsig
