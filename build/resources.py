#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): puts each unpacked AAR's classes on the class path,
links the app's and the AARs' resources with Debian's aapt into the R classes and a resource apk,
and tells Robolectric where they are.

Debian's aapt is older than the AARs' resources, so their res folders are linked from copies
rewritten into a form it reads (see shared/BUILD-NOTES.md)."""
import os, re, shutil, subprocess, sys, zipfile

root = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
aars = os.path.join(root, "target", "aar")
# A second argument sends the outputs elsewhere (a trial link that leaves target/ alone).
target = os.path.abspath(sys.argv[2]) if len(sys.argv) > 2 else os.path.join(root, "target")
framework = "/usr/share/android-framework-res/framework-res.apk"
# AARs that only the tests need (Robolectric's own) go on the test class path.
TEST_AARS = ("monitor", "espresso-idling-resource")


def unzip_classes(aar, dest):
    jars = [os.path.join(aar, "classes.jar")]
    libs = os.path.join(aar, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
    for jar in jars:
        if os.path.isfile(jar):
            with zipfile.ZipFile(jar) as z:
                for n in z.namelist():
                    if n.endswith(".class") and not n.startswith("META-INF/"):
                        z.extract(n, dest)


def rewrite_values(text):
    text = re.sub(r"<id name=", '<item type="id" name=', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen">\2</item>', text)
    text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)

    def styleable(m):
        text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", m.group(0))
        return re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
    return re.sub(r"<declare-styleable.*?</declare-styleable>", styleable, text, flags=re.S)


def copy_res(src, dest, macros):
    for folder in sorted(os.listdir(src)):
        m = re.search(r"-v(\d+)$", folder)
        if m and int(m.group(1)) >= 31:
            continue
        os.makedirs(os.path.join(dest, folder), exist_ok=True)
        for name in os.listdir(os.path.join(src, folder)):
            s, d = os.path.join(src, folder, name), os.path.join(dest, folder, name)
            if not name.endswith(".xml"):
                shutil.copyfile(s, d)
                continue
            with open(s, encoding="utf-8") as f:
                text = f.read()
            text = re.sub(r"\s*<macro name=[^>]*>[^<]*</macro>", "", text)
            text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], text)
            if folder.startswith("values"):
                text = rewrite_values(text)
            elif folder.startswith("layout"):
                text = text.replace('"@id/', '"@+id/')
            with open(d, "w", encoding="utf-8") as f:
                f.write(text)


def read_macros(res):
    macros = {}
    for dirpath, _, files in os.walk(res):
        for name in files:
            if name.endswith(".xml"):
                with open(os.path.join(dirpath, name), encoding="utf-8") as f:
                    for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', f.read()):
                        macros[m.group(1)] = m.group(2).strip()
    return macros


def main():
    classes = os.path.join(target, "classes")
    test_classes = os.path.join(target, "test-classes")
    lib_res = os.path.join(target, "aar-res")
    shutil.rmtree(lib_res, ignore_errors=True)
    res_args, packages = [], []
    unpacked = os.path.join(target, "aar-unpacked")
    shutil.rmtree(unpacked, ignore_errors=True)
    for file in sorted(os.listdir(aars)):
        name = file[:-len(".aar")]
        aar = os.path.join(unpacked, name)
        with zipfile.ZipFile(os.path.join(aars, file)) as z:
            z.extractall(aar)
        unzip_classes(aar, test_classes if name in TEST_AARS else classes)
        if name in TEST_AARS:
            continue
        with open(os.path.join(aar, "AndroidManifest.xml"), encoding="utf-8") as f:
            packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))
        res = os.path.join(aar, "res")
        if os.path.isdir(res) and os.listdir(res):
            dest = os.path.join(lib_res, name)
            copy_res(res, dest, read_macros(res))
            res_args += ["-S", dest]

    r_dir = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    apk = os.path.join(target, "resources.ap_")
    manifest = os.path.join(root, "src", "main", "AndroidManifest.xml")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest,
           "-S", os.path.join(root, "src", "main", "res")] + res_args + [
           "-I", framework, "--extra-packages", ":".join(sorted(set(packages))), "-J", r_dir, "-F", apk]
    assets = os.path.join(root, "src", "main", "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    subprocess.run(cmd, check=True)

    # Android 10's framework lacks android:lStar, so its styleable index was dropped above; core's
    # ColorStateListInflaterCompat still reads it: it points at the library's own lStar attribute.
    for dirpath, _, files in os.walk(r_dir):
        for name in files:
            path = os.path.join(dirpath, name)
            with open(path, encoding="utf-8") as f:
                text = f.read()
            m = re.search(r"public static final int ColorStateListItem_lStar\s*=\s*(\d+);", text)
            if m and "ColorStateListItem_android_lStar" not in text:
                text = text.replace(m.group(0), m.group(0) + "\n        public static final int ColorStateListItem_android_lStar = %s;" % m.group(1))
                with open(path, "w", encoding="utf-8") as f:
                    f.write(text)

    config = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=org.bravidor.moneyiq\n"
                % (apk, manifest))


main()
