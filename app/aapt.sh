#!/bin/bash
# Makes R.java for the app, PhotoPlus, the speech UI and each AAR's package (one set of ids), the
# resource package Robolectric reads, and Robolectric's test_config.properties pointing at them.
set -e
app=$(cd "$(dirname "$0")" && pwd)
root=$(dirname "$app")
t=$app/target
res=()
pk=com.xh.photoplus:com.baidu.aip.asrwakeup3.uiasr
for d in "$root"/android-libs/target/aar/*; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && case ":$pk:" in *":$p:"*) ;; *) pk="$pk:$p" ;; esac
done
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools" "$root/src/main/assets"
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" \
  -A "$root/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$pk"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.zalnerex.xiaohai
PROPS
