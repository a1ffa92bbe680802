#!/bin/bash
# generate-sources, run from ${project.basedir} by antrun with DB_CP = databinding-compiler-common class path.
# target/aars/*.aar -> classes into target/classes, res into aapt, data-binding metadata into target/databinding/deps;
# layouts -> binding base classes; aapt -> R.java (app + every AAR package) + resources.ap_; Robolectric config.
set -euo pipefail
T=target; GEN=$T/generated-sources/android; DB=$T/databinding; PKG=com.dravevel.resource.investigation.verification
rm -rf "$GEN" "$DB"; mkdir -p "$GEN" $DB/deps $T/classes $T/test-classes/com/android/tools
RES=(); PKGS=()
for a in $T/aars/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  if [ -d "$d/res" ]; then   # aapt1 quirks: no <id name=../> shorthand; no format= on android: attrs
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' \
      -e 's/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="\1"/g' {} +
    RES+=(-S "$d/res")
  fi
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi
  done
  cp -r "$d"/data-binding* $DB/deps/ 2>/dev/null || true
done
java -cp "$DB_CP" src/build/java/DataBindingGen.java $PKG "$PWD/src/main/res" "$PWD/$DB" "$PWD/$GEN"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -S $DB/res "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -J "$GEN" -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$PKG
P
