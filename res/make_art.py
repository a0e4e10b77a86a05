#!/usr/bin/env python3
"""Writes the placeholder art into src/main/resources: flat one-colour indexed PNGs (with a PLTE
chunk, so Sprite's recolouring runs on them) of the sizes the layout needs, and the .sp
descriptors that Sprite2.load reads: frame count, cell size, a (base cell, flags) pair a frame,
anchor, then the sequences (count, frame time in ticks, then length and frames of each)."""
import os, struct, zlib

out_dir = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))


def png(name, width, height, rgb):
    rows = b"".join(b"\0" + b"\0" * width for _ in range(height))
    with open(os.path.join(out_dir, name + ".png"), "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 3, 0, 0, 0))
                + chunk(b"PLTE", bytes(rgb)) + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def sp(name, frames, width, height, sequences=()):
    data = [frames, width, height]
    for i in range(frames):
        data += [i, 0]
    data += [0, len(sequences)]
    if sequences:
        data.append(2)
        for seq in sequences:
            data += [len(seq)] + list(seq)
    with open(os.path.join(out_dir, name + ".sp"), "wb") as f:
        f.write(bytes(data))


def sheet(name, frames, width, height, rgb, sequences=()):
    sp(name, frames, width, height, sequences)
    png(name, frames * width, height, rgb)


WHITE = (255, 255, 255)
# Frame animations: number font "0123456789+-/*%", widgets, battle effects, icons.
sheet("numbers", 15, 5, 7, WHITE)
sheet("status", 6, 10, 10, (255, 220, 0))
sheet("change", 2, 7, 7, (255, 80, 80))
sheet("side", 2, 8, 12, WHITE)
sheet("scroll", 2, 10, 8, WHITE)
sheet("titlebar", 1, 16, 12, (44, 90, 160))
sheet("corners", 4, 6, 6, (230, 236, 255))
sheet("fall", 2, 12, 12, (255, 240, 120))
sheet("drop", 2, 10, 10, (120, 200, 255))
sheet("ring", 2, 12, 12, (200, 120, 255))
sheet("spark", 3, 8, 8, (255, 255, 200))
sheet("hit", 3, 16, 16, WHITE)
sheet("splash", 2, 16, 8, (180, 220, 255))
sheet("bubble0", 2, 24, 16, WHITE)
sheet("bubble1", 2, 24, 16, WHITE)
sheet("icons", 14, 10, 10, (255, 210, 80))

# Battle ground strips share grass_bg.sp.
sp("grass_bg", 4, 24, 16)
png("grass_bg", 96, 16, (88, 168, 56))
png("hill_bg", 96, 16, (152, 136, 90))
png("load_bg", 96, 16, (200, 176, 120))

# Bodies: f<kind*3>.sp, 7 frames and sequences 0-6 for kind 0, 4 frames and sequences 0-3 else.
# The colour is one that the side-2 palettes turn red or grey.
BODY = (38, 66, 187)
sp("f0", 7, 32, 48, ([0, 1], [1, 2], [3], [4], [5], [5, 6], [6]))
for kind in range(1, 9):
    sp("f%d" % (kind * 3), 4, 32, 48, ([0, 1], [1, 2], [2, 3], [3]))
for body in ("pf0", "pf3"):
    png(body, 7 * 32, 48, BODY)
for body in ("pf1", "pf4", "pf7", "pf10", "pf16", "pf18", "ef24", "ef25"):
    png(body, 4 * 32, 48, BODY)
for head in range(9):
    png("heads_0%d" % head, 10, 10, (255, 204, 153))
for weapon in list(range(16)) + [30, 31, 32]:
    png("w%d" % weapon, 6, 14, (200, 200, 210))

# Single images, and the units' map sprites (player blue, enemy red).
png("marker", 12, 10, (255, 240, 0))
png("value", 8, 8, (120, 230, 255))
png("wing", 32, 32, (255, 250, 220))
png("shadow", 16, 4, (40, 40, 40))
png("heart0", 8, 5, (230, 40, 60))
png("heart1", 8, 5, (90, 90, 90))
for sprite in (0, 2, 5, 8, 17):
    png("m%d" % sprite, 16, 16, (60, 110, 230))
for sprite in (3, 24, 25, 19, 11):
    png("m%d" % sprite, 16, 16, (220, 50, 50))
