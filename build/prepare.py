#!/usr/bin/env python3
"""Build step run by Maven (exec-maven-plugin, phase generate-sources), from the project's root.

1. Copies src/main/java to target/filtered-src, leaving out the files named by pom.xml's build.excludes
   (argument 1: globs relative to src/main/java, separated by white space or commas).
2. Unpacks every AAR that Maven resolved (target/aars-main.txt, target/aars-test.txt): its classes go to
   target/classes (test-only AARs to target/test-classes), its res/ to target/aars/<name>/res, rewritten
   where Debian's aapt v1 rejects it.
3. Runs aapt over src/main/res and the AARs' res/: target/generated-sources/r (the app's R),
   target/aapt/resources.ap_ and R.txt; then writes one R.java per AAR package with the app's ids.
"""
import fnmatch, hashlib, os, re, shutil, subprocess, sys, zipfile

T = "target"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def filter_sources(excludes):
    src, dst = "src/main/java", os.path.join(T, "filtered-src")
    shutil.rmtree(dst, ignore_errors=True)
    for root, _, files in os.walk(src):
        for f in files:
            rel = os.path.relpath(os.path.join(root, f), src)
            if any(fnmatch.fnmatch(rel, p) for p in excludes):
                continue
            os.makedirs(os.path.join(dst, os.path.dirname(rel)), exist_ok=True)
            shutil.copy2(os.path.join(src, rel), os.path.join(dst, rel))


def read_list(name):
    path = os.path.join(T, name)
    if not os.path.exists(path):
        return []
    return [p for p in open(path).read().strip().split(os.pathsep) if p]


def rewrite_res(res):
    for root, _, files in os.walk(res):
        for f in files:
            if not f.endswith(".xml"):
                continue
            p = os.path.join(root, f)
            text = open(p, encoding="utf-8").read()
            new = text
            if "/values" in root:
                new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
                new = new.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
                new = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', new)
                new = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', new)
            if "/layout" in root:
                new = new.replace('"@id/', '"@+id/')
            if new != text:
                open(p, "w", encoding="utf-8").write(new)


def unpack_aars():
    """Returns [(package, res dir, R.txt)] for the runtime AARs, in Maven's order."""
    main, test = read_list("aars-main.txt"), read_list("aars-test.txt")
    me = open(__file__, "rb").read()
    sig = hashlib.sha256(me + "\n".join(main + ["--"] + test).encode()).hexdigest()
    stamp = os.path.join(T, "aars", "signature")
    fresh = os.path.exists(stamp) and open(stamp).read() == sig
    libs = []
    for aar, classes in [(a, "classes") for a in main] + [(a, "test-classes") for a in test]:
        name = os.path.basename(aar)[:-4]
        out = os.path.join(T, "aars", name)
        if not fresh:
            shutil.rmtree(out, ignore_errors=True)
            with zipfile.ZipFile(aar) as z:
                z.extractall(out)
            jars = [os.path.join(out, "classes.jar")]
            if os.path.isdir(os.path.join(out, "libs")):
                jars += [os.path.join(out, "libs", j) for j in os.listdir(os.path.join(out, "libs")) if j.endswith(".jar")]
            for j in jars:
                if os.path.exists(j):
                    with zipfile.ZipFile(j) as z:
                        for e in z.namelist():
                            if not e.startswith("META-INF/"):
                                z.extract(e, os.path.join(T, classes))
            if os.path.isdir(os.path.join(out, "res")):
                rewrite_res(os.path.join(out, "res"))
        if classes == "classes":
            manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
            pkg = re.search(r'package="([^"]+)"', manifest).group(1)
            libs.append((pkg, os.path.join(out, "res"), os.path.join(out, "R.txt")))
    os.makedirs(os.path.join(T, "aars"), exist_ok=True)
    open(stamp, "w").write(sig)
    return libs


def run_aapt(libs):
    gen, out = os.path.join(T, "generated-sources", "r"), os.path.join(T, "aapt")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    os.makedirs(out, exist_ok=True)
    apk = os.path.join(out, "resources.ap_")
    if os.path.exists(apk):
        os.remove(apk)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-crunch", "-M", "src/main/AndroidManifest.xml",
           "-I", FRAMEWORK, "-S", "src/main/res"]
    for _, res, _ in libs:
        if os.path.isdir(res):
            cmd += ["-S", res]
    for assets in ("src/main/assets", os.path.join(T, "standin", "assets")):  # the latter: build/standin-tls.sh
        if os.path.isdir(assets):
            cmd += ["-A", assets]
    cmd += ["-J", gen, "-F", apk, "--output-text-symbols", out]
    subprocess.run(cmd, check=True)
    ids = {}
    for line in open(os.path.join(out, "R.txt"), encoding="utf-8"):
        kind, typ, name, value = line.rstrip("\n").split(" ", 3)
        ids[(typ, name)] = (kind, value)
    done = set()
    for pkg, _, rtxt in libs:
        if pkg in done or pkg == "com.zennolor.audioconnect" or not os.path.exists(rtxt):
            continue
        done.add(pkg)
        types = {}
        for line in open(rtxt, encoding="utf-8"):
            parts = line.rstrip("\n").split(" ", 3)
            if len(parts) == 4 and (parts[1], parts[2]) in ids:
                types.setdefault(parts[1], []).append(parts[2])
        body = [f"package {pkg};", "", "public final class R {"]
        for typ, names in types.items():
            body.append(f"  public static final class {typ} {{")
            for n in names:
                kind, value = ids[(typ, n)]
                body.append(f"    public static final {kind} {n} = {value};")
            body.append("  }")
        body.append("}")
        d = os.path.join(gen, *pkg.split("."))
        os.makedirs(d, exist_ok=True)
        open(os.path.join(d, "R.java"), "w").write("\n".join(body) + "\n")


def main():
    excludes = [p for p in re.split(r"[\s,]+", sys.argv[1] if len(sys.argv) > 1 else "") if p]
    filter_sources(excludes)
    run_aapt(unpack_aars())


if __name__ == "__main__":
    main()
