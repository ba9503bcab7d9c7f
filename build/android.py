#!/usr/bin/env python3
"""Android part of the Maven build (run by exec-maven-plugin in generate-sources).

Puts the classes of every AAR that Maven resolved (target/aars.txt) on the class path, rewrites
their resources into a form that Debian's aapt (API 29) accepts, links them with the app's own
resources into target/resources.ap_ and writes R classes: the app's from aapt, each library's
from its R.txt with the app's ids.
"""
import os, re, subprocess, sys, zipfile

target = sys.argv[1]
base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
framework = '/usr/share/android-framework-res/framework-res.apk'
aar_dir = os.path.join(target, 'aar')
gen = os.path.join(target, 'generated-sources', 'r')

line_re = re.compile(r'^\s*([^:\s]+):([^:\s]+):aar:(?:[^:\s]+:)?([^:\s]+):(\w+):(/\S+\.aar)')
aars = []
for line in open(os.path.join(target, 'aars.txt')):
    m = line_re.match(line)
    if m:
        aars.append((m.group(1) + '-' + m.group(2), m.group(4), m.group(5)))

# Names of the attributes the framework of API 29 knows.
dump = subprocess.run(['aapt', 'dump', 'resources', framework], capture_output=True, text=True).stdout
known = set(re.findall(r'android:attr/([\w.]+):', dump))

def unknown_attr(name):
    return name not in known

macros = {}
libs = []
for name, scope, path in aars:
    out = os.path.join(aar_dir, name)
    if not os.path.isdir(out):
        with zipfile.ZipFile(path) as z:
            z.extractall(out)
    classes = os.path.join(target, 'test-classes' if scope == 'test' else 'classes')
    jars = [os.path.join(out, 'classes.jar')]
    libdir = os.path.join(out, 'libs')
    if os.path.isdir(libdir):
        jars += [os.path.join(libdir, j) for j in os.listdir(libdir) if j.endswith('.jar')]
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes)
    manifest = open(os.path.join(out, 'AndroidManifest.xml')).read()
    package = re.search(r'package="([^"]+)"', manifest).group(1)
    libs.append((name, scope, out, package))
    res = os.path.join(out, 'res')
    if os.path.isdir(res):
        for root, _, files in os.walk(res):
            for f in files:
                if f.endswith('.xml'):
                    for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(os.path.join(root, f)).read()):
                        macros[m.group(1)] = m.group(2)

def rewrite_values(text):
    text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', text)
    text = re.sub(r'<id name="([^"]+)"\s*(/>|>\s*</id>)', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    text = re.sub(r'(<attr) format="[^"]*" (name="android:[^"]+")', r'\1 \2', text)
    text = re.sub(r'(<attr name="android:[^"]+") format="[^"]*"', r'\1', text)

    def styleable(m):
        body = m.group(0)
        for attr in re.findall(r'<attr name="android:([\w.]+)"\s*/>', body):
            if unknown_attr(attr):
                local = '<attr name="%s"/>' % attr
                body = body.replace('<attr name="android:%s"/>' % attr, '' if local in body else local)
        return body
    text = re.sub(r'<declare-styleable[^>]*>.*?</declare-styleable>', styleable, text, flags=re.S)
    text = re.sub(r'<item name="android:([\w.]+)">[^<]*</item>',
                  lambda m: '' if unknown_attr(m.group(1)) else m.group(0), text)
    return text

def rewrite_other(text):
    text = re.sub(r'\s+android:([\w.]+)="[^"]*"', lambda m: '' if unknown_attr(m.group(1)) else m.group(0), text)
    return re.sub(r'"@id/', '"@+id/', text)

res_dirs = []
for name, scope, out, package in libs:
    res = os.path.join(out, 'res')
    if scope == 'test' or not os.path.isdir(res):
        continue
    dest = os.path.join(target, 'aar-res', name)
    res_dirs.append(dest)
    if os.path.isdir(dest):
        continue
    for folder in os.listdir(res):
        version = re.search(r'-v(\d+)$', folder)
        if version and int(version.group(1)) > 29:
            continue
        os.makedirs(os.path.join(dest, folder))
        for f in os.listdir(os.path.join(res, folder)):
            src = os.path.join(res, folder, f)
            if f.endswith('.xml'):
                text = open(src, encoding='utf-8').read()
                text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
                text = rewrite_values(text) if folder.startswith('values') else rewrite_other(text)
                open(os.path.join(dest, folder, f), 'w', encoding='utf-8').write(text)
            else:
                open(os.path.join(dest, folder, f), 'wb').write(open(src, 'rb').read())

os.makedirs(gen, exist_ok=True)
symbols = os.path.join(target, 'aapt')
os.makedirs(symbols, exist_ok=True)
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
       '-M', os.path.join(base, 'src/main/AndroidManifest.xml'), '-I', framework,
       '-S', os.path.join(base, 'src/main/res')]
for d in res_dirs:
    cmd += ['-S', d]
cmd += ['-J', gen, '--output-text-symbols', symbols, '-F', os.path.join(target, 'resources.ap_')]
subprocess.run(cmd, check=True)

# The app's ids, by type and name, for the libraries' R classes.
values = {}
for line in open(os.path.join(symbols, 'R.txt')):
    kind, type_, name, value = line.strip().split(' ', 3)
    values[(type_, name)] = (kind, value)

by_package = {}
for name, scope, out, package in libs:
    txt = os.path.join(out, 'R.txt')
    if not os.path.exists(txt):
        continue
    fields = by_package.setdefault(package, {})
    for line in open(txt):
        parts = line.strip().split(' ', 3)
        if len(parts) < 4:
            continue
        kind, type_, field = parts[0], parts[1], parts[2]
        found = values.get((type_, field)) or values.get((type_, field.replace('_android_', '_')))
        if found is None:
            found = (kind, '{ }' if kind == 'int[]' else '0')
        fields.setdefault(type_, {})[field] = found

for package, types in by_package.items():
    if package == 'app.norreto':
        continue
    path = os.path.join(gen, *package.split('.'))
    os.makedirs(path, exist_ok=True)
    with open(os.path.join(path, 'R.java'), 'w') as f:
        f.write('package %s;\n\npublic final class R {\n' % package)
        for type_, entries in types.items():
            f.write('  public static final class %s {\n' % type_)
            for field, (kind, value) in entries.items():
                f.write('    public static final %s %s = %s;\n' % (kind, field, value))
            f.write('  }\n')
        f.write('}\n')
