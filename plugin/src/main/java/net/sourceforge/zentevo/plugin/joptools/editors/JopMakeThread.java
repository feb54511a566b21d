package net.sourceforge.zentevo.plugin.joptools.editors;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.StringTokenizer;

import net.sourceforge.zentevo.plugin.joptools.models.JOPModel;
import net.sourceforge.zentevo.plugin.joptools.utils.StreamGobblerThread;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

/**
 * Eclipse Job that runs make in the JOP home on a worker thread and streams its output into
 * textOutJOP. The job itself only polls for user cancel or for the worker to finish.
 */
class JopMakeThread extends Job {
    Text textInJOP;
    Text textOutJOP;
    CCombo textMake;
    Display display;
    Job postJob = null;

    
    /**
     *  Constructor initializes the job with a name
     */
    public JopMakeThread() {
        super("JopMakeThread");
    }

    /**
     *  while this flag is true (thread still running) isCanceled of the IProgressMonitor is polled
     */
    volatile boolean threadFlag = true;
    
    /**
     * The stream gobblers that fetch the results of the make command to display them in the text Widgets
     */
    StreamGobblerThread errorGobblerMake;
    StreamGobblerThread outputGobblerMake;
    
    /**
     * Process that runs the make command
     */
    Process proc;
    
    /**
     * The make string necessary to invoke make (including additional parameters given in the MakeBox)
     */
    String makeString;
    
        /**
         *  here the make is executed
         */
    private Thread t;
        public IStatus run(IProgressMonitor monitor) {
            t = new Thread() {
                public void run() {
                    try {
                        // transmit the make dialog text to the makeString field
                        display.syncExec(new Runnable() {
                            public void run() {
                                // SWT widgets may only be read on the UI thread. syncExec blocks
                                // the worker until makeString is copied, so it is set before cmd2
                                // is built from it.
                                makeString = textMake.getText();    
                            }
                        });

                        // kill leftover jbi32.exe and down.exe processes
                        // with the bundled Process.exe before make is started
                        
                        // get the exec for Windows
                        URL url = Platform.find(Platform.getBundle("net.sourceforge.zentevo.plugin.joptools.VSISPlugin"),
                        new Path("resources/Process.exe"));

                        // Bundle resources may sit inside the plugin jar. asLocalURL yields a file
                        // on disk that exec can start.
                        url = Platform.asLocalURL(url);
                        String urls = url.getPath();
                        // on windows this gives a string with an additional slash before the drive letter,
                        // which Path drops; a file taken out of a jar bundle has lost its run bit
                        urls = new Path(urls).toOSString();
                        new File(urls).setExecutable(true);
                        
                        // exec returns without waiting, so these kills run alongside the make
                        // start that follows, not strictly before it.
                        Runtime.getRuntime().exec(new String[] {urls, "-k", "jbi32.exe"});
                        Runtime.getRuntime().exec(new String[] {urls, "-k", "down.exe"});

                        // start the process
                        String cmd2 = "make --directory="+JOPModel.getJopHome()+" "+makeString;
                        System.out.println(cmd2);

                        // The JOP home path is one argument, even with spaces; each word of
                        // makeString is an argument of its own.
                        ArrayList cmd = new ArrayList();
                        cmd.add("make");
                        cmd.add("--directory="+JOPModel.getJopHome());
                        StringTokenizer st = new StringTokenizer(makeString);
                        while(st.hasMoreTokens()) {
                            cmd.add(st.nextToken());
                        }
                        proc = Runtime.getRuntime().exec((String[]) cmd.toArray(new String[cmd.size()]));
                        
                        // setup the gobblers to print out the results on the textWidget
                        errorGobblerMake = new StreamGobblerThread(proc.getErrorStream(),"ERROR");
                        errorGobblerMake.setGobName("errorGobblerMake");
                        outputGobblerMake = new StreamGobblerThread(proc.getInputStream(),"OUTPUT");
                        outputGobblerMake.setGobName("outputGobblerMake");
                        outputGobblerMake.setDisplay(display);
                        outputGobblerMake.setText(textOutJOP);
                        errorGobblerMake.setDisplay(display);
                        errorGobblerMake.setText(textOutJOP);
                        errorGobblerMake.start();
                        outputGobblerMake.start();

                        // wait until proc has finished
                        int exitVal = proc.waitFor();
                        outputGobblerMake.cancel = true;
                        errorGobblerMake.cancel = true;
                        
                        System.out.println("ExitValue: " +exitVal);
                        // The follow-up job is scheduled only on exit code 0 and when make was
                        // not cancelled, so a failed or cancelled make stops the chain.
                        if(postJob != null && exitVal == 0 && !monitor.isCanceled()) {
                            postJob.schedule();
                        } 
                    } catch (Exception e) {
                        System.err.println("Something wrong in cancel:"+ e);
                    } finally {
                        // This ends the job's polling loop, also when anything above throws.
                        threadFlag = false;
                    }
                }

            };
            t.start();
            // Polls every 100 ms. On cancel the gobblers are told to stop and make is destroyed,
            // which lets the worker thread end.
            while(true) {
                try {
                    Thread.sleep(100);
                    if(monitor.isCanceled() || !threadFlag) {
                        // if the user breaks make, we have to shut down the stream gobblers
                        if(outputGobblerMake != null) {
                            outputGobblerMake.cancel = true;
                        }
                        if(errorGobblerMake != null) {
                            errorGobblerMake.cancel = true;
                        }
                        if(proc != null && monitor.isCanceled()) {
                            proc.destroy();
                        }
                        break;
                    }
                } catch (Exception e) {
                    System.err.println("Something wrong in cancel:"+ e);
                }
            }
            // OK is returned on cancel and on a failed make alike; a failed build shows only
            // through postJob not being scheduled.
            return Status.OK_STATUS;
        }
        
        /**
         * Sets the output text control
         * @param textOutJOP the text widget where the results of make are output
         */
        public void setOutputTextControl(Text textOutJOP) {
            this.textOutJOP = textOutJOP;
        }
        /**
         * Sets the input text control
         * @param textInJOP the text widget where input from the user is received
         */
        public void setInputTextControl(Text textInJOP) {
            this.textInJOP = textInJOP;
        }
        /**
         * Sets the display
         * @param display the display for SWT
         */
        public void setDisplay(Display display) {
            this.display = display;
            
        }
        /**
         * Sets the make text
         * @param textMake the make text
         */
        public void setMakeText(CCombo textMake) {
            this.textMake = textMake; 
        }
        /**
         * Sets the job that has to be executed following the make job
         * @param postJob the post job
         */
        public void setPostJob(Job postJob) {
            this.postJob = postJob;
        }
}
