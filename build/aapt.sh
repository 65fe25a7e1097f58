#!/usr/bin/env bash
# Run by Maven at generate-sources. Maven puts no AAR on a class path, so each AAR
# that it copied to target/aars is unpacked here: its classes into target/classes,
# its res/ and manifest aside. Then Debian's aapt makes R and target/brilavia.ap_,
# which Robolectric finds through com/android/tools/test_config.properties.
set -e
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=() pkgs=()
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  rm -rf "$d"
  unzip -qo "$aar" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $t/classes
  [ ! -d "$d/res" ] || res+=(-S "$d/res")
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
done
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/brilavia.ap_
echo "android_resource_apk=$PWD/$t/brilavia.ap_" > $t/test-classes/com/android/tools/test_config.properties
