/*
 * A single daemon thread, started once, blocks on a WatchService registered on the flowcharts
 * folder and each of its subfolders. watchedDirs maps each key back to its folder, since events
 * carry only names relative to it. Each burst of events becomes a set of touched project folders,
 * and each one holding flowcharts_project.json goes through syncMetadata. syncMetadata diffs the
 * stored rows against a fresh scan and reports additions, deletions and changes to
 * TFCProjectUsageUtils. Events directly in the flowcharts folder make TFCProjectUtils reload its
 * project list instead.
 */
package in.co.torlevia.metadata;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;

import in.co.torlevia.command.TFCProjectUsageUtils;
import in.co.torlevia.command.TFCProjectUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.sf.torlevia.util.Utils;

/**
 * Watches the folders of the flowchart projects and keeps their file metadata in step with the
 * files changed on disk (by the program, by git or by hand): a changed file gets its MD5 and
 * conflict type again, a new file is added, a removed one dropped, and the usage index is told.
 */
public class FlowchartsVisitor {
    private static final Logger logger = Logger.getLogger(FlowchartsVisitor.class.getName());
    /**
     * Concurrent because the watch thread and callers of addWatchOnDir and removeProjectWatches
     * change it at the same time.
     */
    private static final Map<WatchKey, Path> watchedDirs = new ConcurrentHashMap<WatchKey, Path>();
    /**
     * Holds normalized paths; isCreatingMetadata normalizes before it looks one up.
     */
    private static final Set<String> creatingMetadata = ConcurrentHashMap.newKeySet();
    /**
     * Null until the first initializeWatches; until then addWatchOnDir registers nothing.
     */
    private static WatchService watcher;

    /**
     * Watches the projects of the scripts dir (and reads its project list again).
     */
    public static synchronized void initializeWatches(String scriptsDir) throws IOException {
        // Together with synchronized, the null check makes one service and one thread. Later calls
        // only add watches and reload the project list.
        if (watcher == null) {
            watcher = FileSystems.getDefault().newWatchService();
            Thread thread = new Thread(FlowchartsVisitor::watch, "FlowchartsVisitor");
            // As a daemon, the blocked thread does not keep the JVM from exiting.
            thread.setDaemon(true);
            thread.start();
        }
        addWatches(Paths.get(scriptsDir, TFCProjectUtils.flowChartsDir));
        TFCProjectUtils.getInstance().initialize();
    }

    private static void addWatches(Path dir) throws IOException {
        addWatchOnDir(dir);
        // listFiles gives null when the path is not a readable folder; the empty array ends the
        // recursion there.
        for (File sub : Objects.requireNonNullElse(dir.toFile().listFiles(File::isDirectory), new File[0])) {
            addWatches(sub.toPath());
        }
    }

    public static void addWatchOnDir(Path dir) throws IOException {
        if (watcher != null) {
            // Registering an already registered folder gives back its existing key, so repeated
            // calls replace the same map entry. The absolute path makes resolved event children
            // absolute, as removeProjectWatches expects.
            watchedDirs.put(dir.toAbsolutePath().register(watcher, ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY), dir.toAbsolutePath());
        }
    }

    public static void removeProjectWatches(String projectPath) {
        Path project = Paths.get(projectPath).toAbsolutePath();
        // Path.startsWith compares whole name elements, so a project "/x/proj" does not take
        // "/x/project2" with it. Cancelling stops further events for the removed folders.
        watchedDirs.entrySet().removeIf(entry -> {
            boolean inProject = entry.getValue().startsWith(project);
            if (inProject) {
                entry.getKey().cancel();
            }
            return inProject;
        });
    }

    /**
     * True while the metadata of the project is being built from scratch.
     */
    public static boolean isCreatingMetadata(String projectPath) {
        return projectPath != null && creatingMetadata.contains(Utils.makePathOSIndependent(projectPath));
    }

    private static void watch() {
        while (true) {
            try {
                // Blocks until an event arrives; interruption ends the thread through the
                // InterruptedException handler.
                WatchKey key = watcher.take();
                Set<Path> projects = new HashSet<Path>();
                boolean projectsChanged = false;
                // a save or a checkout changes many files: take the events of a short while together
                for (; key != null; key = watcher.poll(200, TimeUnit.MILLISECONDS)) {
                    // Null when removeProjectWatches dropped the key after its events were queued.
                    Path dir = watchedDirs.get(key);
                    for (WatchEvent<?> event : key.pollEvents()) {
                        // The context is null for OVERFLOW events; those are skipped.
                        Path child = dir == null || event.context() == null ? null : dir.resolve((Path) event.context());
                        if (child == null) {
                            continue;
                        }
                        // The new folder's subtree gets watches too. A new project folder directly
                        // under flowcharts maps to itself in getProjectDir.
                        if (event.kind() == ENTRY_CREATE && Files.isDirectory(child)) {
                            addWatches(child);
                            // files may have come into the new folder before its watch
                            projects.add(getProjectDir(child));
                        }
                        // An event in the flowcharts folder itself means a project folder came or
                        // went, which only needs the project list reloaded.
                        if (dir.getFileName().toString().equals(TFCProjectUtils.flowChartsDir)) {
                            projectsChanged = true;
                        } else {
                            projects.add(getProjectDir(dir));
                        }
                    }
                    // Without reset the key would deliver no more events; false means the folder
                    // is gone, so its entry is dropped.
                    if (!key.reset()) {
                        watchedDirs.remove(key);
                    }
                }
                if (projectsChanged) {
                    // Reloaded before the syncs so they see the current project list.
                    TFCProjectUtils.getInstance().initialize();
                }
                for (Path project : projects) {
                    // Touched folders that are not, or are no longer, projects are skipped.
                    if (new File(project.toFile(), "flowcharts_project.json").isFile()) {
                        syncMetadata(project.toString(), new FlowchartsMetadata(project.toString()));
                    }
                }
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                // Other failures are logged and the loop goes on, so one failed sync does not stop
                // the watching.
                logger.warning(Utils.getStackTraceString(e));
            }
        }
    }

    /**
     * Walks up until the parent is named like the flowcharts folder. For example,
     * "/s/flowcharts/p/a/b" gives "/s/flowcharts/p". Without such an ancestor it returns the
     * topmost path element.
     */
    private static Path getProjectDir(Path dir) {
        while (dir.getParent() != null && !dir.getParent().getFileName().toString().equals(TFCProjectUtils.flowChartsDir)) {
            dir = dir.getParent();
        }
        return dir;
    }

    /**
     * Brings the file metadata of the project in step with its files and tells the usage index
     * what was added, deleted and changed.
     */
    public static synchronized void syncMetadata(String projectPath, FlowchartsMetadata metadata) {
        // synchronized serializes the watch thread with other callers, so two diffs of one project
        // do not interleave.
        projectPath = Utils.makePathOSIndependent(projectPath);
        // Keyed by FILEPATH (column 3). Whatever stays in the map after the scan belongs to files
        // that are gone.
        Map<String, ArrayList<String>> rows = new HashMap<String, ArrayList<String>>();
        for (ArrayList<String> row : metadata.getAllArtifacts()) {
            rows.put(row.get(3), row);
        }
        if (rows.isEmpty()) {
            // No rows means the metadata is built from scratch; the finally clears the flag even
            // when the sync throws.
            creatingMetadata.add(projectPath);
        }
        try {
            List<List<String>> toAdd = new ArrayList<List<String>>();
            List<List<String>> toDelete = new ArrayList<List<String>>();
            List<List<String>> toUpdate = new ArrayList<List<String>>();
            // Each scanned entry is { type, name, path relative to the project, env }.
            for (String[] artifact : TFCProjectUtils.scanArtifacts(projectPath)) {
                Path file = Paths.get(projectPath, artifact[2]);
                String md5 = TFCProjectUtils.getMD5Hash(file);
                // Removing the row marks the file as seen, leaving only missing files for the
                // delete loop.
                ArrayList<String> row = rows.remove(artifact[2]);
                if (row == null) {
                    // DATASETS artifacts are stored without info.
                    String info = artifact[0].equals("DATASETS") ? null : TFCProjectUtils.getArtifactInfo(file, artifact[0]);
                    metadata.addArtifact(artifact[0], artifact[1], artifact[2], md5, TFCProjectUtils.getConflictType(file, null, true), artifact[3], info);
                    toAdd.add(Arrays.asList(artifact[0], artifact[1], artifact[2]));
                } else if (!Objects.equals(md5, row.get(4))) {
                    String conflictType = TFCProjectUtils.getConflictType(file, null, true);
                    metadata.updateFile(artifact[2], md5, conflictType);
                    // Each update entry is { conflict type, type, name, path }; adds are { type,
                    // name, path } and deletes { type, name }.
                    toUpdate.add(Arrays.asList(conflictType, row.get(1), row.get(2), artifact[2]));
                }
            }
            for (ArrayList<String> row : rows.values()) {
                metadata.deleteFile(row.get(3));
                toDelete.add(Arrays.asList(row.get(1), row.get(2)));
            }
            // The usage index is consulted only when something changed.
            if (!toAdd.isEmpty() || !toDelete.isEmpty() || !toUpdate.isEmpty()) {
                TFCProjectUsageUtils.verifyUsageMetadata(projectPath, toAdd, toDelete, toUpdate);
            }
        } finally {
            creatingMetadata.remove(projectPath);
        }
    }
}
