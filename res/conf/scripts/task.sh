#!/bin/sh
# Sample program of the scheduled task "housekeeping": notes the time it ran.
echo "housekeeping ran at $(date '+%Y-%m-%d %H:%M:%S')"
