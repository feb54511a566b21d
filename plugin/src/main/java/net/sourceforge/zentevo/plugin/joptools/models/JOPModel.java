/*
 * Holds the JOP project's settings in static fields, so every caller in the class loader shares
 * one set and the last setter to run wins. The getters return "" until a value is set, or null for
 * the project and the compilation unit. getJopProject derives the program file's name from
 * appClass.
 */
package net.sourceforge.zentevo.plugin.joptools.models;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.ICompilationUnit;

/**
 * The settings of the JOP project, shared by the wizard, the editor and the jobs.
 */
public class JOPModel {
	/**
	 * The strings start as "" rather than null, so getJopProject and the property writes see null
	 * only if a caller passes one.
	 */
	private static String jopHome = "";
	private static String appHome = "";
	private static String appClass = "";
	private static String appPackage = "";
	private static String qproj = "";
	private static String comport = "";
	private static String p1 = "";
	private static String p2 = "";
	private static String p3 = "";
	private static String appmainfile = "";
	private static IProject iproject;
	private static ICompilationUnit iappClass;

	/**
	 * @return the file that make leaves in the application's dist/bin for the main class, such
	 *         as Hello.jop for "src/hello/Hello" or "Hello.java"
	 */
	public static String getJopProject() {
		// lastIndexOf returns -1 when there is no slash, so adding 1 keeps the whole string:
		// "src/hello/Hello" gives "Hello", and "Hello.java" stays "Hello.java".
		String name = appClass.substring(appClass.lastIndexOf('/') + 1);
		// Five characters are removed for ".java", so "Hello.java" becomes "Hello.jop". An
		// appClass of "" gives ".jop".
		if (name.endsWith(".java")) {
			name = name.substring(0, name.length() - 5);
		}
		return name + ".jop";
	}

	public static String getJopHome() {
		return jopHome;
	}

	public static void setJopHome(String jopHome) {
		JOPModel.jopHome = jopHome;
	}

	public static String getAppHome() {
		return appHome;
	}

	public static void setAppHome(String appHome) {
		JOPModel.appHome = appHome;
	}

	public static void setAppClass(String appClass) {
		JOPModel.appClass = appClass;
	}

	public static String getAppPackage() {
		return appPackage;
	}

	public static void setAppPackage(String appPackage) {
		JOPModel.appPackage = appPackage;
	}

	public static String getQproj() {
		return qproj;
	}

	public static void setQproj(String qproj) {
		JOPModel.qproj = qproj;
	}

	public static String getComport() {
		return comport;
	}

	public static void setComport(String comport) {
		JOPModel.comport = comport;
	}

	public static void setP1(String p1) {
		JOPModel.p1 = p1;
	}

	public static void setP2(String p2) {
		JOPModel.p2 = p2;
	}

	public static void setP3(String p3) {
		JOPModel.p3 = p3;
	}

	public static void setAppmainfile(String appmainfile) {
		JOPModel.appmainfile = appmainfile;
	}

	public static IProject getIproject() {
		return iproject;
	}

	public static void setIproject(IProject iproject) {
		JOPModel.iproject = iproject;
	}

	public static ICompilationUnit getIappClass() {
		return iappClass;
	}

	public static void setIappClass(ICompilationUnit iappClass) {
		JOPModel.iappClass = iappClass;
	}
}
