#!/bin/sh
# Stand-in for the offering's license migration utility, which can't be had here.
# Usage: sh lic_mig.sh <licenseFile> <serverLicenseFile>
# Copies the license file to the server license file (nothing to copy when both name the same file),
# then writes 1 to licmig.result beside this script when that worked, 2 when it failed.
result="$(dirname "$0")/licmig.result"
if [ "$#" -eq 2 ] && { [ "$1" -ef "$2" ] || cp "$1" "$2"; }; then
	echo 1 > "$result"
else
	echo 2 > "$result"
fi
