#!/bin/sh
# Stops the product's own PostgreSQL (pgsql/ under the product home) when it has one; the machine's own server is left alone.
HOME_DIR=$(cd "$(dirname "$0")/.." && pwd)
if [ -x "$HOME_DIR/pgsql/bin/pg_ctl" ] && [ -d "$HOME_DIR/pgsql/data" ]; then
  "$HOME_DIR/pgsql/bin/pg_ctl" -D "$HOME_DIR/pgsql/data" stop -m fast
else
  echo "No bundled PostgreSQL to stop"
fi
