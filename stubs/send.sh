#!/bin/bash
# Gives one command to a stand-in of stubs/unit.sh: a panel command as text, or a bus frame as
# hex bytes. Usage: stubs/send.sh [-n NAME] DEVICE WORDS...   e.g. stubs/send.sh panel 3PR,
# stubs/send.sh autobus1 ff 01 01 01 01
ROOT=$(cd "$(dirname "$0")/.." && pwd)
NAME=centrale
if [ "$1" = "-n" ]; then NAME=$2; shift 2; fi
DEV=$1; shift
echo "$*" > "$ROOT/run/$NAME/$DEV.in"
