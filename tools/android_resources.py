#!/usr/bin/env python3
"""Android resource step of the Maven build (run by exec-maven-plugin in generate-sources).

1. Unpacks the AARs that maven-dependency-plugin copied to target/aars: their classes.jar and
   libs/*.jar into target/classes (test-only AARs into target/test-classes), their res/ into
   target/aar-res/<name>, rewritten where Debian's aapt v1 cannot read them.
2. Pins the ids of the committed R.java: values/public.xml (and ids only layouts declare) go into a
   copy of src/main/res, so aapt gives each resource that res/ holds its committed id.
3. Links everything with aapt against framework-res.apk into target/resources.apk, writes the
   libraries' R classes to target/generated-sources/r, and fails when a committed id and aapt's differ.
4. Writes com/android/tools/test_config.properties, through which Robolectric finds the resources.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

PACKAGE = "com.galvitec.app"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
TEST_ONLY = ("androidx.test.", "androidx.test.espresso.")
# Consumers before their dependencies: the first res dir that holds a name wins.
FIRST = ["com.pierfrancescosoffritti.androidyoutubeplayer.core", "com.google.android.material.material",
         "androidx.appcompat.appcompat", "androidx.appcompat.appcompat-resources"]
FILE_TYPES = {"drawable", "layout", "mipmap", "raw", "xml", "anim", "animator", "color", "font", "menu"}


def unzip_jar(jar_bytes_or_path, dest):
    with zipfile.ZipFile(jar_bytes_or_path) as z:
        for name in z.namelist():
            if name.endswith(".class"):
                z.extract(name, dest)


def fix_library_res(res):
    """Rewrites what aapt v1 rejects in AAR resources."""
    for d in list(os.listdir(res)):
        m = re.search(r"-v(\d+)(-|$)", d)
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(os.path.join(res, d))
    for path in glob.glob(os.path.join(res, "*", "*.xml")):
        with open(path, encoding="utf-8") as f:
            text = f.read()
        if os.path.basename(os.path.dirname(path)).startswith("values"):
            text = re.sub(r"<id name=", '<item type="id" name=', text)
            text = re.sub(r'<attr format="[^"]*" (name="android:)', r"<attr \1", text)
            text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
            text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                          r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
        else:
            text = text.replace('"@id/', '"@+id/')
        with open(path, "w", encoding="utf-8") as f:
            f.write(text)


def committed_ids(r_java):
    ids, kind = {}, None
    for line in open(r_java, encoding="utf-8"):
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            kind = m.group(1)
        m = re.match(r"\s*public static (?:final )?int (\w+)\s*=\s*(0x[0-9a-f]+);", line)
        if m:
            ids[(kind, m.group(1))] = m.group(2)
    return ids


def app_resources(res):
    """(type, name) pairs that res/ defines, and the ids only layouts declare with @+id/."""
    have, plus_ids = set(), set()
    for d in os.listdir(res):
        kind = d.split("-")[0]
        for path in glob.glob(os.path.join(res, d, "*")):
            if kind == "values":
                text = open(path, encoding="utf-8").read()
                for tag, name in re.findall(r'<(\w+)[^>]*?\bname="([^"]+)"', text):
                    if tag == "item":
                        t = re.search(r'<item[^>]*type="(\w+)"[^>]*name="%s"' % re.escape(name), text)
                        tag = t.group(1) if t else None
                    if tag in ("string", "color", "style", "dimen", "id", "array", "string-array", "bool",
                               "integer", "plurals"):
                        have.add(("array" if tag == "string-array" else tag, name.replace(".", "_")))
            elif kind in FILE_TYPES:
                have.add((kind, os.path.basename(path).split(".")[0]))
                if path.endswith(".xml"):
                    plus_ids.update(re.findall(r'"@\+id/(\w+)"', open(path, encoding="utf-8").read()))
    return have, plus_ids


def main(base):
    target = os.path.join(base, "target")
    classes, test_classes = os.path.join(target, "classes"), os.path.join(target, "test-classes")
    aar_res_root = os.path.join(target, "aar-res")
    shutil.rmtree(aar_res_root, ignore_errors=True)
    res_dirs, packages = [], []
    for aar in sorted(glob.glob(os.path.join(target, "aars", "*.aar"))):
        name = os.path.basename(aar)[:-4]
        dest = test_classes if name.startswith(TEST_ONLY) else classes
        with zipfile.ZipFile(aar) as z:
            for entry in z.namelist():
                if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    with z.open(entry) as jar:
                        unzip_jar(jar, dest)
            if dest == test_classes:
                continue
            entries = z.namelist()
            if "R.txt" in entries and z.read("R.txt").strip():
                manifest = z.read("AndroidManifest.xml").decode("utf-8")
                packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
            if any(e.startswith("res/") and not e.endswith("/") for e in entries):
                out = os.path.join(aar_res_root, name)
                for e in entries:
                    if e.startswith("res/") and not e.endswith("/"):
                        z.extract(e, out)
                fix_library_res(os.path.join(out, "res"))
                res_dirs.append((name, os.path.join(out, "res")))
    res_dirs.sort(key=lambda nr: (FIRST.index(nr[0]) if nr[0] in FIRST else len(FIRST), nr[0]))

    # The app's res with the committed ids pinned.
    app_res = os.path.join(target, "app-res")
    shutil.rmtree(app_res, ignore_errors=True)
    shutil.copytree(os.path.join(base, "src", "main", "res"), app_res)
    r_java = os.path.join(base, "src", "main", "java", *PACKAGE.split("."), "R.java")
    committed = committed_ids(r_java)
    have, plus_ids = app_resources(app_res)
    pinned = {k: v for k, v in committed.items() if k in have or (k[0] == "id" and k[1] in plus_ids)}
    lines = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"]
    for (kind, name), value in sorted(pinned.items()):
        res_name = name.replace("_", ".") if kind == "style" else name
        if kind == "id" and ("id", name) not in have:
            lines.append('    <item type="id" name="%s"/>' % name)
        lines.append('    <public type="%s" name="%s" id="%s"/>' % (kind, res_name, value))
    lines.append("</resources>")
    with open(os.path.join(app_res, "values", "public.xml"), "w", encoding="utf-8") as f:
        f.write("\n".join(lines) + "\n")

    gen, gen_tmp = os.path.join(target, "generated-sources", "r"), os.path.join(target, "r-tmp")
    for d in (gen, gen_tmp):
        shutil.rmtree(d, ignore_errors=True)
        os.makedirs(d)
    assets = os.path.join(base, "src", "main", "assets")
    if not os.path.isdir(assets):
        assets = os.path.join(target, "empty-assets")
        os.makedirs(assets, exist_ok=True)
    apk = os.path.join(target, "resources.apk")
    manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "-M", manifest,
           "-S", app_res]
    for _, d in res_dirs:
        cmd += ["-S", d]
    cmd += ["-A", assets, "-I", FRAMEWORK, "-J", gen_tmp, "--extra-packages", ":".join(packages), "-F", apk]
    subprocess.run(cmd, check=True)

    # Library R classes are compiled; the app's own R is the committed one, checked against aapt's.
    app_gen = os.path.join(gen_tmp, *PACKAGE.split("."), "R.java")
    made = committed_ids(app_gen)
    wrong = ["%s.%s: committed %s, aapt %s" % (k[0], k[1], v, made.get(k)) for k, v in pinned.items()
             if made.get(k) != v]
    if wrong:
        sys.exit("R.java ids differ from aapt's:\n  " + "\n  ".join(wrong))
    os.remove(app_gen)
    for path in glob.glob(os.path.join(gen_tmp, "**", "R.java"), recursive=True):
        dest = os.path.join(gen, os.path.relpath(path, gen_tmp))
        os.makedirs(os.path.dirname(dest), exist_ok=True)
        shutil.move(path, dest)

    config = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write("android_merged_manifest=%s\nandroid_merged_resources=%s\nandroid_merged_assets=%s\n"
                "android_resource_apk=%s\nandroid_custom_package=%s\n" % (manifest, app_res, assets, apk, PACKAGE))


if __name__ == "__main__":
    main(os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else "."))
