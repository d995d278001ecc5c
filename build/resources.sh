#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the AARs that Maven copied to target/aar, puts their
# classes where javac and surefire see them (target/classes), and compiles the app's resources with
# Debian's aapt into target/resources.ap_, generating an R class for every library. The app's own
# R is src/main/java/com/lorrivio/kuryr/R.java; res/values/public.xml keeps its numbers.
set -euo pipefail
out=target
mkdir -p "$out/classes" "$out/generated-sources/r"
libres=()
packages=()
for aar in "$out"/aar/*.aar; do
  dir="${aar%.aar}"
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && jar xf "../$(basename "$aar")")
  if [ -f "$dir/classes.jar" ]; then
    (cd "$out/classes" && jar xf "../aar/$(basename "$dir")/classes.jar")
  fi
  if [ -d "$dir/res" ]; then
    libres+=(-S "$dir/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
rm -rf "$out/classes/META-INF"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${libres[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm -f "$out/generated-sources/r/com/lorrivio/kuryr/R.java"
