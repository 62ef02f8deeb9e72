#!/usr/bin/env bash
# Called by mvn (exec-maven-plugin, generate-sources) after maven-dependency-plugin copied every aar to target/aars/.
# 1. copies src/main/java to target/src-main, less the files that build-excluded.txt keeps out of the build;
# 2. puts each aar's classes.jar (+ libs/*.jar) into target/classes, so javac, kotlinc, surefire and the start see them;
# 3. runs Debian's aapt2 over every aar's res, Capacitor's and the app's -> R.java sources + target/app-resources.apk
#    (aapt2, not aapt 1: the hand-written R of ru.zaltevio.mydss.sdk.v2 numbers its types as aapt2 does, anim 0x01 and
#    attr 0x04, which aapt 1 refuses with "First type is not attr!"; res/values/public.xml pins those ids);
# 4. builds the JNI stand-ins of stubs/native with gcc into target/native;
# 5. writes com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
B=$1; CAP=$2; T=$B/target; X=$T/aar-x
[ -d "$CAP/src/main/res" ] || { echo "missing $CAP: run npm install first" >&2; exit 1; }
rm -rf "$T/generated-sources/r" "$T/src-main"
mkdir -p "$X" "$T/generated-sources/r" "$T/src-main" "$T/classes" "$T/test-classes/com/android/tools" "$T/native"

grep -v -e '^#' -e '^\s*$' "$B/build-excluded.txt" | sed 's/[[:space:]]*#.*//' > "$T/excluded.lst" || true
(cd "$B/src/main/java" && tar -cf - --anchored --exclude-from="$T/excluded.lst" -- *) | tar -C "$T/src-main" -xf -

L=()
PKGS=com.getcapacitor.android:com.zenmebex.liveness.sdk:ru.obrabex.plugins.paycontrol:ru.obrabex.plugins.mydss:ru.alrotia.JCSP:tech.brisavik.kyc
stamp="$(ls "$T"/aars; md5sum < "$0")"
if [ "$(cat "$X/.stamp" 2>/dev/null)" != "$stamp" ]; then   # the aars are unpacked again only when they change
  rm -rf "$X"; mkdir -p "$X"
  for a in "$T"/aars/*.aar; do
    d=$X/$(basename "$a" .aar); unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi; done
    [ -n "$(ls -A "$d"/res 2>/dev/null)" ] || continue
    # fixes on the extracted copy, for Debian's aapt2 (Android 10) and API 29's framework: resources qualified for
    # API 30+ (they name attributes and colours that API 29's framework lacks) are left out; the <id name=".."/>
    # shorthand and @id/ references to ids defined later; percentages as dimens; formats given to android: attrs;
    # android:lStar (API 31) becomes a local attr so
    # that R.styleable.ColorStateListItem_android_lStar still exists.
    find "$d"/res -mindepth 1 -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
    find "$d"/res -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
      -e 's#"@id/#"@+id/#g' -e 's#<dimen name="\([^"]*\)">\([0-9.]*%\)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#' \
      -e 's#<attr format="[^"]*" name="\(android:[^"]*\)"/>#<attr name="\1"/>#' \
      -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' {} +
    # newer aapt2's <macro> (material): each @macro/name reference becomes the macro's value
    if grep -rqs '<macro ' "$d"/res/values; then python3 - "$d"/res <<'PY'
import os, re, sys
files = [os.path.join(r, f) for r, _, fs in os.walk(sys.argv[1]) for f in fs if f.endswith('.xml')]
macro = re.compile(r'<macro name="([^"]+)">([^<]*)</macro>\s*')
m = {}
for f in files: m.update(macro.findall(open(f, encoding='utf-8').read()))
ref = re.compile(r'@macro/([A-Za-z0-9_.]+)')
for f in files:
    s = open(f, encoding='utf-8').read(); t = macro.sub('', s)
    while ref.search(t): t = ref.sub(lambda x: m[x.group(1)].strip(), t)
    if t != s: open(f, 'w', encoding='utf-8').write(t)
PY
    fi
    aapt2 compile --dir "$d"/res -o "$d".flat.zip
  done
  echo "$stamp" > "$X/.stamp"
fi
for d in "$X"/*/; do
  [ -f "${d%/}.flat.zip" ] || continue
  L+=(-R "${d%/}.flat.zip"); PKGS+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)
done
# overlays: a later one wins, so the app's res come last
aapt2 compile --dir "$CAP/src/main/res" -o "$T"/capacitor.flat.zip
aapt2 compile --dir "$B/src/main/res" -o "$T"/app.flat.zip
aapt2 link --auto-add-overlay --manifest "$B/src/main/AndroidManifest.xml" \
  "${L[@]}" -R "$T"/capacitor.flat.zip -R "$T"/app.flat.zip -A "$B/src/main/assets" -A "$CAP/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$PKGS" \
  --java "$T/generated-sources/r" -o "$T/app-resources.apk"

for c in "$B"/stubs/native/*.c; do
  [ -f "$c" ] || continue
  gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o "$T/native/lib$(basename "$c" .c).so" "$c"
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/app-resources.apk
P
