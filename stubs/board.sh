#!/bin/sh
# Stand-in for a JOP board on a serial port: a pseudo-terminal at $1 (default /tmp/jopboard)
# whose far end answers like a small JOP program, echoing each line back.
# Usage: stubs/board.sh [PORT]; then start Eclipse with JOP_SERIAL_PORTS=PORT.
if [ "$1" = "--program" ]; then
	while IFS= read -r line; do
		echo "$line"
	done
	exit 0
fi
exec socat pty,raw,echo=0,link="${1:-/tmp/jopboard}" EXEC:"$0 --program"
