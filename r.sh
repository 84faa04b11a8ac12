#!/bin/sh -e
# AARs from target/dependency: classes.jar into target/classes; all res/ in one aapt
# call -> R classes (app + each AAR's package) and the apk Robolectric loads.
T=$PWD/target S= P=
for a in $T/dependency/*.aar; do
  x=$T/aar/${a##*/}; mkdir -p $x; unzip -qo $a -d $x; unzip -qo $x/classes.jar -d $T/classes
  [ -d $x/res ] && S="$S -S $x/res" P=$P:`grep -o 'package="[^"]*' $x/AndroidManifest.xml | cut -c10-`
done
# aapt 1 lacks the short <id name=".."/> form
grep -rl '<id ' $T/aar | xargs -r sed -i 's/<id /<item type="id" /'
mkdir -p $T/r $T/classes/com/android/tools
aapt p -fm --auto-add-overlay --extra-packages ${P#:} -M src/main/AndroidManifest.xml -S src/main/res $S \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J $T/r -F $T/app.apk
javac -d $T/classes `find $T/r -name R.java`
echo android_resource_apk=$T/app.apk > $T/classes/com/android/tools/test_config.properties
