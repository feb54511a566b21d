package net.sourceforge.zentevo.plugin.joptools.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * Ties a stream to a text widget until cancel is set. Over an InputStream it appends what it
 * reads to the text, and after cancel still shows what the stream holds. Over an OutputStream
 * ("INPUT") it writes each line typed in the text (Enter) to the stream.
 */
public class StreamGobblerThread extends Thread {
	public volatile boolean cancel = false;

	private InputStream is;
	private OutputStream os;
	private String type;
	private Display display;
	private Text text;
	private IProgressMonitor monitor;
	private final LinkedBlockingQueue lines = new LinkedBlockingQueue();

	public StreamGobblerThread(InputStream is, String type) {
		this.is = is;
		this.type = type;
	}

	public StreamGobblerThread(OutputStream os, String type) {
		this.os = os;
		this.type = type;
	}

	public void run() {
		try {
			if (is != null) {
				gobble();
			} else {
				feed();
			}
		} catch (Exception e) {
			System.err.println(getName() + " (" + type + "): " + e);
		}
	}

	private boolean isCancelled() {
		return cancel || (monitor != null && monitor.isCanceled());
	}

	private void gobble() throws IOException, InterruptedException {
		byte[] buf = new byte[1024];
		while (true) {
			int n = is.available();
			if (n == 0) {
				if (isCancelled()) {
					break;
				}
				sleep(20);
				continue;
			}
			n = is.read(buf, 0, Math.min(n, buf.length));
			if (n < 0) {
				break;
			}
			show(display, text, new String(buf, 0, n));
		}
	}

	private void feed() throws IOException, InterruptedException {
		final Listener enter = new Listener() {
			public void handleEvent(Event e) {
				lines.add(text.getText());
				text.setText("");
			}
		};
		display.asyncExec(new Runnable() {
			public void run() {
				text.addListener(SWT.DefaultSelection, enter);
			}
		});
		try {
			while (!isCancelled()) {
				String line = (String) lines.poll(20, TimeUnit.MILLISECONDS);
				if (line != null) {
					os.write((line + "\n").getBytes());
					os.flush();
				}
			}
		} finally {
			display.asyncExec(new Runnable() {
				public void run() {
					if (!text.isDisposed()) {
						text.removeListener(SWT.DefaultSelection, enter);
					}
				}
			});
		}
	}

	/**
	 * Appends s to the text on the UI thread, in the order of the calls.
	 */
	static void show(Display display, final Text text, final String s) {
		display.asyncExec(new Runnable() {
			public void run() {
				if (!text.isDisposed()) {
					text.append(s);
				}
			}
		});
	}

	public void setGobName(String name) {
		setName(name);
	}

	public void setDisplay(Display display) {
		this.display = display;
	}

	public void setText(Text text) {
		this.text = text;
	}

	public void setMonitor(IProgressMonitor monitor) {
		this.monitor = monitor;
	}
}
