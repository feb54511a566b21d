/*
 * A wizard with one page. On Finish it writes the settings gathered in JOPModel to
 * resources/jopbuild.properties of the main class's project, sets the workspace path variable
 * JOP_HOME, and stores the project name under "JOPModel.iproject" in the plug-in's preference
 * store. init must run before addPages so the page gets the workbench selection. A CoreException
 * or IOException is shown on the page and keeps the wizard open.
 */
package net.sourceforge.zentevo.plugin.joptools.wizards;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

import net.sourceforge.zentevo.plugin.joptools.JopControlLife;
import net.sourceforge.zentevo.plugin.joptools.models.JOPModel;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Enables JOP development for the selected Java project. Finish writes the page's choices to
 * resources/jopbuild.properties, sets the JOP_HOME path variable and remembers the project.
 */
public class JopNewWizard extends Wizard implements INewWizard {
	private IStructuredSelection selection;

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.selection = selection;
		setWindowTitle("JOP");
	}

	public void addPages() {
		addPage(new JopNewWizardPage(selection));
	}

	public boolean performFinish() {
		// The page must have set JOPModel's compilation unit before Finish. The file is written
		// into the project that owns that unit.
		IFile appFile = (IFile) JOPModel.getIappClass().getResource();
		IProject project = appFile.getProject();
		Properties prop = new Properties();
		// The path is relative to the project and has no extension: src/hello/Hello.java is stored
		// as "src/hello/Hello".
		prop.setProperty("appclass", appFile.getProjectRelativePath().removeFileExtension().toString());
		prop.setProperty("apphome", JOPModel.getAppHome());
		prop.setProperty("apppackage", JOPModel.getAppPackage());
		prop.setProperty("qproj", JOPModel.getQproj());
		prop.setProperty("comport", JOPModel.getComport());
		try {
			// The properties are stored in memory first, because the workspace API creates or
			// replaces a file from an InputStream.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			prop.store(out, "JOP build settings");
			IFolder folder = project.getFolder("resources");
			// The folder is created only when it is absent, since create fails on a folder that
			// already exists.
			if (!folder.exists()) {
				folder.create(true, true, null);
			}
			IFile file = folder.getFile("jopbuild.properties");
			ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
			// Running the wizard again replaces the earlier settings through setContents, because
			// create would fail on an existing file.
			if (file.exists()) {
				file.setContents(in, true, true, null);
			} else {
				file.create(in, true, null);
			}
			// JOP_HOME is set only after the file has been written, so a failed write leaves the
			// variable unchanged.
			ResourcesPlugin.getWorkspace().getPathVariableManager().setValue("JOP_HOME",
					new Path(JOPModel.getJopHome()));
		} catch (CoreException | IOException e) {
			((JopNewWizardPage) getPages()[0]).setErrorMessage(e.getMessage());
			return false;
		}
		// Reached only when every step succeeded, so a failed Finish leaves the remembered project
		// as it was.
		JopControlLife.getDefault().getPreferenceStore().setValue("JOPModel.iproject", project.getName());
		return true;
	}
}

