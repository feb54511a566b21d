package net.sourceforge.zentevo.plugin.joptools.utils;

import java.io.PrintStream;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

/**
 * A PrintStream that shows what is printed through it in a text widget while cancel is false,
 * and passes it on to the stream it wraps. Wrapping System.out (OUT) or System.err (ERR), it
 * takes that stream's place, so that what the program prints there is shown too.
 */
public class PrintStreamThread extends PrintStream {
	public static final int OUT = 1;

	public static final int ERR = 2;

	public volatile boolean cancel = false;

	private Display display;

	private Text text;

	public PrintStreamThread(PrintStream out, int kind, boolean autoFlush) {
		super(out, autoFlush);
		if (kind == OUT && out == System.out) {
			System.setOut(this);
		} else if (kind == ERR && out == System.err) {
			System.setErr(this);
		}
	}

	public void write(int b) {
		write(new byte[] { (byte) b }, 0, 1);
	}

	public void write(byte[] buf, int off, int len) {
		if (!cancel) {
			StreamGobblerThread.show(display, text, new String(buf, off, len));
		}
		super.write(buf, off, len);
	}

	public void setDisplay(Display display) {
		this.display = display;
	}

	public void setText(Text text) {
		this.text = text;
	}
}
