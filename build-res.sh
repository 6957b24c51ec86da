#!/usr/bin/env bash
# Build step called by Maven (generate-sources): puts each AAR's classes on the class path and
# compiles the app's resources with every AAR's res into R.java and a resource APK for Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
t=target; mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/aar-res
res=(-S src/main/res); pkgs=()
for aar in $t/aars/*.aar; do
  name=$(basename "$aar" .aar); out=$t/aar-res/$name
  case "$name" in monitor-*|espresso-*) dest=$t/test-classes;; *) dest=$t/classes;; esac
  unzip -qo "$aar" classes.jar -d "$out" 2>/dev/null && unzip -qo "$out/classes.jar" -d "$dest"
  unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "$out" 2>/dev/null || true
  [[ $dest == $t/classes && -d $out/res ]] && res+=(-S "$out/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$out/AndroidManifest.xml" | cut -d'"' -f2)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.strategeens.geens
PROPS
