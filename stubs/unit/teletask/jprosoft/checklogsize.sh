#!/bin/sh
# Stand-in for the unit's script that measures the free space for logs: writes the df line of
# /data/log (its fourth field is the free space in KiB) to /temp/sdusage.log.
df -k /data/log | tail -n 1 > /temp/sdusage.log
echo "$(date '+%F %T') checklogsize.sh ran: $*" >> /temp/scripts.log
