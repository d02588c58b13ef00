#!/bin/bash
# Gives one command to a stand-in of stubs/unit.sh: a panel command as text, a bus frame as hex
# bytes, or a new time for the unit's clock.
# Usage: stubs/send.sh [-n NAME | -s STATE] DEVICE WORDS...   e.g. stubs/send.sh panel 3PR,
# stubs/send.sh autobus1 ff 01 01 01 01, stubs/send.sh clock 2026-03-29 01:58:00
ROOT=$(cd "$(dirname "$0")/.." && pwd)
STATE=$ROOT/run/centrale
if [ "$1" = "-n" ]; then STATE=$ROOT/run/$2; shift 2; fi
if [ "$1" = "-s" ]; then STATE=$2; shift 2; fi
DEV=$1; shift
if [ "$DEV" = clock ]; then
    [ -f "$STATE/tz" ] && export TZ=$(cat "$STATE/tz")
    printf "%+d\n" $(( $(date -d "$*" +%s) - $(date +%s) )) > "$STATE/clock"
else
    echo "$*" > "$STATE/$DEV.in"
fi
