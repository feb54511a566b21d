/*
 * Forwards a click on the JOP home Browse button to the wizard page's handleBrowse, which opens a
 * directory dialog.
 */
package net.sourceforge.zentevo.plugin.joptools.wizards;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class JophomeBrowseListener extends SelectionAdapter {
	final JopNewWizardPage wizardPage; 
	JophomeBrowseListener(JopNewWizardPage wp) {
		wizardPage = wp;
	}
	public void widgetSelected(SelectionEvent e) {
		wizardPage.handleBrowse();
	}
}
