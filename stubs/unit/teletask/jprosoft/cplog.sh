#!/bin/sh
# Stand-in for the unit's log copy script: copies the saved log file (first argument) to its
# place for the web GUI (second argument).
mkdir -p "$(dirname "$2")" && cp "$1" "$2"
echo "$(date '+%F %T') cplog.sh ran: $*" >> /temp/scripts.log
