#!/bin/sh
# Stand-in for the unit's script that writes the system clock to the hardware clock: there is no
# hardware clock here, so it only says that it ran.
echo "$(date '+%F %T') savetortc.sh ran: $*" >> /temp/scripts.log
