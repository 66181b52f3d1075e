/*
 * Keeps a per-project table of which flowchart artifacts use which other artifacts, and offers
 * reads, inserts, deletes and renames over it. Every query is scoped by the normalized project
 * path held in the instance. All SQL is built as text, with values quoted through
 * SQLUtils.sqlString, and run against the FlowchartsMetadataDB singleton.
 * createUsageMetadataForProject fills the table once per project: it loads usage JSON through a
 * reflectively called helper and passes it to insertUsagesIntoDB, which turns each usage into a
 * positional row for the batched INSERT builder. The batch builders split work into chunks of at
 * most BATCH_SIZE entries, so setBatchSize must be called before any batched write it should
 * affect.
 */
package in.co.torlevia.metadata;

import in.co.torlevia.command.TFCProjectUtils;
import in.co.torlevia.datastore.SQLUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.sf.torlevia.util.Utils;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

/**
 * The selectAs1DList and selectAs2DList calls are inherited from PersistenceUtils and return query
 * results as lists of strings.
 */
public class FlowchartsUsageMetadata extends PersistenceUtils {
    private static Logger logger = Logger.getLogger(FlowchartsUsageMetadata.class.getName());

    /**
     * Column order here is the order the SELECTs return and the order FCUsageInfo(row) reads, so
     * it must stay aligned with the INSERT column list in getInsertMetadataRowsBatchedQuery.
     */
    private static final String ALL_COLUMNS_LIST = "PROJECTDIR, ARTIFACTTYPE, ARTIFACTNAME, USEDARTIFACTTYPE, USEDARTIFACTNAME, ACCESSORID, ACCESSORNAME, ATTRIBUTEID, ATTRIBUTE, NODEID, NODECONTENT, PATHINDEX, PATHNAME, STEPINDEX, STEPACTION, DATASETGROUP, DATALOOPNODEID, CALLBACKFUNCTION, CALLBACKKEYWORD";
    /**
     * Only the five identifying columns; getAllArtifactUsages selects just these, so the rows it
     * builds carry no accessor, attribute, node, path, step, dataset or callback values.
     */
    private static final String REQUIRED_COLUMNS_LIST = "PROJECTDIR, ARTIFACTTYPE, ARTIFACTNAME, USEDARTIFACTTYPE, USEDARTIFACTNAME";
    private static final String ACCESSOR_COLUMNS = "ACCESSORNAME, ACCESSORID";
    private static final String ATTRIBUTE_COLUMNS = "ATTRIBUTEID, ATTRIBUTE";
    private static final String NODE_COLUMNS = "NODEID, NODECONTENT";
    private static final String PATH_COLUMNS = "PATHINDEX, PATHNAME";
    private static final String DATASET_COLUMNS = "DATASETGROUP";
    private static final String STEP_COLUMNS = "STEPINDEX, STEPACTION";
    private static final String CALLBACK_COLUMNS = "CALLBACKFUNCTION, CALLBACKKEYWORD";
    private static final String TABLE_NAME = "FC_USAGE_METADATA";
    private static final String PROJECT_DIR_COL = "PROJECTDIR";
    private static final String ARTIFACT_TYPE_COL = "ARTIFACTTYPE";
    private static final String ARTIFACT_NAME_COL = "ARTIFACTNAME";
    private static final String USED_ARTIFACT_TYPE_COL = "USEDARTIFACTTYPE";
    private static final String USED_ARTIFACT_NAME_COL = "USEDARTIFACTNAME";

    /**
     * Maximum number of rows per generated INSERT statement and DELETE statements per generated
     * script; the default is 1000 and it is read each time a batch is built.
     */
    private int BATCH_SIZE = 1000;
    /**
     * Stored after makePathOSIndependent and used as the PROJECTDIR filter in every query, so rows
     * are only found under the same normalized form; it changes only through a successful
     * renameProject.
     */
    private String projectPath = null;

    public void setBatchSize(int batchSize) {
        BATCH_SIZE = batchSize;
    }

    /**
     * The singleton is fetched on every call rather than cached in a field.
     */
    private FlowchartsMetadataDB getDBInstance() {
        return FlowchartsMetadataDB.getInstance();
    }

    public FlowchartsUsageMetadata(String projectPath) {
        this.projectPath = Utils.makePathOSIndependent(projectPath);
    }

    /**
     * Returns false both when the count query yields no rows and when it yields "0", so any count
     * of one or more rows for this project path means the table is already populated.
     */
    public boolean checkIfMetadataExists() {
        String countQuery = "SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE " + PROJECT_DIR_COL + " = " + SQLUtils.sqlString(projectPath);
        List<String> counts = selectAs1DList(getDBInstance(), countQuery);
        return !(counts.isEmpty() || counts.get(0).equals("0"));
    }

    /**
     * Runs only when checkIfMetadataExists finds no rows for the instance path, so calling it
     * again after a successful fill does nothing. Any exception, including a failed path split, is
     * logged and printed but not rethrown, so the caller gets no signal that the fill failed.
     */
    public void createUsageMetadataForProject(String projectDir) {
        if (checkIfMetadataExists()) {
            return;
        }
        try {
            // Strips one trailing slash so the substring arithmetic below sees the same shape
            // either way.
            if (projectDir.endsWith("/")) {
                projectDir = projectDir.substring(0, projectDir.length() - 1);
            }
            // For "/a/flowchartsdata/p" this yields scriptDir "/a" and projectDirName "p"; if the
            // path has no "/flowchartsdata" segment, indexOf returns -1 and substring throws,
            // which the catch below logs.
            String scriptDir = projectDir.substring(0, projectDir.indexOf("/flowchartsdata"));
            String projectDirName = projectDir.substring(projectDir.indexOf("flowchartsdata/") + "flowchartsdata/".length());
            Class<?> usageHelperClass = Class.forName("com.testpaths.webapp.misc.UsageHelper");
            Class<?>[] argClasses = {String.class, String.class};
            Object[] argValues = {projectDirName, scriptDir};
            // The helper is invoked with the project name and script directory and must return a
            // JSON object keyed by artifact type, then by artifact name, mapping to arrays of
            // usage objects.
            String artifactUsagesJson = (String) Utils.invokeStaticMethod(usageHelperClass, "getUsagesForAllArtifacts", argClasses, argValues);
            insertUsagesIntoDB(artifactUsagesJson);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while creating usage metadata for [project]:" + projectPath +
                    " : " + e.getMessage() + "\n" + Utils.getStackTraceString(e));
            System.out.println("Exception while creating usage metadata for project: " + projectPath + "\nException: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Walks the parsed JSON three levels deep (type, then name, then usage array), converts each
     * usage into a positional DB row, and writes one batched insert per artifact type, so a type
     * with no usages issues no SQL.
     */
    private void insertUsagesIntoDB(String usagesJson) {
        NativeObject usages = (NativeObject) TFCProjectUtils.parseJSON(usagesJson);
        // Shared across all artifact types; it records every dataset name seen under "DATASETS" so
        // that its repeated self-usages can be dropped.
        Set<String> datasets = new HashSet<String>();
        for (Object oArtifactType : usages.keySet()) {
            List<List<String>> metadata = new ArrayList<List<String>>();
            String artifactType = Utils.castToString(oArtifactType);
            NativeObject artifactUsages = (NativeObject) usages.get(artifactType);
            for (Object oArtifactName : artifactUsages.keySet()) {
                String artifactName = Utils.castToString(oArtifactName);
                NativeArray usagesInArtifact = (NativeArray) artifactUsages.get(artifactName);
                for (Object nUsage : usagesInArtifact) {
                    NativeObject usage =((NativeObject)nUsage);
                    String usedArtifactType = Utils.castToString(usage.get("usedArtifactType"));
                    String usedArtifactName = Utils.castToString(usage.get("usedArtifactName"));
                    // A usage is dropped only when the dataset was already seen and the usage
                    // points to the same dataset. For dataset D with usages [D→D, D→X, D→D], the
                    // first self-usage and D→X are kept and the second self-usage is skipped. For
                    // [D→X, D→D], the self-usage is skipped, because D→X already marked D as seen.
                    if (artifactType.equals("DATASETS")) { // skip repeated self-usages of an already seen dataset
                        if (!datasets.contains(artifactName) || !(usedArtifactType.equals("DATASETS") && usedArtifactName.equals(artifactName))) {
                            datasets.add(artifactName);
                        } else {
                            continue;
                        }
                    }
                    FCUsageInfo usageInfo = new FCUsageInfo(projectPath, usage);
                    metadata.add(usageInfo.toDBRow());
                }
            }
            if (!metadata.isEmpty())
                insertMetadataRowsBatched(metadata);
        }
    }

    /**
     * Returns all batch errors joined with newlines; an empty result means executeBatched reported
     * no errors.
     */
    private String insertMetadataRowsBatched(List<List<String>> metadata) {
        List<String> queries = getInsertMetadataRowsBatchedQuery(metadata);
        List<String> errors = getDBInstance().executeBatched(queries);
        return String.join("\n", errors);
    }

    /**
     * Builds ceil(n / BATCH_SIZE) multi-row INSERT statements. For 2500 rows and a batch size of
     * 1000, it builds three statements covering rows 0–999, 1000–1999 and 2000–2499. An empty list
     * produces no statements.
     */
    private List<String> getInsertMetadataRowsBatchedQuery(List<List<String>> metadata) {
        long numRecords = metadata.size();
        List<String> queries = new ArrayList<String>();
        // Multiplying by 1.0 forces floating-point division so the ceiling counts a partial last
        // chunk; integer division would give 2 for 2500/1000 and lose the last 500 rows.
        for (int i = 0; i < (int) Math.ceil(numRecords / (BATCH_SIZE * 1.0)); i++) {
            boolean isFirst = true;
            StringBuilder sql = new StringBuilder("INSERT INTO " + TABLE_NAME + " ( PROJECTDIR, ARTIFACTTYPE, ARTIFACTNAME, " +
                    "USEDARTIFACTTYPE, USEDARTIFACTNAME, ACCESSORID, ACCESSORNAME, " +
                    "ATTRIBUTEID, ATTRIBUTE, NODEID, NODECONTENT, " +
                    "PATHINDEX, PATHNAME, STEPINDEX, STEPACTION, " +
                    "DATASETGROUP, DATALOOPNODEID, CALLBACKFUNCTION, CALLBACKKEYWORD ) VALUES\n");
            // Stops at whichever comes first: the end of this chunk or the end of the list.
            for (int j = BATCH_SIZE * i; j < BATCH_SIZE * (i + 1) && j < numRecords; j++) {
                List<String> rowData = metadata.get(j);
                // Commas go only between row tuples, so the statement stays valid for a chunk of
                // one row.
                if (!isFirst) {
                    sql.append(",\n ");
                }
                isFirst = false;
                sql.append("(");
                // Values are written by position against the fixed 19-column list above, so each
                // row from toDBRow must hold its values in exactly that order; a null element
                // becomes the SQL literal NULL rather than a quoted string.
                for (int k = 0; k < rowData.size(); k++) {
                    if (rowData.get(k) != null)
                        sql.append(SQLUtils.sqlString(rowData.get(k)));
                    else
                        sql.append("NULL");
                    if (k < rowData.size() - 1)
                        sql.append(", ");
                }
                sql.append(") ");
            }
            queries.add(sql.toString());
        }
        return queries;
    }

    /**
     * Returns a new empty list when the select yields null or no rows, so callers can iterate the
     * result without a null check.
     */
    public List<FCUsageInfo> getUsagesForProject() {
        String query = "SELECT " + ALL_COLUMNS_LIST + " FROM " + TABLE_NAME + " WHERE " + PROJECT_DIR_COL +
                " = " + SQLUtils.sqlString(projectPath);
        List<FCUsageInfo> usages = new ArrayList<FCUsageInfo>();
        ArrayList<ArrayList<String>> rows = selectAs2DList(getDBInstance(), query);
        if (rows == null || rows.isEmpty()) {
            return usages;
        } else {
            return rows.stream().map(row -> new FCUsageInfo(row)).collect(Collectors.toList());
        }
    }

    /**
     * Finds the usages made by the given artifact, matching on the using-side columns ARTIFACTTYPE
     * and ARTIFACTNAME.
     */
    public List<FCUsageInfo> getUsagesByArtifactTypeAndName(String artifactType, String artifactName) {
        String query = "SELECT " + ALL_COLUMNS_LIST + " FROM " + TABLE_NAME +
                " WHERE " + PROJECT_DIR_COL + " = " + SQLUtils.sqlString(projectPath) +
                " AND " + ARTIFACT_TYPE_COL + " = " + SQLUtils.sqlString(artifactType) +
                " AND " + ARTIFACT_NAME_COL + " = " + SQLUtils.sqlString(artifactName);
        List<FCUsageInfo> usages = new ArrayList<FCUsageInfo>();
        ArrayList<ArrayList<String>> rows = selectAs2DList(getDBInstance(), query);
        if (rows == null || rows.isEmpty()) {
            return usages;
        } else {
            return rows.stream().map(row -> new FCUsageInfo(row)).collect(Collectors.toList());
        }
    }

    /**
     * Finds the usages of the given artifact by others, matching on the used-side columns.
     */
    public List<FCUsageInfo> getUsagesByUsedArtifactTypeAndName(String usedArtifactType, String usedArtifactName) {
        String query = "SELECT " + ALL_COLUMNS_LIST + " FROM " + TABLE_NAME +
                " WHERE " + PROJECT_DIR_COL + " = " + SQLUtils.sqlString(projectPath) +
                " AND " + USED_ARTIFACT_TYPE_COL + " = " + SQLUtils.sqlString(usedArtifactType) +
                " AND " + USED_ARTIFACT_NAME_COL + " = " + SQLUtils.sqlString(usedArtifactName);
        List<FCUsageInfo> usages = new ArrayList<FCUsageInfo>();
        ArrayList<ArrayList<String>> rows = selectAs2DList(getDBInstance(), query);
        if (rows == null || rows.isEmpty()) {
            return usages;
        } else {
            return rows.stream().map(row -> new FCUsageInfo(row)).collect(Collectors.toList());
        }
    }

    /**
     * Inserts one row using toDBValues, which must supply a parenthesized value tuple in
     * ALL_COLUMNS_LIST order. The DB's error text is returned as is.
     */
    public String addUsage(FCUsageInfo usage) {
        String query = "INSERT INTO " + TABLE_NAME + " (" + ALL_COLUMNS_LIST + ") VALUES " + usage.toDBValues();
        return getDBInstance().executeSQL(query);
    }

    /**
     * Null or empty input returns "" without touching the DB; otherwise the rows go through the
     * same batched INSERT path as the initial fill.
     */
    public String addUsages(List<FCUsageInfo> usages) {
        if (usages == null || usages.isEmpty()) {
            return "";
        }
        return insertMetadataRowsBatched(usages.stream().map(FCUsageInfo::toDBRow).collect(Collectors.toList()));
    }

    public String removeUsagesForProject() {
        String query = "DELETE FROM " + TABLE_NAME + " WHERE " + PROJECT_DIR_COL + " = " + SQLUtils.sqlString(projectPath);
        return getDBInstance().executeSQL(query);
    }

    /**
     * Deletes every usage made by the artifact in this project, regardless of what it uses.
     */
    public String removeUsagesForArtifact(String artifactType, String artifactName) {
        String query = "DELETE FROM " + TABLE_NAME + " WHERE " + PROJECT_DIR_COL + " = " + SQLUtils.sqlString(projectPath) +
                " AND " + ARTIFACT_TYPE_COL + " = " + SQLUtils.sqlString(artifactType) +
                " AND " + ARTIFACT_NAME_COL + " = " + SQLUtils.sqlString(artifactName);
        return getDBInstance().executeSQL(query);
    }

    /**
     * Delete queries are queued before insert queries in one executeBatched call. This way, rows
     * re-added for an artifact are not removed by that artifact's own DELETE. Either list may be
     * null or empty, and that half is then left out.
     */
    public String removeAndAddUsagesForArtifactInBatch(List<Map<String, String>> artifactUsages, List<FCUsageInfo> usages) {
        List<String> queries = new ArrayList<>();
        if (artifactUsages != null && !artifactUsages.isEmpty()) {
            queries.addAll(getRemoveUsagesForArtifactInBatchQueries(artifactUsages));
        }
        if (usages != null && !usages.isEmpty()) {
            queries.addAll(getInsertMetadataRowsBatchedQuery(usages.stream().map(FCUsageInfo::toDBRow).collect(Collectors.toList())));
        }
        List<String> errors = getDBInstance().executeBatched(queries);
        return String.join("\n", errors);
    }

    /**
     * Each chunk of up to BATCH_SIZE artifacts becomes one string holding that many DELETE
     * statements, each ending in ";\n". Each map must use the keys "artifactType" and
     * "artifactName".
     */
    public List<String> getRemoveUsagesForArtifactInBatchQueries(List<Map<String, String>> artifactUsages) {
        long numRecords = artifactUsages.size();
        List<String> queries = new ArrayList<String>();
        for (int i = 0; i < (int) Math.ceil(numRecords / (BATCH_SIZE * 1.0)); i++) {
            StringBuilder sql = new StringBuilder();
            for (int j = BATCH_SIZE * i; j < BATCH_SIZE * (i + 1) && j < numRecords; j++) {
                Map<String, String> rowData = artifactUsages.get(j);
                String artifactType = rowData.get("artifactType");
                String artifactName = rowData.get("artifactName");
                sql.append("DELETE FROM ").append(TABLE_NAME).append(" WHERE ").append(PROJECT_DIR_COL)
                        .append(" = ").append(SQLUtils.sqlString(projectPath))
                        .append(" AND ").append(ARTIFACT_TYPE_COL)
                        .append(" = ").append(SQLUtils.sqlString(artifactType))
                        .append(" AND ").append(ARTIFACT_NAME_COL)
                        .append(" = ").append(SQLUtils.sqlString(artifactName)).append(";\n");
            }
            queries.add(sql.toString());
        }
        return queries;
    }

    /**
     * Narrows the artifact delete by accessor and attribute only when those arguments are
     * non-null; passing both as null deletes the same rows as the two-argument overload.
     */
    public String removeUsagesForArtifact(String artifactType, String artifactName, String attributeId, String accessorId) {
        String query = "DELETE FROM " + TABLE_NAME + " WHERE " + PROJECT_DIR_COL + " = " + SQLUtils.sqlString(projectPath) +
                " AND " + ARTIFACT_TYPE_COL + " = " + SQLUtils.sqlString(artifactType) +
                " AND " + ARTIFACT_NAME_COL + " = " + SQLUtils.sqlString(artifactName);
        if (accessorId != null) {
            query += " AND ACCESSORID = " + SQLUtils.sqlString(accessorId);
        }
        if (attributeId != null) {
            query += " AND ATTRIBUTEID = " + SQLUtils.sqlString(attributeId);
        }
        return getDBInstance().executeSQL(query);
    }

    /**
     * Matches on the five identifying columns plus every optional field that is non-null on the
     * usage. A null field acts as a wildcard, so a sparsely filled FCUsageInfo can remove several
     * rows at once.
     */
    public String removeUsage(FCUsageInfo usage) {
        String query = "DELETE FROM " + TABLE_NAME + " WHERE " + PROJECT_DIR_COL +
                " = " + SQLUtils.sqlString(projectPath) + " AND " + ARTIFACT_TYPE_COL + " = " + SQLUtils.sqlString(usage.getArtifactType()) +
                " AND " + ARTIFACT_NAME_COL + " = " + SQLUtils.sqlString(usage.getArtifactName()) +
                " AND " + USED_ARTIFACT_TYPE_COL + " = " + SQLUtils.sqlString(usage.getUsedArtifactType()) +
                " AND " + USED_ARTIFACT_NAME_COL + " = " + SQLUtils.sqlString(usage.getUsedArtifactName());
        if (usage.getAccessorId() != null) query += " AND ACCESSORID = " + SQLUtils.sqlString(usage.getAccessorId());
        if (usage.getAccessorName() != null) query += " AND ACCESSORNAME = " + SQLUtils.sqlString(usage.getAccessorName());
        if (usage.getAttributeId() != null) query += " AND ATTRIBUTEID = " + SQLUtils.sqlString(usage.getAttributeId());
        if (usage.getAttribute() != null) query += " AND ATTRIBUTE = " + SQLUtils.sqlString(usage.getAttribute());
        if (usage.getNodeId() != null) query += " AND NODEID = " + SQLUtils.sqlString(usage.getNodeId());
        if (usage.getNodeContent() != null) query += " AND NODECONTENT = " + SQLUtils.sqlString(usage.getNodeContent());
        if (usage.getPathIndex() != null) query += " AND PATHINDEX = " + SQLUtils.sqlString(usage.getPathIndex());
        if (usage.getPathName() != null) query += " AND PATHNAME = " + SQLUtils.sqlString(usage.getPathName());
        if (usage.getStepIndex() != null) query += " AND STEPINDEX = " + SQLUtils.sqlString(usage.getStepIndex());
        if (usage.getStepAction() != null) query += " AND STEPACTION = " + SQLUtils.sqlString(usage.getStepAction());
        if (usage.getDatasetGroup() != null) query += " AND DATASETGROUP  = " + SQLUtils.sqlString(usage.getDatasetGroup());
        if (usage.getCallbackFunction() != null) query += " AND CALLBACKFUNCTION = " + SQLUtils.sqlString(usage.getCallbackFunction());
        if (usage.getCallbackKeyword() != null) query += " AND CALLBACKKEYWORD = " + SQLUtils.sqlString(usage.getCallbackKeyword());
        return getDBInstance().executeSQL(query);
    }

    /**
     * Selects usages that point at the given artifact, keyed by the used-side columns. Unlike the
     * getUsagesBy methods, it maps the select result directly without a null check.
     */
    public List<FCUsageInfo> getArtifactUsages(String artifactType, String artifactName) {
        String query = "SELECT " + ALL_COLUMNS_LIST + " FROM " + TABLE_NAME +
                " WHERE " + PROJECT_DIR_COL + " = " + SQLUtils.sqlString(projectPath) +
                " AND " + USED_ARTIFACT_TYPE_COL + " = " + SQLUtils.sqlString(artifactType) +
                " AND " + USED_ARTIFACT_NAME_COL + " = " + SQLUtils.sqlString(artifactName);
        ArrayList<ArrayList<String>> rows = selectAs2DList(getDBInstance(), query);
        return rows.stream().map(row -> new FCUsageInfo(row)).collect(Collectors.toList());
    }

    /**
     * Further restricts the used-artifact lookup to rows whose DATASETGROUP equals the given
     * dataset.
     */
    public List<FCUsageInfo> getDatasetUsages(String artifactType, String artifactName, String dataset) {
        String query = "SELECT " + ALL_COLUMNS_LIST + " FROM " + TABLE_NAME +
                " WHERE " + PROJECT_DIR_COL + " = " + SQLUtils.sqlString(projectPath) +
                " AND " + USED_ARTIFACT_TYPE_COL + " = " + SQLUtils.sqlString(artifactType) +
                " AND " + USED_ARTIFACT_NAME_COL + " = " + SQLUtils.sqlString(artifactName) +
                " AND " + DATASET_COLUMNS + " = " + SQLUtils.sqlString(dataset);
        ArrayList<ArrayList<String>> rows = selectAs2DList(getDBInstance(), query);
        return rows.stream().map(row -> new FCUsageInfo(row)).collect(Collectors.toList());
    }

    /**
     * ACCESSORID is always compared, even when accessorId is null; attributeId narrows the result
     * only when it is non-null.
     */
    public List<FCUsageInfo> getAccessorUsages(String artifactType, String artifactName, String attributeId, String accessorId) {
        String query = "SELECT " + ALL_COLUMNS_LIST + " FROM " + TABLE_NAME +
                " WHERE " + PROJECT_DIR_COL + " = " + SQLUtils.sqlString(projectPath) +
                " AND " + USED_ARTIFACT_TYPE_COL + " = " + SQLUtils.sqlString(artifactType) +
                " AND " + USED_ARTIFACT_NAME_COL + " = " + SQLUtils.sqlString(artifactName) +
                " AND ACCESSORID = " + SQLUtils.sqlString(accessorId);
        if (attributeId != null) {
            query += " AND ATTRIBUTEID = " + SQLUtils.sqlString(attributeId);
        }
        ArrayList<ArrayList<String>> rows = selectAs2DList(getDBInstance(), query);
        return rows.stream().map(row -> new FCUsageInfo(row)).collect(Collectors.toList());
    }

    public List<FCUsageInfo> getAttributeUsages(String artifactType, String artifactName, String attributeId, String attributeName) {
        String query = "SELECT " + ALL_COLUMNS_LIST + " FROM " + TABLE_NAME +
                " WHERE " + PROJECT_DIR_COL + " = " + SQLUtils.sqlString(projectPath) +
                " AND " + USED_ARTIFACT_TYPE_COL + " = " + SQLUtils.sqlString(artifactType) +
                " AND " + USED_ARTIFACT_NAME_COL + " = " + SQLUtils.sqlString(artifactName);
        if (attributeId != null) {
            query += " AND ATTRIBUTEID = " + SQLUtils.sqlString(attributeId);
        }
        if (attributeName != null) {
            // A row with no ATTRIBUTE still matches a named attribute, so rows stored without an
            // attribute name are returned for any name.
            query += " AND (ATTRIBUTE IS NULL OR ATTRIBUTE = " + SQLUtils.sqlString(attributeName) + ")";
        }
        ArrayList<ArrayList<String>> rows = selectAs2DList(getDBInstance(), query);
        return rows.stream().map(row -> new FCUsageInfo(row)).collect(Collectors.toList());
    }

    /**
     * The in-memory path is switched only when the UPDATE reports a blank or null error. After a
     * failed rename, the instance keeps querying the rows still stored under the old path.
     */
    public String renameProject(String updatedProjectDir) {
        String query = "UPDATE " + TABLE_NAME + " SET " + PROJECT_DIR_COL + " = " + SQLUtils.sqlString(Utils.makePathOSIndependent(updatedProjectDir)) +
                " WHERE " + PROJECT_DIR_COL + " = " + SQLUtils.sqlString(projectPath);
        String error = getDBInstance().executeSQL(query);
        if (Utils.isBlankOrNull(error)) {
            projectPath = Utils.makePathOSIndependent(updatedProjectDir);
        }
        return error;
    }

    public List<FCUsageInfo> getAllArtifactUsages() {
        String query = "SELECT " + REQUIRED_COLUMNS_LIST + " FROM " + TABLE_NAME +
                " WHERE " + PROJECT_DIR_COL + " = " + SQLUtils.sqlString(projectPath);
        ArrayList<ArrayList<String>> rows = selectAs2DList(getDBInstance(), query);
        return rows.stream().map(row -> new FCUsageInfo(row)).collect(Collectors.toList());
    }

    /**
     * The artifact is renamed in two UPDATEs: once where it is the user (ARTIFACTNAME) and once
     * where it is used (USEDARTIFACTNAME). Both run even if the first reports an error.
     */
    public String renameArtifact(String artifactType, String artifactName, String updatedName) {
        String query = "UPDATE " + TABLE_NAME + " SET " + ARTIFACT_NAME_COL + " = " + SQLUtils.sqlString(updatedName) +
                " WHERE " + PROJECT_DIR_COL + " = " + SQLUtils.sqlString(projectPath) +
                " AND " + ARTIFACT_TYPE_COL + " = " + SQLUtils.sqlString(artifactType) +
                " AND " + ARTIFACT_NAME_COL + " = " + SQLUtils.sqlString(artifactName);
        String error1 = getDBInstance().executeSQL(query);
        query = "UPDATE " + TABLE_NAME + " SET " + USED_ARTIFACT_NAME_COL + " = " + SQLUtils.sqlString(updatedName) +
                " WHERE " + PROJECT_DIR_COL + " = " + SQLUtils.sqlString(projectPath) +
                " AND " + USED_ARTIFACT_TYPE_COL + " = " + SQLUtils.sqlString(artifactType) +
                " AND " + USED_ARTIFACT_NAME_COL + " = " + SQLUtils.sqlString(artifactName);
        String error2 = getDBInstance().executeSQL(query);
        // Both error strings are joined and trimmed, so two empty results give "".
        return (error1 + "\n" + error2).trim();
    }

    /**
     * This is the delete-only half of removeAndAddUsagesForArtifactInBatch; a null or empty list
     * still calls executeBatched, with no queries.
     */
    public String removeUsagesForArtifactInBatch(List<Map<String, String>> artifacts) {
        List<String> queries = new ArrayList<>();
        if (artifacts != null && !artifacts.isEmpty()) {
            queries.addAll(getRemoveUsagesForArtifactInBatchQueries(artifacts));
        }
        List<String> errors = getDBInstance().executeBatched(queries);
        return String.join("\n", errors);
    }

}
