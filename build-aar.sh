#!/bin/bash
# Build step that Maven runs in generate-sources: unpacks the AARs that copy-dependencies put in
# target/aar (main) and target/aar-test (tests only), puts their classes where javac and the tests
# find them, and makes R and the resources apk with aapt from src/main/res and each main AAR's res/.
set -e
cd "$(dirname "$0")/target"
for a in aar/*.aar aar-test/*.aar; do unzip -qo "$a" -d "${a%.aar}"; done
for j in aar/*/classes.jar; do unzip -qo "$j" -d classes; done
for j in aar-test/*/classes.jar; do unzip -qo "$j" -d test-classes; done
res= packages=
for d in aar/*/; do
  [ -d "$d/res" ] && res="$res -S $d/res"
  packages="$packages:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"
done
mkdir -p generated-sources/r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $res \
  --extra-packages "${packages#:}" -J generated-sources/r -F resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$(realpath ../src/main/AndroidManifest.xml)" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
