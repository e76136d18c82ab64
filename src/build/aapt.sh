#!/bin/bash
# 1) unpack every AAR copied by maven-dependency-plugin (target/aars) into target/aar/<name>/ and its
#    classes.jar (+ libs/*.jar) into target/classes; 2) package app res + all AAR res with aapt into
#    target/app.ap_ and write R.java for the app and every library package into target/r.
set -euo pipefail
cd "$(dirname "$0")/../.."
T=target
rm -rf $T/aar; mkdir -p $T/aar $T/classes
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar); mkdir -p "$d"; unzip -q -o "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $T/classes; done
done
# aapt v1 knows no <id name=".."/> shorthand (aapt2-only): rewrite it as <item type="id">
grep -rlZ '<id name=' $T/aar/*/res 2>/dev/null | xargs -0r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
pkgs=$(for m in $T/aar/*/AndroidManifest.xml; do grep -o 'package="[^"]*"' "$m" | head -1 | cut -d'"' -f2; done | sort -u | paste -sd: -)
res=(); for d in $T/aar/*/res; do [ -d "$d" ] && res+=(-S "$d"); done
# framework-res.apk is API 29; androidx.core declares android:lStar (API 31). A tiny extra package named
# "android" (id 0x01) gives aapt that attr with its real id (android.R.attr.lStar = 0x01010647 on SDK 31+).
mkdir -p $T/android-ext/res/values
echo '<manifest package="android"/>' > $T/android-ext/AndroidManifest.xml
# The manifest's foregroundServiceType also names mediaProcessing (API 35), unknown to that apk: the same
# attr id 0x01010599, restated with every flag value, shadows the old one.
cat > $T/android-ext/res/values/attrs.xml <<'XML'
<resources>
  <attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/>
  <attr name="foregroundServiceType"><flag name="dataSync" value="0x01"/><flag name="mediaPlayback" value="0x02"/>
    <flag name="phoneCall" value="0x04"/><flag name="location" value="0x08"/><flag name="connectedDevice" value="0x10"/>
    <flag name="mediaProjection" value="0x20"/><flag name="camera" value="0x40"/><flag name="microphone" value="0x80"/>
    <flag name="health" value="0x100"/><flag name="remoteMessaging" value="0x200"/><flag name="systemExempted" value="0x400"/>
    <flag name="shortService" value="0x800"/><flag name="mediaProcessing" value="0x2000"/><flag name="specialUse" value="0x40000000"/></attr>
  <public type="attr" name="foregroundServiceType" id="0x01010599"/>
</resources>
XML
aapt package -f -x -M $T/android-ext/AndroidManifest.xml -S $T/android-ext/res -F $T/android-ext.apk
rm -rf $T/r; mkdir -p $T/r
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I $T/android-ext.apk -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/r --extra-packages "$pkgs" -F $T/app.ap_ 2> >(grep -v 'is beyond type entryCount' >&2)
