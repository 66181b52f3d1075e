/*
 * Reads and writes the FC_FILE_METADATA rows of one project through the shared
 * FlowchartsMetadataDB, with every statement scoped to projectPath. Selects go through the
 * inherited selectAs2DList, so a failing query gives an empty list. Writes return the text of
 * executeSQL, which is "" on success. Methods taking env add "AND ENV = ?" and its parameter only
 * when env is non-null, so a null env acts on the rows of every env. Besides the constructor, only
 * renameProject changes projectPath, and it does so only after its update succeeds.
 */
package in.co.torlevia.metadata;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import net.sf.torlevia.util.Utils;

/**
 * The file metadata of one flowchart project (table FC_FILE_METADATA): one row per artifact file.
 * Rows come as lists in the order PROJECTDIR, ARTIFACTTYPE, ARTIFACTNAME, FILEPATH, MD5,
 * CONFLICTTYPE, ENV, INFO. A null env matches the rows of every env.
 */
public class FlowchartsMetadata extends PersistenceUtils {
    private static final String COLUMNS = "PROJECTDIR, ARTIFACTTYPE, ARTIFACTNAME, FILEPATH, MD5, CONFLICTTYPE, ENV, INFO";
    private static final String SELECT = "SELECT " + COLUMNS + " FROM FC_FILE_METADATA WHERE PROJECTDIR = ?";

    /**
     * Normalized by Utils.makePathOSIndependent in the constructor and in renameProject, so every
     * statement compares PROJECTDIR with the same form of the path.
     */
    private String projectPath;

    /**
     * Throws when the database cannot be reached.
     */
    public FlowchartsMetadata(String projectPath) throws IOException {
        this.projectPath = Utils.makePathOSIndependent(projectPath);
        // Fails here with an IOException instead of later, where a broken database would only show
        // up as logged, empty selects.
        FlowchartsMetadataDB.getInstance().checkConnection();
    }

    private FlowchartsMetadataDB db() {
        return FlowchartsMetadataDB.getInstance();
    }

    public ArrayList<ArrayList<String>> getAllArtifacts() {
        // FlowchartsVisitor.syncMetadata keys these rows by column 3 (FILEPATH), so the order
        // matters only to other callers.
        return selectAs2DList(db(), SELECT + " ORDER BY ARTIFACTTYPE, ARTIFACTNAME, ENV", projectPath);
    }

    public ArrayList<ArrayList<String>> getMetadataForArtifact(String type, String name) {
        return selectAs2DList(db(), SELECT + " AND ARTIFACTTYPE = ? AND ARTIFACTNAME = ? ORDER BY ENV", projectPath, type, name);
    }

    public boolean checkIfArtifactExists(String type, String name) {
        // A failed select also gives false, because selectAs2DList returns an empty list.
        return !getMetadataForArtifact(type, name).isEmpty();
    }

    /**
     * The file of the artifact relative to the project, "" when there is none; without env the
     * file of the default env (or of no env) comes first.
     */
    public String getFilePathForArtifact(String type, String name, String env) {
        // The CASE sorts rows with a null or 'default' ENV as 0 and the rest as 1. With rows for
        // envs "qa" and "default" and env null, the "default" row comes first; with env "qa", only
        // that row is selected. The parameter array must have three or four entries to match the
        // placeholders.
        ArrayList<ArrayList<String>> rows = selectAs2DList(db(), SELECT + " AND ARTIFACTTYPE = ? AND ARTIFACTNAME = ?"
                + (env == null ? "" : " AND ENV = ?") + " ORDER BY CASE WHEN ENV IS NULL OR ENV = 'default' THEN 0 ELSE 1 END",
                env == null ? new Object[] { projectPath, type, name } : new Object[] { projectPath, type, name, env });
        // Index 3 is FILEPATH in the COLUMNS order.
        return rows.isEmpty() ? "" : rows.get(0).get(3);
    }

    /**
     * Adds the row of a file, replacing the row the file had.
     */
    public String addArtifact(String type, String name, String filePath, String md5, String conflictType, String env, String info) {
        // The merge key is (PROJECTDIR, FILEPATH), so a row for the same file is replaced whatever
        // its type, name or env.
        return db().executeSQL("MERGE INTO FC_FILE_METADATA (" + COLUMNS + ") KEY (PROJECTDIR, FILEPATH) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                projectPath, type, name, filePath, md5, conflictType, env, info);
    }

    public String updateArtifactConflictType(String type, String name, String conflictType, String md5, String env) {
        // With a null env, every env row of the artifact gets the same conflict type and MD5.
        return db().executeSQL("UPDATE FC_FILE_METADATA SET CONFLICTTYPE = ?, MD5 = ? WHERE PROJECTDIR = ? AND ARTIFACTTYPE = ? AND ARTIFACTNAME = ?"
                + (env == null ? "" : " AND ENV = ?"),
                env == null ? new Object[] { conflictType, md5, projectPath, type, name } : new Object[] { conflictType, md5, projectPath, type, name, env });
    }

    public String updateFile(String filePath, String md5, String conflictType) {
        // Matches the row by the same (PROJECTDIR, FILEPATH) pair that addArtifact merges on.
        return db().executeSQL("UPDATE FC_FILE_METADATA SET MD5 = ?, CONFLICTTYPE = ? WHERE PROJECTDIR = ? AND FILEPATH = ?", md5, conflictType,
                projectPath, filePath);
    }

    public String deleteArtifact(String type, String name, String env) {
        return db().executeSQL("DELETE FROM FC_FILE_METADATA WHERE PROJECTDIR = ? AND ARTIFACTTYPE = ? AND ARTIFACTNAME = ?"
                + (env == null ? "" : " AND ENV = ?"), env == null ? new Object[] { projectPath, type, name } : new Object[] { projectPath, type, name, env });
    }

    public String deleteFile(String filePath) {
        return db().executeSQL("DELETE FROM FC_FILE_METADATA WHERE PROJECTDIR = ? AND FILEPATH = ?", projectPath, filePath);
    }

    public String deleteProject() {
        return db().executeSQL("DELETE FROM FC_FILE_METADATA WHERE PROJECTDIR = ?", projectPath);
    }

    /**
     * The project folder was renamed to newName (same parent folder).
     */
    public String renameProject(String newName) {
        // For example, projectPath "/ws/flowcharts/old" with newName "new" gives
        // "/ws/flowcharts/new".
        String newPath = Utils.makePathOSIndependent(new File(new File(projectPath).getParentFile(), newName).getPath());
        String error = db().executeSQL("UPDATE FC_FILE_METADATA SET PROJECTDIR = ? WHERE PROJECTDIR = ?", newPath, projectPath);
        // projectPath is kept when the update failed, so later calls still address the rows that
        // exist.
        if (Utils.isBlankOrNull(error)) {
            projectPath = newPath;
        }
        return error;
    }

    public int getMergeConflictCount() {
        // Rows with a NULL CONFLICTTYPE are not counted, because <> gives unknown for NULL. After
        // a failed select the list is empty and get(0) throws IndexOutOfBoundsException.
        return Integer.parseInt(selectAs1DList(db(), "SELECT COUNT(*) FROM FC_FILE_METADATA WHERE PROJECTDIR = ? AND CONFLICTTYPE <> 'RESOLVED'",
                projectPath).get(0));
    }

    public int getMergeConflictCountByArtifactType(String type) {
        return Integer.parseInt(selectAs1DList(db(), "SELECT COUNT(*) FROM FC_FILE_METADATA WHERE PROJECTDIR = ? AND ARTIFACTTYPE = ?"
                + " AND CONFLICTTYPE <> 'RESOLVED'", projectPath, type).get(0));
    }
}
