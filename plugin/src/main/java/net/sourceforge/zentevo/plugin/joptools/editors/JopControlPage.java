/*
 * Builds an editor page for running make on JOP sources and shows the program's System.in and
 * System.out fields. The Make button, or Enter in the command combo, calls buildrun. buildrun
 * resolves the JOP_HOME path variable, parses the makefile and runs every preBuildEvent extension,
 * stopping if any of them fails. It then cancels earlier run and simulation jobs and schedules a
 * make job, which may chain a run or simulation job chosen by the runJOP and runJopSim flags. The
 * combo's history is saved as the comma-separated preference "vsis_make" and loaded again when the
 * page is created.
 */
package net.sourceforge.zentevo.plugin.joptools.editors;

import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

import net.sourceforge.zentevo.plugin.joptools.extension.editor.IBuildEvent;
import net.sourceforge.zentevo.plugin.joptools.gui.BoardSelection;
import net.sourceforge.zentevo.plugin.joptools.models.JOPModel;
import net.sourceforge.zentevo.plugin.joptools.utils.MakeFileParser;

import org.eclipse.core.resources.IPathVariableManager;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * The widget fields are only assigned in createFormContent, so buildrun and the listeners depend
 * on that method having run first.
 */
public class JopControlPage extends FormPage {
	private FormToolkit toolkit;

	private ScrolledForm form;

	/**
	 * When true, buildrun creates a JopRunThread and chains it after make; it is checked before
	 * runJopSim, so it wins if both are set.
	 */
	boolean runJOP = false;

	Text textOutJOP;

	Text textInJOP;

	CCombo textMake;

	ArrayList textMakeStr;

	boolean runJopSim = false;

	/**
	 * These job fields are kept between builds so the next buildrun can cancel the previous run
	 * and simulation jobs before replacing them.
	 */
	public JopSimThread jopSimThread = null;

	public JopRunThread jopRunThread = null;

	public JopMakeThread jopMakeThread = null;

	/**
	 * Registers the page under id "first" with the tab title "JOP Control".
	 */
	public JopControlPage(FormEditor editor) {
		super(editor, "first", "JOP Control");

	}

	protected void createFormContent(IManagedForm managedForm) {
		form = managedForm.getForm();
		toolkit = managedForm.getToolkit();
		GridLayout layout = new GridLayout();
		// Rows are filled by column spans: Make (1) plus Boards (3), then the combo (4), then the
		// radio buttons, then each label and text field at span 4.
		layout.numColumns = 4;
		form.getBody().setLayout(layout);

		Button buildrun = toolkit.createButton(form.getBody(), "Make", SWT.PUSH);
		buildrun
				.setToolTipText("Runs Make using the command line below.");

		GridData gd = new GridData();
		gd.horizontalSpan = 1;
		buildrun.setLayoutData(gd);

		SelectionListener makeSel = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// Only reacts when the source's class is exactly Button.
				if (event.getSource().getClass().equals(Button.class)) {
					String txt = textMake.getText();
					boolean match = false;

					// The duplicate check is an exact string match, so "japp" and "japp " become
					// separate history entries.
					for (int i = 0; i < textMake.getItemCount(); i++) {
						if (txt.equals(textMake.getItem(i))) {
							match = true;
							break;
						}
					}

					if (!match) {
						textMake.add(txt);
					}

					// remember all make command lines as a comma separated list
					String vsis_make = new String();
					for (int i = 0; i < textMake.getItemCount(); i++) {
						vsis_make += textMake.getItem(i);
						if (i < textMake.getItemCount() - 1)
							vsis_make += ",";
					}

					// The history is written before the build starts, so it is kept even when
					// buildrun aborts.
					ResourcesPlugin.getPlugin().getPluginPreferences()
							.setValue("vsis_make", vsis_make);

					buildrun();

				}
			}
		};
		buildrun.addSelectionListener(makeSel);

		Button boards = toolkit.createButton(form.getBody(), "Boards...",
				SWT.PUSH);
		boards.setVisible(true);
		gd = new GridData();
		gd.horizontalSpan = 3;
		gd.horizontalAlignment = SWT.END;
		boards.setLayoutData(gd);

		SelectionListener boardsSel = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				if (event.getSource().getClass().equals(Button.class)) {
					Display display = Display.getCurrent();
					// BoardSelection gets a new temporary shell as its parent, and that shell is
					// disposed once open returns.
					Shell shell = new Shell(display);
					BoardSelection bs = new BoardSelection(shell);
					bs.open();
					shell.dispose();

					// Example: "QPROJ=cyc japp" has the setting at 0 and its space at 9, so qend
					// is 10 and "japp" is left. A setting at the end has no space after it, and
					// is dropped up to the end.
					int qprojpos = textMake.getText().indexOf("QPROJ=");

					// drop an existing QPROJ= setting before adding the new one
					if (qprojpos != -1) {
						int qend = textMake.getText().indexOf(" ", qprojpos) + 1;
						if (qend == 0)
							qend = textMake.getText().length();
						textMake.setText(textMake.getText().substring(0,
								qprojpos)
								+ textMake.getText().substring(qend,
										textMake.getText().length()));
					}

					// An empty selection leaves the command with any old QPROJ removed and no new
					// one added. For example, "QPROJ=cyc japp" with selection "abc" becomes
					// "QPROJ=abc japp".
					if (bs.boardSelection.length() > 0) {
						textMake.setText("QPROJ=" + bs.boardSelection + " "
								+ textMake.getText());
					}

				}
			}
		};
		boards.addSelectionListener(boardsSel);

		// Created after the button listeners, but they only read textMake when clicked, by which
		// time it is set.
		textMake = new CCombo(form.getBody(), SWT.FLAT);
		// An empty preference yields no tokens and an empty list. A saved command that contained a
		// comma comes back as several entries.
		StringTokenizer vsis_make = new StringTokenizer(
				ResourcesPlugin.getPlugin().getPluginPreferences().getString(
						"vsis_make"), ",");
		while (vsis_make.hasMoreTokens()) {
			textMake.add(vsis_make.nextToken());
		}

		toolkit.adapt(textMake);
		textMake.setToolTipText(
						"Make targets here. Remember to set the COM port in the Makefile.");

		// The edit text always starts as "japp", whatever the history holds.
		textMake.setText("japp");


		SelectionListener scom = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
			}
		};
		textMake.addSelectionListener(scom);
		textMake.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
			}
		});

		// DefaultSelection fires on Enter. Unlike the Make button, this path adds the command to
		// the list but does not rewrite the "vsis_make" preference.
		textMake.addListener(SWT.DefaultSelection, new Listener() {
			public void handleEvent(Event e) {
				String txt = textMake.getText();
				boolean match = false;
				for (int i = 0; i < textMake.getItemCount(); i++) {
					if (txt.equals(textMake.getItem(i))) {
						match = true;
						break;
					}
				}
				if (!match) {
					textMake.add(txt);
				}
				buildrun();
			}
		});

		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 4;
		textMake.setLayoutData(gd);

		// All three mode buttons are hidden. Nothing on this page moves runJOP or runJopSim off
		// false, so buildrun schedules make alone.
		Button chkRun = toolkit.createButton(form.getBody(), "...run make",
				SWT.RADIO);
		chkRun.setSelection(false);
		chkRun.setEnabled(true);
		chkRun.setVisible(false);

		SelectionListener runSel = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				if (event.getSource().getClass().equals(Button.class)) {
					if (((Button) event.getSource()).getSelection())
						runJOP = true;
					else {
						runJOP = false;
					}
				}
			}
		};
		chkRun.addSelectionListener(runSel);

		// NO_RADIO_GROUP stops SWT from deselecting this button when its siblings are selected.
		Button chkSimul = toolkit.createButton(form.getBody(), "...run on JopSim", SWT.RADIO | SWT.NO_RADIO_GROUP);
		chkSimul.setSelection(false);
		chkSimul.setVisible(false);
		gd = new GridData();
		chkSimul.setLayoutData(gd);

		SelectionListener simSel = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				if (event.getSource().getClass().equals(Button.class)) {
					if (((Button) event.getSource()).getSelection())
						runJopSim = true;
					else {
						runJopSim = false;
					}
				}
			}
		};
		chkSimul.addSelectionListener(simSel);

		Button chkMake = toolkit.createButton(form.getBody(), "...run make",
				SWT.RADIO | SWT.NO_RADIO_GROUP);
		chkMake.setSelection(true);
		chkMake.setVisible(false);
		gd = new GridData();
		gd.horizontalSpan = 2;
		chkMake.setLayoutData(gd);

		// Selecting clears both flags; deselecting changes nothing.
		SelectionListener makeOnlySel = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				if (event.getSource().getClass().equals(Button.class)) {
					if (((Button) event.getSource()).getSelection()) {
						runJopSim = false;
						runJOP = false;
					}
				}
			}
		};
		chkMake.addSelectionListener(makeOnlySel);

		Label labin = toolkit.createLabel(form.getBody(), "JOP System.in:", SWT.LEFT);
		gd = new GridData();
		gd.horizontalSpan = 4;
		labin.setLayoutData(gd);

		textInJOP = toolkit.createText(form.getBody(), "", SWT.SINGLE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 4;
		textInJOP.setLayoutData(gd);

		Label labout = toolkit.createLabel(form.getBody(), "JOP System.out:", SWT.LEFT);
		gd = new GridData();
		gd.horizontalSpan = 4;
		labout.setLayoutData(gd);

		// Fills the remaining space; the jobs receive this control and write their output into it.
		textOutJOP = toolkit.createText(form.getBody(), "", SWT.MULTI | SWT.V_SCROLL | SWT.WRAP);
		gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 4;
		textOutJOP.setLayoutData(gd);

		toolkit.paintBordersFor(form.getBody());

	}

	/**
	 * Needs the widgets from createFormContent, and runs on the UI thread because it opens dialogs
	 * and uses Display.getCurrent.
	 */
	public void buildrun() {

		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IPathVariableManager pathMan = workspace.getPathVariableManager();
		IPath ip = pathMan.getValue("JOP_HOME");

		// A null value means the workspace path variable is not defined, so nothing is parsed or
		// scheduled.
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

		// The portable string uses '/' separators, so appending "/makefile" below forms a valid
		// path.
		JOPModel.setJopHome(ip.makeAbsolute().toPortableString());

		MakeFileParser.setMakeFile(new File(JOPModel.getJopHome() + "/makefile"));
		MakeFileParser.parse();
		MakeFileParser.getVal("COM_PORT");

		// Subscribers run in extension order. The first one to return false stops the build before
		// any job is cancelled or any output is cleared.
		ArrayList subscribers = this.getPreBuildEventSubscribers();
		for (int i = 0; i < subscribers.size(); i++) {
			IBuildEvent ieb = (IBuildEvent) subscribers.get(i);
			if (ieb.buildEvent() == false) {
				MessageDialog
						.openInformation(getSite().getShell(), "Prebuild Event", "The prebuild task did not complete with success. Aborting.");
				return;
			}
		}

		textOutJOP.setText("");
		new MessageConsole("Ant Results...", null);
		try {

			Display display = Display.getCurrent();
			// syncExec called from the UI thread runs at once; update repaints the cleared field
			// before the jobs start.
			display.syncExec(new Runnable() {
				public void run() {
					textOutJOP.setText("");
					textOutJOP.update();
				}
			});

			if (jopRunThread != null) {
				jopRunThread.cancel();
			}

			if (jopSimThread != null) {
				jopSimThread.cancel();
			}

			// If both flags are true, both jobs are built, but only the run job is chained after
			// make.
			if (runJopSim) {
				jopSimThread = new JopSimThread();
				jopSimThread.setDisplay(display);
				jopSimThread.setTextControl(textOutJOP);
				jopSimThread.setInputTextControl(textInJOP);
			}

			if (runJOP) {
				jopRunThread = new JopRunThread();
				jopRunThread.setDisplay(display);
				jopRunThread.setOutputTextControl(textOutJOP);
				jopRunThread.setInputTextControl(textInJOP);
			}

			jopMakeThread = new JopMakeThread();

			jopMakeThread.setDisplay(display);
			jopMakeThread.setOutputTextControl(textOutJOP);
			jopMakeThread.setInputTextControl(textInJOP);
			jopMakeThread.setMakeText(textMake);

			// the make job starts the run or simulation job when it is done
			if (runJOP) {
				jopMakeThread.setPostJob(jopRunThread);
			} else if (runJopSim) {
				jopMakeThread.setPostJob(jopSimThread);
			}

			jopMakeThread.schedule();

		} catch (Throwable t) {
			t.printStackTrace();
		}

	}

	/**
	 * Returns new instances on every call. Contributions to preBuildEvent that do not implement
	 * IBuildEvent are skipped, and so are those whose class fails to load (printed).
	 */
	ArrayList getPreBuildEventSubscribers() {
		ArrayList subscribers = new ArrayList();
		IExtensionRegistry er = Platform.getExtensionRegistry();
		IExtensionPoint ep = er.getExtensionPoint("net.sourceforge.zentevo.plugin.joptools.VSISPlugin", "preBuildEvent");
		IExtension[] extensions = ep.getExtensions();

		for (int i = 0; i < extensions.length; i++) {
			IConfigurationElement[] ces = extensions[i].getConfigurationElements();

			for (int j = 0; j < ces.length; j++) {
				try {
					Object eventSubscriber = ces[j].createExecutableExtension("class");
					if (eventSubscriber instanceof IBuildEvent) {
						subscribers.add(eventSubscriber);
					}
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}
		}

		return subscribers;

	}
}
