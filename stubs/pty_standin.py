#!/usr/bin/env python3
# Stand-in for the unit's serial devices: the front panel (/dev/iocmd) and the buses of
# interfaces (the devices config.ini names). It makes a pseudo-terminal in raw mode with echo off,
# links the given device path to it, and plays the other side: it shows what the program writes
# (panel commands as text, bus frames in hex) and writes to the program each command or frame
# given to it through a FIFO, one per write. It computes nothing for the program.
import os, select, sys, termios, time, tty

def frames(buf):
    """Splits bus bytes into the frames TDSOutputMessage builds; the rest stays in buf."""
    out = []
    while len(buf) >= 2:
        if buf[1] == 0xFF and len(buf) >= 4:            # addr, FF, cmd|seq, ...
            if buf[2] & 0x1F == 0x1F:                    # long form
                if len(buf) < 6:
                    break
                n = buf[4] * 256 + buf[5] + 7
            else:
                n = buf[3] + 5
        elif buf[0] == 0xFE and len(buf) >= 3:           # servus packet: FE, seq, len, data, 0, chk
            n = buf[2] + 5
        elif buf[0] == 0xFF:                             # baud rate or stop: FF, code
            n = 2
        else:
            n = len(buf)
        if len(buf) < n:
            break
        out.append(buf[:n])
        buf = buf[n:]
    return out, buf

def main():
    kind, link, fifo, log = sys.argv[1:5]
    quiet = len(sys.argv) > 5 and sys.argv[5] == "-q"
    master, slave = os.openpty()
    tty.setraw(slave)
    attrs = termios.tcgetattr(slave)
    attrs[3] &= ~termios.ECHO
    termios.tcsetattr(slave, termios.TCSANOW, attrs)
    if os.path.lexists(link):
        os.unlink(link)
    os.symlink(os.ttyname(slave), link)
    if not os.path.exists(fifo):
        os.mkfifo(fifo)
    fin = os.open(fifo, os.O_RDWR | os.O_NONBLOCK)
    out = open(log, "a", buffering=1)
    name = os.path.basename(link)
    pending, line, heartbeat, last_hb = b"", b"", None, None

    clock = os.path.join(os.path.dirname(fifo), "clock")

    def show(text, console=True):
        try:
            with open(clock) as c:
                offset = int(c.read())         # the unit's clock, as stubs/send.sh sets it
        except (OSError, ValueError):
            offset = 0
        stamp = time.strftime("%H:%M:%S", time.localtime(time.time() + offset))
        out.write("%s %s\n" % (stamp, text))
        if console and not quiet:
            print("[%s %s] %s" % (stamp, name, text), flush=True)

    show("ready on " + os.ttyname(slave))
    while True:
        r, _, _ = select.select([master, fin], [], [])
        if master in r:
            data = os.read(master, 4096)
            if kind == "panel":
                text = data.decode("latin-1")
                for i in range(0, len(text), 3):
                    cmd = text[i:i + 3]
                    if cmd[:2] == "3H":
                        now = time.time()
                        if last_hb is not None:
                            period = int(round((now - last_hb) * 10)) * 100
                            if period != heartbeat:
                                heartbeat = period
                                show("heartbeat every %d ms" % period)
                        last_hb = now
                        show(cmd, console=False)
                    else:
                        show(cmd)
            else:
                got, pending = frames(pending + data)
                for f in got:
                    show("out " + f.hex(" "))
        if fin in r:
            line += os.read(fin, 4096)
            while b"\n" in line:
                one, line = line.split(b"\n", 1)
                one = one.strip()
                if not one:
                    continue
                if kind == "panel":
                    payload = one
                    show("in  " + one.decode("latin-1"))
                else:
                    payload = bytes.fromhex(one.decode())
                    show("in  " + payload.hex(" "))
                os.write(master, payload)
                time.sleep(0.3)

if __name__ == "__main__":
    main()
