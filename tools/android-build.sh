#!/usr/bin/env bash
# Android bits of the Maven build (called by maven-antrun-plugin in generate-sources):
#  1. explode every AAR that maven-dependency-plugin copied to target/aar-files/{main,test}
#     into target/aar/{main,test}/<name>/, and unzip its classes.jar (+ libs/*.jar)
#     into target/classes (main) or target/test-classes (test);
#  2. run Debian's aapt over src/main/res + every AAR's res/ against framework-res.apk:
#     -> target/robolectric/resources.ap_ (binary resources for Robolectric)
#     -> target/generated-sources/aapt/**/R.java for every library package
#     The app's hand-written R.java is the single source of its ids: they are pinned by a
#     public.xml generated from it (target/generated-res), and checked against aapt's output.
# Env: BASEDIR BUILDDIR FRAMEWORK_RES APP_PACKAGE
set -euo pipefail
: "${BASEDIR:?}" "${BUILDDIR:?}" "${FRAMEWORK_RES:=/usr/share/android-framework-res/framework-res.apk}" "${APP_PACKAGE:?}"
AAPT=${AAPT:-aapt}
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

CLASSES=$BUILDDIR/classes
TEST_CLASSES=$BUILDDIR/test-classes
GEN=$BUILDDIR/generated-sources/aapt
OUT=$BUILDDIR/robolectric
mkdir -p "$CLASSES" "$TEST_CLASSES" "$OUT"
rm -rf "$GEN" "$BUILDDIR/aar" "$BUILDDIR/generated-res"; mkdir -p "$GEN"

res_args=()
pkgs=()
for scope in main test; do
  dest=$CLASSES; [ "$scope" = test ] && dest=$TEST_CLASSES
  for aar in "$BUILDDIR"/aar-files/$scope/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$BUILDDIR/aar/$scope/$name
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
    rm -f "$dest/META-INF/MANIFEST.MF"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt (v1) does not know aapt2's <id name="x"/> shorthand
      # framework-res.apk is API 29: it has no android:lStar (API 31), which androidx.core names
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"[ ]*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"[ ]*\/>/d' {} +
      res_args+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    if [ -n "$pkg" ] && [ -s "$dir/R.txt" ]; then pkgs+=("$pkg"); fi
  done
done

if [ ! -f "$BASEDIR/src/main/AndroidManifest.xml" ]; then
  echo "android-build: WARNING no src/main/AndroidManifest.xml: AAR classes unpacked, aapt skipped (no resources.ap_, no library R classes)" >&2
  exit 0
fi

# The manifest Robolectric sees: the app's, plus what androidx.compose.ui:ui-test-manifest
# would merge in (ComponentActivity, used by createComposeRule()).
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n    </application>#' \
  "$BASEDIR/src/main/AndroidManifest.xml" > "$OUT/AndroidManifest.xml"

# Pin the ids of the hand-written R.java: <public type= name= id=/> per field (styles: '_' -> '.');
# ids must also be declared as values (aapt checks <public> before it sees @+id/ in layouts).
app_r_rel=$(echo "$APP_PACKAGE" | tr . /)/R.java
handwritten=$(find "$BASEDIR/src/main" -path "*/$app_r_rel" | head -1 || true)
pub_args=()
if [ -n "$handwritten" ]; then
  mkdir -p "$BUILDDIR/generated-res/values"
  { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
    awk '/static final class [a-z_]+/{t=$0; sub(/.*class /,"",t); sub(/[ {].*/,"",t)}
         /int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+ *;/{l=$0; sub(/.*int /,"",l); n=l; sub(/ *=.*/,"",n);
           v=l; sub(/.*= */,"",v); sub(/ *;.*/,"",v); if (t=="style") gsub(/_/,".",n);
           if (t=="id") printf "    <item type=\"id\" name=\"%s\"/>\n", n;
           printf "    <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", t, n, v}' "$handwritten"
    echo '</resources>'; } > "$BUILDDIR/generated-res/values/public.xml"
  pub_args=(-S "$BUILDDIR/generated-res")
fi

# framework-res.apk is API 29: aapt gets a copy without the attributes and values it lacks
# (dataExtractionRules is API 31, foregroundServiceType "microphone" API 30); Robolectric reads the full one.
mkdir -p "$OUT/aapt"
sed -e 's#android:dataExtractionRules="[^"]*"##' -e 's#android:foregroundServiceType="[^"]*"##' \
  "$OUT/AndroidManifest.xml" > "$OUT/aapt/AndroidManifest.xml"

extra=$(IFS=:; echo "${pkgs[*]}")
set -x
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$OUT/aapt/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  -S "$BASEDIR/src/main/res" "${pub_args[@]}" "${res_args[@]}" \
  -J "$GEN" --extra-packages "$extra" \
  -F "$OUT/resources.ap_"
set +x

# androidx.core's ColorStateListInflaterCompat reads ColorStateListItem_android_lStar: alias it to the app-level lStar
if [ -f "$GEN/androidx/core/R.java" ] && ! grep -q ColorStateListItem_android_lStar "$GEN/androidx/core/R.java"; then
  sed -i 's#\(public static final int ColorStateListItem_lStar\s*=\s*\([0-9]*\);\)#\1\n        public static final int ColorStateListItem_android_lStar = \2;#' "$GEN/androidx/core/R.java"
fi

# The app keeps its hand-written R.java: check that aapt assigned exactly its ids, then drop aapt's copy.
if [ -n "$handwritten" ]; then
  norm() { awk '/class [a-z_]+ /{t=$0; sub(/.*class /,"",t); sub(/ .*/,"",t)} /int [A-Za-z0-9_]+ *= *0x/{l=$0; sub(/.*int /,"",l); sub(/;.*/,"",l); gsub(/ /,"",l); print t"."l}' "$1" | sort; }
  missing=$(comm -23 <(norm "$handwritten") <(norm "$GEN/$app_r_rel"))
  if [ -n "$missing" ]; then
    echo "R.java ids that aapt did not assign (is the resource missing from src/main/res?):" >&2
    echo "$missing" >&2; exit 1
  fi
  rm -f "$GEN/$app_r_rel"
fi
echo "android-build: $(find "$BUILDDIR"/aar -mindepth 2 -maxdepth 2 -type d | wc -l) AARs, ${#pkgs[@]} library R classes, $(du -h "$OUT/resources.ap_" | cut -f1) resources.ap_"
