#!/usr/bin/env bash
# The Android build steps that Maven has no plugin for, run by pom.xml before compiling:
# unpacks the AARs in target/aar onto the class output, packages the manifest and resources with
# Debian's aapt (R classes for androidx.work and androidx.startup too), fails when an id differs
# from src/main/java/.../R.java, and tells Robolectric where the packaged app lies.
set -euo pipefail
t=$PWD/target
mkdir -p "$t/classes" "$t/r" "$t/test-classes/com/android/tools"
for a in "$t"/aar/*.aar; do
  x=${a%.aar}
  unzip -oq "$a" -d "$x"
  [ ! -f "$x/classes.jar" ] || unzip -oq "$x/classes.jar" -d "$t/classes"
done

aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
  -S src/main/res -S "$t/aar/work-runtime/res" -S "$t/aar/startup-runtime/res" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages androidx.work:androidx.startup -F "$t/resources.apk" -m -J "$t/r"

ids() {
  awk '/static final class/ { type = $5 }
       /int [a-z_]+ *= *0x/ { gsub(/[=;]/, " "); print type, $(NF-1), $NF }' "$1" | sort
}
r=de/zennotia/tagesplan/R.java
wrong=$(comm -23 <(ids "src/main/java/$r") <(ids "$t/r/$r"))
[ -z "$wrong" ] || { echo "aapt gave other ids than R.java for: $wrong" >&2; exit 1; }
rm "$t/r/$r"

cat >"$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.apk
android_custom_package=de.zennotia.tagesplan
EOF
