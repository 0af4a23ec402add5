#!/usr/bin/env bash
# Build step run by Maven at generate-sources (see pom.xml):
#  1. unpacks the androidx aars (copied by maven-dependency-plugin) and puts their classes on the
#     classpath (main aars into target/classes, test-only aars into target/test-classes);
#  2. runs Debian's aapt over src/main/res, the aars' res and src/main/assets: R.java sources and
#     target/resources.ap_ (read by Robolectric);
#  3. builds the JNI library libgtuafcrypto with gcc into target/native.
# Usage: prepare.sh <target dir> <java.home>
set -euo pipefail
T=$1; JH=$2
FW=/usr/share/android-framework-res/framework-res.apk
cd "$(dirname "$0")/.."
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/generated-sources/r" "$T/classes" "$T/test-classes" "$T/native"

res_args=(); pkgs=()
for aar in "$T"/aars/main/*.aar "$T"/aars/all/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar); d="$T/aar-x/$name"
  [ -d "$d" ] && continue
  mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  case "$aar" in */main/*) dest="$T/classes";; *) dest="$T/test-classes";; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -e "$j" ] && unzip -q -o "$j" -d "$dest"
  done
  if [ -d "$d/res" ]; then
    # aapt2-only <id name="x"/> tags -> aapt v1 form
    { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
    res_args+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

# framework-res is API 29: a tiny "android" package adds android:attr/lStar (API 31)
L="$T/aar-x/lstar"; mkdir -p "$L/res/values"
cat > "$L/res/values/public.xml" <<'X'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
X
printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n' > "$L/AndroidManifest.xml"
aapt package -f -x -M "$L/AndroidManifest.xml" -S "$L/res" -I "$FW" -F "$L/lstar.apk"

extra=$(IFS=:; echo "com.lorvalia.uafv1.client${pkgs[*]:+:${pkgs[*]}}")
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  $( [ -d src/main/assets ] && echo "-A src/main/assets" ) -I "$FW" -I "$L/lstar.apk" -m -J "$T/generated-sources/r" \
  --extra-packages "$extra" -F "$T/resources.ap_" 2>"$T/aapt.log" || { cat "$T/aapt.log"; exit 1; }

if [ -d src/main/c ]; then
  gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o "$T/native/libgtuafcrypto.so" src/main/c/*.c
fi
