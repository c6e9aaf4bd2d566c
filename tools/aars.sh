#!/usr/bin/env bash
# Puts the AARs' classes on the classpaths and builds the R classes and the resource apk that
# Robolectric reads (Maven does not handle AARs). Run by Maven at generate-sources.
set -euo pipefail
pkg="$1"
t=target
rm -rf "$t/aar-x" "$t/generated-sources/r" "$t/aapt"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes" "$t/generated-sources/r" "$t/aapt"
res=(); pkgs=()
unpack() { # $1 aar dir, $2 classes dir
  for a in "$t/$1"/*.aar; do
    [ -e "$a" ] || continue
    [ "$1" = aar-test ] && [ -e "$t/aar/$(basename "$a")" ] && continue
    d="$t/aar-x/$(basename "$a" .aar)"
    unzip -qo "$a" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$t/$2"; done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' {} +
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
}
unpack aar classes
unpack aar-test test-classes
extra=$(IFS=:; echo "${pkgs[*]}")
appres=(); [ -d example/res ] && appres=(-S example/res)
aapt package -f -m --auto-add-overlay -M example/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${appres[@]}" "${res[@]}" -A example/assets \
  -J "$t/generated-sources/r" --custom-package "$pkg" --extra-packages "$extra" -F "$t/aapt/resources.apk"
