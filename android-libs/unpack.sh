#!/bin/bash
# Unpacks each AAR into target/aar/<name>/ and its jars into target/classes; makes its
# values*.xml readable to Debian's aapt (v1), which rejects <id name="x"/>.
set -e
cd "$(dirname "$0")/target"
rm -rf aar && mkdir -p aar classes
for f in aar-files/*.aar; do
  n=$(basename "$f" .aar)
  mkdir -p "aar/$n" && unzip -qo "$f" -d "aar/$n"
done
for j in aar/*/classes.jar aar/*/libs/*.jar; do
  [ -f "$j" ] && unzip -qo "$j" -d classes -x 'META-INF/MANIFEST.MF'
done
find aar -path '*/res/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
