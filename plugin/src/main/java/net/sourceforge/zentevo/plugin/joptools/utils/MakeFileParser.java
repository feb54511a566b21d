package net.sourceforge.zentevo.plugin.joptools.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the NAME=value settings (also := and ?=) of a makefile.
 */
public class MakeFileParser {
	private static final Pattern SETTING = Pattern
			.compile("\\s*([A-Za-z_][A-Za-z0-9_]*)\\s*[:?]?=\\s*(.*?)\\s*");

	private static File makeFile;

	private static HashMap values = new HashMap();

	public static void setMakeFile(File file) {
		makeFile = file;
	}

	/**
	 * Reads the settings of the makefile; a later setting of a name replaces an earlier one.
	 */
	public static void parse() {
		values.clear();
		try {
			BufferedReader in = new BufferedReader(new FileReader(makeFile));
			try {
				String line;
				while ((line = in.readLine()) != null) {
					Matcher m = SETTING.matcher(line);
					if (m.matches()) {
						values.put(m.group(1), m.group(2));
					}
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return the value of the setting, or null when the makefile has none
	 */
	public static String getVal(String name) {
		return (String) values.get(name);
	}
}
