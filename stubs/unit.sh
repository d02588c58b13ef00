#!/bin/bash
# Stand-in for the central unit around the program: its devices, folders and network. As root,
# it runs a command (by default the centrale, java Main.TDSMain, in the state folder's cfg/)
# inside a network namespace of its own ("ip netns", named after the unit) and a mount and pid
# namespace in which the unit's absolute paths exist and the machine's own /dev and /proc stay
# untouched:
#   /dev/iocmd           the front panel, a pseudo-terminal played by pty_standin.py
#   /dev/<bus>           each bus that config.ini names, the same way
#   /dev/backupram       the battery-backed RAM, STATE/backupram (backupram.py)
#   /proc/driver/iocmd   mac=, sn= and type= lines (made-up values, they are no licence)
#   /teletask /data /temp  STATE/teletask, STATE/data, STATE/temp, with the unit's scripts
#   127.0.0.1:2525       a mail server (Debian's python3-aiosmtpd), mails kept in STATE/mail
# Usage: stubs/unit.sh [-n NAME] [-s STATE] [-c CONFIG]... [-l LINK] [-a ADDRESS/PREFIX] [-q] [-- COMMAND...]
#   NAME     the unit and its network namespace (default centrale)
#   STATE    kept between runs (default run/NAME in the project)
#   CONFIG   copied to STATE/cfg when that has no config.ini yet (default example/); a second
#            -c is copied over the first
#   LINK     joins the units started with the same LINK: a namespace of that name holds a bridge,
#            and a veth pair from link0 in the unit to the bridge
#   ADDRESS  an address for the namespace (on link0 with -l, else on a veth pair of its own),
#            with the default route
#   -t TIME  start the unit's clock at "YYYY-MM-DD HH:MM:SS" (it runs on from there)
#   -z ZONE  the unit's time zone, e.g. Europe/Brussels (default: the machine's)
#   -q       stand-ins write only to their STATE/*.out files
# Give a command or frame to a stand-in with stubs/send.sh. Join the network namespace with
# "ip netns exec NAME COMMAND".
set -e
ROOT=$(cd "$(dirname "$0")/.." && pwd)

if [ "$1" = "--inside" ]; then
    shift
    STATE=$1 NEW=$2 QUIET=$3 WORKDIR=$4
    shift 4
    mount --make-rprivate /
    mount -t tmpfs unit "$NEW"
    mkdir -p "$NEW/upper" "$NEW/work" "$NEW/root"
    mount -t overlay overlay -o lowerdir=/,upperdir="$NEW/upper",workdir="$NEW/work" "$NEW/root"
    R=$NEW/root
    mount -t proc proc "$R/proc"
    mount -t tmpfs driver "$R/proc/driver"
    cp "$STATE/iocmd.proc" "$R/proc/driver/iocmd"
    mount --rbind /sys "$R/sys"
    mount -t tmpfs dev "$R/dev"
    for d in null:1:3 zero:1:5 full:1:7 random:1:8 urandom:1:9 tty:5:0; do
        IFS=: read -r n ma mi <<< "$d"
        mknod -m 666 "$R/dev/$n" c "$ma" "$mi"
    done
    mkdir -p "$R/dev/pts" "$R/dev/shm"
    mount -t devpts -o newinstance,ptmxmode=0666,mode=0620 devpts "$R/dev/pts"
    mount -t tmpfs shm "$R/dev/shm"
    ln -s pts/ptmx "$R/dev/ptmx"
    ln -s /proc/self/fd "$R/dev/fd"
    ln -s /proc/self/fd/0 "$R/dev/stdin"
    ln -s /proc/self/fd/1 "$R/dev/stdout"
    ln -s /proc/self/fd/2 "$R/dev/stderr"
    touch "$R/dev/backupram"
    mount --bind "$STATE/backupram" "$R/dev/backupram"
    for d in teletask data temp; do
        mkdir -p "$R/$d"
        mount --bind "$STATE/$d" "$R/$d"
    done
    for d in "$ROOT" "$STATE"; do
        mkdir -p "$R$d"
        mount --bind "$d" "$R$d"
    done
    exec chroot "$R" /bin/bash -c '
        cd "$1"; STATE=$2; QUIET=$3; ROOT=$4; shift 4
        python3 "$ROOT/stubs/pty_standin.py" panel /dev/iocmd "$STATE/panel.in" "$STATE/panel.out" $QUIET </dev/null &
        if [ -f config.ini ]; then
            for dev in $(awk "\$1 == \"+\" && \$4 ~ /^\\/dev\\// {print \$4}" config.ini); do
                n=$(basename "$dev")
                python3 "$ROOT/stubs/pty_standin.py" bus "$dev" "$STATE/$n.in" "$STATE/$n.out" $QUIET </dev/null &
            done
        fi
        # the mail server local.ini'"'"'s G line names: Debian'"'"'s aiosmtpd, keeping what it receives
        # in STATE/mail (a Maildir)
        if /usr/bin/python3 -c "import aiosmtpd" 2>/dev/null; then
            /usr/bin/python3 -m aiosmtpd -n -l 127.0.0.1:2525 -c aiosmtpd.handlers.Mailbox "$STATE/mail" </dev/null >/dev/null 2>&1 &
        fi
        for i in $(seq 50); do [ -e /dev/iocmd ] && break; sleep 0.1; done
        sleep 0.5
        if [ -z "$QUIET" ]; then
            python3 "$ROOT/stubs/backupram.py" follow /dev/backupram </dev/null &
        fi
        # the unit'"'"'s clock for the program: an offset in STATE/clock that stubs/send.sh clock
        # moves (Debian'"'"'s libfaketime)
        FT=$(ls /usr/lib/*/faketime/libfaketimeMT.so.1 2>/dev/null | head -n 1)
        if [ -n "$FT" ]; then
            export LD_PRELOAD=$FT FAKETIME_TIMESTAMP_FILE=$STATE/clock FAKETIME_CACHE_DURATION=1 FAKETIME_DONT_FAKE_MONOTONIC=1 FAKETIME_FORCE_MONOTONIC_FIX=0
        fi
        "$@"' unit "$WORKDIR" "$STATE" "$QUIET" "$ROOT" "$@"
fi

NAME=centrale STATE= CONFIG= LINK= ADDRESS= QUIET= TIME= ZONE=
while [ $# -gt 0 ]; do
    case "$1" in
        -n) NAME=$2; shift 2 ;;
        -s) STATE=$2; shift 2 ;;
        -c) CONFIG="$CONFIG $(cd "$2" && pwd)"; shift 2 ;;
        -l) LINK=$2; shift 2 ;;
        -a) ADDRESS=$2; shift 2 ;;
        -t) TIME=$2; shift 2 ;;
        -z) ZONE=$2; shift 2 ;;
        -q) QUIET=-q; shift ;;
        --) shift; break ;;
        *) echo "unknown option $1" >&2; exit 2 ;;
    esac
done
[ "$(id -u)" = 0 ] || { echo "stubs/unit.sh needs root (namespaces and mounts)" >&2; exit 1; }
STATE=${STATE:-$ROOT/run/$NAME}
mkdir -p "$STATE/cfg" "$STATE/teletask" "$STATE/data/log/httpgui/templog" "$STATE/temp"
STATE=$(cd "$STATE" && pwd)
cp -r "$ROOT/stubs/unit/teletask/." "$STATE/teletask/"
if [ ! -f "$STATE/cfg/config.ini" ]; then
    for c in ${CONFIG:-$ROOT/example}; do cp -r "$c/." "$STATE/cfg/"; done
fi
python3 "$ROOT/stubs/backupram.py" make "$STATE/backupram"
if [ -n "$ZONE" ]; then echo "$ZONE" > "$STATE/tz"; else rm -f "$STATE/tz"; fi
[ -f "$STATE/tz" ] && export TZ=$(cat "$STATE/tz")
echo +0 > "$STATE/clock"
[ -z "$TIME" ] || "$ROOT/stubs/send.sh" -s "$STATE" clock "$TIME"
H=$(printf %s "$NAME" | md5sum | cut -c1-6)
printf 'mac=02:00:00:%s:%s:%s\nsn=%d\ntype=10012\n' "${H:0:2}" "${H:2:2}" "${H:4:2}" $((16#$H % 1000000 + 100000000)) > "$STATE/iocmd.proc"
if ! ip netns list | grep -qw "^$NAME"; then
    ip netns add "$NAME"
fi
ip -n "$NAME" link set lo up
if [ -n "$LINK" ]; then
    # the units' own network: a bridge in the namespace LINK, each unit on it through link0
    ip netns list | grep -qw "^$LINK" || ip netns add "$LINK"
    ip -n "$LINK" link show br0 >/dev/null 2>&1 || ip -n "$LINK" link add br0 type bridge
    ip -n "$LINK" link set br0 up
    if ! ip -n "$NAME" link show link0 >/dev/null 2>&1; then
        ip -n "$NAME" link add link0 type veth peer name "$NAME" netns "$LINK"
        ip -n "$LINK" link set "$NAME" master br0 up
    fi
    ip -n "$NAME" link set link0 up
    [ -z "$ADDRESS" ] || ip -n "$NAME" addr replace "$ADDRESS" brd + dev link0
    ip -n "$NAME" route replace default dev link0
elif [ -n "$ADDRESS" ] && ! ip -n "$NAME" link show unit0 >/dev/null 2>&1; then
    # a veth pair with both ends in the unit's namespace: an interface with an address and a
    # default route, so that broadcasts have a way out and come back in
    ip -n "$NAME" link add unit0 type veth peer name unit1
    ip -n "$NAME" addr add "$ADDRESS" brd + dev unit0
    ip -n "$NAME" link set unit0 up
    ip -n "$NAME" link set unit1 up
    ip -n "$NAME" route add default dev unit0
fi
if [ $# -eq 0 ]; then
    WORKDIR=$STATE/cfg
    set -- java -cp "$ROOT/target/classes" Main.TDSMain
else
    WORKDIR=$(pwd)
fi
NEW=$(mktemp -d /tmp/unit.XXXXXX)
trap 'rmdir "$NEW" 2>/dev/null || true' EXIT
ip netns exec "$NAME" unshare --mount --pid --fork --kill-child "$0" --inside "$STATE" "$NEW" "$QUIET" "$WORKDIR" "$@"
