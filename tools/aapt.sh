#!/usr/bin/env bash
# Unpacks the AARs and the apklib that Maven copied into target/aar, puts their classes on the
# class path (target/classes, or target/test-classes for test-only ones) and makes R with aapt.
set -euo pipefail
framework=$1
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r $t/apklib
res=(-S src/main/res)
pkgs=()
for aar in $t/aar/*.aar; do
  d=${aar%.aar}
  [ -d "$d" ] || (mkdir -p "$d" && cd "$d" && jar xf "../$(basename "$aar")")
  out=$t/classes
  case $(basename "$d") in androidx.test*) out=$t/test-classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd $out && jar xf "$OLDPWD/$j") && rm -rf $out/META-INF
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # androidx.core's res clashes with support-compat's attrs: left out, its R gets the same names
    case $(basename "$d") in androidx.core.*) ;; *) res+=(-S "$d/res") ;; esac
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for apklib in $t/aar/*.apklib; do
  [ -e "$apklib" ] || continue
  if [ ! -d $t/apklib/src ]; then
    (cd $t/apklib && jar xf "../aar/$(basename "$apklib")")
    # LinearLayout's hook became protected after this library was written: widen the override
    sed -i 's/private boolean hasDividerBeforeChildAt/protected boolean hasDividerBeforeChildAt/' \
      $t/apklib/src/com/viewpagerindicator/IcsLinearLayout.java
  fi
  res+=(-S $t/apklib/res)
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $t/apklib/AndroidManifest.xml | head -1)")
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I "$framework" -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$extra"
# the app holds its own Manifest class
rm -f $t/generated-sources/r/com/jalvotec/consumer/Manifest.java
