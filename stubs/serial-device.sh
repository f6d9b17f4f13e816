#!/usr/bin/env bash
# Stand-in serial device, not a real one: makes a pseudo-terminal linked at the path given ($1)
# whose far end sends back every byte it receives. Runs in the foreground until killed.
# Needs socat (Debian package socat).
exec socat "pty,link=${1:?usage: serial-device.sh PATH},raw,echo=0" exec:cat
