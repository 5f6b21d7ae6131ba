#!/bin/sh
# Run by exec-maven-plugin (generate-sources) after maven-dependency-plugin copied every AAR to target/aar.
# 1. Each AAR's classes.jar is unzipped into target/classes, which kotlinc, javac and surefire all have on
#    their class path.
# 2. Debian's aapt compiles the app's res plus every AAR's res into target/resources.ap_ (Robolectric's binary
#    resources, see src/test/resources/com/android/tools/test_config.properties) and R.java for the app and for
#    every AAR package (AAR code reads e.g. androidx.lifecycle.runtime.R.id at run time).
set -e
mkdir -p target/classes target/generated-sources/r
S= P=
for a in target/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"
  unzip -qo "$a" classes.jar AndroidManifest.xml 'res/*' -d "$d" 2>/dev/null || [ $? = 11 ]  # 11: no res/
  unzip -qo "$d/classes.jar" -d target/classes
  [ -d "$d/res" ] && S="$S -S $d/res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
# aapt 1 with the API 29 framework knows neither <id name=".."/> nor android:lStar (API 31)
sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' target/aar/*/res/values*/*.xml
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res $S --extra-packages "${P#:}" \
  -J target/generated-sources/r -F target/resources.ap_
