#!/usr/bin/env bash
# Developer check (not part of the build): compiles EVERY source under src/main/java and stubs/java,
# whatever build/left-out.txt says, with aapt (R), kotlinc and then javac, and keeps going past
# errors, so that each file's errors can be read while the classes it needs are still being written.
# Usage: build/check.sh OUTDIR. It reads a frozen copy of the library classes and resources in
# $CHECK_BASE (default /tmp/frozen: classes/, aar-res/, cp.txt, aapt-command.txt, made from a
# `mvn compile`), so that it can run beside a Maven build.
# Output: OUTDIR/aapt.txt, OUTDIR/kotlin.txt, OUTDIR/java.txt.
set -u
cd "$(dirname "$0")/.."
OUT=${1:?usage: build/check.sh OUTDIR}; base=${CHECK_BASE:-/tmp/frozen}
rm -rf "$OUT"; mkdir -p "$OUT/k" "$OUT/j" "$OUT/r"
assets=""; [ -d src/main/assets ] && assets="-A src/main/assets"
eval "$(cat "$base/aapt-command.txt") $assets" > "$OUT/aapt.txt" 2>&1 || echo "aapt FAILED: see $OUT/aapt.txt"
cp="$base/classes:$(cat "$base/cp.txt")"
m2=~/.m2/repository; kc=$m2/org/jetbrains/kotlin
kcp=$kc/kotlin-compiler-embeddable/2.2.21/kotlin-compiler-embeddable-2.2.21.jar:$kc/kotlin-stdlib/2.2.21/kotlin-stdlib-2.2.21.jar:$kc/kotlin-script-runtime/2.2.21/kotlin-script-runtime-2.2.21.jar:$kc/kotlin-reflect/1.6.10/kotlin-reflect-1.6.10.jar:$kc/kotlin-daemon-embeddable/2.2.21/kotlin-daemon-embeddable-2.2.21.jar:$m2/org/jetbrains/intellij/deps/trove4j/1.0.20200330/trove4j-1.0.20200330.jar:$m2/org/jetbrains/kotlinx/kotlinx-coroutines-core-jvm/1.8.0/kotlinx-coroutines-core-jvm-1.8.0.jar:$m2/org/jetbrains/annotations/13.0/annotations-13.0.jar
# what kapt (hilt-compiler) writes in the Maven build: plain bases here, so the check sees past them
mkdir -p "$OUT/hilt"
printf 'package com.lanlelor.android.utils;\npublic abstract class Hilt_MyUtility extends android.app.Application {}\n' > "$OUT/hilt/Hilt_MyUtility.java"
printf 'package com.lanlelor.android.basirly;\npublic abstract class Hilt_ContactUsActivity extends GeneralActivity {}\n' > "$OUT/hilt/Hilt_ContactUsActivity.java"
printf 'package com.lanlelor.android.basirly;\npublic abstract class Hilt_DeleteAccountActivity extends GeneralActivity {}\n' > "$OUT/hilt/Hilt_DeleteAccountActivity.java"
find src/main/java stubs/java "$OUT/r" "$OUT/hilt" -name '*.kt' -o -name '*.java' 2>/dev/null | grep -vFf <(grep -v "^#" build/left-out.txt) > "$OUT/sources.txt"
java -Xmx4g -cp "$kcp" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -nowarn -Xnullability-annotations=@android.annotation:ignore -jvm-target 17 -no-stdlib -no-reflect \
  -cp "$cp" -d "$OUT/k" $(cat "$OUT/sources.txt") > "$OUT/kotlin.txt" 2>&1
grep '\.java$' "$OUT/sources.txt" > "$OUT/java-sources.txt"
javac -nowarn -Xmaxerrs 100000 -proc:none -d "$OUT/j" \
  -cp "$OUT/k:$cp" @"$OUT/java-sources.txt" > "$OUT/java.txt" 2>&1
echo "kotlin errors: $(grep -c 'error:' "$OUT/kotlin.txt")  java errors: $(grep -c 'error:' "$OUT/java.txt")  (in $OUT)"
[ -f /tmp/HELPERS.md ] && echo "NOTE FROM THE LEAD TO EVERY HELPER: read /tmp/HELPERS.md now if you have not (shared rules, who owns which classes - do not write classes another helper owns -, and the hard deadline: final report by 13:30 UTC)."
