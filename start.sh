#!/bin/bash
# Starts the Eclipse 4.30 IDE, assembled from Maven Central (host/), with the plug-in com.cyralix.debug and
# the stand-in bundle org.eclipse.cdt.standin, on the workspace folder given. Further arguments go to Eclipse
# (e.g. -console 5555). Runs under Xvfb when no DISPLAY is set.
set -euo pipefail
ws=$(realpath -m "${1:?usage: ./start.sh WORKSPACE [eclipse arguments]}")
shift
cd "$(dirname "$0")"
root=$PWD
mvn -B -q -Dmaven.test.skip=true package
conf=$root/target/configuration
osgi=$(java -cp host/target/classes host.Host "$conf" stubs/target/classes com.cyralix.debug/target/classes)
run=(java -Dcom.cyralix.tools="$root/stubs/tools" -cp "$osgi" org.eclipse.core.runtime.adaptor.EclipseStarter
	-configuration "$conf" -data "$ws" -consoleLog "$@")
if [ -z "${DISPLAY:-}" ]; then exec xvfb-run -a "${run[@]}"; else exec "${run[@]}"; fi
