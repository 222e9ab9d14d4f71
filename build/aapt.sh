#!/bin/bash
# Unpacks the AARs Maven listed (target/aars*.txt): classes into target/classes (test-only ones into
# target/test-classes), res copied with aapt 1 rewrites; then aapt makes R classes for the manifest's
# package, each AAR's package and those in $1, target/resources.ap_ and Robolectric's config.
set -e
cd "$(dirname "$0")/.."
T=target A=target/aars FW=/usr/share/android-framework-res/framework-res.apk
M=src/main/AndroidManifest.xml
pkg() { grep -oE '(^|\s)package="[^"]*"' "$1" | head -1 | cut -d'"' -f2; }
mkdir -p $A $T/classes $T/test-classes/com/android/tools
pkgs="$*" res=()
[ -d src/main/res ] && res+=(-S src/main/res)
runtime=$(tr ':' '\n' < $T/aars.txt)
for aar in $(tr ':' '\n' < $T/aars-test.txt); do
  d=$A/$(basename "$aar" .aar) out=$T/classes
  grep -qxF "$aar" <<< "$runtime" || out=$T/test-classes
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
  [ $out = $T/test-classes ] && continue
  pkgs+=" $(pkg "$d/AndroidManifest.xml")"
  [ -d "$d/res" ] || continue
  find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name=#<item type="id" name=#g; s#</id>#</item>#g;
    s#(<attr name="android:[^"]*") format="[^"]*"#\1#g; s#<attr format="[^"]*" (name="android:)#<attr \1#g' {} +
  find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
  res+=(-S "$d/res")
done
[ -d src/main/assets ] && res+=(-A src/main/assets)
main=$(pkg $M) G=$T/generated-sources/r
rm -rf $G && mkdir -p $G && aapt package -f -m --auto-add-overlay --no-version-vectors -M $M -I $FW "${res[@]}" \
  -J $G -F $T/resources.ap_ --output-text-symbols $T
# Every other package's R.<type> extends the manifest package's one: same fields, compiled once.
r=$G/${main//.//}/R.java
sed -i 's/^    public static final class/    public static class/' $r
for p in $(printf '%s\n' $pkgs | sort -u | grep -vxF "$main"); do
  mkdir -p $G/${p//.//}
  { echo "package $p;"; echo "public final class R {"
    grep -oP '^    public static class \K\w+' $r | sed "s/.*/  public static class & extends $main.R.& {}/"
    echo "}"; } > $G/${p//.//}/R.java
done
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' "$PWD/$M" \
  "$PWD/$T/resources.ap_" $main > $T/test-classes/com/android/tools/test_config.properties
