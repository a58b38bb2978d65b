#!/usr/bin/env bash
# Run by Maven (generate-sources): brings Capacitor's Android library from npm, puts the AARs'
# classes on the class path, and links the app's resources with Capacitor's and the AARs' through
# Debian's aapt, for Robolectric (com/android/tools/test_config.properties).
set -euo pipefail
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
npm ci --no-audit --no-fund --loglevel=error
rm -rf "$T/aar/x" "$T/generated-sources/r" "$T/assets" "$T/app.apk"
mkdir -p "$T/aar/x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/assets"

res=(-S src/main/res -S "$CAP/res")
packages=com.getcapacitor.android
for aar in "$T"/aar/main/*.aar "$T"/aar/test/*.aar; do
  d=$T/aar/x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  case $aar in */test/*) classes=$T/test-classes ;; *) classes=$T/classes ;; esac
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*'
  done
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  if [ -d "$d/res" ]; then
    # aapt v1 does not read aapt2's <id name="x"/> shorthand
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]*)" */>#<item name="\1" type="id"/>#g' {} +
    res+=(-S "$d/res")
  fi
done

# android:lStar and android:dataExtractionRules (API 31) are missing from Debian's framework-res:
# a shim package gives them their real ids.
shim=$T/aar/x/api31
mkdir -p "$shim/res/values"
echo '<manifest package="android"/>' > "$shim/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/>'\
  '<attr name="dataExtractionRules" format="reference"/><public type="attr" name="dataExtractionRules" id="0x0101063e"/></resources>' > "$shim/res/values/attrs.xml"
aapt package -f -x -M "$shim/AndroidManifest.xml" -S "$shim/res" -I "$FRAMEWORK" -F "$shim.apk"

cp -r src/main/assets/. "$T/assets/"
cp "$CAP/assets/native-bridge.js" "$T/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$T/assets" \
  -I "$FRAMEWORK" -I "$shim.apk" -J "$T/generated-sources/r" --extra-packages "$packages" -F "$T/app.apk" \
  2> "$T/aapt.log" || { cat "$T/aapt.log" >&2; exit 1; }
# The committed R.java is the app's R.
rm "$T/generated-sources/r/ai/zensalio/view/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_custom_package=ai.zensalio.view
PROPS
