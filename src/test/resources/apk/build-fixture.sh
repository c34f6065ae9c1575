#!/bin/sh
# Rebuilds the APK fixtures (run once, output committed): fixture-v1v2v3.apk and fixture-v1.apk from
# fixture-manifest.xml and fixture-Main.smali; fixture-sms.apk from fixture-sms-manifest.xml,
# fixture-SmsReceiver.smali and fixture-Paths.smali.
# Needs Debian's aapt, android-framework-res, smali, zipalign, apksigner and a JDK keytool.
set -e
cd "$(dirname "$0")"; w=$(mktemp -d); mkdir -p "$w/smali/com/example/fixture" "$w/sms/com/example/sms"
cp fixture-Main.smali "$w/smali/com/example/fixture/Main.smali"
cp fixture-SmsReceiver.smali "$w/sms/com/example/sms/SmsReceiver.smali"
cp fixture-Paths.smali "$w/sms/com/example/sms/Paths.smali"
keytool -genkeypair -keystore "$w/ks.p12" -storetype PKCS12 -storepass fixture -keypass fixture -alias fx \
    -keyalg RSA -keysize 2048 -validity 36500 -dname "CN=Fixture"
# package <manifest> <smali dir> <work name>: leaves the aligned unsigned APK in $w/<work name>.apk
package() {
    mkdir -p "$w/$3"
    smali assemble -o "$w/$3/classes.dex" "$2"
    cp "$1" "$w/$3/AndroidManifest.xml"
    aapt package -f -M "$w/$3/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk -F "$w/$3/unsigned.apk"
    (cd "$w/$3" && aapt add unsigned.apk classes.dex && zipalign -f 4 unsigned.apk "$w/$3.apk")
}
package fixture-manifest.xml "$w/smali" main
package fixture-sms-manifest.xml "$w/sms" sms
apksigner sign --ks "$w/ks.p12" --ks-pass pass:fixture --min-sdk-version 21 --out fixture-v1v2v3.apk "$w/main.apk"
apksigner sign --ks "$w/ks.p12" --ks-pass pass:fixture --min-sdk-version 21 --v2-signing-enabled false \
    --v3-signing-enabled false --out fixture-v1.apk "$w/main.apk"
apksigner sign --ks "$w/ks.p12" --ks-pass pass:fixture --min-sdk-version 21 --out fixture-sms.apk "$w/sms.apk"
rm -rf "$w" fixture-*.apk.idsig
