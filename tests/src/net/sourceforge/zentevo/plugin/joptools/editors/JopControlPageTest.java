/*
 * UI tests of the JOP Control editor page, opened on a project's resources/jopbuild.properties.
 * Before each test there is a Java project "jopapp" with settings, the remembered project name,
 * and JOP_HOME pointing at the jophome folder under the jop.stubs property. Each test drives the
 * page through its Make combo, buttons and JOP System.in text, runs the event loop until output or
 * a job state appears, and then asserts. Afterwards the run and sim jobs are cancelled and awaited
 * and all editors are closed, so no job carries over into the next test.
 */
package net.sourceforge.zentevo.plugin.joptools.editors;

import static net.sourceforge.zentevo.plugin.joptools.JopTestSupport.click;
import static net.sourceforge.zentevo.plugin.joptools.JopTestSupport.find;
import static net.sourceforge.zentevo.plugin.joptools.JopTestSupport.onDialog;
import static net.sourceforge.zentevo.plugin.joptools.JopTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gnu.io.CommPortIdentifier;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.Consumer;

import net.sourceforge.zentevo.plugin.joptools.BuildEventSwitch;
import net.sourceforge.zentevo.plugin.joptools.JopControlLife;
import net.sourceforge.zentevo.plugin.joptools.JopTestSupport;
import net.sourceforge.zentevo.plugin.joptools.models.JOPModel;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.jopdesign.tools.JopSim;

public class JopControlPageTest {
	/**
	 * The folder named by the jop.stubs system property, which holds jophome and board.sh.
	 */
	private static final String STUBS = System.getProperty("jop.stubs");

	/** The pty of the board stand-in; the serial library takes it only when it is listed. */
	private static final String PORT = System.getProperty("java.io.tmpdir") + "/jopboard-test";

	static {
		// Set in a static initialiser so the port list is in place before any test reaches the
		// serial library.
		System.setProperty("gnu.io.rxtx.SerialPorts", PORT);
	}

	private IProject project;

	private IWorkbenchPage workbenchPage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

	private JopControlPage page;

	@Before
	public void configureAJopProject() throws Exception {
		project = JopTestSupport.javaProject("jopapp");
		IFile props = project.getFile("resources/jopbuild.properties");
		// The file is written only once, so a project kept from an earlier test keeps its file and
		// resources folder.
		if (!props.exists()) {
			project.getFolder("resources").create(true, true, null);
			// comport is PORT, the pty that board.sh creates. appclass src/hello/Hello leads to
			// the program file Hello.jop.
			String settings = "appclass=src/hello/Hello\napphome=" + project.getLocation() + "\napppackage=hello\n"
					+ "qproj=cycmin\ncomport=" + PORT + "\n";
			props.create(new ByteArrayInputStream(settings.getBytes()), true, null);
		}
		// The same key that JopNewWizard writes on Finish.
		JopControlLife.getDefault().getPreferenceStore().setValue("JOPModel.iproject", "jopapp");
		// Reset in every test because some tests point JOP_HOME at a temporary home or remove it.
		setJopHome(new Path(STUBS + "/jophome"));
	}

	@After
	public void stopJobsAndCloseEditors() throws Exception {
		// page is null when a test failed before opening it. stop accepts null jobs.
		if (page != null) {
			stop(page.jopRunThread);
			stop(page.jopSimThread);
		}
		workbenchPage.closeAllEditors(false);
	}

	private static void setJopHome(Path path) throws Exception {
		ResourcesPlugin.getWorkspace().getPathVariableManager().setValue("JOP_HOME", path);
	}

	private static void stop(final Job job) {
		if (job != null) {
			job.cancel();
			// cancel only asks the job to end. Waiting for NONE makes sure it has finished before
			// the next step or test.
			waitFor("the job to end when cancelled", () -> job.getState() == Job.NONE);
		}
	}

	private JopControlPage open() throws Exception {
		JopEditor editor = (JopEditor) IDE.openEditor(workbenchPage, project.getFile("resources/jopbuild.properties"));
		// The test expects the editor to open with the control page active.
		return (JopControlPage) editor.getActivePageInstance();
	}

	private void make(String commandLine) {
		page.textMake.setText(commandLine);
		// notifyListeners runs the Make button's selection listeners directly on the UI thread.
		click((Composite) page.getPartControl(), "Make");
	}

	private void waitForOutput(final String text) {
		waitFor("\"" + text + "\" in JOP System.out", () -> page.textOutJOP.getText().contains(text));
	}

	/** Types a line in JOP System.in once the job listens to it. */
	private void type(final int listenersBefore, String line) {
		// The count taken before make lets the wait end only once the job has added its own Enter
		// listener, as StreamGobblerThread.feed does through asyncExec. A line typed earlier would
		// reach no one.
		waitFor("JOP System.in to be read", () -> page.textInJOP.getListeners(SWT.DefaultSelection).length > listenersBefore);
		page.textInJOP.setText(line);
		// The listener reacts to DefaultSelection, the event that Enter fires in a single-line
		// Text, by queuing the text and clearing the field.
		page.textInJOP.notifyListeners(SWT.DefaultSelection, new Event());
	}

	@Test
	public void makeShowsItsOutputAndKeepsTheCommandLine() throws Exception {
		page = open();
		make("QPROJ=dspio japp");
		waitForOutput("configure the FPGA with quartus/dspio");
		make("QPROJ=dspio japp");
		waitFor("make to end", () -> page.jopMakeThread.getState() == Job.NONE);
		// After two makes with the same command line, the combo history holds it exactly once, the
		// workspace preference "vsis_make" holds it, and it is still there after the editor is
		// reopened.
		assertEquals(1, Collections.frequency(Arrays.asList(page.textMake.getItems()), "QPROJ=dspio japp"));
		assertTrue(ResourcesPlugin.getPlugin().getPluginPreferences().getString("vsis_make").contains("QPROJ=dspio japp"));

		workbenchPage.closeAllEditors(false);
		page = open();
		assertTrue(Arrays.asList(page.textMake.getItems()).contains("QPROJ=dspio japp"));
	}

	@Test
	public void aFailedMakeShowsMakesError() throws Exception {
		page = open();
		make("nosuchtarget");
		// make's own error text is expected in the page's output area.
		waitForOutput("No rule to make target 'nosuchtarget'");
	}

	/** A JOP home with that makefile, in a folder whose name has a space. */
	private static File jopHome(String makefile) throws Exception {
		// The folder name is fixed. mkdirs does nothing if the folder exists, and the makefile is
		// rewritten on every call.
		File home = new File(System.getProperty("java.io.tmpdir"), "jop home-test");
		home.mkdirs();
		Files.write(new File(home, "makefile").toPath(), makefile.getBytes());
		setJopHome(new Path(home.getPath()));
		return home;
	}

	@Test
	public void makeRunsInAJopHomeWithASpace() throws Exception {
		// CURDIR is the folder that make runs in, so the output shows that make ran in the home
		// even though its path has a space.
		File home = jopHome("japp:\n\t@echo made in $(CURDIR)\n");
		page = open();
		make("japp");
		waitForOutput("made in " + home);
	}

	@Test
	public void cancellingMakeEndsMake() throws Exception {
		// sleep 60 outlasts the 30 s wait, so only cancelling can end make in time.
		jopHome("slow:\n\tsleep 60\n");
		page = open();
		make("slow");
		waitFor("make to start", () -> page.jopMakeThread.proc != null);
		// The process is kept in a local so that it is the process itself, not just the job, that
		// is checked after stopping.
		final Process make = page.jopMakeThread.proc;
		stop(page.jopMakeThread);
		waitFor("make to end", () -> !make.isAlive());
	}

	@Test
	public void makeEndsWhenItsEditorClosesBeforeItRuns() throws Exception {
		page = open();
		// Suspending the job manager keeps the scheduled make job from running until the editor
		// has closed. Resuming in finally means a failure cannot leave every job suspended.
		Job.getJobManager().suspend();
		try {
			make("japp");
			workbenchPage.closeAllEditors(false);
		} finally {
			Job.getJobManager().resume();
		}
		waitFor("make to end", () -> page.jopMakeThread.getState() == Job.NONE);
	}

	@Test
	public void aPreBuildEventReturningFalseStopsTheBuild() throws Exception {
		page = open();
		// Known text shows that a refused build does not clear the output.
		page.textOutJOP.setText("earlier output");
		final boolean[] told = { false };
		// Registered before make because the dialog is modal: make returns only after the timer
		// callback has closed it.
		onDialog("Prebuild Event", shell -> {
			told[0] = true;
			shell.close();
		});
		// refuse is static, so it is reset in finally to keep it from stopping every later build.
		BuildEventSwitch.refuse = true;
		try {
			make("japp");
		} finally {
			BuildEventSwitch.refuse = false;
		}
		assertTrue(told[0]);
		assertNull(page.jopMakeThread);
		assertEquals("earlier output", page.textOutJOP.getText());
	}

	@Test
	public void withoutJopHomeTheEditorAndMakeSaySo() throws Exception {
		// A null value removes the path variable.
		setJopHome(null);
		final int[] told = { 0 };
		String title = "The linked resources path variable \"JOP_HOME\" is not set!";
		Consumer<Shell> close = shell -> {
			told[0]++;
			shell.close();
		};
		// the workbench's test mode keeps error dialogs from opening
		ErrorDialog.AUTOMATED_MODE = false;
		try {
			// Each onDialog answers one dialog, because the callback stops after closing a shell.
			// One dialog is expected when the editor opens and a second on make.
			onDialog(title, close);
			page = open();
			assertEquals(1, told[0]);
			onDialog(title, close);
			make("japp");
			assertEquals(2, told[0]);
			assertNull(page.jopMakeThread);
		} finally {
			ErrorDialog.AUTOMATED_MODE = true;
		}
	}

	/**
	 * Answers the Boards dialog before the button opens it. A null board presses Cancel.
	 */
	private void chooseBoard(final String board) {
		onDialog("Boards", shell -> {
			if (board == null) {
				click(shell, "Cancel");
			} else {
				find(shell, List.class, null).setSelection(new String[] { board });
				click(shell, "OK");
			}
		});
		click((Composite) page.getPartControl(), "Boards...");
	}

	@Test
	public void boardsSetsReplacesAndDropsQproj() throws Exception {
		page = open();
		page.textMake.setText("japp");
		chooseBoard("cycmin");
		// Choosing a board puts QPROJ=name in front of the command line, a second choice replaces
		// it, and Cancel removes it.
		assertEquals("QPROJ=cycmin japp", page.textMake.getText());
		chooseBoard("dspio");
		assertEquals("QPROJ=dspio japp", page.textMake.getText());
		chooseBoard(null);
		assertEquals("japp", page.textMake.getText());
	}

	@Test
	public void runTalksToTheBoardUntilCancelled() throws Exception {
		// board.sh gets the path PORT, which the static block lists as a serial port. The page
		// opens only once that file exists.
		Process board = new ProcessBuilder(STUBS + "/board.sh", PORT).start();
		try {
			waitFor("the board stand-in", () -> new File(PORT).exists());
			page = open();
			// With runJOP set, make is followed by running the program on the board.
			page.runJOP = true;
			int listeners = page.textInJOP.getListeners(SWT.DefaultSelection).length;
			make("japp");
			type(listeners, "hello board");
			waitForOutput("hello board");

			stop(page.jopRunThread);
			// Opening and closing the port after the run job has stopped shows that the job
			// released it, since open fails on a port that is still held.
			CommPortIdentifier.getPortIdentifier(PORT).open("test", 1000).close();
		} finally {
			// destroy runs in finally so the board script does not outlive a failed test.
			board.destroy();
		}
	}

	@Test
	public void runReportsAPortThatCannotBeOpened() throws Exception {
		page = open();
		// Changed after the page opens so the run job targets a port name that nothing provides.
		JOPModel.setComport(PORT + "-missing");
		page.runJOP = true;
		make("japp");
		waitForOutput("Can not open port " + PORT + "-missing");
	}

	@Test
	public void simRunsTheProgramOnJopSimUntilCancelled() throws Exception {
		page = open();
		page.runJopSim = true;
		int listeners = page.textInJOP.getListeners(SWT.DefaultSelection).length;
		make("japp");
		// The expected path is apphome plus /dist/bin/ plus getJopProject(): appclass
		// src/hello/Hello gives Hello.jop.
		waitForOutput("JopSim stand-in: " + project.getLocation() + "/dist/bin/Hello.jop");
		type(listeners, "hello sim");
		waitForOutput("hello sim");

		stop(page.jopSimThread);
		// Once the sim job has stopped, no thread may still be running inside JopSim, so
		// cancelling the job must end JopSim.main.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement frame : thread.getStackTrace()) {
				assertFalse(frame.getClassName().equals(JopSim.class.getName()));
			}
		}
	}
}
