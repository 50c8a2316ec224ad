#!/usr/bin/env bash
# Unpacks every copied AAR: classes into target/classes, res/ and the manifest into target/aar-res/<name>/.
# Debian's aapt 1 rejects <id name=".."/> and android:lStar, so the copied res folders are patched.
set -euo pipefail
target=$1
classes=$target/classes
rm -rf "$target/aar-res" "$target/aar-tmp"
mkdir -p "$classes" "$target/aar-res"
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  tmp=$target/aar-tmp/$name
  mkdir -p "$tmp"
  unzip -qo "$aar" -d "$tmp"
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA'
  done
  if [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
    mkdir -p "$target/aar-res/$name"
    cp -r "$tmp/res" "$target/aar-res/$name/res"
    cp "$tmp/AndroidManifest.xml" "$target/aar-res/$name/"
  fi
done
find "$target/aar-res" -name '*.xml' -path '*/values*' -print0 |
  xargs -0 -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]*)"></id>#<item type="id" name="\1"/>#g'
find "$target/aar-res" -name '*.xml' -print0 | xargs -0 -r sed -i -E 's#\s*android:lStar="[^"]*"##g; /<item name="android:lStar">/d; /<attr name="android:lStar"\/>/d'
rm -rf "$target/aar-tmp"
