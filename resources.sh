#!/bin/bash
# Unpacks the AARs that Maven copied to target/, then makes the R classes and the resource APK
# (target/resources.ap_) with Debian's aapt. Run by the build: bash resources.sh <capacitor src/main>
set -e
CAP=$1
T=target
rm -rf $T/aar $T/generated-sources/r $T/assets
mkdir -p $T/aar $T/generated-sources/r $T/assets $T/classes $T/test-classes/com/android/tools
RES=() PKGS=com.getcapacitor.android
for a in $T/aars/*.aar $T/test-aars/*.aar; do
  n=$(basename "$a" .aar) d=$T/aar/$(basename "$a" .aar)
  out=$T/classes; [[ $a == $T/test-aars/* ]] && out=$T/test-classes
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $out
  done
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ] && [ $out = $T/classes ]; then
    # aapt v1 takes no <id name=".."/> in values, nor the API 31 attribute android:lStar.
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"( */>|></id>)#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"/d; /<item name="android:lStar">/d' \
      -e 's/ android:lStar="[^"]*"//g' {} +
    RES+=(-S "$d/res")
    PKGS=$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  fi
done
cp -r "$CAP"/assets/. $T/assets/
[ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$CAP/res" \
  "${RES[@]}" -A $T/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r --extra-packages $PKGS -F $T/resources.ap_
# The app's R is the given src/main/java/com/brivivex/app/R.java.
rm $T/generated-sources/r/com/brivivex/app/R.java
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.brivivex.app
PROPS
