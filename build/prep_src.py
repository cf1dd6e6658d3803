#!/usr/bin/env python3
"""Copies the main sources (src/main/java and stubs/java) into one tree under target/ for kapt,
kotlinc and javac, leaving out the files named in build/left-out.txt (one path a line, relative
to src/main/java, '#' starts a comment): the first-commit files that are not in the build yet,
or that stay out for the reason given beside them.
Usage: prep_src.py --out DIR --src DIR [--src DIR ...] --left-out FILE
"""
import argparse, os, shutil

ap = argparse.ArgumentParser()
ap.add_argument('--out', required=True)
ap.add_argument('--src', action='append', default=[])
ap.add_argument('--left-out', required=True)
a = ap.parse_args()

left = set()
for line in open(a.left_out, encoding='utf-8'):
    p = line.split('#', 1)[0].strip()
    if p:
        left.add(p)
if os.path.isdir(a.out):
    shutil.rmtree(a.out)
n = 0
for root in a.src:
    for dp, _, files in os.walk(root):
        for fn in files:
            src = os.path.join(dp, fn)
            rel = os.path.relpath(src, root)
            if rel in left:
                continue
            dst = os.path.join(a.out, rel)
            os.makedirs(os.path.dirname(dst), exist_ok=True)
            shutil.copyfile(src, dst)
            n += 1
print('[prep_src] %d sources copied to %s, %d left out (build/left-out.txt)' % (n, a.out, len(left)), flush=True)
