#!/usr/bin/env python3
"""Developer build helper: compiles the tree with javac, outside Maven, so several people can work at once.

  tools/dev-build.py setup                      once: Maven fetches the libraries, unpacks the AARs, makes R
  tools/dev-build.py r                          remake R after a change under src/main/res or the manifest
  tools/dev-build.py errors --out D [PREFIX..]  compile all, print errors in files under the given prefixes
  tools/dev-build.py partial --out D            compile, leaving out failing files until the rest compiles;
                                                writes D/excluded.txt
  tools/dev-build.py test --out D TestClass..   partial build, then compile src/test/java and run the tests
  tools/dev-build.py excludes                   partial build; print the pom <exclude> lines
  tools/dev-build.py pom --out D                partial build of main and test code (files in
                                                tools/left-out.txt stay out); write the excludes into
                                                pom.xml and the list with reasons into README.md
"""
import os, re, subprocess, sys, shutil

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
os.chdir(ROOT)
SRC = "src/main/java"
ERR = re.compile(r"^(src/main/java/[^:]+\.java|src/test/java/[^:]+\.java):\d+: error:")


def cp(kind):
    with open("target/cp-%s-jars.txt" % kind) as f:
        return f.read().strip()


def setup():
    subprocess.run(["mvn", "-q", "-B", "initialize"], check=True)
    for kind, scope in (("main", "compile"), ("test", "test")):
        subprocess.run(["mvn", "-q", "-B", "dependency:build-classpath",
                        "-Dmdep.outputFile=target/cp-%s.txt" % kind, "-DincludeScope=" + scope], check=True)
        with open("target/cp-%s.txt" % kind) as f:
            jars = [p for p in f.read().strip().split(":") if not p.endswith(".aar")]
        with open("target/cp-%s-jars.txt" % kind, "w") as f:
            f.write(":".join(jars))
    subprocess.run(["bash", "tools/unpack-aars.sh"], check=True)


def sources(excluded=()):
    out = []
    for d in (SRC, "target/generated-sources/r", "stubs/src/main/java"):
        for base, _, files in os.walk(d):
            for n in files:
                p = os.path.join(base, n)
                if n.endswith(".java") and p not in excluded:
                    out.append(p)
    return sorted(out)


def javac(files, out, classpath):
    if os.path.isdir(out):
        shutil.rmtree(out)
    os.makedirs(out)
    lst = out + ".files"
    with open(lst, "w") as f:
        f.write("\n".join(files))
    r = subprocess.run(["javac", "-nowarn", "-Xmaxerrs", "100000", "-encoding", "UTF-8", "--release", "17",
                        "-parameters", "-proc:none", "-d", out, "-cp", classpath, "@" + lst],
                       capture_output=True, text=True)
    return r.returncode, r.stdout + r.stderr


def main_cp():
    return "target/classes:" + cp("main")


def errors(out, prefixes):
    def mine(path):
        return not prefixes or any(path.startswith(os.path.join(SRC, p)) or path.startswith(p) for p in prefixes)
    excluded = left_out()
    while True:
        # files outside the prefixes that fail are left out, so that later compiler phases reach the prefixes
        rc, log = javac(sources(excluded), out, main_cp())
        bad = first_errors(log)
        if rc == 0 or not bad or any(mine(p) for p in bad):
            break
        excluded.update(bad)
    keep, on = [], False
    for line in log.splitlines():
        m = ERR.match(line)
        if m:
            on = not prefixes or any(m.group(1).startswith(os.path.join(SRC, p)) or m.group(1).startswith(p)
                                     for p in prefixes)
        if on:
            keep.append(line)
    print("\n".join(keep))
    n = sum(1 for l in keep if ERR.match(l))
    print("%d errors shown, %d in all" % (n, sum(1 for l in log.splitlines() if ERR.match(l))))


def first_errors(log):
    """Each failing file with its first error message."""
    found, lines = {}, log.splitlines()
    for i, line in enumerate(lines):
        m = ERR.match(line)
        if m and m.group(1) not in found:
            why = line.split("error:", 1)[1].strip()
            sym = [l.strip() for l in lines[i + 1:i + 5] if l.strip().startswith("symbol:")]
            found[m.group(1)] = why + (" (%s)" % " ".join(sym[0].split()) if sym else "")
    return found


def left_out():
    if not os.path.exists("tools/left-out.txt"):
        return {}
    with open("tools/left-out.txt") as f:
        return dict(l.rstrip("\n").split("\t", 1) for l in f if "\t" in l)


def partial(out):
    excluded = left_out()
    while True:
        rc, log = javac(sources(excluded), out, main_cp())
        bad = first_errors(log)
        if rc == 0:
            break
        if not bad:
            print(log)
            sys.exit(1)
        excluded.update(bad)
        print("left out %d files so far" % len(excluded), file=sys.stderr)
    with open(out + ".excluded.txt", "w") as f:
        f.write("".join("%s\t%s\n" % (p, excluded[p]) for p in sorted(excluded)))
    print("%d files compile, %d left out (list: %s.excluded.txt)" %
          (len(sources(excluded)), len(excluded), out), file=sys.stderr)
    return excluded


def test(out, classes):
    partial(out)
    tests = [os.path.join(b, n) for d in ("src/test/java", "stubs/server/java")
             for b, _, fs in os.walk(d) for n in fs if n.endswith(".java")]
    tcp = out + ":target/classes:target/aar-test-classes:" + cp("test")
    while True:
        rc, log = javac(tests, out + "-test", tcp)
        bad = {m.group(1) for m in map(ERR.match, log.splitlines()) if m}
        if rc == 0 or not bad:
            break
        print("test files left out (they do not compile yet):\n" + "\n".join(
            l for l in log.splitlines() if ERR.match(l)), file=sys.stderr)
        tests = [t for t in tests if t not in bad]
    if rc:
        print(log)
        sys.exit(1)
    run_cp = out + "-test:src/test/resources:" + tcp
    # the device's PATH, as surefire sets it: the host's tools (su among them) are not the phone's
    env = dict(os.environ, PATH="/system/bin:" + os.path.abspath("stubs/bin"))
    sys.exit(subprocess.run([shutil.which("java"), "-Drobolectric.usePreinstrumentedJars=false", "-cp", run_cp,
                             "org.junit.runner.JUnitCore"] + classes, env=env).returncode)


def test_partial(out):
    tests = [os.path.join(b, n) for d in ("src/test/java", "stubs/server/java")
             for b, _, fs in os.walk(d) for n in fs if n.endswith(".java")]
    tcp = out + ":target/classes:target/aar-test-classes:" + cp("test")
    bad = {}
    while True:
        rc, log = javac([t for t in tests if t not in bad], out + "-test", tcp)
        found = first_errors(log)
        if rc == 0 or not found:
            return bad
        bad.update(found)


def root_relative(p):
    for r in (SRC, "stubs/src/main/java", "src/test/java", "stubs/server/java"):
        if p.startswith(r + "/"):
            return p[len(r) + 1:]
    return p


def write_pom(out):
    main = partial(out)
    tests = test_partial(out)
    def lines(d):
        return "".join("            <exclude>%s</exclude>\n" % root_relative(p) for p in sorted(d))
    with open("pom.xml") as f:
        pom = f.read()
    pom = re.sub(r"(<!-- files that do not compile yet: see README.md -->\n).*?(\s*<!-- excludes end -->)",
                 lambda m: m.group(1) + lines(main).rstrip("\n") + m.group(2), pom, flags=re.S)
    pom = re.sub(r"(<testExcludes>\n).*?(\s*<!-- test excludes end -->)",
                 lambda m: m.group(1) + lines(tests).rstrip("\n") + m.group(2), pom, flags=re.S)
    with open("pom.xml", "w") as f:
        f.write(pom)
    with open("README.md") as f:
        readme = f.read()
    head = readme.split("## Left out of the build")[0]
    body = ("## Left out of the build\n\nFiles that do not compile are left out by an explicit exclude in "
            "`pom.xml`; each is listed here with the reason (the first compiler error, or why it stays out).\n\n")
    body += "".join("- `%s`: %s\n" % (p, r.replace("`", "'")) for p, r in sorted({**main, **tests}.items()))
    with open("README.md", "w") as f:
        f.write(head + body)
    print("%d main and %d test files left out" % (len(main), len(tests)))


def arg_out(args):
    if "--out" in args:
        i = args.index("--out")
        o = args[i + 1]
        del args[i:i + 2]
        return os.path.abspath(o)
    return os.path.abspath("target/dev")


if __name__ == "__main__":
    a = sys.argv[1:]
    cmd = a.pop(0) if a else ""
    o = arg_out(a)
    if cmd == "setup":
        setup()
    elif cmd == "r":
        subprocess.run(["bash", "tools/unpack-aars.sh"], check=True)
    elif cmd == "errors":
        errors(o, a)
    elif cmd == "partial":
        partial(o)
    elif cmd == "test":
        test(o, a)
    elif cmd == "pom":
        write_pom(o)
    elif cmd == "excludes":
        for p in sorted(partial(o)):
            if not p.startswith(SRC):
                continue
            print("            <exclude>%s</exclude>" % p[len(SRC) + 1:])
    else:
        print(__doc__)
