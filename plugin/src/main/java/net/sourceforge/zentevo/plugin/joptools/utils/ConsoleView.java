/*
 * Writes plugin log messages to a named Eclipse message console. The constructor finds or creates
 * the console, opens a stream on it and brings the Console view forward. LogConsoleMessage prints
 * through that stream. cleanup closes the stream and nulls it, so it must come after the last
 * LogConsoleMessage call.
 */
package net.sourceforge.zentevo.plugin.joptools.utils;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

public class ConsoleView {

	public String MyClass = "ConsoleView.";
	protected IWorkbenchWindow window;
	public IProject myProject=null;
	public IResource iFResource;

	public MessageConsole myConsole = null;
	public MessageConsole be_console = null;
	public MessageConsoleStream be_out = null;
	public IConsoleView view = null;

	public ConsoleView() {
		try{
			window = JavaPlugin.getActiveWorkbenchWindow();

			// Reuses an existing "Ant Build Console" message console when there is one, so output
			// joins that console instead of a new one.
			be_console = findConsole("Ant Build Console");
			be_out = be_console.newMessageStream();

			be_console.activate();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Open the console view and show the Ant console in it.
		try {
			IWorkbenchPage page = window.getActivePage();
			// Any failure while opening the view is swallowed; the stream set up above still
			// works.
			view = (IConsoleView) page.showView(IConsoleConstants.ID_CONSOLE_VIEW);
			view.display(be_console);
		} catch (Exception e) {
		}
	}

	private MessageConsole findConsole(String name) {
		ConsolePlugin plugin = ConsolePlugin.getDefault();
		IConsoleManager conMan = plugin.getConsoleManager();

		IConsole[] existing = conMan.getConsoles();

		for (int i = 0; i < existing.length; i++) {
			// A match needs both the name and the MessageConsole type; a same-named console of
			// another type is skipped, and a new console is created.
			if (name.equals(existing[i].getName()) && existing[i] instanceof MessageConsole)
				return (MessageConsole) existing[i];
		}
		// no message console of that name exists, so create a new one and add it
		MessageConsole myConsole = new MessageConsole(name, null);
		conMan.addConsoles(new IConsole[] { myConsole });
		return myConsole;

	}

	public void LogConsoleMessage(String msg) {
		be_out.println(msg);
		try{
			// The flush pushes the text out at once, and activate then brings the console forward
			// for every message.
			be_out.flush();
		}catch(Exception e){
			e.printStackTrace();
		}
		be_console.activate();
	}

	public void cleanup(){


		myProject=null;
		iFResource=null;
	myConsole = null;
		try{
			// A failed close is printed, but the fields below are still cleared.
			be_out.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	  be_console=null;
	  be_out=null;

	  System.out.println("Done cleanup");

	}

}
