#!/usr/bin/env python3
"""Build step for Maven: the part of Android's build that Maven lacks.

Unpacks the AARs that maven-dependency-plugin copied to target/aar, merges their classes into
target/aar-classes, makes their resources readable for Debian's aapt v1 (API 29 framework), runs
aapt to get target/resources.ap_ and the libraries' R classes, and drops the generated R classes
that the project commits itself.
"""
import glob
import os
import re
import shutil
import subprocess
import zipfile

TARGET = "target"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
GEN = os.path.join(TARGET, "generated-sources", "r")
COMMITTED_R = ["com/norvolia/app/R.java", "androidx/fragment/R.java"]
LSTAR = 0x01010647


def framework_attrs():
    out = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r"spec resource 0x\w+ android:attr/(\w+): flags=0x40000000", out))


def fix_values(text, known):
    text = re.sub(r"<id name=(\"[^\"]+\")\s*/>", r'<item type="id" name=\1/>', text)
    text = re.sub(r"<id name=(\"[^\"]+\")\s*>\s*</id>", r'<item type="id" name=\1/>', text)
    text = re.sub(r"<dimen name=(\"[^\"]+\")>([\d.]+%)</dimen>", r'<item name=\1 type="fraction">\2</item>', text)
    text = re.sub(r'<attr format="[^"]*" (name="android:\w+")', r"<attr \1", text)
    text = re.sub(r'(<attr name="android:\w+")\s+format="[^"]*"', r"\1", text)
    unknown = lambda m: m.group(1) not in known
    text = re.sub(r'\s*<attr name="android:(\w+)"\s*/>', lambda m: "" if unknown(m) else m.group(0), text)
    text = re.sub(r'\s*<item name="android:(\w+)">[^<]*</item>', lambda m: "" if unknown(m) else m.group(0), text)
    return text


def fix_xml(text, known):
    text = re.sub(r'\s+android:(\w+)="[^"]*"', lambda m: "" if m.group(1) not in known else m.group(0), text)
    return text.replace('="@id/', '="@+id/')


def copy_res(src, dst, known, macros, fractions):
    for folder in sorted(os.listdir(src)):
        level = re.search(r"-v(\d+)$", folder)
        if level and int(level.group(1)) >= 30:
            continue
        for path in glob.glob(os.path.join(src, folder, "*")):
            out = os.path.join(dst, folder, os.path.basename(path))
            os.makedirs(os.path.dirname(out), exist_ok=True)
            if not path.endswith(".xml"):
                shutil.copy(path, out)
                continue
            with open(path, encoding="utf-8") as f:
                text = f.read()
            for name, value in macros.items():
                text = text.replace("@macro/" + name, value)
            for name in fractions:
                text = text.replace("@dimen/%s<" % name, "@fraction/%s<" % name)
            text = re.sub(r"\s*<macro name=\"[^\"]+\">[^<]*</macro>", "", text)
            text = fix_values(text, known) if folder.startswith("values") else fix_xml(text, known)
            with open(out, "w", encoding="utf-8") as f:
                f.write(text)


def put_back_lstar(java):
    """aapt drops android:lStar (unknown in API 29); androidx.core reads it from ColorStateListItem."""
    with open(java, encoding="utf-8") as f:
        text = f.read()
    array = re.search(r"(int\[\] ColorStateListItem = \{)([^}]*)\}", text)
    if not array or "ColorStateListItem_android_lStar" in text:
        return
    values = [int(v, 16) for v in re.findall(r"0x\w+", array.group(2))]
    at = len([v for v in values if v < LSTAR])
    values.insert(at, LSTAR)
    text = text.replace(array.group(0), array.group(1) + ", ".join("0x%08x" % v for v in values) + " }")

    def shift(m):
        index = int(m.group(2))
        return m.group(1) + str(index + 1 if index >= at else index) + ";"
    text = re.sub(r"(int ColorStateListItem_\w+ = )(\d+);", shift, text)
    field = re.search(r"\n(\s*)public static final int ColorStateListItem_\w+ = \d+;", text)
    text = text.replace(field.group(0), field.group(0) + "\n%spublic static final int ColorStateListItem_android_lStar = %d;" % (field.group(1), at))
    with open(java, "w", encoding="utf-8") as f:
        f.write(text)


def main():
    known = framework_attrs()
    classes = os.path.join(TARGET, "aar-classes")
    shutil.rmtree(os.path.join(TARGET, "aar-res"), ignore_errors=True)
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    res_dirs, packages, macros, fractions = [], [], {}, []
    aars = sorted(glob.glob(os.path.join(TARGET, "aar", "*.aar")))
    unpacked = []
    for aar in aars:
        name = os.path.basename(aar)[:-4]
        out = os.path.join(TARGET, "aar-unpacked", name)
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        unpacked.append((name, out))
        for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes)
        for values in glob.glob(os.path.join(out, "res", "values*", "*.xml")):
            with open(values, encoding="utf-8") as f:
                text = f.read()
            macros.update(re.findall(r"<macro name=\"([^\"]+)\">([^<]*)</macro>", text))
            fractions += re.findall(r"<dimen name=\"([^\"]+)\">[\d.]+%</dimen>", text)
    for name, out in unpacked:
        with open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8") as f:
            package = re.search(r'package="([^"]+)"', f.read()).group(1)
        r_txt = os.path.join(out, "R.txt")
        if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
            packages.append(package)
        if os.path.isdir(os.path.join(out, "res")):
            dst = os.path.join(TARGET, "aar-res", name)
            copy_res(os.path.join(out, "res"), dst, known, macros, fractions)
            if os.path.isdir(dst):
                res_dirs += ["-S", dst]
    subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay",
                    "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK, "-S", "src/main/res"] + res_dirs +
                   ["--extra-packages", ":".join(packages), "-J", GEN,
                    "-F", os.path.join(TARGET, "resources.ap_")], check=True)
    for committed in COMMITTED_R:
        os.remove(os.path.join(GEN, committed))
    for java in glob.glob(os.path.join(GEN, "**", "R.java"), recursive=True):
        put_back_lstar(java)


if __name__ == "__main__":
    main()
