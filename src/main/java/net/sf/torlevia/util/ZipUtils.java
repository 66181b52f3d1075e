package net.sf.torlevia.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import net.sf.torlevia.config.Configuration;

/**
 * Zip archives of report folders, file lists and report data. Entry names use "/" and are
 * relative to the folder given.
 */
public class ZipUtils {
	private static final Logger logger = Logger.getLogger("net.sf.torlevia.util.ZipUtils");
	private static final String FILE_REFERENCE = "(String)";

	/**
	 * Zips every file under dir whose path relative to dir does not match ignorePattern (null:
	 * none ignored). The zip file itself, when it lies in dir, is left out.
	 */
	public void zip(String dir, String ignorePattern, String zipFile) throws IOException {
		zipDir(dir, ignorePattern, zipFile, null);
	}

	/**
	 * Zips the given files (or folders), each under its path relative to baseDir. A file listed
	 * twice is stored once; a missing file is left out with a warning.
	 */
	public void zip(List<String> files, String baseDir, String zipFile) throws IOException {
		Path base = absolute(baseDir);
		Set<String> added = new HashSet<String>();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (String file : files) {
				Path path = absolute(file);
				if (!Files.exists(path)) {
					logger.warning("File not found: " + file);
					continue;
				}
				for (Path each : listFiles(path)) {
					String name = entryName(base.relativize(each));
					if (added.add(name)) {
						addEntry(out, name, Files.readAllBytes(each));
					}
				}
			}
		}
	}

	/**
	 * Extracts every entry of zipFile under destDir, replacing files that are there.
	 */
	public void unzip(String zipFile, String destDir) throws IOException {
		Path dest = absolute(destDir);
		try (ZipFile zip = new ZipFile(zipFile)) {
			for (ZipEntry entry : Collections.list(zip.entries())) {
				Path target = dest.resolve(entry.getName());
				if (entry.isDirectory()) {
					Files.createDirectories(target);
				} else {
					Files.createDirectories(target.getParent());
					try (InputStream in = zip.getInputStream(entry)) {
						Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
		}
	}

	/**
	 * artifactsMap: folder in the zip -> artifact names as the step reports store them (relative to
	 * the images dir). Each artifact goes into its folder under its file name; an artifact whose
	 * file is gone is left out with a warning.
	 */
	public void zipArtifacts(Map<String, ArrayList<String>> artifactsMap, String zipFile) throws IOException {
		Set<String> added = new HashSet<String>();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (Map.Entry<String, ArrayList<String>> folder : new TreeMap<String, ArrayList<String>>(artifactsMap).entrySet()) {
				for (String artifact : folder.getValue()) {
					File file = new File(Utils.concatPaths(Configuration.getImagesDir(), artifact));
					if (!file.isFile()) {
						logger.warning("Artifact not found: " + file);
						continue;
					}
					String name = folder.getKey() + "/" + file.getName();
					if (added.add(name)) {
						addEntry(out, name, Files.readAllBytes(file.toPath()));
					}
				}
			}
		}
	}

	/**
	 * Zips report data: each key is the path of a file (absolute, or relative to zipDir), each
	 * value its content, or "(String)" followed by the path of a file whose content to take. The
	 * entries are named relative to zipDir.
	 */
	public static void zipFromFileData(String zipDir, String zipFile, Map<String, byte[]> data) throws IOException {
		Path base = absolute(zipDir);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (Map.Entry<String, byte[]> entry : new TreeMap<String, byte[]>(data).entrySet()) {
				Path path = new File(entry.getKey()).toPath();
				String name;
				if (!path.isAbsolute()) {
					name = entryName(path.normalize());
				} else if (path.normalize().startsWith(base)) {
					name = entryName(base.relativize(path.normalize()));
				} else {
					name = entryName(path.getRoot().relativize(path.normalize()));
				}
				addEntry(out, name, content(entry.getValue()));
			}
		}
	}

	/**
	 * Zips every file under dir whose path relative to dir does not match ignorePattern, leaving out
	 * the zip file itself; errors are logged.
	 */
	public static void doNotRestrictZipForZipFiePath(String dir, String ignorePattern, String zipFile) {
		doNotRestrictZipForZipFiePath(dir, ignorePattern, zipFile, null);
	}

	/**
	 * As above, taking only the files that lie in one of paths (files or folders under dir).
	 */
	public static void doNotRestrictZipForZipFiePath(String dir, String ignorePattern, String zipFile, List<String> paths) {
		try {
			zipDir(dir, ignorePattern, zipFile, paths);
		} catch (IOException e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	}

	private static void zipDir(String dir, String ignorePattern, String zipFile, List<String> paths) throws IOException {
		Path base = absolute(dir);
		Path zipPath = absolute(zipFile);
		List<Path> included = null;
		if (paths != null) {
			included = new ArrayList<Path>();
			for (String path : paths) {
				included.add(absolute(path));
			}
		}
		// Listed before the zip is opened, so the new zip is not among them.
		List<Path> files = listFiles(base);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (Path file : files) {
				String name = entryName(base.relativize(file));
				if (file.equals(zipPath) || (ignorePattern != null && name.matches(ignorePattern))
						|| (included != null && !isIn(file, included))) {
					continue;
				}
				addEntry(out, name, Files.readAllBytes(file));
			}
		}
	}

	private static boolean isIn(Path file, List<Path> included) {
		for (Path path : included) {
			if (file.startsWith(path)) {
				return true;
			}
		}
		return false;
	}

	private static List<Path> listFiles(Path path) throws IOException {
		try (Stream<Path> walk = Files.walk(path)) {
			return walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		}
	}

	private static byte[] content(byte[] value) throws IOException {
		byte[] prefix = FILE_REFERENCE.getBytes(StandardCharsets.UTF_8);
		if (value.length >= prefix.length && Arrays.equals(Arrays.copyOf(value, prefix.length), prefix)) {
			String path = new String(value, prefix.length, value.length - prefix.length, StandardCharsets.UTF_8);
			return Files.readAllBytes(new File(path).toPath());
		}
		return value;
	}

	private static void addEntry(ZipOutputStream out, String name, byte[] content) throws IOException {
		out.putNextEntry(new ZipEntry(name));
		out.write(content);
		out.closeEntry();
	}

	private static String entryName(Path relative) {
		return relative.toString().replace('\\', '/');
	}

	private static Path absolute(String path) {
		return new File(path).getAbsoluteFile().toPath().normalize();
	}

	/**
	 * Zips the suite made from flowcharts with the flowchart projects of scriptDir (null: the
	 * suite's folder), for the nodes of a distributed run, as <userDataDir>/temp/flowcharts_<tfcKey>.zip;
	 * entries are relative to scriptDir. The zip is written in one thread whatever threadCount is.
	 */
	public static void zipFlowcharts(String suitePath, String tfcKey, String scriptDir, String userDataDir, int threadCount) {
		String baseDir = scriptDir == null ? new File(suitePath).getParent() : scriptDir;
		String zipFile = Utils.concatPaths(Utils.concatPaths(userDataDir, "temp"), "flowcharts_" + tfcKey + ".zip");
		try {
			new ZipUtils().zip(Arrays.asList(suitePath, Utils.concatPaths(baseDir, "flowchartsdata")), baseDir, zipFile);
		} catch (IOException e) {
			logger.warning("Could not zip the flowcharts of " + suitePath + "\n" + Utils.getStackTraceString(e));
		}
	}
}
