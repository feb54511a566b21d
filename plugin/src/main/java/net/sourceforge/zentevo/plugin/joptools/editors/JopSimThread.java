/*
 * Runs the JopSim simulator inside this JVM on a low-priority thread, loading the project's binary
 * from the application's dist/bin folder. Standard input is replaced by a pipe that a gobbler
 * thread fills from the input widget, and two print stream threads send output to the output
 * widget. The job wakes once per second; when it is cancelled or the simulator thread has ended,
 * it stops the helper threads, closes the pipe and restores the standard streams it saved at the
 * start. It then calls JopSim.cancel, waits 100 ms and stops the simulator thread. The setters
 * must be called before scheduling.
 */
package net.sourceforge.zentevo.plugin.joptools.editors;

import com.jopdesign.tools.JopSim;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;

import net.sourceforge.zentevo.plugin.joptools.models.JOPModel;
import net.sourceforge.zentevo.plugin.joptools.utils.PrintStreamThread;
import net.sourceforge.zentevo.plugin.joptools.utils.StreamGobblerThread;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

class JopSimThread extends Job {
    Text textOutJopSim;
    Text inputTextControl;
    Display display;
    StreamGobblerThread inputGobbler;

    /**
     *  Constructor initializes the job with a name
     */
    public JopSimThread() {
        super("JopSimThread");
    }
    private Thread t;
    public IStatus run(IProgressMonitor monitor) {
        // the streams to put back when the simulation ends
        InputStream stdin = System.in;
        PrintStream stdout = System.out;
        PrintStream stderr = System.err;
        
        PrintStreamThread ptout = new PrintStreamThread(System.out,PrintStreamThread.OUT,true);
        PrintStreamThread pterr = new PrintStreamThread(System.err,PrintStreamThread.ERR,true);
        ptout.setDisplay(display);
        ptout.setText(textOutJopSim); 
        pterr.setDisplay(display);
        pterr.setText(textOutJopSim);
        
        // JVM-wide properties are set before the simulator thread starts, so JopSim.main already
        // sees them.
        System.setProperty("log", 
        "false");
        System.setProperty("handle", 
        "true");
        // With app home "/work/app" and project "Hello", the argument becomes
        // "/work/app/dist/bin/Hello".
        final String[] jopSimArg = {JOPModel.getAppHome()+"/dist/bin/"+JOPModel.getJopProject()};
        // run in an extra thread
        t=new Thread(){
            public void run(){
                JopSim.main(jopSimArg);
            }
        };
        // run the simulator at low priority
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
        
        // create a pipedOutputStream for communication with the JOPSim
        // and a streamgobbler is started that feeds the user input into it
        PipedInputStream pis = new PipedInputStream();
               
        // The replacement is JVM-wide, so every reader of System.in gets the pipe until the saved
        // stream is put back.
        System.setIn(pis);
        
        PipedOutputStream pos = null;
        
        try {
            // Connecting the two ends makes bytes written to pos readable from pis.
            pos = new PipedOutputStream(pis);
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        // The gobbler receives the writing end of the pipe and the input widget, which links user
        // input to the simulator's standard input.
        inputGobbler=new StreamGobblerThread(pos,"INPUT");
        inputGobbler.setDisplay(display);
        inputGobbler.setText(inputTextControl);
        inputGobbler.start();
        
        // Cancel and the end of the simulation are checked once per second, so it can take up to
        // a second to act.
        while(true) {
            try {
                // If the job thread is interrupted while sleeping, it performs the same cleanup as
                // below but without calling JopSim.cancel.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                
                t.stop();
                ptout.cancel = true;
                pterr.cancel = true;
                
                try {
                    pis.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
                inputGobbler.cancel = true;
                System.setOut(stdout);
                System.setErr(stderr);
                System.setIn(stdin);
               
                break; 
            }
            // !t.isAlive() catches a simulation that ended by itself, so the job also finishes
            // without a cancel.
            if(monitor.isCanceled() || !t.isAlive()) {
                
                ptout.cancel = true;
                pterr.cancel = true;
                inputGobbler.cancel = true;
                try {
                    pis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                System.setOut(stdout);
                System.setErr(stderr);
                System.setIn(stdin);
                
                // The simulator gets a 100 ms chance to react to cancel before its thread is
                // stopped by force.
                JopSim.cancel();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                t.stop();                
                break; 
            }
            
        }
        
        // The status is OK on every path, including a cancel.
        return Status.OK_STATUS;
    }
    
        /**
         * Widget that receives the simulator's standard output and error.
         */
        public void setTextControl(Text text) {
            this.textOutJopSim = text;
        }
        public void setInputTextControl(Text text) {
            this.inputTextControl = text;
        }
        public void setDisplay(Display display) {
            this.display = display;
            
        }
}
