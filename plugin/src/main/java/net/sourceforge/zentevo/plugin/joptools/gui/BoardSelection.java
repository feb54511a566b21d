/*
 * Lets the user pick one board configuration from the subfolders of JOP_HOME/quartus in a modal
 * list dialog. createDialogArea fills the list when the dialog is built, and okPressed copies the
 * chosen name into boardSelection before the dialog closes, so callers read that field once open()
 * returns.
 */
package net.sourceforge.zentevo.plugin.joptools.gui;

import java.io.File;
import java.util.Arrays;

import net.sourceforge.zentevo.plugin.joptools.models.JOPModel;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

/**
 * Modal dialog that lists the board configurations of the JOP home, the folders under
 * JOP_HOME/quartus. After open() returns, boardSelection holds the chosen one, or "" when none
 * was chosen.
 */
public class BoardSelection extends Dialog {
	public String boardSelection = "";

	private List boards;

	public BoardSelection(Shell parent) {
		super(parent);
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Boards");
	}

	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		boards = new List(area, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
		boards.setLayoutData(new GridData(GridData.FILL_BOTH));
		// listFiles returns null when the folder is missing or cannot be read, and the list then
		// stays empty.
		File[] dirs = new File(JOPModel.getJopHome(), "quartus").listFiles();
		if (dirs != null) {
			// Sorting shows the boards in name order, and plain files are skipped so only folders
			// are listed.
			Arrays.sort(dirs);
			for (int i = 0; i < dirs.length; i++) {
				if (dirs[i].isDirectory()) {
					boards.add(dirs[i].getName());
				}
			}
		}
		return area;
	}

	protected void okPressed() {
		// OK with nothing selected leaves boardSelection at "", just as Cancel does.
		if (boards.getSelectionCount() > 0) {
			boardSelection = boards.getSelection()[0];
		}
		super.okPressed();
	}
}
