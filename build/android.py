"""Android build steps that Maven has no plugin for, run at initialize (after the AARs are copied).

1. Unpacks every AAR in target/aars and puts its classes.jar and libs/*.jar into target/classes.
2. Links the app's manifest, res and assets with Debian's aapt into target/app.ap_ and writes the
   app's R class.
3. Writes the libraries' R classes from their R.txt files, one table with unique ids.
4. Compiles the R classes into target/classes and writes Robolectric's test_config.properties.
"""
import glob, io, os, re, subprocess, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
CLASSES = os.path.join(TARGET, "classes")
R_SOURCES = os.path.join(TARGET, "generated-sources", "r")
MAIN = os.path.join(ROOT, "src", "main")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.dorrevo.autotool"

os.makedirs(CLASSES, exist_ok=True)
os.makedirs(R_SOURCES, exist_ok=True)

# 1. AAR classes; each library's package and R.txt lines
libraries = {}
for aar in sorted(glob.glob(os.path.join(TARGET, "aars", "*.aar"))):
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        for jar in [n for n in names if n == "classes.jar" or re.fullmatch(r"libs/[^/]+\.jar", n)]:
            with zipfile.ZipFile(io.BytesIO(z.read(jar))) as classes:
                classes.extractall(CLASSES)
        if "R.txt" in names:
            package = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)
            libraries.setdefault(package, []).extend(z.read("R.txt").decode().splitlines())

# 2. the app's resources
subprocess.run(["aapt", "package", "-f", "-M", os.path.join(MAIN, "AndroidManifest.xml"),
                "-S", os.path.join(MAIN, "res"), "-A", os.path.join(MAIN, "assets"),
                "-I", FRAMEWORK, "-F", os.path.join(TARGET, "app.ap_"),
                "-m", "-J", R_SOURCES, "--non-constant-id"], check=True)

# 3. the libraries' R classes; their own ids collide, so each (type, name) gets one id of its own,
# in package 0x7e, apart from the app's 0x7f
ids, types = {}, {}
for package, lines in sorted(libraries.items()):
    fields = {}
    for line in lines:
        parts = line.split(" ", 3)
        if len(parts) < 4:
            continue
        kind, rtype, name, value = parts
        if kind == "int" and rtype != "styleable":
            type_id = types.setdefault(rtype, len(types) + 1)
            value = "0x%08x" % ids.setdefault((rtype, name), (0x7e << 24) | (type_id << 16) | len(ids))
        fields.setdefault(rtype, {})[name] = "public static %s %s = %s;" % (kind, name, value)
    body = "".join("  public static final class %s {\n    %s\n  }\n" % (t, "\n    ".join(f.values()))
                   for t, f in sorted(fields.items()))
    directory = os.path.join(R_SOURCES, *package.split("."))
    os.makedirs(directory, exist_ok=True)
    with open(os.path.join(directory, "R.java"), "w") as out:
        out.write("package %s;\n\npublic final class R {\n%s}\n" % (package, body))

# 4. compile R; tell Robolectric where the manifest, resources and assets are
sources = glob.glob(os.path.join(R_SOURCES, "**", "R.java"), recursive=True)
subprocess.run(["javac", "-nowarn", "-d", CLASSES] + sources, check=True)
config = os.path.join(CLASSES, "com", "android", "tools", "test_config.properties")
os.makedirs(os.path.dirname(config), exist_ok=True)
with open(config, "w") as out:
    out.write("android_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\n"
              "android_custom_package=%s\n" % (os.path.join(MAIN, "AndroidManifest.xml"),
                                              os.path.join(MAIN, "assets"),
                                              os.path.join(TARGET, "app.ap_"), APP_PACKAGE))
