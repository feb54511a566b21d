package com.jopdesign.tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for JopSim, the JOP simulator of the JOP tool chain, which no registry serves. It
 * simulates nothing: it names the program file it was given, then echoes each line read from
 * System.in to System.out until cancel() or until System.in is closed. It reads the System.in of
 * the moment it reads, and only what is there, so a System.in installed after it started is
 * used.
 */
public class JopSim {
	private static volatile boolean cancelled;

	public static void main(String[] args) {
		cancelled = false;
		File program = new File(args[0]);
		System.out.println("JopSim stand-in: " + program.getPath()
				+ (program.isFile() ? "" : " (file not found)"));
		StringBuffer line = new StringBuffer();
		try {
			while (!cancelled) {
				InputStream in = System.in;
				if (in.available() == 0) {
					Thread.sleep(20);
					continue;
				}
				int c = in.read();
				if (c == '\n') {
					System.out.println(line);
					line.setLength(0);
				} else if (c >= 0) {
					line.append((char) c);
				}
			}
		} catch (IOException e) {
			// System.in was closed: the end of input
		} catch (InterruptedException e) {
		}
	}

	public static void cancel() {
		cancelled = true;
	}
}
