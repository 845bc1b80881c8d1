#!/usr/bin/env bash
# Runs in Maven's generate-sources phase (exec-maven-plugin), after maven-dependency-plugin
# copied the AAR dependencies to target/aars/{main,all}/.
#  0. unzips target/aars/all/*.aar (copied there by maven-dependency-plugin) into target/aar/<name>/
#  1. puts each AAR's classes.jar (+ libs/*.jar) into target/classes (=> on compile + test class path),
#     or into target/test-classes for test-scope-only AARs (not in target/aars/main)
#  2. copies AAR res/ dirs, dropping what aapt v1 (API 29 framework) can't compile
#  3. generates src/main/res/values/public.xml equivalent from the committed R.java (fixed ids)
#  4. aapt package: target/resources.ap_ + R.java of the app package and of every library package
#     (the app's own R.java is deleted: the committed src/main/java/.../R.java is used)
#  5. writes com/android/tools/test_config.properties for Robolectric (binary resources mode)
set -euo pipefail
BASE=${1:-$(pwd)}; TARGET=${2:-$BASE/target}
APP_PKG=pt.soldeto.app
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }

AAR=$TARGET/aar; WORK=$TARGET/android-res; GEN=$TARGET/generated-sources/aapt
rm -rf "$WORK" "$GEN"; mkdir -p "$WORK/libres" "$GEN" "$TARGET/classes" "$TARGET/test-classes/com/android/tools" "$WORK/assets"

# 0.+1. unzip AARs copied by maven-dependency-plugin; classes of main AARs -> target/classes,
#       of test-only AARs -> target/test-classes
rm -rf "$AAR"; mkdir -p "$AAR"
for a in "$TARGET"/aars/all/*.aar; do
  n=$(basename "$a" .aar); unzip -qo "$a" -d "$AAR/$n"
  if [ -f "$TARGET/aars/main/$n.aar" ]; then dest=$TARGET/classes; else dest=$TARGET/test-classes; fi
  mkdir -p "$dest"
  for j in "$AAR/$n"/classes.jar "$AAR/$n"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$dest"; fi
  done
done

# 2.+3. resources (python for the XML work)
python3 - "$BASE" "$AAR" "$WORK" "$APP_PKG" <<'PY'
import os, re, sys, shutil, glob
base, aar, work, app_pkg = sys.argv[1:5]
pkgs = []
# attributes/resources newer than the API 29 framework-res.apk that aapt links against
NEW_ATTRS = ('android:lStar',)
for d in sorted(glob.glob(os.path.join(aar, '*', ''))):
    man = os.path.join(d, 'AndroidManifest.xml')
    if not os.path.exists(man): continue
    m = re.search(r'package="([^"]+)"', open(man, encoding='utf-8').read())
    if m and m.group(1) not in pkgs and m.group(1) != app_pkg: pkgs.append(m.group(1))
    res = os.path.join(d, 'res')
    if not os.path.isdir(res) or not os.listdir(res): continue
    dst = os.path.join(work, 'libres', os.path.basename(d.rstrip('/')))
    shutil.copytree(res, dst)
    for f in glob.glob(os.path.join(dst, '*', '*.xml')):
        s = open(f, encoding='utf-8').read()
        t = s
        for a in NEW_ATTRS:
            t = re.sub(r'\s*<attr name="%s"\s*/>' % re.escape(a), '', t)          # in declare-styleable
            t = re.sub(r'\s%s="[^"]*"' % re.escape(a), '', t)                      # as attribute in color xml
            t = re.sub(r'\s*<item name="%s">[^<]*</item>' % re.escape(a), '', t)   # in styles
        # aapt v1 knows <item type="id" name=".."/> but not the newer <id name=".."/> tag
        t = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)
        if t != s:
            open(f, 'w', encoding='utf-8').write(t)
            print('android-resources: rewrote', os.path.relpath(f, work), '(API>29 attrs / <id> tags)')
open(os.path.join(work, 'extra-packages'), 'w').write(':'.join(pkgs))

# app res copy + public.xml generated from the committed R.java
appres = os.path.join(work, 'appres')
shutil.copytree(os.path.join(base, 'src/main/res'), appres)
rjava = open(os.path.join(base, 'src/main/java', *app_pkg.split('.'), 'R.java'), encoding='utf-8').read()
values_txt = ''.join(open(f, encoding='utf-8').read() for f in glob.glob(os.path.join(appres, 'values*', '*.xml')))
lines = []
for cls, body in re.findall(r'static final class (\w+)\s*\{(.*?)\n\s*\}', rjava, re.S):
    for name, val in re.findall(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+);', body):
        resname = name
        if cls in ('string', 'style', 'color', 'dimen', 'bool', 'integer', 'plurals', 'array', 'attr', 'id'):
            tag = {'array': '(string-array|integer-array|array)', 'style': 'style'}.get(cls, cls)
            # style names: R field AppTheme_X means name AppTheme.X
            pat = r'<%s\s+name="%s"' % (tag, name.replace('_', '[._]'))
            mm = re.search(pat, values_txt)
            if not mm and cls != 'id':
                print('WARNING R.%s.%s not defined in res: not pinned' % (cls, name)); continue
            if mm: resname = re.search(r'name="([^"]+)"', mm.group(0)).group(1)
        else:
            if not glob.glob(os.path.join(appres, cls + '*', name + '.*')):
                print('WARNING R.%s.%s not found in res: not pinned' % (cls, name)); continue
        lines.append('  <public type="%s" name="%s" id="%s"/>' % (cls, resname, val))
open(os.path.join(appres, 'values', 'zz_public_from_R.xml'), 'w', encoding='utf-8').write(
    '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + '\n'.join(lines) + '\n</resources>\n')
print('pinned %d app resource ids from R.java, %d library packages' % (len(lines), len(pkgs)))
PY

SARGS=(-S "$WORK/appres")
for r in "$WORK"/libres/*/; do SARGS+=(-S "$r"); done
MANIFEST=$BASE/src/main/AndroidManifest.xml
# the API 29 framework-res.apk has no foregroundServiceType "specialUse" (API 34): aapt gets a copy without it
sed 's/ android:foregroundServiceType="specialUse"//' "$MANIFEST" > "$WORK/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$WORK/AndroidManifest.xml" -I "$FRAMEWORK" "${SARGS[@]}" \
  --min-sdk-version 26 --target-sdk-version 34 \
  --extra-packages "$(cat "$WORK/extra-packages")" \
  --non-constant-id -J "$GEN" -F "$TARGET/resources.ap_" -A "$WORK/assets" \
  --custom-package "$APP_PKG"
# the committed R.java of the app is the one compiled
rm -f "$GEN/${APP_PKG//.//}/R.java"

cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$TARGET/resources.ap_
android_merged_manifest=$MANIFEST
android_custom_package=$APP_PKG
PROPS
echo "android-resources: $(find "$GEN" -name R.java | wc -l) R.java files, $(unzip -l "$TARGET/resources.ap_" | tail -1)"
