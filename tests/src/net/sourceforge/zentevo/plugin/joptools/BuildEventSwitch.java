package net.sourceforge.zentevo.plugin.joptools;

import net.sourceforge.zentevo.plugin.joptools.extension.editor.IBuildEvent;

/**
 * The tests' preBuildEvent contribution: lets every build pass unless a test sets refuse.
 */
public class BuildEventSwitch implements IBuildEvent {
	public static boolean refuse = false;

	public boolean buildEvent() {
		return !refuse;
	}
}
