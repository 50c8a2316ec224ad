#!/usr/bin/env bash
# Makes the R classes and the resource apk with Debian's aapt: the app's res/ and assets plus every AAR's res/
# in one table, R for the app package and each package the code names. Writes Robolectric's test_config.properties.
set -euo pipefail
top=$1; target=$2; aarres=$3
gen=$target/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen" "$target/test-classes/com/android/tools"
args=(); pkgs=(com.zalvatra.player.subscription com.zalvatra.player com.zalvatra.common com.zalvatra.games
  com.zalvatra.letters com.zalvatra.puzzle com.QuaviTra.animatedbutton)
for d in "$aarres"/*/; do
  args+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
assets=(); [ -d "$top/src/main/assets" ] && assets=(-A "$top/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$top/src/main/AndroidManifest.xml" \
  -S "$top/src/main/res" "${args[@]}" "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$target/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.zalvatra.subscription.player
PROPS
