#!/usr/bin/env bash
# Builds the LPF jar and the example host, packs the example plugin into a jar in
# target/example/plugins, and runs the host on that folder, or on the folder given as the argument.
set -euo pipefail
folder=${1:+$(realpath "$1")}
cd "$(dirname "$0")/.."
mvn -B -q -DskipTests package
out=target/example
rm -rf "$out" && mkdir -p "$out/host" "$out/plugin" "$out/plugins"
lib=target/lpf-1.0.0.jar
javac -nowarn -d "$out/host" -cp "$lib" example/ExampleHost.java
javac -nowarn -d "$out/plugin" -cp "$lib:$out/host" example/ExamplePlugin.java
jar cf "$out/plugins/example-plugin.jar" -C "$out/plugin" .
java -cp "$lib:$out/host" example.ExampleHost "${folder:-$out/plugins}"
