package net.sourceforge.zentevo.plugin.joptools.extension.editor;

/**
 * Contributed to the preBuildEvent extension point; runs before each make of the JOP Control
 * page.
 */
public interface IBuildEvent {
	/**
	 * @return false to stop the build
	 */
	boolean buildEvent();
}
