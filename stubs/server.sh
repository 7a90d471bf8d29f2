#!/usr/bin/env bash
# Starts the stub server (stubs/server) on the given port (default 8089), answering from stubs/data.
set -e
cd "$(dirname "$0")/.."
mkdir -p target/stub-server
javac -d target/stub-server stubs/server/stubserver/*.java
exec java -cp target/stub-server stubserver.StubServer "${1:-8089}"
