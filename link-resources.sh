#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied (Maven puts none on a class path), links the
# app's and the libraries' resources with Debian's aapt, and points Robolectric at the result.
set -euo pipefail
t=target; rm -rf $t/aar/x $t/r; mkdir -p $t/classes $t/test-classes/com/android/tools $t/r
res=(); pkgs=()
for aar in $t/aar/all/*.aar; do
  d=$t/aar/x/$(basename "$aar" .aar); mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  out=$t/test-classes; [ -e "$t/aar/main/$(basename "$aar")" ] && out=$t/classes
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
  [ "$out" = $t/classes ] && [ -d "$d/res" ] || continue
  rm -rf "$d/res/values-v31"
  find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  res+=(-S "$d/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $t/r -F $t/resources.ap_
rm $t/r/id/sch/neswa/R.java   # the committed R.java is the app's R
javac -nowarn -d $t/classes $(find $t/r -name R.java)
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=id.sch.neswa
P
