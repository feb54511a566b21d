/*
 * Logs a message through ConsoleView and expects three things: the workbench console view is open,
 * be_console is the console named "Ant Build Console", and the message reaches that console's
 * document.
 */
package net.sourceforge.zentevo.plugin.joptools.utils;

import static net.sourceforge.zentevo.plugin.joptools.JopTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;
import org.junit.Test;

public class ConsoleViewTest {

	@Test
	public void showsTheAntBuildConsoleAndPrintsInIt() {
		ConsoleView cv = new ConsoleView();
		cv.LogConsoleMessage("hello console");

		assertNotNull(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.findView("org.eclipse.ui.console.ConsoleView"));
		IConsole[] consoles = ConsolePlugin.getDefault().getConsoleManager().getConsoles();
		MessageConsole console = null;
		for (int i = 0; i < consoles.length; i++) {
			// If several consoles share the name, the last one in the list is kept.
			if (consoles[i].getName().equals("Ant Build Console")) {
				console = (MessageConsole) consoles[i];
			}
		}
		assertEquals(cv.be_console, console);
		final MessageConsole shown = console;
		// A message console's document is updated asynchronously, so the UI event loop runs until
		// the text appears.
		waitFor("the message", () -> shown.getDocument().get().contains("hello console"));
	}
}
