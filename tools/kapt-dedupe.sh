#!/usr/bin/env bash
# Runs in generate-resources, i.e. after kapt (process-sources) and before kotlin/javac compile.
# kapt regenerates module factories, *_HiltModules, *_LazyMapKey and *_GeneratedInjector even
# when src/main/java already holds a hand-kept copy; drop the generated copy so that javac
# compiles the hand-kept file and sees no duplicate class.
set -euo pipefail
base=$1
gen=$base/target/generated-sources/kapt/compile
[ -d "$gen" ] || exit 0
n=0
while IFS= read -r f; do
  rel=${f#"$base/target/hand-kept/"}
  if [ -f "$gen/$rel" ]; then rm -f "$gen/$rel"; n=$((n+1)); echo "kapt-dedupe: keeping hand-kept $rel"; fi
done < <(find "$base/target/hand-kept" -name '*.java')
echo "kapt-dedupe: removed $n generated duplicates"
