#!/usr/bin/env bash
# Android resource step of the Maven build, run by exec-maven-plugin in generate-sources.
#
#  1. explodes every AAR that Maven resolved (lists written by dependency:build-classpath)
#     into target/aar/<artifact>-<version>/ and rewrites the few aapt2-only constructs in
#     their res/ that aapt v1 rejects;
#  2. copies the classes of main-scope AARs (classes.jar + libs/*.jar) into target/classes
#     and those of test-only AARs (androidx.test:monitor, brought by Robolectric) into
#     target/test-classes: Maven itself never puts an .aar on a class path;
#  3. builds target/aapt/framework-extra.apk: the public framework resources of the
#     android-all jar's SDK (android.R.*) that API 29's framework-res.apk lacks
#     (android:lStar, @android:color/system_*, ...), with their real ids;
#  4. compiles the app's res/ + assets/ together with the res/ of every main-scope AAR with
#     aapt2 (default; RES_TOOL=aapt for aapt v1) into target/resources.ap_ (resources.arsc,
#     compiled XML, assets, binary manifest), which Robolectric loads through
#     com/android/tools/test_config.properties. If the app package has a committed R.java
#     (src/main/java/<package>/R.java), its ids are pinned (aapt2 --stable-ids), aapt's own
#     R.java for the app package is not used, and the table is checked against R.java;
#  5. writes the app's R.java (all symbols, final ids) with aapt unless it is committed, and
#     one R.java per AAR package with only that AAR's symbols (its R.txt), ids from the
#     final table, non-final.
#
# Usage: [RES_TOOL=aapt2|aapt] [AAPT2=aapt2] \
#        aapt.sh <basedir> <build dir> <framework-res.apk> <aapt> [<android-all.jar>]
# (minSdk/targetSdk come from <uses-sdk> in src/main/AndroidManifest.xml.)
set -euo pipefail

BASEDIR=$1 BUILD=$2 FRAMEWORK_RES=$3 AAPT=$4 ANDROID_ALL=${5:-}
RES_TOOL=${RES_TOOL:-aapt2}   # aapt2 (default) or aapt (v1: cannot pin R.attr != 0x7f01xxxx)
AAPT2=${AAPT2:-aapt2}
RECIPE=5   # bump to re-explode cached AARs after changing fix_res_for_aapt1

die() { echo "aapt.sh: $*" >&2; exit 1; }
command -v "$AAPT" >/dev/null 2>&1 ||
  die "'$AAPT' not found: run 'apt-get install -y aapt android-framework-res' (Debian/Ubuntu)"
[ -f "$FRAMEWORK_RES" ] ||
  die "$FRAMEWORK_RES not found: run 'apt-get install -y android-framework-res'"
[ "$RES_TOOL" != aapt2 ] || command -v "$AAPT2" >/dev/null 2>&1 ||
  die "'$AAPT2' not found: run 'apt-get install -y aapt' (Debian/Ubuntu; it ships aapt2 too)"
command -v unzip >/dev/null 2>&1 || die "unzip not found: run 'apt-get install -y unzip'"
JAVAP=javap
[ -n "${JAVA_HOME:-}" ] && [ -x "$JAVA_HOME/bin/javap" ] && JAVAP=$JAVA_HOME/bin/javap

AAR_DIR=$BUILD/aar
WORK=$BUILD/aapt
GEN=$BUILD/generated-sources/aapt
CLASSES=$BUILD/classes
TEST_CLASSES=$BUILD/test-classes
mkdir -p "$AAR_DIR" "$WORK" "$CLASSES" "$TEST_CLASSES"

APP_RES=$BASEDIR/src/main/res
APP_ASSETS=$BASEDIR/src/main/assets
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -n1)
[ -n "$APP_PKG" ] || die "no package in $MANIFEST"
# A committed (hand-kept) app R class: its ids are pinned with a generated public.xml, aapt's
# own R.java for the app package is not used, and the table is checked against it.
APP_R=$BASEDIR/src/main/java/${APP_PKG//.//}/R.java
[ -f "$APP_R" ] || APP_R=

# Up to date? (same arguments, AAR lists and script; no app resource newer than the output)
SIG=$( { echo "$* $RES_TOOL $AAPT2"; cat "$AAR_DIR/main-aars.txt" "$AAR_DIR/test-aars.txt" "$0" 2>/dev/null || true; } | md5sum | cut -d' ' -f1)
if [ -f "$BUILD/resources.ap_" ] && [ -d "$GEN" ] &&
   [ "$(cat "$WORK/inputs.sig" 2>/dev/null)" = "$SIG" ] &&
   [ "$(cat "$CLASSES/.aar-classes" 2>/dev/null)" = "$SIG" ] &&
   [ -z "$(find "$APP_RES" "$APP_ASSETS" "$MANIFEST" $APP_R -newer "$BUILD/resources.ap_" 2>/dev/null | head -n1)" ]; then
  exit 0   # resources up to date
fi
rm -f "$WORK/inputs.sig"

# ---------------------------------------------------------------------------------------
# 3. framework-extra.apk (first, because it decides which API level's res dirs can be kept)
# ---------------------------------------------------------------------------------------
FRAMEWORK_API=29            # Debian's android-framework-res (Android 10)
INCLUDES=(-I "$FRAMEWORK_RES")
gen_framework_extra() {
  local dir=$WORK/framework-extra t
  rm -rf "$dir"
  mkdir -p "$dir/res/values"
  # names framework-res.apk already has (style names compared with '.' as '_', as in android.R)
  "$AAPT" dump resources "$FRAMEWORK_RES" 2>/dev/null |
    sed -nE 's/^ *spec resource 0x[0-9a-f]+ android:([a-z]+)\/([^:]+): .*/\1 \2/p' |
    tr '.' '_' > "$dir/known.txt"
  local classes=()
  for t in attr id style string dimen color array drawable integer bool fraction plurals; do
    classes+=("android.R\$$t")
  done
  "$JAVAP" -constants -cp "$ANDROID_ALL" "${classes[@]}" 2>/dev/null | awk '
    /class android\.R\$[a-z]+/ { t = $0; sub(/.*android\.R\$/, "", t); sub(/[^a-z].*/, "", t) }
    /public static final int [A-Za-z0-9_]+ = -?[0-9]+;/ {
      v = $NF; sub(/;/, "", v); print t, $(NF-2), v }' > "$dir/sdk.txt"
  [ -s "$dir/sdk.txt" ] || die "could not read android.R from $ANDROID_ALL with $JAVAP"
  awk 'NR==FNR { known[$1" "$2]=1; next } !(($1" "$2) in known)' \
    "$dir/known.txt" "$dir/sdk.txt" > "$dir/missing.txt"
  awk '
    BEGIN { print "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>" }
    {
      type=$1; name=$2; id=sprintf("0x%08x", $3)
      if (type == "style") gsub(/_/, ".", name)      # android.R.style.Theme_X = Theme.X
      printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", type, name, id
      if (type == "attr")     d = "<attr name=\"" name "\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>"
      else if (type == "id")  d = "<item type=\"id\" name=\"" name "\"/>"
      else if (type == "style")    d = "<style name=\"" name "\"/>"
      else if (type == "string")   d = "<string name=\"" name "\">" name "</string>"
      else if (type == "dimen")    d = "<dimen name=\"" name "\">0dp</dimen>"
      else if (type == "color")    d = "<color name=\"" name "\">#ff000000</color>"
      else if (type == "array")    d = "<array name=\"" name "\"/>"
      else if (type == "drawable") d = "<drawable name=\"" name "\">#00000000</drawable>"
      else if (type == "integer")  d = "<integer name=\"" name "\">0</integer>"
      else if (type == "bool")     d = "<bool name=\"" name "\">false</bool>"
      else if (type == "fraction") d = "<fraction name=\"" name "\">0%</fraction>"
      else if (type == "plurals")  d = "<plurals name=\"" name "\"><item quantity=\"other\">x</item></plurals>"
      defs = defs "  " d "\n"
    }
    END { printf "%s</resources>\n", defs }' "$dir/missing.txt" > "$dir/res/values/public.xml"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' \
    > "$dir/AndroidManifest.xml"
  # -x: package id 0x01, like the real framework
  "$AAPT" package -f -x -M "$dir/AndroidManifest.xml" -S "$dir/res" -F "$dir.apk.tmp"
  mv "$dir.apk.tmp" "$dir.apk"
}
if [ -n "$ANDROID_ALL" ] && [ -f "$ANDROID_ALL" ]; then
  EXTRA_APK=$WORK/framework-extra.apk
  if [ ! -f "$EXTRA_APK" ] || [ "$ANDROID_ALL" -nt "$EXTRA_APK" ] || [ "$FRAMEWORK_RES" -nt "$EXTRA_APK" ]; then
    gen_framework_extra
  fi
  # The extra package must come FIRST: aapt v1 (ResTable) takes a type's entry count from the
  # first package with that id (0x01), and the extra one's attr/color types are the longer ones.
  INCLUDES=(-I "$EXTRA_APK" -I "$FRAMEWORK_RES")
  FRAMEWORK_API=$(unzip -p "$ANDROID_ALL" build.prop 2>/dev/null |
    sed -n 's/^ro.build.version.sdk=//p' | head -n1)
  FRAMEWORK_API=${FRAMEWORK_API:-35}
fi

# ---------------------------------------------------------------------------------------
# 1./2. AARs
# ---------------------------------------------------------------------------------------
# Class path lists of .aar files (':'-separated, in Maven's resolution order:
# direct dependencies first, then their dependencies).
read_list() { [ -s "$1" ] && tr ':' '\n' < "$1" | sed '/^$/d' || true; }
mapfile -t MAIN_AARS < <(read_list "$AAR_DIR/main-aars.txt")
mapfile -t ALL_AARS < <(read_list "$AAR_DIR/test-aars.txt")

# AARs are built by aapt2-era tools; rewrite what aapt v1 rejects:
#  - res dirs for API levels above the framework we compile against (e.g. color-v31 with
#    android:lStar when only API 29 is known): dropped;
#  - <macro name="m">v</macro> (material >= 1.6; "Found tag macro where item is expected"):
#    every @macro/m is replaced by v and the definitions are removed;
#  - <id name="x"/> ("Found tag id where item is expected") -> <item type="id" name="x"/>;
#  - <attr name="android:foo" format="..."/> inside a declare-styleable
#    ("Attribute "android:foo" has already been defined") -> <attr name="android:foo"/>;
#  - <dimen name="x">30%</dimen> ("Fraction types not allowed")
#    -> <item name="x" type="dimen" format="fraction">30%</item>.
fix_res_for_aapt1() {
  [ -d "$1/res" ] || return 0
  local d v macros
  for d in "$1"/res/*-v[0-9]*; do
    [ -d "$d" ] || continue
    v=${d##*-v}
    if [[ $v =~ ^[0-9]+$ ]] && (( v > FRAMEWORK_API )); then rm -rf "$d"; fi
  done
  macros=$(grep -rhoE '<macro name="[^"]+">[^<]*</macro>' "$1/res" || true)
  if [ -n "$macros" ]; then
    printf '%s\n' "$macros" |
      sed -E 's#<macro name="([^"]+)">([^<]*)</macro>#s|@macro/\1\\b|\2|g#' > "$1/.macros.sed"
    grep -rlZ '@macro/' "$1/res" | xargs -0 -r sed -i -f "$1/.macros.sed"
    grep -rlZ '<macro ' "$1/res" | xargs -0 -r sed -i -E 's#<macro name="[^"]*">[^<]*</macro>##g'
  fi
  find "$1/res" -path '*/values*' -name '*.xml' -print0 |
    xargs -0 -r sed -i -E \
      -e 's#<id([[:space:]/>])#<item type="id"\1#g' \
      -e 's#</id>#</item>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
      -e 's#<dimen name="([^"]*)">([^<]*%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g'
}

explode() {  # $1 = .aar file; prints the exploded directory (cached until the .aar changes)
  local aar=$1 dir stamp
  dir=$AAR_DIR/$(basename "$aar" .aar)
  stamp="recipe=$RECIPE api=$FRAMEWORK_API"
  if [ ! -f "$dir/.exploded" ] || [ "$aar" -nt "$dir/.exploded" ] ||
     [ "$(cat "$dir/.exploded")" != "$stamp" ]; then
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    fix_res_for_aapt1 "$dir"
    echo "$stamp" > "$dir/.exploded"
  fi
  echo "$dir"
}

copy_classes() {  # $1 = exploded AAR dir, $2 = destination class directory
  local jar
  for jar in "$1/classes.jar" "$1"/libs/*.jar; do
    [ -f "$jar" ] || continue
    # leave out jar metadata (signatures, manifests, module-info)
    unzip -q -o "$jar" -d "$2" -x 'META-INF/*' 'module-info.class' '*/module-info.class' 2>/dev/null ||
      [ $? -eq 11 ] || die "cannot unzip $jar"   # 11 = nothing to extract (empty jar)
  done
}

declare -A IS_MAIN=()
AAR_RES_DIRS=()   # res/ of the main AARs, in Maven's order (a library before its dependencies)
LIBS=()   # "<package> <exploded dir>" of every AAR with symbols (R.txt)
for aar in "${MAIN_AARS[@]}"; do
  IS_MAIN[$aar]=1
  dir=$(explode "$aar")
  copy_classes "$dir" "$CLASSES"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    AAR_RES_DIRS+=("$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
    [ -n "$pkg" ] || die "no package in $dir/AndroidManifest.xml"
    LIBS+=("$pkg $dir")
  fi
done
for aar in "${ALL_AARS[@]}"; do
  [ -n "${IS_MAIN[$aar]:-}" ] && continue
  copy_classes "$(explode "$aar")" "$TEST_CLASSES"
done
# Classes unzipped from two AARs overwrite each other silently (Gradle would fail with
# "Duplicate class"); typical cause: a -ktx or KMP artifact at a version not aligned with its
# base artifact. List them, and say so.
for aar in "${MAIN_AARS[@]}"; do
  dir=$AAR_DIR/$(basename "$aar" .aar)
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    { unzip -Z1 "$jar" 2>/dev/null || true; } | { grep '\.class$' || true; } | sed "s#\$# $(basename "$dir")#"
  done
done | sort | awk '$1 == prev { print prevline; print } { prev = $1; prevline = $0 }' |
  uniq > "$WORK/duplicate-classes.txt"
if [ -s "$WORK/duplicate-classes.txt" ]; then
  echo "aapt.sh: warning: $(cut -d' ' -f1 "$WORK/duplicate-classes.txt" | sort -u | wc -l) classes come from more than one AAR (see $WORK/duplicate-classes.txt)" >&2
fi

# ---------------------------------------------------------------------------------------
# 4. aapt
# ---------------------------------------------------------------------------------------
ASSET_ARGS=()
[ -d "$APP_ASSETS" ] && ASSET_ARGS=(-A "$APP_ASSETS")

rm -rf "$GEN"
mkdir -p "$GEN"
# With a committed app R.java, the R.java that aapt writes for the app package goes to a
# scratch directory (not a source root): only the library R classes (step 5) are generated.
R_OUT=$GEN
if [ -n "$APP_R" ]; then R_OUT=$WORK/aapt-app-r; rm -rf "$R_OUT"; mkdir -p "$R_OUT"; fi

# Pinned ids: every field of the committed R.java (styleable skipped: its int[] are built
# from R.attr) as "type name id". A style's resource name is looked up among the app's
# <style name=...> ('.' and '-' compared as '_', as in R); if none matches, the R field name
# is used as is (and the check after linking reports the style as missing).
PINNED=$WORK/pinned-ids.txt
: > "$PINNED"
if [ -n "$APP_R" ]; then
  { grep -rhoE '<style[[:space:]]+name="[^"]+"' "$APP_RES"/values* 2>/dev/null || true; } |
    sed -E 's/.*name="([^"]+)"/\1/' | sort -u > "$WORK/app-styles.txt"
  awk '
    FNR == 1 { file++ }
    file == 1 { k = $0; gsub(/[.-]/, "_", k); style[k] = $0; next }
    /public static final class [A-Za-z0-9_]+/ { t = $0; sub(/.*class /, "", t); sub(/[^A-Za-z0-9_].*/, "", t) }
    t != "styleable" && /public static (final )?int [A-Za-z0-9_]+ = (0x[0-9a-fA-F]+|[0-9]+);/ {
      line = $0; sub(/.* int /, "", line); split(line, f, /[ =;]+/)
      name = f[1]; v = f[2]
      if (t == "style" && (name in style)) name = style[name]
      if (v !~ /^0x/) v = sprintf("0x%08x", v)
      print t, name, v
    }' "$WORK/app-styles.txt" "$APP_R" > "$PINNED"
fi

case $RES_TOOL in
aapt2)
  # aapt2 (Debian's aapt package ships it next to aapt): compile every res dir to .flat
  # files, then link them as overlays, LATER ones winning: AARs in reverse Maven order
  # (a library then beats its dependencies), the app's res/ last. Pinned ids: --stable-ids.
  FLATS=()
  for (( i=${#AAR_RES_DIRS[@]}-1; i>=0; i-- )); do
    d=${AAR_RES_DIRS[$i]}
    if [ ! -f "$d.flat.zip" ]; then   # cached with the exploded AAR
      "$AAPT2" compile --no-crunch --dir "$d" -o "$d.flat.zip.tmp" || die "aapt2 compile $d failed"
      mv "$d.flat.zip.tmp" "$d.flat.zip"
    fi
    FLATS+=(-R "$d.flat.zip")
  done
  if [ -d "$APP_RES" ]; then
    rm -f "$WORK/app-res.flat.zip"
    "$AAPT2" compile --no-crunch --dir "$APP_RES" -o "$WORK/app-res.flat.zip" || die "aapt2 compile $APP_RES failed"
    FLATS+=(-R "$WORK/app-res.flat.zip")
  fi
  awk -v pkg="$APP_PKG" '{ printf "%s:%s/%s = %s\n", pkg, $1, $2, $3 }' "$PINNED" > "$WORK/stable-ids.txt"
  # --warn-manifest-validation: Android 10's aapt2 does not know <queries> (API 30)
  LINK=("$AAPT2" link -o "$BUILD/resources.ap_.tmp" --manifest "$MANIFEST" --warn-manifest-validation "${INCLUDES[@]}"
        --auto-add-overlay "${FLATS[@]}" "${ASSET_ARGS[@]}"
        --java "$R_OUT" --output-text-symbols "$WORK/R.txt")
  [ -n "$APP_R" ] && LINK+=(--stable-ids "$WORK/stable-ids.txt")
  printf '%q ' "${LINK[@]}" > "$WORK/aapt-cmd.sh"
  "${LINK[@]}" || die "aapt2 link failed"
  ;;
aapt)
  # aapt v1: of several -S directories the FIRST one wins (later ones are overlays under it):
  # the app's res/ first, then the AARs in Maven's order (a library before its dependencies).
  RES_ARGS=()
  [ -d "$APP_RES" ] && RES_ARGS+=(-S "$APP_RES")
  for d in "${AAR_RES_DIRS[@]}"; do RES_ARGS+=(-S "$d"); done
  # aapt v1 does not resolve forward references (@id/x used above its @+id/x, as in
  # material's layouts): declare every @+id of every res dir in one extra, last res dir.
  IDS_RES=$WORK/ids-res
  rm -rf "$IDS_RES"
  mkdir -p "$IDS_RES/values"
  {
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    for (( i=1; i<${#RES_ARGS[@]}; i+=2 )); do
      grep -rhoE '@\+id/[A-Za-z0-9_.]+' "${RES_ARGS[$i]}" || true
    done | sed 's#@+id/##' | sort -u | sed 's#.*#  <item type="id" name="&"/>#'
    echo '</resources>'
  } > "$IDS_RES/values/ids.xml"
  RES_ARGS+=(-S "$IDS_RES")
  # pinned ids as <public/> in a generated values/public.xml, alone in the first (base) -S.
  # NB: aapt v1 aborts with "First type is not attr!" unless the attr type is 0x01.
  if [ -s "$PINNED" ]; then
    PUBLIC_RES=$WORK/public-res
    rm -rf "$PUBLIC_RES"
    mkdir -p "$PUBLIC_RES/values"
    awk 'BEGIN { print "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>" }
         { printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", $1, $2, $3 }
         END { print "</resources>" }' "$PINNED" > "$PUBLIC_RES/values/public.xml"
    RES_ARGS=(-S "$PUBLIC_RES" "${RES_ARGS[@]}")
  fi
  # -m -J: R.java in package dirs; --auto-add-overlay: resources only in overlays (= AARs)
  # are added; the ResourceType warnings are the expected ones about framework-extra.apk.
  LINK=("$AAPT" package -f -m --auto-add-overlay --no-crunch -M "$MANIFEST" "${INCLUDES[@]}"
        "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" -J "$R_OUT" --output-text-symbols "$WORK"
        -F "$BUILD/resources.ap_.tmp")
  printf '%q ' "${LINK[@]}" > "$WORK/aapt-cmd.sh"
  if ! "${LINK[@]}" 2>&1 |
       { grep -v -E '^ResourceType W .*(entry count inconsistent|is beyond type entryCount)' || true; }; then
    die "aapt failed"
  fi
  ;;
*) die "RES_TOOL must be aapt2 or aapt, not '$RES_TOOL'" ;;
esac
mv "$BUILD/resources.ap_.tmp" "$BUILD/resources.ap_"

# The committed R.java against the table aapt built (R.txt): every id, every styleable
# array (R.attr names resolved) and index must agree.
if [ -n "$APP_R" ]; then
  # resources declared in the app's own res/ (and in no AAR's R.txt) that R.java lacks: they
  # get an unpinned id and are not reachable through R (only from XML or getIdentifier)
  {
    find "$APP_RES" -mindepth 2 -maxdepth 2 -type f ! -path '*/values*' |
      sed -E 's#.*/([a-z]+)(-[^/]*)?/([^/.]+)(\.9)?\.[^/]*$#\1 \3#'
    grep -rhoE '<(string|color|dimen|bool|integer|fraction|drawable|style|attr|declare-styleable|plurals|array|string-array|integer-array)[[:space:]]+name="[^"]+"|<item[[:space:]]+(type="[^"]+"[[:space:]]+name="[^"]+"|name="[^"]+"[[:space:]]+type="[^"]+")|@\+id/[A-Za-z0-9_.]+|<(enum|flag)[[:space:]]+name="[^"]+"' \
      "$APP_RES" 2>/dev/null |
      sed -E -e 's#^@\+id/(.*)#id \1#' -e 's#^<(enum|flag).*name="([^"]+)"#id \2#' \
        -e 's#^<item.*type="([^"]+)".*name="([^"]+)".*#\1 \2#' -e 's#^<item.*name="([^"]+)".*type="([^"]+)".*#\2 \1#' \
        -e 's#^<(string|integer)-array.*name="([^"]+)"#array \2#' -e 's#^<declare-styleable.*name="([^"]+)"#styleable \1#' \
        -e 's#^<([a-z]+)[[:space:]]+name="([^"]+)"#\1 \2#'
  } | awk '$1 != "styleable" && $1 != "public" { n = $2; gsub(/[.-]/, "_", n); print $1, n }' | sort -u > "$WORK/app-declared.txt"
  for lib in "${LIBS[@]}"; do cat "${lib#* }/R.txt"; done |
    awk 'FNR == 1 { file++ }
         file == 1 { lib[$2" "$3] = 1; next }
         file == 2 { n = $2; gsub(/[.-]/, "_", n); pin[$1" "n] = 1; next }
         !(($1" "$2) in lib) && !(($1" "$2) in pin) { print $1 "/" $2 }' \
      - "$PINNED" "$WORK/app-declared.txt" > "$WORK/unpinned-app-resources.txt"
  if [ -s "$WORK/unpinned-app-resources.txt" ]; then
    echo "aapt.sh: warning: $(wc -l < "$WORK/unpinned-app-resources.txt") app resources have no field in $APP_R:" \
      "$(head -n5 "$WORK/unpinned-app-resources.txt" | tr '\n' ' ')(see $WORK/unpinned-app-resources.txt)" >&2
  fi
  awk '
    FNR == 1 { file++ }
    file == 1 && $1 == "int" { txt[$2" "$3] = $4; next }
    file == 1 && $1 == "int[]" { v = $0; sub(/^[^{]*\{ */, "", v); sub(/ *\}.*/, "", v); gsub(/ /, "", v); arr[$3] = v; next }
    file == 2 && /public static final class [A-Za-z0-9_]+/ { t = $0; sub(/.*class /, "", t); sub(/[^A-Za-z0-9_].*/, "", t); next }
    file == 2 && /public static (final )?int [A-Za-z0-9_]+ = -?(0x[0-9a-fA-F]+|[0-9]+);/ {
      line = $0; sub(/.* int /, "", line); split(line, f, /[ =;]+/)
      v = f[2]; if (v !~ /^0x/) v = sprintf("0x%08x", v)
      if (t == "styleable") v = f[2] + 0
      n++
      if (t == "attr") attr[f[1]] = v
      if (!((t" "f[1]) in txt)) { printf "R.java: %s.%s = %s: not in the resource table\n", t, f[1], v; bad++ }
      else if (t == "styleable" ? txt[t" "f[1]] + 0 != v : tolower(txt[t" "f[1]]) != tolower(v)) {
        printf "R.java: %s.%s = %s but the resource table has %s\n", t, f[1], v, txt[t" "f[1]]; bad++ }
      next }
    file == 2 && /public static (final )?int\[\] [A-Za-z0-9_]+ = \{/ {
      name = $0; sub(/.*int\[\] /, "", name); sub(/ .*/, "", name)
      v = $0; sub(/^[^{]*\{ */, "", v); sub(/ *\}.*/, "", v); gsub(/ /, "", v); refs[name] = v; na++; next }
    END {
      for (s in refs) {
        m = split(refs[s], r, ","); out = ""
        for (i = 1; i <= m; i++) { a = r[i]; sub(/.*\./, "", a); out = out (i > 1 ? "," : "") (a in attr ? attr[a] : "?" a) }
        if (!(s in arr)) { printf "R.java: styleable %s: not in the resource table\n", s; bad++ }
        else if (tolower(arr[s]) != tolower(out)) { printf "R.java: styleable %s = {%s} but the resource table has {%s}\n", s, out, arr[s]; bad++ }
      }
      printf "aapt.sh: committed R.java checked against the resource table: %d ids, %d arrays, %d mismatches\n", n, na + 0, bad + 0 > "/dev/stderr"
      exit bad > 0
    }' "$WORK/R.txt" "$APP_R" > "$WORK/r-check.txt" ||
    { cat "$WORK/r-check.txt" >&2; die "the committed $APP_R does not match the resources (see $WORK/r-check.txt)"; }
fi

# ---------------------------------------------------------------------------------------
# 5. one R.java per library package: that library's symbols, ids from the final table
# ---------------------------------------------------------------------------------------
declare -A DONE=()
: > "$WORK/r-notes.txt"   # AARs whose R.txt lists symbols (often stale transitive ones) not in the table
for lib in "${LIBS[@]}"; do
  pkg=${lib%% *} dir=${lib#* }
  [ -n "${DONE[$pkg]:-}" ] && continue
  DONE[$pkg]=1
  out=$GEN/${pkg//.//}/R.java
  mkdir -p "$(dirname "$out")"
  awk -v pkg="$pkg" -v lib="$(basename "$dir")" '
    FNR == 1 { file++ }
    file == 1 { line[$2" "$3] = $0; next }                # final R.txt: type name -> line
    file == 2 { want[$2" "$3] = 1; order[++n] = $2" "$3 }  # the library R.txt
    END {
      print "/* Generated by aapt.sh from R.txt of " lib ". */"
      print "package " pkg ";\n\npublic final class R {\n  private R() {}"
      for (i = 1; i <= n; i++) { split(order[i], k, " "); types[k[1]] = 1 }
      for (t in types) {
        print "  public static final class " t " {\n    private " t "() {}"
        for (i = 1; i <= n; i++) {
          split(order[i], k, " ")
          if (k[1] != t) continue
          if (!(order[i] in line)) { missing++; continue }   # e.g. stale transitive symbols in old AARs
          split(line[order[i]], f, " ")
          if (f[1] == "int[]") {
            v = line[order[i]]; sub(/^[^{]*/, "", v)
            print "    public static int[] " k[2] " = " v ";"
          } else {
            print "    public static int " k[2] " = " f[4] ";"
          }
        }
        print "  }"
      }
      print "}"
      if (missing) printf "%s: %d symbols of its R.txt are not in the final resource table; left out of %s.R\n", lib, missing, pkg > notes
    }' notes="$WORK/r-notes.txt" "$WORK/R.txt" "$dir/R.txt" > "$out"
done

echo "$SIG" > "$CLASSES/.aar-classes"
echo "$SIG" > "$WORK/inputs.sig"
