#!/bin/sh
# Stand-in for the unit's script that merges the logs of yesterday and today: only says that it
# ran, with the two dates it was given.
echo "$(date '+%F %T') mergelogs.sh ran: $*" >> /temp/scripts.log
