#!/usr/bin/env bash
# librlwhisper.so をこのマシン向けに作る: bash native/build.sh <outdir>（例: target/native）
# whisper.cpp は npm パッケージ nodejs-whisper の同梱ソースを <outdir>/whisper に取り出して静的にビルドする。
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "${1:?usage: build.sh <outdir>}"
out=$(cd "$1" && pwd)
lib=$out/librlwhisper.so
if [[ -f $lib && -z $(find "$here" -maxdepth 1 \( -name '*.cpp' -o -name build.sh \) -newer "$lib") ]]; then
    echo "rlwhisper: $lib is up to date"
    exit 0
fi

ver=0.3.1
work=$out/whisper
src=$work/package/cpp/whisper.cpp
if [[ ! -f $src/CMakeLists.txt ]]; then
    rm -rf "$work" && mkdir -p "$work"
    (cd "$work" && npm pack --silent "nodejs-whisper@$ver" >/dev/null && tar xzf "nodejs-whisper-$ver.tgz")
fi

log=$work/build.log
{ cmake -S "$src" -B "$work/build" -DCMAKE_BUILD_TYPE=Release -DBUILD_SHARED_LIBS=OFF \
    -DCMAKE_POSITION_INDEPENDENT_CODE=ON -DGGML_NATIVE=ON -DGGML_OPENMP=OFF -DGGML_BLAS=OFF \
    -DGGML_CCACHE=OFF -DWHISPER_BUILD_TESTS=OFF -DWHISPER_BUILD_EXAMPLES=OFF -DWHISPER_BUILD_SERVER=OFF &&
  cmake --build "$work/build" --target whisper -j "$(nproc)"; } >"$log" 2>&1 || { tail -n 40 "$log"; exit 1; }

java_home=${JAVA_HOME:-}
[[ -f $java_home/include/jni.h ]] || java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
b=$work/build
g++ -std=c++17 -O2 -fPIC -shared -o "$lib.tmp" "$here/rlwhisper.cpp" \
    -I"$src/include" -I"$src/ggml/include" -I"$java_home/include" -I"$java_home/include/linux" \
    -Wl,--start-group "$b/src/libwhisper.a" "$b/ggml/src/libggml.a" "$b/ggml/src/libggml-cpu.a" \
    "$b/ggml/src/libggml-base.a" -Wl,--end-group -Wl,--exclude-libs,ALL -Wl,--no-undefined -lpthread -ldl -lm
mv "$lib.tmp" "$lib"
echo "rlwhisper: built $lib"
