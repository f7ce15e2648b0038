#!/bin/sh
# STAND-IN for the server's installer (not part of the product): the real upgrade.sh installs a
# new build of the server over this one. This one only checks the package and writes the upgrade
# log; it installs nothing. Copy it into the server home's bin/ (see the README).
# Usage: upgrade.sh PACKAGE (run by ScriptUtil.upgradeServer from the home's bin/).
# Exit status (ScriptUtil.ScriptResultCode): 0 done, 1 package not found, 2 not a valid package
# (not a zip file). The log is upgrade_logs/upgrade_TIME.log beside the server home, where
# getLastUpgradeLogContents reads it.
HOME_DIR=$(cd "$(dirname "$0")/.." && pwd)
LOGS="$(dirname "$HOME_DIR")/upgrade_logs"
mkdir -p "$LOGS" || exit 3
LOG="$LOGS/upgrade_$(date +%Y%m%d%H%M%S).log"
echo "Upgrade of $HOME_DIR with $1, $(date)" | tee "$LOG"
if [ ! -f "$1" ]; then
	echo "Package $1 not found" | tee -a "$LOG"
	exit 1
fi
if [ "$(od -An -tx1 -N4 "$1" | tr -d ' \n')" != "504b0304" ]; then
	echo "Package $1 is not a zip file" | tee -a "$LOG"
	exit 2
fi
echo "Package checked ($(wc -c < "$1") bytes); the stand-in installer installs nothing" | tee -a "$LOG"
exit 0
