#!/usr/bin/env python3
"""Mirrors src/main/java into target/included-sources (hard links), less the files that
build-excludes.txt names: one glob a line, relative to src/main/java, '#' starts a comment.
The pom compiles that mirror, so a part that doesn't compile yet stays out of the build."""
import fnmatch, os, shutil, sys


def matches(rel, glob):
    """'*' stays within one folder: a/*.kt names a's files, not those of its subfolders."""
    parts, pattern = rel.split(os.sep), glob.split("/")
    return len(parts) == len(pattern) and all(fnmatch.fnmatchcase(p, g) for p, g in zip(parts, pattern))


def main(basedir, target):
    src = os.path.join(basedir, "src/main/java")
    out = os.path.join(target, "included-sources")
    with open(os.path.join(basedir, "build-excludes.txt"), encoding="utf-8") as f:
        globs = [l.split("#")[0].strip() for l in f]
    globs = [g for g in globs if g]
    shutil.rmtree(out, ignore_errors=True)
    kept = left = 0
    for root, _, files in os.walk(src):
        for name in files:
            path = os.path.join(root, name)
            rel = os.path.relpath(path, src)
            if any(matches(rel, g) for g in globs):
                left += 1
                continue
            dest = os.path.join(out, rel)
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            os.link(path, dest)
            kept += 1
    print(f"included_sources.py: {kept} files in the build, {left} left out")


if __name__ == "__main__":
    main(os.path.abspath(sys.argv[1]), os.path.abspath(sys.argv[2]))
