#!/bin/sh
# Rebuilds src/main/assets/antivix_network_*/*.idx.gz from the committed .txt lists (needs a compiled target/classes).
set -e
cd "$(dirname "$0")/.."
jshell --class-path "target/classes:$HOME/.m2/repository/org/jetbrains/kotlin/kotlin-stdlib/2.1.20/kotlin-stdlib-2.1.20.jar" build/network-seeds.jsh
for name in antivix_network_v51/security antivix_network_v34/phishing; do
    gzip -n -9 -c "target/seeds/$name.idx" > "src/main/assets/$name.idx.gz"
done
