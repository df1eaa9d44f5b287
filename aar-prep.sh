#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources) after maven-dependency-plugin copied every AAR into
# target/aar/<scope>/. It
#  1. puts each AAR's classes.jar (+ libs/*.jar) on the class path:
#     compile scope -> target/classes, test scope -> target/test-classes;
#  2. compiles the app's and the AARs' resources with aapt (v1) into target/app-res.apk (Robolectric reads it,
#     see src/test/resources/com/android/tools/test_config.properties) and generates the AARs' R classes
#     into target/generated-sources/aapt;
#  3. checks the checked-in src/main/java/com/zallavo/portfolio/R.java against aapt's ids, then deletes aapt's app R.java.
set -euo pipefail
T=${1:-target}
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "aar-prep.sh: needs 'apt-get install aapt android-framework-res'" >&2; exit 1; }
GEN="$T/generated-sources/aapt"
rm -rf "$T/aar-x" "$GEN"; mkdir -p "$T/classes" "$T/test-classes" "$GEN"
S=(); PK=()
for aar in "$T"/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")"); d="$T/aar-x/$scope/$(basename "$aar" .aar)"
  mkdir -p "$d"; unzip -qo "$aar" classes.jar 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || [ $? = 11 ]
  out="$T/classes"; [ "$scope" = test ] && out="$T/test-classes"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
  done
  if [ -n "$(find "$d/res" -type f 2>/dev/null | head -1)" ]; then S+=(-S "$d/res"); fi
  PK+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")  # R class for every AAR
done
# aapt v1 knows neither aapt2's <id name=".."/> nor attributes newer than its framework-res.apk (API 29)
find "$T/aar-x" -path '*/values*/*.xml' -exec sed -i -e 's#<id name=#<item type="id" name=#g' \
  -e '/<attr name="android:lStar"\/>/d' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" -I "$FW" \
  --min-sdk-version 26 --target-sdk-version 34 -F "$T/app-res.apk" -J "$GEN" \
  --extra-packages "$(IFS=:; echo "${PK[*]}")"
APP_R="$GEN/com/zallavo/portfolio/R.java"
for kv in $(grep -oE 'int +[A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+' src/main/java/com/zallavo/portfolio/R.java | sed -E 's/^int +//; s/ //g'); do
  grep -q "int $kv;" "$APP_R" || { echo "aar-prep.sh: R.java has $kv but aapt assigned otherwise (see res/values/public.xml)" >&2; exit 1; }
done
rm "$APP_R"
