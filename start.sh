#!/bin/bash
# The start (README): builds, then runs MainActivity under Robolectric with the program Start
# playing the page and the device from this shell's standard input.
set -e
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath -Dmdep.includeScope=test >&2
exec java @src/test/jvm.args -cp target/test-classes:target/classes:$(cat target/classpath) app.daltenex.mobile.Start
