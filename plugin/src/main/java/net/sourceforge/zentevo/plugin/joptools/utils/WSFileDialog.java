/*
 * Builds a workbench tree dialog rooted at one project. A filter hides files whose extension is
 * not listed but keeps every folder, and a validator decides whether OK is enabled.
 * getSingleResult then casts the first result to IFile.
 */
package net.sourceforge.zentevo.plugin.joptools.utils;

import java.util.Arrays;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * A dialog over the files of one project that have the given extensions. With filesOnly, OK is
 * enabled only when a file is chosen.
 */
public class WSFileDialog extends ElementTreeSelectionDialog {

	public WSFileDialog(Shell parent, int style, String title, IProject root,
			final boolean filesOnly, final String[] extensions, Object initialSelection) {
		super(parent, new WorkbenchLabelProvider(), new WorkbenchContentProvider());
		setTitle(title);
		// Only the SWT.MULTI bit of style is read; it turns on multiple selection.
		setAllowMultiple((style & SWT.MULTI) != 0);
		setInput(root);
		if (initialSelection != null) {
			setInitialSelection(initialSelection);
		}
		addFilter(new ViewerFilter() {
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				// Anything that is not a file passes, so folders leading to matching files can
				// still be opened. getFileExtension returns null for a file without an extension.
				return !(element instanceof IFile)
						|| Arrays.asList(extensions).contains(((IFile) element).getFileExtension());
			}
		});
		setValidator(new ISelectionStatusValidator() {
			public IStatus validate(Object[] selection) {
				// With filesOnly, only the first selected element is checked. The ERROR status
				// keeps OK disabled, and its empty message shows no text.
				if (selection.length == 0 || (filesOnly && !(selection[0] instanceof IFile))) {
					return new Status(IStatus.ERROR, "net.sourceforge.zentevo.plugin.joptools.VSISPlugin", "");
				}
				return Status.OK_STATUS;
			}
		});
	}

	/**
	 * @return the chosen file
	 */
	public IFile getSingleResult() {
		// getFirstResult gives null when there is no result, for example after Cancel.
		return (IFile) getFirstResult();
	}
}
