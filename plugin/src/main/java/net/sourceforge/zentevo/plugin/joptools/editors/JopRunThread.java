/*
 * Opens the serial port named by the model on a worker thread and connects it to the editor's text
 * widgets through two stream gobbler threads, one carrying port data to the output widget and one
 * carrying user input from the input widget to the port. The job's own thread only polls the
 * progress monitor every 100 ms, so the session lasts until the user cancels. On cancel it tells
 * both gobblers to stop and closes the port. The display and text setters must be called before
 * the job is scheduled, because the worker reads those fields when it starts.
 */
package net.sourceforge.zentevo.plugin.joptools.editors;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;

import net.sourceforge.zentevo.plugin.joptools.models.JOPModel;
import net.sourceforge.zentevo.plugin.joptools.utils.PrintStreamThread;
import net.sourceforge.zentevo.plugin.joptools.utils.StreamGobblerThread;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.console.IOConsole;

class JopRunThread extends Job {
    Text textInJOP;
    Text textOutJOP;
    IOConsole ioc;
    Display display;
    /**
     * Written by the worker thread and closed by the job thread once the job is cancelled.
     */
    SerialPort serialPort;
    StreamGobblerThread outputGobblerJopRun;
    StreamGobblerThread inputGobblerJopRun;
    /**
     * Short-lived printers that report port opening and configuration errors into textOutJOP; they
     * are cancelled as soon as the port is set up.
     */
    PrintStreamThread sysoutStream;
    PrintStreamThread syserrStream;
    /**
     *  Constructor initializes the job with a name
     */
    public JopRunThread() {
        super("JopRunThread");
    }
    /**
     *  here the run is executed
     */
    private Thread t;
    /**
     * The worker returns right after starting the gobblers, so the loop below is what keeps the
     * job alive for the whole serial session.
     */
    public IStatus run(final IProgressMonitor monitor) {
        t = new Thread() {
            public void run() {
                try {
                    // command line of the downloader, only printed
                    String cmd2 = "java "+
                    "-cp "+
                    JOPModel.getJopHome() +
                    "/java/tools/dist/lib/jop-tools.jar "+
                    "com.jopdesign.tools.JavaDown -e "+
                    JOPModel.getAppHome()+"/dist/bin/"+JOPModel.getJopProject()+" "+
                    JOPModel.getComport();
                    // The downloader command is only printed; nothing here executes it.
                    System.out.println(cmd2);
                    
                    CommPortIdentifier portId=null;
                    String portName =  JOPModel.getComport();

                    // Display and widget are set next so that println on these streams ends up in
                    // textOutJOP.
                    sysoutStream = new PrintStreamThread(new PrintStream(new ByteArrayOutputStream()),PrintStreamThread.OUT,true);
                    syserrStream  = new PrintStreamThread(new PrintStream(new ByteArrayOutputStream()),PrintStreamThread.ERR,true);
                        
                    sysoutStream.setDisplay(display);
                    sysoutStream.setText(textOutJOP);
                    syserrStream.setDisplay(display);
                    syserrStream.setText(textOutJOP);
                                
                    try {
                        
                        portId = CommPortIdentifier.getPortIdentifier(portName);
                    } catch(NoSuchPortException e) {
                        sysoutStream.println("Can not open port " + portName);
                    }
        
                    try {
                        // The owner name "JavaDown" is recorded with the port; the open call waits
                        // up to 2000 ms for the port to become free.
                        serialPort = (SerialPort) portId.open("JavaDown", 2000);
        
                        
                    } catch(PortInUseException e) {
                        
                        serialPort = null;
                        sysoutStream.println(e.toString());
                    
                    }
                    try{
                        // Fixed link settings: 115200 baud, 8 data bits, 1 stop bit, no parity.
                        serialPort.setSerialPortParams(115200, 
                                                        SerialPort.DATABITS_8,
                                                        SerialPort.STOPBITS_1,
                                                        SerialPort.PARITY_NONE);
                    } catch (UnsupportedCommOperationException e) {
                        sysoutStream.println(e);
                        
                    }
                    // From here on, failures inside the worker go only to printStackTrace, not to
                    // the widget.
                    sysoutStream.cancel = true;
                    syserrStream.cancel = true;
                    
                    // The output gobbler reads the port into textOutJOP and receives the monitor.
                    // The input gobbler gets the port's output stream and textInJOP, so text typed
                    // by the user is sent to the board.
                    outputGobblerJopRun = new StreamGobblerThread(serialPort.getInputStream(),"OUTPUT");
                    inputGobblerJopRun = new StreamGobblerThread(serialPort.getOutputStream(),"INPUT");
                    inputGobblerJopRun.setDisplay(display);
                    inputGobblerJopRun.setText(textInJOP);
                    outputGobblerJopRun.setDisplay(display);
                    outputGobblerJopRun.setText(textOutJOP);
                    outputGobblerJopRun.setGobName("outputGobblerJopRun");
                    outputGobblerJopRun.setMonitor(monitor);
                    inputGobblerJopRun.setGobName("inputGobblerJopRun");
                    inputGobblerJopRun.start();
                    outputGobblerJopRun.start();
            
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
        };
        t.start();
        // The loop does not check whether the worker has finished; only a cancel breaks it.
        while(true) {
            try {Thread.sleep(100);} catch (InterruptedException e1) {}
            if(!monitor.isCanceled()) 
                continue;
            else {
                break;
            }
        }
        System.setOut(System.out);
        System.setErr(System.err);
        System.setIn(System.in);

        // stop the gobblers
        if(outputGobblerJopRun != null) {
            // Both gobblers are null if the worker threw before creating them, hence the checks.
            outputGobblerJopRun.cancel = true;
        }
        if(inputGobblerJopRun != null) {
            inputGobblerJopRun.cancel = true;
        }
        try {
            // get the exec for Windows
            URL url = Platform.find(Platform.getBundle("net.sourceforge.zentevo.plugin.joptools.VSISPlugin"),
                    new Path("resources/Process.exe"));

            url = Platform.asLocalURL(url);
            String urls = url.getPath();
            // on windows this gives a string with an additional slash in the beginning that has to be
            // removed - the next line should kill this slash
            urls = urls.substring(1);
            // Any exception in this block, including one raised when no port was opened, is
            // printed, and the job still returns OK.
            serialPort.close();
            System.out.println("Serial port closed");
        } catch (Exception e) {
            System.err.println("Something wrong in cancel:"+ e);
        }
        return Status.OK_STATUS;
    }
    
        /**
         * Widget that receives data coming from the serial port and the setup messages.
         */
        public void setOutputTextControl(Text text) {
            this.textOutJOP = text;
        }
        public void setInputTextControl(Text text) {
            this.textInJOP = text;
        }
        public void setDisplay(Display display) {
            this.display = display;
            
        }

        public void setConsole(IOConsole ioc) {
            this.ioc = ioc;
            
        }
}
