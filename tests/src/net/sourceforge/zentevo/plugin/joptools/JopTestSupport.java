package net.sourceforge.zentevo.plugin.joptools;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Helpers of the tests: a Java project with a main class, waiting on the UI thread, and
 * answering the dialogs that the jobs open.
 */
public class JopTestSupport {

	/** A Java project with the main class src/hello/Hello.java, in package hello. */
	public static IProject javaProject(String name) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (project.exists()) {
			return project;
		}
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		project.setDescription(description, null);
		IJavaProject javaProject = JavaCore.create(project);
		javaProject.setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(project.getFullPath().append("src")) },
				project.getFullPath().append("bin"), null);
		IFolder src = project.getFolder("src");
		src.create(true, true, null);
		src.getFolder("hello").create(true, true, null);
		src.getFolder("hello").getFile("Hello.java").create(
				new ByteArrayInputStream("package hello;\npublic class Hello {}\n".getBytes()), true, null);
		return project;
	}

	/** Runs the UI's events until the condition holds; fails after 30 s. */
	public static void waitFor(String what, BooleanSupplier condition) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/** The first control of that type under parent; for a button, the one with that text. */
	public static <T extends Control> T find(Composite parent, Class<T> type, String buttonText) {
		Control[] children = parent.getChildren();
		for (int i = 0; i < children.length; i++) {
			if (type.isInstance(children[i])
					&& (buttonText == null || buttonText.equals(((Button) children[i]).getText()))) {
				return type.cast(children[i]);
			}
			if (children[i] instanceof Composite) {
				T found = find((Composite) children[i], type, buttonText);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static void click(Composite parent, String buttonText) {
		find(parent, Button.class, buttonText).notifyListeners(SWT.Selection, null);
	}

	/** Once a shell with that title shows, hands it to answer, which closes it. */
	public static void onDialog(final String title, final Consumer<Shell> answer) {
		final Display display = Display.getCurrent();
		display.timerExec(100, new Runnable() {
			public void run() {
				Shell[] shells = display.getShells();
				for (int i = 0; i < shells.length; i++) {
					if (shells[i].isVisible() && title.equals(shells[i].getText())) {
						answer.accept(shells[i]);
						return;
					}
				}
				display.timerExec(100, this);
			}
		});
	}
}
