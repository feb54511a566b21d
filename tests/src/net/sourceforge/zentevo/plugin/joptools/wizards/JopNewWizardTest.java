/*
 * Tests of the JOP wizard on the Java project "wizardapp". Each test wraps a new JopNewWizard in a
 * WizardDialog, collects the page's Text fields, and fills them or answers the main class's Browse
 * dialog. It then checks the page's error message and canFinish, and what performFinish writes:
 * the properties file, the JOP_HOME path variable and the remembered project. JOPModel is static,
 * so open clears the JOP home before each wizard.
 */
package net.sourceforge.zentevo.plugin.joptools.wizards;

import static net.sourceforge.zentevo.plugin.joptools.JopTestSupport.click;
import static net.sourceforge.zentevo.plugin.joptools.JopTestSupport.onDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Properties;

import net.sourceforge.zentevo.plugin.joptools.JopControlLife;
import net.sourceforge.zentevo.plugin.joptools.JopTestSupport;
import net.sourceforge.zentevo.plugin.joptools.models.JOPModel;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JopNewWizardTest {
	/**
	 * Built from the jop.stubs system property.
	 */
	private static final String JOP_HOME = System.getProperty("jop.stubs") + "/jophome";

	private IProject project;

	private JopNewWizard wizard;

	private WizardDialog dialog;

	private JopNewWizardPage page;

	/** The page's fields: JOP home, main class, configuration, COM port. */
	private ArrayList<Text> texts = new ArrayList<Text>();

	@Before
	public void openWizardOnAJavaProject() throws Exception {
		project = JopTestSupport.javaProject("wizardapp");
		// The selection holds the IJavaProject, as a Java view would give it.
		open(new StructuredSelection(JavaCore.create(project)));
	}

	private void open(IStructuredSelection selection) {
		// the page starts from the JOP home of an earlier wizard
		JOPModel.setJopHome("");
		wizard = new JopNewWizard();
		wizard.init(PlatformUI.getWorkbench(), selection);
		dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		// create builds the page's controls without opening the dialog, so the fields can be read
		// and set without a modal loop.
		dialog.create();
		page = (JopNewWizardPage) wizard.getPages()[0];
		// Only direct children that are Text are collected, in creation order. text(i) relies on
		// that order.
		Control[] children = ((Composite) page.getControl()).getChildren();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof Text) {
				texts.add((Text) children[i]);
			}
		}
	}

	@After
	public void closeWizard() {
		dialog.close();
	}

	private Text text(int i) {
		return texts.get(i);
	}

	/** What handleBrowse does with the folder chosen in the system's directory dialog. */
	private void chooseJopHome() {
		text(0).setText(JOP_HOME);
		JOPModel.setJopHome(JOP_HOME);
	}

	@Test
	public void finishNeedsTheJopHomeAndTheMainClass() {
		// The page reports the first missing setting: the JOP home before the main class.
		assertEquals("JOP location must be specified", page.getErrorMessage());
		assertFalse(wizard.canFinish());
		chooseJopHome();
		assertEquals("Main class must be specified", page.getErrorMessage());
		assertFalse(wizard.canFinish());
	}

	@Test
	public void thePageOpensWithNoProjectSelected() {
		// texts is not cleared, so after the reopen the first four entries belong to the closed
		// dialog. This test reads only the error message.
		dialog.close();
		open(StructuredSelection.EMPTY);
		assertEquals("JOP location must be specified", page.getErrorMessage());
	}

	/** Picks that file in the main class's Browse... dialog. */
	private void chooseMainClass(final IFile file) {
		onDialog("Application main class", shell -> {
			try {
				// getTreeViewer is protected, so reflection makes it callable. The shell's data is
				// its JFace window, here the dialog.
				Method viewer = ElementTreeSelectionDialog.class.getDeclaredMethod("getTreeViewer");
				viewer.setAccessible(true);
				((TreeViewer) viewer.invoke(shell.getData())).setSelection(
						new StructuredSelection(file), true);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			click(shell, "OK");
		});
		// Opens the modal Browse dialog and returns once the timer callback has clicked OK.
		page.handleAppClassBrowse();
	}

	@Test
	public void finishWritesTheSettingsOfTheProject() throws Exception {
		chooseJopHome();
		chooseMainClass(project.getFile("src/hello/Hello.java"));
		// The field shows the path relative to the project, with its extension.
		assertEquals("src/hello/Hello.java", text(1).getText());
		text(2).setText("dspio");
		text(3).setText("/dev/ttyUSB1");
		// A null error message means every field was accepted.
		assertNull(page.getErrorMessage());

		assertTrue(wizard.performFinish());

		Properties prop = new Properties();
		prop.load(project.getFile("resources/jopbuild.properties").getContents());
		// appclass loses .java, apphome is the project's location, and apppackage is the package
		// of Hello.
		assertEquals("src/hello/Hello", prop.getProperty("appclass"));
		assertEquals(project.getLocation().toString(), prop.getProperty("apphome"));
		assertEquals("hello", prop.getProperty("apppackage"));
		assertEquals("dspio", prop.getProperty("qproj"));
		assertEquals("/dev/ttyUSB1", prop.getProperty("comport"));
		// JOP_HOME must hold the chosen home as a Path.
		assertEquals(new Path(JOP_HOME), ResourcesPlugin.getWorkspace().getPathVariableManager().getValue("JOP_HOME"));
		assertEquals("wizardapp", JopControlLife.getDefault().getPreferenceStore().getString("JOPModel.iproject"));
	}

	@Test
	public void aMainClassInTheDefaultPackageHasNoPackage() throws Exception {
		IFile main = project.getFile("src/Main.java");
		if (!main.exists()) {
			main.create(new ByteArrayInputStream("public class Main {}\n".getBytes()), true, null);
		}
		chooseJopHome();
		chooseMainClass(main);
		assertTrue(wizard.performFinish());

		Properties prop = new Properties();
		prop.load(project.getFile("resources/jopbuild.properties").getContents());
		assertEquals("src/Main", prop.getProperty("appclass"));
		// A class in the default package gives an empty, but present, apppackage.
		assertEquals("", prop.getProperty("apppackage"));
	}
}
