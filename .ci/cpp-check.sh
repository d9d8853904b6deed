#!/bin/sh
# App --cpp-gen --cpp-tests writes the C++20/CMake library and its tests; this builds both and
# runs the tests. Needs the Java classes compiled (mvn compile) into CLASSES (default target/classes).
set -e
cd "$(dirname "$0")/.."
missing=""
for p in cmake g++ make nlohmann-json3-dev libgtest-dev; do
    dpkg -s "$p" >/dev/null 2>&1 || missing="$missing $p"
done
if [ -n "$missing" ]; then
    apt-get update -qq
    apt-get install -y -qq --no-install-recommends $missing
fi
CLASSES=${CLASSES:-target/classes}
GSON_VERSION=$(sed -n 's:.*<artifactId>gson</artifactId><version>\([^<]*\)</version>.*:\1:p' pom.xml)
GSON=$HOME/.m2/repository/com/google/code/gson/gson/$GSON_VERSION/gson-$GSON_VERSION.jar
OUT=$(mktemp -d)
trap 'rm -rf "$OUT"' EXIT
java -cp "$CLASSES:$GSON" ru.ixsatia.uavconfdetpojo.App --cpp-gen --cpp-tests "$OUT/gen"
# magic_enum is not served here: stubs/magic_enum holds a small stand-in.
FLAGS="-I$PWD/stubs/magic_enum"
JOBS=$(nproc)
cmake -S "$OUT/gen" -B "$OUT/lib" -DCMAKE_CXX_FLAGS="$FLAGS" >/dev/null
cmake --build "$OUT/lib" -j"$JOBS"
cmake -S "$OUT/gen/test" -B "$OUT/gen/test/build" -DCMAKE_CXX_FLAGS="$FLAGS" >/dev/null
cmake --build "$OUT/gen/test/build" -j"$JOBS"
"$OUT/gen/test/build/uavconfdetpojo-tests"
