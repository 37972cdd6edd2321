#!/bin/sh
# Applies an upgrade package: unpacks the package (a zip) over the product home (the folder above bin/).
[ -f "$1" ] || { echo "Package not found: $1"; exit 1; }
PKG=$(cd "$(dirname "$1")" && pwd)/$(basename "$1")
cd "$(dirname "$0")/.." || exit 1
echo "Applying $PKG to $(pwd)"
unzip -o "$PKG"
