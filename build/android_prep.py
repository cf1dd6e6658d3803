#!/usr/bin/env python3
"""Android build step for a plain Maven build (no Android Gradle Plugin, no SDK).

Run by exec-maven-plugin in the `initialize` phase, after maven-dependency-plugin
has copied the AARs to target/aar/main (compile+runtime scope) and target/aar/all (all scopes).

1. unzips every AAR to target/aar/x/<groupId.artifactId-version>/
2. extracts classes.jar (+ libs/*.jar) of main-scope AARs into target/classes and of
   test-only AARs into target/test-classes, so javac, kotlinc and surefire see them
   (Maven itself puts no AAR on a class path). META-INF/*.kotlin_module is kept,
   kotlinc needs it for top-level functions (viewModels(), viewModelScope, ...).
3. copies each AAR's res/ to target/aar/res/<name>/, leaving out what API 29's
   aapt cannot compile: resource dirs qualified -v30 and up, and every reference to
   an android: attribute that framework-res.apk (API 29) does not define (android:lStar ...);
   files named $foo (AGP-extracted aapt:attr pieces) are renamed to dollar_foo.
4. runs aapt: R.java for the app package and for every AAR package with a non-empty
   R.txt (--extra-packages), and target/resources.ap_ (binary resources + assets).
5. writes target/test-classes/com/android/tools/test_config.properties for Robolectric.
"""
import argparse, os, re, shutil, subprocess, sys, zipfile

ap = argparse.ArgumentParser()
ap.add_argument('--basedir', required=True)
ap.add_argument('--target', required=True)
ap.add_argument('--package', required=True)
ap.add_argument('--framework', required=True)
ap.add_argument('--min-sdk', default='21')
ap.add_argument('--version-code', default=None,
                help='the manifest versionCode to build with (above 500: the professional variant)')
ap.add_argument('--extra-package', action='append', default=[],
                help='another package of the app that gets an R class too')
a = ap.parse_args()

T = a.target
AAR_MAIN = os.path.join(T, 'aar', 'main')
AAR_ALL = os.path.join(T, 'aar', 'all')
X = os.path.join(T, 'aar', 'x')
RES_OUT = os.path.join(T, 'aar', 'res')
CLASSES = os.path.join(T, 'classes')
TEST_CLASSES = os.path.join(T, 'test-classes')
GEN = os.path.join(T, 'generated-sources', 'r')
APK = os.path.join(T, 'resources.ap_')
MANIFEST = os.path.join(a.basedir, 'src', 'main', 'AndroidManifest.xml')
if a.version_code:
    # the variant's manifest: the same file with the given versionCode; aapt and Robolectric read it
    os.makedirs(T, exist_ok=True)
    mt = re.sub(r'android:versionCode="\d+"', 'android:versionCode="%s"' % a.version_code,
                open(MANIFEST, encoding='utf-8').read())
    MANIFEST = os.path.join(T, 'AndroidManifest.xml')
    open(MANIFEST, 'w', encoding='utf-8').write(mt)
APP_RES = os.path.join(a.basedir, 'src', 'main', 'res')
ASSETS = os.path.join(a.basedir, 'src', 'main', 'assets')
MAX_API = 29  # API level of Debian's framework-res.apk

# Every build starts its compile steps from scratch: target/classes holds the AAR classes too and
# is on kapt's class path, so app classes (and Hilt's aggregates) left from a previous build would
# make hilt-compiler skip DaggerApp_HiltComponents_SingletonC ("cannot find symbol" in Hilt_App).
for stale in (CLASSES, TEST_CLASSES, os.path.join(T, 'kaptStubs'), os.path.join(T, 'kapt-output'),
              os.path.join(T, 'generated-sources', 'kapt'), os.path.join(T, 'generated-sources', 'kaptKotlin'),
              os.path.join(T, 'generated-sources', 'annotations'), os.path.join(T, 'generated-test-sources'),
              os.path.join(T, 'maven-status')):
    if os.path.isdir(stale):
        shutil.rmtree(stale)
for d in (X, RES_OUT, GEN, CLASSES, TEST_CLASSES, os.path.join(T, 'native')):
    os.makedirs(d, exist_ok=True)


def log(*m):
    print('[android_prep]', *m, flush=True)


def extract_jar(jar_bytes_or_path, dest):
    with zipfile.ZipFile(jar_bytes_or_path) as z:
        for n in z.namelist():
            if n.endswith('/'):
                continue
            if n.startswith('META-INF/') and not n.endswith('.kotlin_module'):
                continue
            if n == 'module-info.class' or n.endswith('/module-info.class'):
                continue
            out = os.path.join(dest, n)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with z.open(n) as src, open(out, 'wb') as dst:
                shutil.copyfileobj(src, dst)


main_aars = sorted(f for f in os.listdir(AAR_MAIN) if f.endswith('.aar')) if os.path.isdir(AAR_MAIN) else []
all_aars = sorted(f for f in os.listdir(AAR_ALL) if f.endswith('.aar')) if os.path.isdir(AAR_ALL) else []
test_aars = [f for f in all_aars if f not in main_aars]

libs = []  # (name, dir, package) of main-scope AARs
for f in all_aars:
    name = f[:-4]
    src = os.path.join(AAR_ALL, f)
    d = os.path.join(X, name)
    if os.path.isdir(d):
        shutil.rmtree(d)
    with zipfile.ZipFile(src) as z:
        z.extractall(d)
    dest = CLASSES if f in main_aars else TEST_CLASSES
    for jar in [os.path.join(d, 'classes.jar')] + [
            os.path.join(d, 'libs', j) for j in (os.listdir(os.path.join(d, 'libs')) if os.path.isdir(os.path.join(d, 'libs')) else [])
            if j.endswith('.jar')]:
        if os.path.isfile(jar):
            extract_jar(jar, dest)
    pkg = None
    mf = os.path.join(d, 'AndroidManifest.xml')
    if os.path.isfile(mf):
        m = re.search(r'package="([^"]+)"', open(mf, encoding='utf-8').read())
        pkg = m.group(1) if m else None
    if f in main_aars:
        libs.append((name, d, pkg))
log('AARs: %d main, %d test-only' % (len(main_aars), len(test_aars)))

# ---- attributes known to API 29's framework-res.apk
dump = subprocess.run(['aapt', 'dump', 'resources', a.framework], capture_output=True, text=True).stdout
known_attrs = set(re.findall(r'android:attr/([A-Za-z0-9_]+):', dump))
log('framework attrs known:', len(known_attrs))

QUAL_V = re.compile(r'-v(\d+)$')
# <attr name="android:x"/> or <attr format=".." name="android:x"/> inside a declare-styleable
ATTR_DECL = re.compile(r'[ \t]*<attr\b([^>]*?)\bname="android:([A-Za-z0-9_]+)"([^>]*?)/>[ \t]*\n?')
ATTR_DECL_BLOCK = re.compile(r'[ \t]*<attr\b[^>]*?\bname="android:([A-Za-z0-9_]+)"[^>/]*>.*?</attr>[ \t]*\n?', re.S)
ITEM = re.compile(r'[ \t]*<item name="android:([A-Za-z0-9_]+)"[^>]*?(?:/>|>.*?</item>)[ \t]*\n?', re.S)
XML_ATTR = re.compile(r'\s+android:([A-Za-z0-9_]+)="[^"]*"')
DOLLAR_REF = re.compile(r'(@[a-z]+/)\$')
DIMEN_FRACTION = re.compile(r'<dimen name="([^"]+)">\s*([0-9.]+%p?)\s*</dimen>')
ID_TAG = re.compile(r'<id name="([^"]+)"\s*/>')
MACRO_DEF = re.compile(r'[ \t]*<macro name="([^"]+)">(.*?)</macro>[ \t]*\n?', re.S)
MACRO_REF = re.compile(r'@macro/([A-Za-z0-9_.]+)')

dropped = {}


def drop(kind, nm):
    dropped.setdefault(kind, set()).add(nm)


def keep_or_drop(kind):
    def f(m):
        if m.group(1) in known_attrs:
            return m.group(0)
        drop(kind, m.group(1))
        return ''
    return f


def styleable_attr(m):
    # aapt 1 takes a format on an android: attr as a second definition: leave only the name
    nm = m.group(2)
    if nm not in known_attrs:
        drop('styleable-attr', nm)
        return ''
    indent = re.match(r'[ \t]*', m.group(0)).group(0)
    nl = '\n' if m.group(0).endswith('\n') else ''
    return '%s<attr name="android:%s"/>%s' % (indent, nm, nl)


macros = {}


def expand_macros(text):
    for _ in range(10):
        new = MACRO_REF.sub(lambda m: macros.get(m.group(1), m.group(0)), text)
        if new == text:
            break
        text = new
    return text


def filter_xml(text, in_values):
    if not in_values:
        # aapt 1 wants an id created (@+id) before a layout refers to it; aapt 2 does not
        text = text.replace('"@id/', '"@+id/')
    text = MACRO_DEF.sub('', text)
    text = expand_macros(text)
    text = ATTR_DECL_BLOCK.sub(keep_or_drop('styleable-attr'), text)
    text = ATTR_DECL.sub(styleable_attr, text)
    text = ITEM.sub(keep_or_drop('style-item'), text)
    text = XML_ATTR.sub(keep_or_drop('xml-attr'), text)
    # aapt 1 refuses a fraction in <dimen>; as a typed <item> it takes it
    text = DIMEN_FRACTION.sub(r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    text = ID_TAG.sub(r'<item type="id" name="\1"/>', text)
    text = DOLLAR_REF.sub(r'\1dollar_', text)
    return text


# <macro> (AGP 7+) is unknown to aapt 1: collect all macros first, expand their uses
for name, d, pkg in libs:
    res = os.path.join(d, 'res')
    if os.path.isdir(res):
        for sub in os.listdir(res):
            if sub.startswith('values'):
                for fn in os.listdir(os.path.join(res, sub)):
                    if fn.endswith('.xml'):
                        for mm in MACRO_DEF.finditer(open(os.path.join(res, sub, fn), encoding='utf-8').read()):
                            macros[mm.group(1)] = mm.group(2).strip()
log('macros expanded:', len(macros))

res_dirs = []
for name, d, pkg in libs:
    res = os.path.join(d, 'res')
    if not os.path.isdir(res) or not os.listdir(res):
        continue
    out = os.path.join(RES_OUT, name)
    if os.path.isdir(out):
        shutil.rmtree(out)
    for sub in sorted(os.listdir(res)):
        m = QUAL_V.search(sub)
        if m and int(m.group(1)) > MAX_API:
            drop('dir', name + '/' + sub)
            continue
        for fn in os.listdir(os.path.join(res, sub)):
            srcf = os.path.join(res, sub, fn)
            dst_name = 'dollar_' + fn[1:] if fn.startswith('$') else fn
            dstf = os.path.join(out, sub, dst_name)
            os.makedirs(os.path.dirname(dstf), exist_ok=True)
            if fn.endswith('.xml'):
                with open(srcf, encoding='utf-8') as fh:
                    t = fh.read()
                with open(dstf, 'w', encoding='utf-8') as fh:
                    fh.write(filter_xml(t, sub.startswith('values')))
            else:
                shutil.copyfile(srcf, dstf)
    res_dirs.append(out)
for k, v in sorted(dropped.items()):
    log('left out %s: %s' % (k, ' '.join(sorted(v))))

# ---- packages that need an R class: AARs whose R.txt is not empty
extra = [x for x in a.extra_package if x != a.package]
for name, d, pkg in libs:
    rtxt = os.path.join(d, 'R.txt')
    if pkg and pkg != a.package and os.path.isfile(rtxt) and os.path.getsize(rtxt) > 0 and pkg not in extra:
        extra.append(pkg)

if os.path.isdir(GEN):
    shutil.rmtree(GEN)
os.makedirs(GEN)
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
       '--min-sdk-version', a.min_sdk,
       '-M', MANIFEST, '-I', a.framework, '-J', GEN, '-F', APK,
       '--custom-package', a.package]
if extra:
    cmd += ['--extra-packages', ':'.join(extra)]
if os.path.isdir(APP_RES):
    cmd += ['-S', APP_RES]
for r in res_dirs:
    cmd += ['-S', r]
if not os.path.isdir(ASSETS):
    ASSETS = os.path.join(T, 'empty-assets')
    os.makedirs(ASSETS, exist_ok=True)
cmd += ['-A', ASSETS]
with open(os.path.join(T, 'aapt-command.txt'), 'w') as fh:
    fh.write(' '.join(cmd) + '\n')
log('aapt: %d resource dirs, %d extra R packages' % (len(res_dirs), len(extra)))
p = subprocess.run(cmd, capture_output=True, text=True)
if p.returncode != 0:
    sys.stderr.write(p.stdout + p.stderr)
    sys.exit('aapt failed (exit %d); command in target/aapt-command.txt' % p.returncode)

# ---- put the left-out android: attrs back into R.styleable (with their real ids from the
# AARs' R.txt), so library code such as R.styleable.ColorStateListItem_android_lStar links and
# indexes the right slot; the runtime (android-all 35) knows these attrs.
want = {}  # (styleable, attr) -> id
for name, d, pkg in libs:
    rtxt = os.path.join(d, 'R.txt')
    if not os.path.isfile(rtxt):
        continue
    arrays, fields = {}, []
    for line in open(rtxt, encoding='utf-8'):
        m = re.match(r'int\[\] styleable (\w+) \{(.*)\}', line)
        if m:
            arrays[m.group(1)] = [int(x.strip(), 16) for x in m.group(2).split(',') if x.strip()]
            continue
        m = re.match(r'int styleable (\w+?)_android_(\w+) (\d+)', line)
        if m:
            fields.append((m.group(1), m.group(2), int(m.group(3))))
    for s, attr, idx in fields:
        if s in arrays and idx < len(arrays[s]) and attr not in known_attrs:
            want[(s, attr)] = arrays[s][idx]

ARRAY_RE = r'(public static final int\[\] %s = \{)([^}]*)(\};)'


def patch_r(text):
    styleables = set(re.findall(r'public static final int\[\] (\w+) = \{', text))
    for (s, attr), rid in sorted(want.items()):
        if s not in styleables or re.search(r'\bint %s_android_%s\b' % (s, attr), text):
            continue
        m = re.search(ARRAY_RE % re.escape(s), text)
        ids = [int(x.strip(), 16) for x in m.group(2).split(',') if x.strip()]
        pos = sum(1 for i in ids if i < rid)
        ids.insert(pos, rid)
        body = '\n            ' + ', '.join('0x%08x' % i for i in ids) + '\n        '
        text = text[:m.start()] + m.group(1) + body + m.group(3) + text[m.end():]

        def shift(fm):
            fname, val = fm.group(1), int(fm.group(2))
            owner = max((x for x in styleables if fname.startswith(x + '_')), key=len, default=None)
            if owner == s and val >= pos:
                val += 1
            return 'public static final int %s = %d;' % (fname, val)
        text = re.sub(r'public static final int (%s_\w+) = (\d+);' % re.escape(s), shift, text)
        text = text.replace(m.group(1), 'public static final int %s_android_%s = %d;\n        %s' % (s, attr, pos, m.group(1)), 1)
    return text


patched = 0
for root, _, files in os.walk(GEN):
    for fn in files:
        if fn == 'R.java':
            f = os.path.join(root, fn)
            t = open(f, encoding='utf-8').read()
            t2 = patch_r(t)
            if t2 != t:
                patched += 1
                open(f, 'w', encoding='utf-8').write(t2)
log('R.styleable entries put back for post-API-29 android attrs: %s (in %d R.java files)' % (
    ' '.join('%s_android_%s=0x%08x' % (s, a2, i) for (s, a2), i in sorted(want.items())), patched))

# ---- Robolectric: tell it where the binary resources, manifest and assets are
cfg_dir = os.path.join(TEST_CLASSES, 'com', 'android', 'tools')
os.makedirs(cfg_dir, exist_ok=True)
with open(os.path.join(cfg_dir, 'test_config.properties'), 'w') as fh:
    fh.write('android_resource_apk=%s\n' % APK)
    fh.write('android_merged_manifest=%s\n' % MANIFEST)
    fh.write('android_merged_assets=%s\n' % ASSETS)
    fh.write('android_custom_package=%s\n' % a.package)
log('done: %s, R.java for %s' % (APK, ', '.join([a.package] + extra)))
