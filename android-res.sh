#!/usr/bin/env bash
# The Android build steps Maven lacks, run by pom.xml after it copied the AARs to target/aars: unpack their
# classes into target/android-libs, link the app's and the AARs' resources with aapt into target/resources.ap_,
# compile the R classes beside them, and tell Robolectric where the manifest and resources are.
set -eu
cd "$(dirname "$0")/target"
rm -rf aar gen android-libs && mkdir -p aar gen android-libs/com/android/tools
res=(-S ../src/main/res) packages=()
for a in aars/*.aar; do
  d=aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d android-libs; done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  # aapt v1 does not know the aapt2 short form <id name="x"/>
  [ -d "$d/res" ] && res+=(-S "$d/res") && grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" -J gen -F resources.ap_
javac -nowarn -d android-libs $(find gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.soltabex\n' \
  "$(realpath ../src/main/AndroidManifest.xml)" "$PWD/resources.ap_" > android-libs/com/android/tools/test_config.properties
