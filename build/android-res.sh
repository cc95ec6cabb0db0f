#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars, puts their classes on the class path and links
# the app's resources with Debian's aapt into R classes and target/resources.ap_ (for Robolectric).
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
aar=$target/aar
mkdir -p "$aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
for scope in compile test; do
  for f in "$target"/aars/$scope/*.aar; do
    [ -e "$f" ] || continue
    d=$aar/$(basename "$f" .aar)
    [ -d "$d" ] && continue
    mkdir -p "$d" && unzip -q -o "$f" -d "$d"
    out=$target/classes; [ $scope = test ] && out=$target/test-classes
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$j" ] && unzip -q -o "$j" -d "$out" -x 'META-INF/*'
    done
    if [ -d "$d/res" ]; then
      # aapt 1 fix-ups: id items, android: attrs redeclared with a format, @id/ references.
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
      find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#="@id/#="@+id/#g' {} +
    fi
  done
done
res=()
pkgs=com.lorlarix.sdk
for f in "$target"/aars/compile/*.aar; do
  d=$aar/$(basename "$f" .aar)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
done
for d in "$target"/aars/compile/*.aar; do
  j=$aar/$(basename "$d" .aar)/classes.jar
  [ -e "$j" ] || continue
  for p in $(unzip -Z1 "$j" | grep -E '/R(\$[a-z]+)?\.class$' | sed -E 's#/R(\$[a-z]+)?\.class$##' | sort -u | tr / .); do
    pkgs=$pkgs:$p
  done
  for p in $(unzip -p "$j" '*.class' 2>/dev/null | grep -aoE '[a-z][a-z0-9_]*(/[a-z][a-z0-9_]*)+/R\$' | sed 's#/R\$##' | sort -u | tr / .); do
    pkgs=$pkgs:$p
  done
done
pkgs=$(echo "$pkgs" | tr : '\n' | grep -v '^com.lorlarix.bmm823$' | sort -u | paste -sd:)
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
resdir=()
[ -d "$root/src/main/res" ] && resdir=(-S "$root/src/main/res")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${resdir[@]}" "${res[@]}" "${assets[@]}" \
  --extra-packages "$pkgs" -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.lorlarix.bmm823
PROPS
