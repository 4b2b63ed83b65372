#!/usr/bin/env bash
# Builds the plug-in and the stand-ins, then starts the stand-in server with the plug-in jar and a console on this terminal.
# usage: ./start.sh [server folder]   (default: run/)
set -euo pipefail
cd "$(dirname "$0")"
JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)
export JAVA_HOME
mvn -q -DskipTests install
# The stubs' runtime dependencies stand for the libraries that Paper downloads for plugin.yml's "libraries:".
mvn -q -pl stubs dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/runtime-classpath.txt
exec "$JAVA_HOME/bin/java" --enable-native-access=ALL-UNNAMED -cp "stubs/target/p_ilhas-stubs-1.0.0.jar:$(cat stubs/target/runtime-classpath.txt)" \
    standin.Main plugin/target/P_Ilhas-1.0.0.jar "${1:-run}"
