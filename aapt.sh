#!/bin/bash
# Run by the build with each AAR: unpacks them, makes R and target/app.apk.
set -e
t=target; mkdir -p $t/aar $t/gen $t/classes/com/android/tools
for a; do
  d=$t/aar/$(basename $a .aar); unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d $t/classes
  [ -d $d/res ] || continue
  # aapt (v1) knows no <id name=.../>
  find $d/res -name '*.xml' -exec sed -i 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|g' {} +
  res="$res -S $d/res"; pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res --extra-packages ${pkgs#:} \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/gen -F $t/app.apk
javac -d $t/classes $(find $t/gen -name R.java)
echo "android_resource_apk=$PWD/$t/app.apk" > $t/classes/com/android/tools/test_config.properties
