#!/usr/bin/env python3
"""Writes each library's R class, as the Android Gradle plugin does: the names of the library's
own R.txt, with the ids of the app's one aapt2 link (the merged R.txt).

usage: r-classes.py MERGED_R_TXT AAR_DIR OUT_DIR
AAR_DIR holds one folder per AAR with its R.txt and package.txt (the manifest's package)."""
import collections, os, sys


def symbols(path):
    with open(path) as f:
        for line in f:
            parts = line.split(None, 3)
            if len(parts) == 4:
                yield parts[1], parts[2], parts[0], parts[3].strip()


def main(merged_path, aar_dir, out_dir):
    merged = {(t, n): (kind, value) for t, n, kind, value in symbols(merged_path)}
    wanted = collections.defaultdict(set)
    for name in sorted(os.listdir(aar_dir)):
        folder = os.path.join(aar_dir, name)
        r_txt, package_txt = os.path.join(folder, "R.txt"), os.path.join(folder, "package.txt")
        if os.path.isfile(r_txt) and os.path.isfile(package_txt):
            package = open(package_txt).read().strip()
            wanted[package].update((t, n) for t, n, _, _ in symbols(r_txt) if (t, n) in merged)
    for package, names in wanted.items():
        path = os.path.join(out_dir, *package.split("."), "R.java")
        if os.path.exists(path):  # an app package: aapt2 wrote the whole R
            continue
        by_type = collections.defaultdict(list)
        for t, n in sorted(names):
            by_type[t].append(n)
        lines = [f"package {package};", "", "public final class R {"]
        for t, ns in sorted(by_type.items()):
            lines.append(f"  public static final class {t} {{")
            for n in ns:
                kind, value = merged[(t, n)]
                value = value.replace("{", "{ ").replace("}", " }") if kind == "int[]" else value
                lines.append(f"    public static {kind} {n} = {value};")
            lines.append("  }")
        lines.append("}")
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "w") as f:
            f.write("\n".join(lines) + "\n")


if __name__ == "__main__":
    main(*sys.argv[1:])
