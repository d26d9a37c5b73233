#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs in target/aar, puts their classes into
# target/classes, links their res/ and src/main/res with Debian's aapt2 into target/app.ap_,
# compiles R, and tells Robolectric where the manifest and resources are.
set -euo pipefail
t=target
rm -rf $t/aar-x $t/flat $t/gen $t/framework.apk
mkdir -p $t/aar-x $t/flat $t/gen $t/classes $t/test-classes/com/android/tools
(cd $t/framework && zip -q0 ../framework.apk resources.arsc AndroidManifest.xml)
res=() pkgs=()
for aar in $t/aar/*.aar; do
  n=$(basename "$aar" .aar) && d=$t/aar-x/$n
  unzip -qo "$aar" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $t/classes
  [ ! -s "$d/R.txt" ] || pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  [ -d "$d/res" ] || continue
  # This aapt2 predates <macro>: each is a one-line value, put in where it is used.
  grep -rhoE '<macro name="[^"]+">[^<]*</macro>' "$d/res" |
    sed -E 's#<macro name="([^"]+)">([^<]*)</macro>#s|@macro/\1([<"])|\2\\1|g#' > $t/flat/macros.sed || true
  if [ -s $t/flat/macros.sed ]; then
    echo '/<macro /d' >> $t/flat/macros.sed
    grep -rlE '<macro |@macro/' "$d/res" | xargs sed -i -E -f $t/flat/macros.sed
  fi
  aapt2 compile --dir "$d/res" -o $t/flat/$n.zip
  res+=(-R $t/flat/$n.zip)
done
aapt2 compile --dir src/main/res -o $t/flat/app.zip
aapt2 link -I $t/framework.apk --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  "${res[@]}" -R $t/flat/app.zip --extra-packages "$(IFS=:; echo "${pkgs[*]}")" --java $t/gen -o $t/app.ap_
javac -nowarn -d $t/classes $(find $t/gen -name '*.java')
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
  "$PWD/$t/app.ap_" > $t/test-classes/com/android/tools/test_config.properties
