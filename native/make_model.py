#!/usr/bin/env python3
"""Writes a tiny ggml Whisper model that whisper.cpp loads: random weights, words that mean nothing.

usage: python3 native/make_model.py OUT.bin

Multilingual layout (n_vocab 51865), state 64, 2 heads, 1 encoder and 1 decoder layer, ftype 1 (matrices and
convolutions f16, as ggml's conv_1d needs; the rest f32). A few of the decoder's dimensions steer it, so that each
30-s window gives one segment "<|0.00|> 1 to 4 of 32 words <|30.00|>" at once: which words, whisper.cpp computes
from the window's audio (and the word before). The decoder looks neither at earlier tokens nor at positions, so
equal windows give equal lines. Deterministic.
"""
import math
import random
import struct
import sys

N_VOCAB, N_AUDIO_CTX, S, N_HEAD, N_LAYER, N_TEXT_CTX, N_MELS, N_FFT = 51865, 1500, 64, 2, 1, 448, 80, 201
N_TEXT = 50257  # 語彙として書くテキストトークン数。特殊トークンは whisper.cpp が自分で名付ける
EOT, TRANSCRIBE, BEG = 50257, 50359, 50364  # BEG+k は時刻 k*0.02 s
# 制御次元: 0 固定の偏り, 1 開始→<|0.00|>, 2/3 <|30.00|>→EOT, 4..7 語の組 1..4, 8 組 4 の次→<|30.00|>
BIAS, START, END, END_NEG, GROUP, STOP, NC = 0, 1, 2, 3, 4, 8, 9
C = 30.0  # 制御値
WORDS = range(95, 127)  # 話す 32 語、8 語ずつ 4 組: 組 k の次は組 k+1、組 4 の次は <|30.00|>
rnd = random.Random(5)


def vocab():
    yield from (chr(c) for c in range(32, 127))
    syl = [c + v for c in "kstnhmyrwgzdbp" for v in "aiueo"]
    n = 1
    while True:
        for i in range(len(syl) ** n):
            w = ""
            for _ in range(n):
                w, i = w + syl[i % len(syl)], i // len(syl)
            yield " " + w
        n += 1


def mel_filters():
    # 三角フィルタ (mel 尺度, 0..8 kHz)
    mel = lambda f: 2595 * math.log10(1 + f / 700)
    edges = [700 * (10 ** (mel(8000) * i / (N_MELS + 1) / 2595) - 1) for i in range(N_MELS + 2)]
    out = []
    for m in range(N_MELS):
        lo, c, hi = edges[m:m + 3]
        out += [max(0.0, min((k * 40 - lo) / (c - lo), (hi - k * 40) / (hi - c))) for k in range(N_FFT)]
    return out


def uniform(n, fan_in, scale=1.0):
    k = scale * math.sqrt(12 / fan_in)
    return [(rnd.random() - 0.5) * k for _ in range(n)]


def token_embedding():
    rows = []
    for t in range(N_VOCAB):
        row = [0.0] * NC + (uniform(S - NC, 1, 0.5) if t in WORDS or EOT < t < BEG else [0.0] * (S - NC))
        row[BIAS] = 0.0 if t in WORDS or EOT < t < BEG else -30.0
        if t in WORDS:
            g = (t - WORDS[0]) // 8
            row[GROUP + g] = C
            row[BIAS] = 5.0 if g == 0 else 0.0
        elif t == EOT:
            row[BIAS], row[END], row[STOP] = -15.0, C, C
        elif t in (TRANSCRIBE, BEG):
            row[BIAS], row[START] = (-10.0 if t == BEG else -30.0), C
        elif t == BEG + 1500:
            row[BIAS], row[END], row[END_NEG], row[STOP] = 2.0, C, C, C
        rows += row
    return rows


def decoder_mlp():
    # 隠れ単位 k (0..3) が組 k+1 の印を次の組 (組 4 なら STOP) へ移す。残りは乱数で、制御次元には書かない
    w0 = uniform(4 * S * S, S)
    b0 = uniform(4 * S, 1, 0.05)
    w2 = [0.0] * (NC * 4 * S) + uniform((S - NC) * 4 * S, 4 * S, 4.0)
    for k in range(4):
        w0[k * S:(k + 1) * S] = [0.0] * S
        w0[k * S + GROUP + k] = 1.0
        b0[k] = -2.0
        for o in range(NC, S):
            w2[o * 4 * S + k] = 0.0
        w2[(GROUP + k) * 4 * S + k] = -C / 3
        w2[(GROUP + k + 1) * 4 * S + k] = C / 3  # GROUP + 4 == STOP
    return w0, b0, w2


def tensors():
    a, t = N_AUDIO_CTX, N_TEXT_CTX
    pos = [math.sin(j // S / 10000 ** ((j % S) // 2 * 2 / S) + j % 2 * math.pi / 2) for j in range(S * a)]
    zero = lambda n: [0.0] * n
    yield "encoder.positional_embedding", (S, a), pos
    yield "encoder.conv1.weight", (3, N_MELS, S), uniform(3 * N_MELS * S, 3 * N_MELS)
    yield "encoder.conv1.bias", (1, S), uniform(S, 1, 0.05)
    yield "encoder.conv2.weight", (3, S, S), uniform(3 * S * S, 3 * S)
    yield "encoder.conv2.bias", (1, S), uniform(S, 1, 0.05)
    yield "encoder.ln_post.weight", (S,), [1.0] * S
    yield "encoder.ln_post.bias", (S,), zero(S)
    yield "decoder.positional_embedding", (S, t), zero(S * t)
    yield "decoder.token_embedding.weight", (S, N_VOCAB), token_embedding()
    yield "decoder.ln.weight", (S,), [0.0, 1.0, 1.0, -1.0] + [1.0] * (NC - 4) + [-1.0] * (S - NC)
    yield "decoder.ln.bias", (S,), [1.0] + zero(S - 1)
    for part in ("encoder", "decoder"):
        for i in range(N_LAYER):
            for attn in ("attn", "cross_attn") if part == "decoder" else ("attn",):
                p = f"{part}.blocks.{i}.{attn}"
                quiet = part == "decoder" and attn == "attn"  # 前の語を見ない
                sharp = 3.0 if attn == "cross_attn" else 1.0  # 音声のどこを聞くかをはっきりさせる
                out = uniform(S * S, S, 4.0)
                yield p + "_ln.weight", (S,), [1.0] * S
                yield p + "_ln.bias", (S,), zero(S)
                yield p + ".query.weight", (S, S), uniform(S * S, S, sharp)
                yield p + ".query.bias", (S,), zero(S)
                yield p + ".key.weight", (S, S), uniform(S * S, S, sharp)
                yield p + ".value.weight", (S, S), zero(S * S) if quiet else uniform(S * S, S)
                yield p + ".value.bias", (S,), zero(S)
                yield p + ".out.weight", (S, S), zero(S * S) if quiet else zero(NC * S) + out[NC * S:] if part == "decoder" else out
                yield p + ".out.bias", (S,), zero(S)
            p = f"{part}.blocks.{i}.mlp"
            w0, b0, w2 = decoder_mlp() if part == "decoder" else (uniform(4 * S * S, S), uniform(4 * S, 1, 0.05), uniform(4 * S * S, 4 * S))
            yield p + "_ln.weight", (S,), [1.0] * S
            yield p + "_ln.bias", (S,), zero(S)
            yield p + ".0.weight", (S, 4 * S), w0
            yield p + ".0.bias", (4 * S,), b0
            yield p + ".2.weight", (4 * S, S), w2
            yield p + ".2.bias", (S,), zero(S)


def main():
    if len(sys.argv) != 2:
        sys.exit(__doc__)
    with open(sys.argv[1], "wb") as f:
        f.write(struct.pack("<I11i2i", 0x67676D6C, N_VOCAB, N_AUDIO_CTX, S, N_HEAD, N_LAYER, N_TEXT_CTX, S, N_HEAD,
                            N_LAYER, N_MELS, 1, N_MELS, N_FFT))
        f.write(struct.pack(f"<{N_MELS * N_FFT}f", *mel_filters()))
        f.write(struct.pack("<i", N_TEXT))
        for _, w in zip(range(N_TEXT), vocab()):
            f.write(struct.pack("<I", len(w.encode())) + w.encode())
        for name, dims, data in tensors():
            f16 = len(dims) > 1 and name.endswith("weight")
            f.write(struct.pack(f"<3i{len(dims)}i", len(dims), len(name), int(f16), *dims) + name.encode())
            f.write(struct.pack(f"<{len(data)}{'e' if f16 else 'f'}", *data))


if __name__ == "__main__":
    main()
