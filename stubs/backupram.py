#!/usr/bin/env python3
# Stand-in for the unit's battery-backed RAM (/dev/backupram): a plain 512 KiB file, made once
# and kept between runs so that states come back after a restart. "follow" shows the log records
# the program keeps in it (TDSBackupQueue: the record count at the log offset, then 256-byte
# records from number 1), the way the unit's log reaches a reader before it is saved to a file.
import os, struct, sys, time

SIZE = 512 * 1024

def make(path):
    if not os.path.exists(path):
        with open(path, "wb") as f:
            f.write(bytes(SIZE))

def follow(path):
    shown, last = 0, b""
    while True:
        with open(path, "rb") as f:
            ram = f.read()
        off = struct.unpack(">i", ram[80:84])[0]
        if ram[1:9] == b"TELETASK" and 0 < off < SIZE - 256:
            cnt = struct.unpack(">i", ram[off:off + 4])[0]
            rec = lambda n: ram[off + 256 * n:off + 256 * (n + 1)]
            if cnt < shown or (shown and rec(shown) != last):
                shown = 0                      # saved to a file: a new batch starts at 1
            for n in range(shown + 1, min(cnt, (SIZE - off) // 256 - 1) + 1):
                print(rec(n).decode("latin-1").strip(), flush=True)
                shown, last = n, rec(n)
        time.sleep(0.5)

if __name__ == "__main__":
    make(sys.argv[2])
    if sys.argv[1] == "follow":
        follow(sys.argv[2])
