#!/bin/sh
# Stand-in for the unit's script that sets the clock from a time server: nothing leaves this
# machine, so it only says that it ran.
echo "$(date '+%F %T') setnettime.sh ran: $*" >> /temp/scripts.log
