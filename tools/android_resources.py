#!/usr/bin/env python3
"""Android resource + AAR step of the Maven build (run by exec-maven-plugin in
generate-sources; needs python3, Debian's aapt and android-framework-res, a JDK).

Before it runs, maven-dependency-plugin:copy-dependencies has copied the AAR
files of scope compile into target/aar/main and those of every scope into
target/aar/all (its unpack goals can't open .aar: "No such archiver: 'aar'").

1. Class path: each AAR's classes.jar (and libs/*.jar) is extracted into
   target/classes (main AARs) or target/test-classes (test-only AARs); both
   directories are on kotlin-maven-plugin's and Surefire's class paths.
   target/aar/surefire-excludes.txt lists the test-AAR packages, so that Surefire
   does not run library classes that happen to be named *Test.
2. Resources: src/main/res and every AAR's res/ are linked by aapt (1, from
   Android 10) against framework-res.apk (API 29) into target/resources.ap_, with
   R.java for the app and, via --extra-packages, for every library package (AAR
   classes.jar files carry no R class). Two aapt-1 gaps are bridged:
   - aapt2's shorthand <id name="x"/> is rewritten as <item type="id" name="x"/>;
   - framework attributes newer than API 29 (androidx.core's android:lStar) are
     dropped before linking and put back into the generated R styleables with
     the ids that the library's own R.txt records.
   The R classes are compiled with javac straight into target/classes.
3. target/test-manifest/AndroidManifest.xml = src/main/AndroidManifest.xml plus
   the <activity> entries of test-only AARs (ui-test-manifest's ComponentActivity,
   which createComposeRule() launches). aapt links it into resources.ap_, whose
   compiled manifest is what Robolectric's package manager reads. Library
   manifests of main AARs are NOT merged (their androidx.startup providers would
   then run in every test).
4. target/test-classes/com/android/tools/test_config.properties tells
   Robolectric (binary resource mode, its default) where manifest and APK are.
"""
import io, os, re, shutil, subprocess, sys, xml.dom.minidom, zipfile

FRAMEWORK_RES = os.environ.get("FRAMEWORK_RES", "/usr/share/android-framework-res/framework-res.apk")
# The fieldPilot build's applicationId (domain/BuildServerEndpoint); R stays in the manifest's package.
APPLICATION_ID = "com.dorvonor.carrier.fieldpilot"


def main(basedir, target):
    manifest = os.path.join(basedir, "src/main/AndroidManifest.xml")
    app_res = os.path.join(basedir, "src/main/res")
    classes = os.path.join(target, "classes")
    test_classes = os.path.join(target, "test-classes")
    work = os.path.join(target, "aar/x")
    gen = os.path.join(target, "generated-sources/r")
    if not shutil.which("aapt") or not os.path.isfile(FRAMEWORK_RES):
        sys.exit("android_resources.py needs Debian's aapt and framework-res.apk: "
                 "apt-get install -y aapt android-framework-res")

    main_aars = set(os.listdir(os.path.join(target, "aar/main")))
    all_aars = sorted(f for f in os.listdir(os.path.join(target, "aar/all")) if f.endswith(".aar"))
    shutil.rmtree(work, ignore_errors=True)
    libs = []  # (dir, package)
    test_activities = []
    test_aar_dirs = set()  # packages of classes extracted into target/test-classes
    for name in all_aars:
        dest_classes = classes if name in main_aars else test_classes
        lib_dir = os.path.join(work, name[:-4])
        with zipfile.ZipFile(os.path.join(target, "aar/all", name)) as aar:
            for entry in aar.namelist():
                if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    with zipfile.ZipFile(io.BytesIO(aar.read(entry))) as jar:
                        members = [n for n in jar.namelist() if n != "META-INF/MANIFEST.MF"]
                        jar.extractall(dest_classes, members)
                        if dest_classes == test_classes:
                            test_aar_dirs.update(os.path.dirname(n) for n in members if n.endswith(".class"))
                elif entry.startswith("res/") or entry in ("AndroidManifest.xml", "R.txt"):
                    aar.extract(entry, lib_dir)
        lib_manifest = read(os.path.join(lib_dir, "AndroidManifest.xml"))
        m = re.search(r'package="([^"]+)"', lib_manifest)
        libs.append((lib_dir, m.group(1) if m else None))
        if name not in main_aars:
            dom = xml.dom.minidom.parseString(lib_manifest)
            test_activities += [a.toxml() for a in dom.getElementsByTagName("activity")]

    # framework attributes aapt can resolve
    dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK_RES], capture_output=True, text=True).stdout
    fw_attrs = set(re.findall(r"spec resource 0x[0-9a-f]+ android:attr/(\w+):", dump))

    removed = {}  # styleable name -> set of android attr names dropped before linking
    for lib_dir, _ in libs:
        res = os.path.join(lib_dir, "res")
        for root, _, files in os.walk(res):
            for f in files:
                if not f.endswith(".xml"):
                    continue
                path = os.path.join(root, f)
                text = orig = read(path)
                text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                if os.path.basename(root).startswith("values"):
                    def strip_styleable(m):
                        body = m.group(2)
                        for attr in re.findall(r'<attr\s+name="android:(\w+)"\s*/>', body):
                            if attr not in fw_attrs:
                                removed.setdefault(m.group(1), set()).add(attr)
                                body = re.sub(r'<attr\s+name="android:%s"\s*/>' % attr, "", body)
                        return m.group(0)[:m.start(2) - m.start(0)] + body + "</declare-styleable>"
                    text = re.sub(r'<declare-styleable\s+name="([^"]+)"\s*>(.*?)</declare-styleable>',
                                  strip_styleable, text, flags=re.S)
                else:  # e.g. android:lStar="..." in a color state list: ignored below API 31 anyway
                    text = re.sub(r'\s+android:(\w+)="[^"]*"',
                                  lambda m: m.group(0) if m.group(1) in fw_attrs else "", text)
                if text != orig:
                    write(path, text)

    test_manifest = os.path.join(target, "test-manifest/AndroidManifest.xml")
    os.makedirs(os.path.dirname(test_manifest), exist_ok=True)
    text = read(manifest)
    if test_activities:
        text = text.replace("</application>", "\n        ".join(["<!-- from test AARs -->"] + test_activities)
                            + "\n    </application>", 1)
    write(test_manifest, text)

    res_args = ["-S", app_res]
    # the app's assets go into the resource APK too: Robolectric's binary mode reads them there
    if os.path.isdir(os.path.join(basedir, "src/main/assets")):
        res_args += ["-A", os.path.join(basedir, "src/main/assets")]
    for lib_dir, _ in libs:
        res = os.path.join(lib_dir, "res")
        if os.path.isdir(res) and os.listdir(res):
            res_args += ["-S", res]
    # a library needs an R class only if it declares resources (non-empty R.txt)
    packages = sorted({pkg for lib_dir, pkg in libs if pkg and os.path.exists(os.path.join(lib_dir, "R.txt"))
                       and os.path.getsize(os.path.join(lib_dir, "R.txt")) > 0})
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    # -S order is priority order: the app first, the libraries after it (auto-added overlays)
    run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
         "--rename-manifest-package", APPLICATION_ID,
         "-M", test_manifest, *res_args, "-I", FRAMEWORK_RES, "-J", gen,
         "--extra-packages", ":".join(packages), "-F", os.path.join(target, "resources.ap_")])

    if removed:
        restore_styleables(gen, removed, libs)

    r_files = [os.path.join(r, f) for r, _, fs in os.walk(gen) for f in fs if f == "R.java"]
    javac = os.path.join(os.environ["JAVA_HOME"], "bin/javac") if os.environ.get("JAVA_HOME") else "javac"
    run([javac, "-nowarn", "-encoding", "UTF-8", "--release", "17", "-d", classes, *r_files])

    # Surefire scans target/test-classes for *Test classes: keep it off the libraries' ones
    # (androidx.test ships e.g. NonLeakyTestSuite$NonLeakyTest). pom: <excludesFile>.
    write(os.path.join(target, "aar/surefire-excludes.txt"),
          "".join(f"{d}/*\n" for d in sorted(test_aar_dirs)))

    cfg_dir = os.path.join(test_classes, "com/android/tools")
    os.makedirs(cfg_dir, exist_ok=True)
    app_package = re.search(r'package="([^"]+)"', read(manifest)).group(1)
    write(os.path.join(cfg_dir, "test_config.properties"),
          f"android_merged_manifest={test_manifest}\n"
          f"android_merged_resources={app_res}\n"
          f"android_merged_assets={os.path.join(basedir, 'src/main/assets')}\n"
          f"android_resource_apk={os.path.join(target, 'resources.ap_')}\n"
          f"android_custom_package={app_package}\n")
    # The copies are re-made by every build; dropping them keeps a changed version from
    # leaving its old AAR behind next to the new one.
    shutil.rmtree(os.path.join(target, "aar/main"))
    shutil.rmtree(os.path.join(target, "aar/all"))
    print(f"android_resources.py: {len(all_aars)} AARs ({len(all_aars) - len(main_aars)} test-only), "
          f"{len(packages)} library R classes, restored {sorted((s, sorted(a)) for s, a in removed.items())}")


def restore_styleables(gen, removed, libs):
    """Put dropped framework attrs back into every generated R.styleable array."""
    ids = {}  # (styleable, attr) -> framework id, from the libraries' R.txt
    for lib_dir, _ in libs:
        rtxt = os.path.join(lib_dir, "R.txt")
        if not os.path.exists(rtxt):
            continue
        text = read(rtxt)
        for s, attrs in removed.items():
            arr = re.search(r"^int\[\] styleable %s \{(.*?)\}" % re.escape(s), text, re.M)
            if not arr:
                continue
            values = [int(v, 16) for v in arr.group(1).replace(" ", "").split(",") if v]
            for attr in attrs:
                idx = re.search(r"^int styleable %s_android_%s (\d+)" % (re.escape(s), attr), text, re.M)
                if idx:
                    ids[(s, attr)] = values[int(idx.group(1))]
    for root, _, files in os.walk(gen):
        if "R.java" not in files:
            continue
        path = os.path.join(root, "R.java")
        text = read(path)
        for s, attrs in removed.items():
            arr = re.search(r"(public static final int\[\] %s = \{)(.*?)(\};)" % re.escape(s), text, re.S)
            if not arr:
                continue
            old = [int(v, 16) for v in re.findall(r"0x[0-9a-fA-F]+", arr.group(2))]
            new = sorted(old + [ids[(s, a)] for a in attrs if (s, a) in ids])
            body = "\n            " + ", ".join("0x%08x" % v for v in new) + "\n        "
            text = text[:arr.start(2)] + body + text[arr.end(2):]

            def reindex(m):
                return "%s%d;" % (m.group(1), new.index(old[int(m.group(2))]))
            text = re.sub(r"(public static final int %s_\w+ = )(\d+);" % re.escape(s), reindex, text)
            extra = "".join("        public static final int %s_android_%s = %d;\n" % (s, a, new.index(ids[(s, a)]))
                            for a in sorted(attrs) if (s, a) in ids)
            end = text.index(";", text.index("public static final int[] %s = {" % s)) + 1
            text = text[:end] + "\n" + extra + text[end:]
        write(path, text)


def read(path):
    with open(path, encoding="utf-8") as f:
        return f.read()


def write(path, text):
    with open(path, "w", encoding="utf-8") as f:
        f.write(text)


def run(cmd):
    result = subprocess.run(cmd)
    if result.returncode:
        sys.exit(f"failed ({result.returncode}): {' '.join(cmd[:3])} ...")


if __name__ == "__main__":
    main(os.path.abspath(sys.argv[1]), os.path.abspath(sys.argv[2]))
