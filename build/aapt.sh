#!/usr/bin/env bash
# Resource step of the Maven build (generate-sources), run from the project's folder:
# the support-library AAR classes onto the class paths, the binary XML assets, the plug-in APK
# asset, then R and the resources APK that Robolectric reads (test_config.properties).
set -euo pipefail
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
T=$PWD/target
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/assets/bmsdk" "$T/generated-sources/r" "$T/xml"

unzip -p "$T/aar/support-compat.aar" classes.jar > "$T/aar/support-compat.jar"
unzip -qo "$T/aar/support-compat.jar" -d "$T/classes" -x 'META-INF/*'
unzip -p "$T/aar/monitor.aar" classes.jar > "$T/aar/monitor.jar"
unzip -qo "$T/aar/monitor.jar" -d "$T/test-classes" -x 'META-INF/*'

# AssetLoader opens these with openXmlResourceParser: compile them as res/xml and take them out.
rm -rf "$T/xml/res" && mkdir -p "$T/xml/res/xml"
cp src/main/assets-xml/bmsdk/*.xml "$T/xml/res/xml/"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="xml.only"/>' > "$T/xml/AndroidManifest.xml"
aapt package -f -M "$T/xml/AndroidManifest.xml" -S "$T/xml/res" -I "$FRAMEWORK" -F "$T/xml/xml.apk"
for f in src/main/assets-xml/bmsdk/*.xml; do
    unzip -p "$T/xml/xml.apk" "res/xml/$(basename "$f")" > "$T/assets/bmsdk/$(basename "$f")"
done

# The plug-in stand-in's APK (manifest only), shipped as the asset pluginpaysdk.apk.
if [ -f stubs/plugin/AndroidManifest.xml ]; then
    aapt package -f -M stubs/plugin/AndroidManifest.xml -I "$FRAMEWORK" -F "$T/assets/pluginpaysdk.apk"
    # the newer copy that the update server stand-in serves
    mkdir -p "$T/server"
    aapt package -f -M stubs/plugin/AndroidManifest.xml -I "$FRAMEWORK" -F "$T/server/pluginpaysdk.apk" \
        --version-code 2 --version-name 1.1 --replace-version
fi

aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res -A "$T/assets" -0 apk \
    -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/app.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.torvenix.bamenshenqi.paysdk
PROPS
