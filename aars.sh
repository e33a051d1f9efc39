#!/bin/sh
# Makes the AARs that Maven copied to target/aar usable: their classes go on the class paths, and
# Debian's aapt links the manifest with their resources into R classes and a resources APK.
set -e
cd "$(dirname "$0")/target"
rm -rf aar/res gen && mkdir -p aar/res gen classes test-classes/com/android/tools
for set in main test; do
  out=classes; [ $set = test ] && out=test-classes
  for aar in aar/$set/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -qo "$aar" classes.jar -d aar/x && (cd $out && unzip -qo ../aar/x/classes.jar)
    [ $set = main ] && unzip -qo "$aar" 'res/*' -d aar/res/$name 2>/dev/null || continue
    packages="$packages:$(unzip -p "$aar" AndroidManifest.xml | sed -n 's/.*package="\([^"]*\)".*/\1/p')"
    find aar/res/$name -name '*.xml' -path '*values*' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
    res="$res -S aar/res/$name/res"
  done
done
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml $res \
  -I /usr/share/android-framework-res/framework-res.apk -J gen -F resources.ap_ --extra-packages "${packages#:}"
javac -nowarn -d classes $(find gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$(cd .. && pwd)/src/main/AndroidManifest.xml" "$(pwd)/resources.ap_" \
  > test-classes/com/android/tools/test_config.properties
