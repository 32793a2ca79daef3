#!/usr/bin/env bash
# Runs in generate-sources: fetches the Cordova host framework (npm cordova-android), unpacks the
# AARs that the dependency plugin copied into target/aar (their classes onto the class path), and
# links src/main/res with every AAR's res/ in one aapt run: R.java for the app and each library
# package, and the resource apk that Robolectric loads.
set -euo pipefail
T=target
CORDOVA=cordova-android-9.1.0
if [ ! -d "$T/cordova/package/framework/src" ]; then
  mkdir -p "$T/cordova"
  (cd "$T/cordova" && npm pack "${CORDOVA/-9/@9}" --silent >/dev/null && tar xzf "$CORDOVA.tgz")
fi

res=() pkgs=()
for aar in "$T"/aar/*.aar; do
  dir="${aar%.aar}"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
  done
  rm -rf "$T/classes/META-INF"
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done

mkdir -p "$T/generated-sources/r" "$T/assets" "$T/test-classes/com/android/tools"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/app-resources.apk"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/app-resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_custom_package=com.fenbedor.cove6production
PROPS
