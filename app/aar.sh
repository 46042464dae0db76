#!/bin/bash
# unpacks the aar dependencies copied to target/aar: classes into target/classes, res into target/aar-res
set -e
cd "$(dirname "$0")"; src=../src/main
mkdir -p target/classes target/test-classes target/aar-res target/generated-sources/r
pk=""
for a in target/aar/*.aar; do
  n=$(basename "$a" .aar); d=target/aar-res/$n; rm -rf "$d"; mkdir -p "$d"
  unzip -q -o "$a" -d "$d"
  dest=target/classes; case "$n" in monitor-*) dest=target/test-classes;; esac
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$dest" -x 'META-INF/*'
  if [ -d "$d/res" ] && [ "$dest" = target/classes ]; then
    grep -rl '<id ' "$d/res" | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
    S="$S -S $d/res"; pk="$pk:$(grep -oE 'package="[^"]+"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"
  fi
done
aapt package -f -m --auto-add-overlay -J target/generated-sources/r -M $src/AndroidManifest.xml -S $src/res -A $src/assets $S --extra-packages "${pk#:}" -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
mkdir -p target/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.calretro.busquerysystematl\n' "$PWD/target/resources.ap_" "$PWD/$src/AndroidManifest.xml" > target/test-classes/com/android/tools/test_config.properties
