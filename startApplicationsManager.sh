#!/bin/sh
# Starts the server from the product home in the background (README's start); its output goes to logs/server.out.
cd "$(dirname "$0")" || exit 1
mkdir -p logs
nohup mvn -B -ntp -q compile exec:java > logs/server.out 2>&1 < /dev/null &
echo "Server starting, output in logs/server.out"
