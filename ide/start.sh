#!/bin/bash
# Starts the Eclipse IDE workbench with the JOP plug-in installed, from the pinned bundles that
# the build gathers in ide/target/repository (it builds them first when they are missing).
# JOP_SERIAL_PORTS: serial ports that are not among the usual /dev names, such as the pty of
# the board stand-in, colon-separated. JOP_WORKSPACE: the workspace folder.
cd "$(dirname "$0")" || exit 1
P=$PWD/target/repository/plugins
if [ ! -d "$P" ]; then
	(cd .. && mvn -B -q -DskipTests verify) || exit 1
fi
C=$PWD/target/configuration
mkdir -p "$C"
list=""
for f in "$P"/*.jar; do
	case $(basename "$f") in
	org.eclipse.osgi_* | org.eclipse.equinox.launcher_*) continue ;;
	org.eclipse.equinox.common_* | org.apache.felix.scr_* | org.eclipse.equinox.event_*) s="@2:start" ;;
	org.eclipse.core.runtime_*) s="@4:start" ;;
	*) s="" ;;
	esac
	list="$list,reference:file:$f$s"
done
cat > "$C/config.ini" <<INI
osgi.bundles=${list#,}
osgi.bundles.defaultStartLevel=4
osgi.framework.activeStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
eclipse.ignoreApp=false
INI
exec java ${JOP_SERIAL_PORTS:+-Dgnu.io.rxtx.SerialPorts=$JOP_SERIAL_PORTS} -jar "$P"/org.eclipse.equinox.launcher_*.jar \
	-install "$PWD/target/repository" -configuration "$C" -data "${JOP_WORKSPACE:-$HOME/jop-workspace}" -consoleLog "$@"
