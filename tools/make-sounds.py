#!/usr/bin/env python3
"""Writes the placeholder sounds src/main/resources/s0.wav .. s23.wav: short sine tones,
8 kHz 8-bit mono PCM, one pitch per sound. Run from the project root."""
import math, struct, wave

RATE = 8000
LOOPED = (0, 1, 5, 7, 8)  # sounds the game loops: a longer two-note phrase

for i in range(24):
    freq = 262 * 2 ** (i / 12.0)
    notes = [(freq, 0.2), (freq * 1.5, 0.2)] if i in LOOPED else [(freq, 0.06 if i == 15 else 0.18)]
    data = bytearray()
    for f, seconds in notes:
        n = int(RATE * seconds)
        for k in range(n):
            fade = min(1.0, k / 80.0, (n - k) / 80.0)
            data.append(128 + int(60 * fade * math.sin(2 * math.pi * f * k / RATE)))
    with wave.open('src/main/resources/s%d.wav' % i, 'wb') as w:
        w.setnchannels(1)
        w.setsampwidth(1)
        w.setframerate(RATE)
        w.writeframes(bytes(data))
