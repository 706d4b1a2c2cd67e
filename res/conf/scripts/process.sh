#!/bin/sh
# Sample program of the import dir "programs": copies the file it is given to res/out/programs, with its line count
# in the first line. The daemon runs it in the import dir (res/in/programs).
out=../../out/programs
mkdir -p "$out"
{ echo "lines: $(wc -l < "$1")"; cat "$1"; } > "$out/$(basename "$1")"
