package net.sf.torlevia.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sf.torlevia.config.Configuration;

public class ClassUtils {

	/**
	 * The classes of a package (and, with recursive, of its subpackages; "" is every package) that a
	 * script can use: under the Java folder (setting java.dir_name) of the script's folder or of the
	 * nearest folder above it that has one. A .class file is named by its path, a class in a jar
	 * "jarPath!entry".
	 */
	public static ArrayList<String> getClassesOfPackage(String packageName, boolean recursive, String filePath) {
		ArrayList<String> classes = new ArrayList<String>();
		File javaDir = null;
		for (File dir = new File(filePath).getAbsoluteFile().getParentFile(); dir != null && javaDir == null; dir = dir.getParentFile()) {
			File candidate = new File(dir, Configuration.getJavaDirName());
			javaDir = candidate.isDirectory() ? candidate : null;
		}
		if (javaDir == null) {
			return classes;
		}
		String prefix = packageName.isEmpty() ? "" : packageName.replace('.', '/') + "/";
		List<Path> files;
		try (Stream<Path> walk = Files.walk(javaDir.toPath())) {
			files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
		for (Path file : files) {
			String path = Utils.makePathOSIndependent(file.toString());
			if (path.endsWith(".jar")) {
				try (JarFile jar = new JarFile(file.toFile())) {
					for (Enumeration<java.util.jar.JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
						String entry = entries.nextElement().getName();
						if (isInPackage(entry, prefix, recursive)) {
							classes.add(path + "!" + entry);
						}
					}
				} catch (IOException e) {
					throw new java.io.UncheckedIOException(e);
				}
			} else if (isInPackage(Utils.makePathOSIndependent(javaDir.toPath().relativize(file).toString()), prefix, recursive)) {
				classes.add(path);
			}
		}
		return classes;
	}

	private static boolean isInPackage(String entry, String prefix, boolean recursive) {
		return entry.endsWith(".class") && entry.startsWith(prefix) && (recursive || entry.indexOf('/', prefix.length()) == -1);
	}
}
