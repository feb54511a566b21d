package net.sourceforge.zentevo.plugin.joptools;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the JOP tools plug-in. Its preference store keeps the project that the JOP
 * wizard configured.
 */
public class JopControlLife extends AbstractUIPlugin {
	private static JopControlLife plugin;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static JopControlLife getDefault() {
		return plugin;
	}
}
