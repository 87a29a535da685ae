/*
 * Prints the manifest of a jar file in the current working directory. The jar name comes from the
 * first argument, or glue.jar when no argument is given. The main attributes are printed as "key :
 * value" lines. Then each per-entry section is printed under its entry name, followed by its own
 * attributes. A missing file, or a jar with no manifest, produces a single message instead.
 */
package com.zentalin.glue;

import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

/**
 * <code>VersionInfo</code> prints the Manifest attributes of glue.jar.
 * 
 */
public class VersionInfo {

	/**
	 * 
	 * @param args glue.jar
	 * @throws Exception 
	 */
	public static void main(String[] args) throws Exception {
		String jarFileName = "glue.jar";
		if (args != null && args.length > 0) {
			jarFileName = args[0];
		}
		// The name is joined onto user.dir; e.g. user.dir /opt/app and argument "lib/x.jar" give
		// /opt/app/lib/x.jar where the separator is "/".
		String jarFileAbsPath =
			  System.getProperty("user.dir")
					+ File.separator
					+ jarFileName;
		System.out.println("echo " + jarFileAbsPath);
		System.out.println();
		if (new File(jarFileAbsPath).exists()) {
			JarInputStream jis = 
				new JarInputStream(new FileInputStream(jarFileAbsPath));

			Manifest mani;
			try {
				// The manifest is read before the stream is closed, and the finally block closes
				// it even when reading fails.
				mani= jis.getManifest();
			} finally {
				jis.close();
			}
			if (mani == null) {
				System.out.println("No manifest found in " + jarFileAbsPath);
				return;
			}
			
			Attributes attrs = mani.getMainAttributes();

			Object key = null;
			Object value = null;
			Iterator iter = attrs.keySet().iterator();
			while (iter.hasNext()) {
				key = iter.next();
				value = attrs.get(key);
				System.out.println(key + " : " + value);
			}
			Map m = mani.getEntries();
			iter = m.keySet().iterator();
			while (iter.hasNext()) {
				key = iter.next();
				value = m.get(key);
				// getEntries maps each entry name to its Attributes section; the instanceof check
				// guards the cast.
				if (value instanceof Attributes) {
					System.out.println();
					System.out.println(key);
					Attributes subAttrs = (Attributes) value;
					Iterator subIter = subAttrs.keySet().iterator();
					while (subIter.hasNext()) {
						key = subIter.next();
						value = subAttrs.get(key);
						System.out.println(key + " : " + value);
					}
				}
			}
		} else {
			System.out.println("Cannot find " + jarFileAbsPath);
		}
	}
}
