#!/usr/bin/env python3
"""Writes src/main/resources/strings.dat, the table Screen.loadStrings reads, from strings.txt:
an int count, then each entry as DataOutputStream.writeUTF writes it (2-byte length, UTF-8)."""
import os, struct

here = os.path.dirname(os.path.abspath(__file__))
entries = []
for line in open(os.path.join(here, "strings.txt"), encoding="utf-8"):
    if line.startswith("#") or not line.strip():
        continue
    index, _, text = line.rstrip("\n").partition(" ")
    assert int(index) == len(entries), "entries must run 0, 1, 2, ...: " + index
    entries.append(text.replace("\\n", "\n"))
with open(os.path.join(here, "..", "src", "main", "resources", "strings.dat"), "wb") as out:
    out.write(struct.pack(">i", len(entries)))
    for text in entries:
        data = text.encode("utf-8")
        out.write(struct.pack(">H", len(data)) + data)
