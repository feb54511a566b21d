/*
 * Builds a wizard page that sets up JOP development as a three-column form for the JOP home, the
 * application main class, a configuration file and a COM port, all written into the static
 * JOPModel. The constructor takes a project from the selection, and createControl builds the
 * widgets, then runs initialize and dialogChanged. The two Browse buttons reach handleBrowse and
 * handleAppClassBrowse through small listener classes. Every field edit fires dialogChanged, which
 * validates, copies values to the model and sets the page status.
 */
package net.sourceforge.zentevo.plugin.joptools.wizards;

import java.util.Iterator;
import java.util.StringTokenizer;

import net.sourceforge.zentevo.plugin.joptools.models.JOPModel;
import net.sourceforge.zentevo.plugin.joptools.utils.WSFileDialog;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageDeclaration;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The "New" wizard page allows setting the JOP location and other info such as main class.
 */

public class JopNewWizardPage extends WizardPage {
	private Text jophomeText;
	private Text appclassText;
	private Text qprojText;
	private Text comText;
	private ISelection selection;
	/**
	 * Stays null when nothing project-like was selected, and then initialize leaves the
	 * application home in the model unchanged.
	 */
	private IProject iproject=null;


	/**
	 * Constructor for JopNewWizardPage.
	 * @param selection
	 */
	public JopNewWizardPage(ISelection selection) {
		super("wizardPage");
		setTitle("JOP Project Wizard");
		setDescription("This wizard enables JOP development in Eclipse.");
		this.selection = selection;
		if (selection instanceof IStructuredSelection) {
			// Every element is checked, so when several projects are selected the last one wins; a
			// Java project is reduced to its resource project.
			for (Iterator iter = ((IStructuredSelection) selection).iterator(); iter.hasNext();) {
				Object obj = iter.next();
				if (obj instanceof IProject || obj instanceof IJavaProject) {
					if (obj instanceof IProject) {
						iproject = ((IProject) obj);
					} else {
						iproject = ((IJavaProject) obj).getProject();
					}
				}
			}
		}	
	}

	/**
	 * @see IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {

		Composite container = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		// Each row is a label, a field and a Browse button; rows without a button let the field
		// span two columns.
		layout.numColumns = 3;
		layout.verticalSpacing = 9;  
		
		// JOP home
		Label label = new Label(container, SWT.NULL);
		label.setText("&JOP Home:");
		jophomeText = new Text(container, SWT.READ_ONLY | SWT.BORDER|SWT.SINGLE);
		// The text is set before the modify listener is attached, so dialogChanged cannot run
		// while appclassText does not exist yet.
		jophomeText.setText(JOPModel.getJopHome());
		JOPModel.setJopHome(jophomeText.getText());
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		jophomeText.setLayoutData(gd);
		jophomeText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			    }
		});
		Button button = new Button(container, SWT.PUSH);
		button.setText("Browse...");
		button.addSelectionListener(new JophomeBrowseListener(this));
		
		// Main program class
		label = new Label(container, SWT.NULL);
		label.setText("&Application main class (such as Clock.java):");
		appclassText = new Text(container, SWT.READ_ONLY | SWT.BORDER|SWT.SINGLE);
		gd = new GridData(300, SWT.DEFAULT);
		appclassText.setLayoutData(gd);
		appclassText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			    }
		});
		Button buttonAppClass = new Button(container, SWT.PUSH);
		buttonAppClass.setText("Browse...");
		buttonAppClass.addSelectionListener(new AppClassBrowseListener(this));
		
		//qproj
		Label qprojLabel = new Label(container, SWT.NULL);
		qprojLabel.setText("Conf. file:");
		GridData gdqproj = new GridData();
		qprojLabel.setLayoutData(gdqproj);
		qprojText = new Text(container, SWT.BORDER | SWT.SINGLE);
		qprojText.setText(JOPModel.getQproj());
		gd = new GridData(300, SWT.DEFAULT);
		gd.horizontalSpan = 2;
		qprojText.setLayoutData(gd);
		qprojText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			    }
		});
		
		//comport
		Label comLabel = new Label(container, SWT.NULL);
		comLabel.setText("COM port:");
		GridData gdCom = new GridData();
		comLabel.setLayoutData(gdCom);
		comText = new Text(container, SWT.BORDER | SWT.SINGLE);
		comText.setText(JOPModel.getComport());
		gd = new GridData(300, SWT.DEFAULT);
		gd.horizontalSpan = 2;
		comText.setLayoutData(gd);
		comText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			    }
		});
		
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 3;
		Label labelNote = new Label(container, SWT.NULL);
		labelNote.setText("JopTools");
		labelNote.setLayoutData(gd);
	
		// The project location reaches the model first, then dialogChanged sets the initial
		// status; with the main class still empty the page starts incomplete.
		initialize();
		
		dialogChanged();
		setControl(container);
	}

	/**
	 * Init: sets the application home from the selected project.
	 */

	private void initialize() {
		// set application home, to project base path, when a project is selected
		if (iproject != null) {
			JOPModel.setAppHome(iproject.getLocation().toString());
		}
	}
	
	
	/**
	 * Uses a directory dialog to choose the JOP home directory.
	 */

	final void handleBrowse() {
		DirectoryDialog dialog = new DirectoryDialog(getShell());
		dialog.setMessage("Select JOP home (e.g. C:/jop):");
		dialog.setFilterPath("C:/jop");
		String result = dialog.open();
		// Null means the dialog was cancelled, so the field and the model keep their old value.
		if (result == null) {
			return;
		}
		// make sure the path format is correct
		jophomeText.setText(result.replace('\\', '/'));
		// The setText above has already fired dialogChanged; the model then gets the same
		// slash-normalized path.
		JOPModel.setJopHome(jophomeText.getText());
	}

	/**
	 * Lets the user pick the application main class and stores its path parts in the model.
	 */
	
	final void handleAppClassBrowse() {
		WSFileDialog wsd = new WSFileDialog(getShell(), SWT.SINGLE, 
				"Application main class", iproject, 
				true, new String[] {"java"}, null);
		if (wsd.open() == Window.OK) {
			// This setText fires dialogChanged, which derives the class name from the last path
			// segment.
			appclassText.setText(wsd.getSingleResult().getProjectRelativePath().toString());
			
			ICompilationUnit icu = (ICompilationUnit) JavaCore.create(wsd.getSingleResult());
			JOPModel.setIappClass(icu);
			JOPModel.setAppClass(icu.getElementName());
			
			// Try using full path to the main source file
			try {
				String loc = icu.getCorrespondingResource().getLocation().toOSString()
					.replace('\\', '/');
				
				// Finds the package folders after a src folder. For
				// C:/work/proj/src/com/acme/Clock.java, three tokens remain at src, so com is
				// appended, then /acme; Clock.java is the last token, is not appended and gives P3
				// Clock, so P1 is com/acme.
				StringTokenizer st = new StringTokenizer(loc, "/");
				StringBuffer stb = new StringBuffer();
				boolean pathok=false;
				while(st.hasMoreTokens()) {
					String tok = st.nextToken();
					if(pathok && st.countTokens()>0)
						stb.append("/" + tok);
					// The token after src is consumed here, so at least one more must follow; when
					// src holds the file directly, pathok stays false and P1 is empty.
					if(tok.equalsIgnoreCase("src") && st.countTokens()>1){
						pathok=true;
						stb.append(st.nextToken());
					}
					if(!st.hasMoreTokens()){
						// file name without the ".java" extension
						JOPModel.setP3(tok.substring(0,tok.length()-5));
					}
				}
				JOPModel.setP1(stb.toString());
				
				JOPModel.setAppmainfile(loc);
			} catch (JavaModelException e1) {
				e1.printStackTrace();
			}
			
			IPackageDeclaration ipd[] = null;
			try {
				ipd = icu.getPackageDeclarations();
			} catch (JavaModelException e) {
				e.printStackTrace();
			}
			// a class in the default package has no package declaration
			String packageName = ipd.length > 0 ? ipd[0].getElementName() : "";
			// Dots become slashes, so com.acme gives com/acme, the same form as P1.
			JOPModel.setAppPackage(packageName.replaceAll("\\.", "/"));
			JOPModel.setP2(packageName.replaceAll("\\.","/"));
		}
	}
	
	/**
	 * Ensures that the JOP home and main class fields are set.
	 */
	
	private void dialogChanged() {
		// The first empty required field sets the error and returns before anything is copied to
		// the model.
		if (jophomeText.getText().length() == 0) {
			updateStatus("JOP location must be specified");
			return;
		}
		
		if (appclassText.getText().length() == 0) {
			updateStatus("Main class must be specified");
			return;
		}
		
		// Keeps the last segment, so src/com/acme/Clock.java gives Clock once the .java suffix is
		// removed.
		StringTokenizer st = new StringTokenizer(appclassText.getText(), "/");
		String className = null;
		while (st.hasMoreTokens()) {
			className = st.nextToken(); 
		}
		JOPModel.setAppClass(className.replaceAll("\\.java$", ""));

		// These optional values reach the model only while both required fields are filled.
		JOPModel.setQproj(qprojText.getText());
		JOPModel.setComport(comText.getText());

		updateStatus(null);
	}

	private void updateStatus(String message) {
		// A null message clears the error and marks the page complete; any other message blocks
		// finishing.
		setErrorMessage(message);
		setPageComplete(message == null);
	}
}
