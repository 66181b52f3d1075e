package net.sf.torlevia.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FileUtils {

	/**
	 * Copies a file, replacing dest. A dest that is an existing directory receives the file under
	 * its own name; missing parent folders are created.
	 */
	public static void copyFile(String src, String dest) throws IOException {
		File destFile = new File(dest);
		if (destFile.isDirectory()) {
			destFile = new File(destFile, new File(src).getName());
		}
		if (destFile.getParentFile() != null) {
			destFile.getParentFile().mkdirs();
		}
		Files.copy(new File(src).toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static void copyFileWithException(String src, String dest) throws IOException {
		copyFile(src, dest);
	}

	/**
	 * Copies the folder src with everything in it to dest, replacing files that are there.
	 */
	public static void copyDir(String src, String dest) throws IOException {
		Path srcPath = new File(src).toPath();
		Path destPath = new File(dest).toPath();
		List<Path> paths;
		try (Stream<Path> walk = Files.walk(srcPath)) {
			paths = walk.collect(Collectors.toList());
		}
		for (Path path : paths) {
			Path target = destPath.resolve(srcPath.relativize(path).toString());
			if (Files.isDirectory(path)) {
				Files.createDirectories(target);
			} else {
				Files.createDirectories(target.getParent());
				Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/**
	 * Removes "." and "name/.." parts: "a/./b/../c" gives "a/c" (with the platform's separator).
	 */
	public static String normalizePath(String path) {
		return new File(path).toPath().normalize().toString();
	}
}
