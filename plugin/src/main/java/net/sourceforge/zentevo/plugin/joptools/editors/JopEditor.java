/*
 * Opens a single JopControlPage and, in its constructor, loads build settings into the shared
 * JOPModel. It restores the project named by the "JOPModel.iproject" preference. It then reads
 * resources/jopbuild.properties from that project to set the application class, home, package,
 * JOP_HOME, qproj, COM port and the Java compilation unit for the application class. Saving does
 * nothing, and Save As is not offered.
 */
package net.sourceforge.zentevo.plugin.joptools.editors;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import net.sourceforge.zentevo.plugin.joptools.JopControlLife;
import net.sourceforge.zentevo.plugin.joptools.models.JOPModel;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IPathVariableManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.editor.FormEditor;

public class JopEditor extends FormEditor {
	public JopEditor() {
		String iprojectStr = JopControlLife.getDefault().getPreferenceStore()
				.getString("JOPModel.iproject");
		// An empty preference keeps whatever project JOPModel already holds.
		if (iprojectStr.length() > 0) {
			IProject ip = ResourcesPlugin.getWorkspace().getRoot().getProject(
					iprojectStr);
			JOPModel.setIproject(ip);
		}
		
		IFolder resourcesFolder = JOPModel.getIproject().getFolder("resources");
		IFile propsFile = resourcesFolder.getFile("jopbuild.properties");

		if (propsFile.exists()) {
			Properties prop = new Properties();
			// try-with-resources closes the stream. After a read error the properties may be
			// partly loaded, and any missing key yields null.
			try (InputStream in = propsFile.getContents()) {
				prop.load(in);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (CoreException e) {
				e.printStackTrace();
			}

			JOPModel.setAppClass(prop.getProperty("appclass"));
			JOPModel.setAppHome(prop.getProperty("apphome"));
			JOPModel.setAppPackage(prop.getProperty("apppackage"));
			
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			IPathVariableManager pathMan = workspace.getPathVariableManager();
			IPath ip = pathMan.getValue("JOP_HOME");

			// Returning here leaves qproj, COM port and the compilation unit unset, although app
			// class, home and package were already stored.
			if (ip == null) {
				IStatus warning = new Status(
						IStatus.WARNING,
						"net.sourceforge.zentevo.plugin.joptools.VSISPlugin",
						1,
						"JOP_HOME not set. You need to use Window->Preferences->Java->Build Path->Classpath Variables->New. Then set \"JOP_HOME\" to the location of the jop sources.",
						null);

				ErrorDialog.openError(Display.getCurrent().getActiveShell(), "The linked resources path variable \"JOP_HOME\" is not set!", null,
						warning);
				return;
			}

			JOPModel.setJopHome(ip.makeAbsolute().toPortableString());

			JOPModel.setQproj(prop.getProperty("qproj"));
			JOPModel.setComport(prop.getProperty("comport"));

			String appFileStr = prop.getProperty("appclass") + ".java";
			// Looked up at the project root as <appclass>.java, e.g. appclass "Hello" gives
			// "Hello.java".
			IFile appClassFile = JOPModel.getIproject().getFile(appFileStr);
			ICompilationUnit icu = (ICompilationUnit) JavaCore.create(appClassFile);
			JOPModel.setIappClass(icu);
			JOPModel.setComport(prop.getProperty("comport"));
		}
	}

	protected void addPages() {
		try {
			addPage(new JopControlPage(this));
		} catch (PartInitException e) {
			System.out.println(e);
			// the workbench shows this editor as failed
			throw new RuntimeException(e);
		}
	}

	public void doSave(IProgressMonitor monitor) {
	}

	public void doSaveAs() {
		System.out.println("doSave called");
	}


	/**
	 * False means the workbench does not enable Save As for this editor.
	 */
	public boolean isSaveAsAllowed() {
		return false;
	}
}
