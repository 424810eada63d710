#!/usr/bin/env bash
# Starts the app in Robolectric as a device would; prints the screen's texts and writes target/screen.png.
# usage: bash scripts/start.sh [music-folder] [seconds] [view-id-to-press]
set -euo pipefail
cd "$(dirname "$0")/.."
args=(-Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false)
[ -n "${1:-}" ] && args+=("-Dmusic=$(readlink -f "$1")")
[ -n "${2:-}" ] && args+=("-Dseconds=$2")
[ -n "${3:-}" ] && args+=("-Dpress=$3")
mvn -B -q test "${args[@]}"
