/*
 * Keeps a per-project store of artifact usage records in step with usage data sent as JSON text,
 * and answers usage queries as JSON strings or as messages that begin with "failure:". A shared
 * concurrent set of project directories marks projects whose store is being built or rebuilt. Most
 * public methods refuse with a wait message while their project is in that set, and the methods
 * that build the store add the directory first and remove it in a finally block. Sync methods
 * parse JSON through parseJSON into Rhino NativeArray and NativeObject values and turn each entry
 * into an FCUsageInfo. They skip repeated dataset self-usages, then remove old records before
 * adding new ones. Query methods create the store when it is absent, then map results through
 * FCUsageInfo.toMap and serialize them.
 */
package in.co.torlevia.command;

import in.co.torlevia.metadata.FCUsageInfo;
import in.co.torlevia.metadata.FlowchartsUsageMetadata;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.sf.torlevia.util.Utils;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

/**
 * Every member is static; parseJSON, ARTIFACT_NAMES and metadataUpdatesLogger are not declared in
 * this class and are reached through TFCProjectUtils.
 */
public class TFCProjectUsageUtils extends TFCProjectUtils {
    private static final Logger logger = Logger.getLogger(TFCProjectUsageUtils.class.getName());
    /**
     * Directories whose store is being built; add returning false is the busy test. Keys are the
     * exact strings callers pass, so "proj" and "proj/" count as different projects.
     */
    private static final ConcurrentSkipListSet<String> usagesUpdatingSet = new ConcurrentSkipListSet<>();

    /**
     * Returns true only when this call built the store. It returns false both when the store
     * already exists and when another caller holds the directory in the set.
     */
    private static boolean createUsageMetadataForProjectIfRequired(FlowchartsUsageMetadata usageMetadata, String projectDir) {
        // The && short-circuits, so the directory is claimed only when the store is missing;
        // claiming it first would leave an existing project in the set with nothing to remove it.
        if (!usageMetadata.checkIfMetadataExists() && usagesUpdatingSet.add(projectDir)) {
            try {
                usageMetadata.createUsageMetadataForProject(projectDir);
            } finally {
                // Released in finally so a failed build does not leave the project refused by
                // every other method.
                usagesUpdatingSet.remove(projectDir);
            }
            return true;
        }
        return false;
    }

    /**
     * Answers the strings "true" or "false" rather than a boolean; a missing directory is reported
     * before the busy check.
     */
    public static String checkUsageMetadata(String projectDir) {
        if (!Paths.get(projectDir).toFile().exists()) {
            logger.warning("Project does not exist : " + projectDir);
            return "failure: Project directory does not exist.";
        }
        if (usagesUpdatingSet.contains(projectDir))
            return "failure: Updating usage metadata. Please wait for a while...";
        FlowchartsUsageMetadata usageMetadata = new FlowchartsUsageMetadata(projectDir);
        if (usageMetadata.checkIfMetadataExists())
            return "true";
        return "false";
    }

    /**
     * Replaces the usages of one artifact with the usages in the JSON array. When the store had to
     * be built here, it answers "success" without reading usagesJson.
     */
    public static String syncUsages(String projectDir, String artifactType, String artifactName,
                                    String usagesJson) {
        if (usagesUpdatingSet.contains(projectDir))
            return "failure: Updating usage metadata. Please wait for a while...";
        FlowchartsUsageMetadata metadata = new FlowchartsUsageMetadata(projectDir);
        if (createUsageMetadataForProjectIfRequired(metadata, projectDir)) {
            return "success";
        }
        // Existing usages for this artifact are removed only after the JSON is parsed, so a parse
        // or cast failure below leaves them as they were.
        NativeArray nUsages = (NativeArray) parseJSON(usagesJson);
        // Dataset names seen so far in this call; used to drop self-usages after a dataset's first
        // entry.
        List<FCUsageInfo> usages = new ArrayList<>();
        Set<String> datasets = new HashSet<>();
        // Example: entries D1 uses X, then D1 uses D1. The first adds D1 to datasets and is kept;
        // the second finds D1 already there, with usedArtifactType DATASETS and usedArtifactName
        // D1, so it is skipped. Had the self-usage come first, it would be kept.
        for (Object usageObj : nUsages) {
            NativeObject nUsage = (NativeObject) usageObj;
            // Built before the dataset check, so skipped entries are also passed to FCUsageInfo.
            FCUsageInfo usageInfo = new FCUsageInfo(projectDir, nUsage);
            //check if the usageInfo contains data set
            //Note: to avoid added duplicate usages
            if ("DATASETS".equals(nUsage.get("artifactType"))) {
                //if dataset already added into datasets list
                if (datasets.contains(((String) nUsage.get("artifactName")))) {
                    String usedArtifactType = (String) nUsage.get("usedArtifactType");
                    String usedArtifactName = (String) nUsage.get("usedArtifactName");
                    //if the dataset uses itself, we ignore this usage
                    if (datasets.contains(((String) nUsage.get("artifactName"))) && "DATASETS".equals(usedArtifactType) && usedArtifactName.equals(nUsage.get("artifactName"))) {
                        continue;
                    }
                } else {
                    datasets.add(((String) nUsage.get("artifactName")));
                }
            }
            // Reached for every non-dataset entry and for each dataset entry that was not skipped.
            usages.add(usageInfo);
        }

        // The old records are already gone by the time addUsages reports an error.
        metadata.removeUsagesForArtifact(artifactType, artifactName);
        String error = metadata.addUsages(usages);
        // addUsages signals success with a blank or null string; anything else is the error text.
        if (!Utils.isBlankOrNull(error)) {
            return "failure: Error while adding usages: \n" + error;
        }
        return "success";
    }

    /**
     * Each array element names an artifact and carries its usages in usagesData, which is itself a
     * JSON string and is parsed a second time. All artifacts and usages go to the store in one
     * batch call.
     */
    public static String syncMultipleUsages(String projectDir, String usagesJson) {
        if (usagesUpdatingSet.contains(projectDir))
            return "failure: Updating usage metadata. Please wait for a while...";
        FlowchartsUsageMetadata metadata = new FlowchartsUsageMetadata(projectDir);
        if (createUsageMetadataForProjectIfRequired(metadata, projectDir)) {
            return "success";
        }
        NativeArray nUsages = (NativeArray) parseJSON(usagesJson);
        List<FCUsageInfo> usages = new ArrayList<>();
        // Every outer entry is listed, even one whose usagesData is an empty array, so the batch
        // call receives it alongside the collected usages.
        List<Map<String, String>> artifactList = new ArrayList<>();
        // Shared across all outer entries, so a self-usage is dropped even when the dataset's
        // first entry came from a different artifact.
        Set<String> datasets = new HashSet<>();
        Map<String, Integer> usagesCount = new HashMap<>();
        for (Object usageObj : nUsages) {
            NativeObject usageObjNative = (NativeObject) usageObj;
            String artifactType = (String) usageObjNative.get("artifactType");
            String artifactName = (String) usageObjNative.get("artifactName");
            String usagesDataStr = (String) usageObjNative.get("usagesData");
            NativeArray usagesData = (NativeArray) parseJSON(usagesDataStr);
            Map<String, String> artifactData = new HashMap<>();
            artifactData.put("artifactType", artifactType);
            artifactData.put("artifactName", artifactName);
            artifactList.add(artifactData);
            for (Object obj : usagesData) {
                NativeObject nUsage = (NativeObject) obj;
                FCUsageInfo usageInfo = new FCUsageInfo(projectDir, nUsage);
                // Type and name come from each inner usage, not from the outer artifact entry.
                String type = nUsage.get("artifactType").toString();
                String name = nUsage.get("artifactName").toString();
                //check if the usageInfo contains data set
                //Note: to avoid added duplicate usages
                if ("DATASETS".equals(type)) {
                    //if dataset already added into datasets list
                    if (datasets.contains(name)) {
                        String usedArtifactType = (String) nUsage.get("usedArtifactType");
                        String usedArtifactName = (String) nUsage.get("usedArtifactName");
                        //if the dataset uses itself, we ignore this usage
                        if (datasets.contains(name) && "DATASETS".equals(usedArtifactType) && usedArtifactName.equals(name)) {
                            continue;
                        }
                    } else {
                        datasets.add(name);
                    }
                }
                // Counts only kept usages, because the skip above happens before this line.
                usagesCount.put(type, usagesCount.getOrDefault(type, 0) + 1);
                usages.add(usageInfo);
            }
        }
        // Removal and insertion for all listed artifacts go through this single call.
        String error = metadata.removeAndAddUsagesForArtifactInBatch(artifactList, usages);
        if (!Utils.isBlankOrNull(error)) {
            return "failure: Error while adding usages: \n" + error;
        }
        return "success";
    }

    /**
     * isUpdate selects per-artifact replacement; otherwise the whole project is wiped and reloaded
     * while the directory is held in the busy set.
     */
    public static String syncAllUsages(String projectDir, String usagesJson, boolean isUpdate) {
        if (usagesUpdatingSet.contains(projectDir))
            return "failure: Updating usage metadata. Please wait for a while...";
        long startTime = new Date().getTime();
        String error;
        // The update path never claims the directory, so other calls on the same project are not
        // refused while it runs.
        if (isUpdate) {
            error = updateUsageMetadata(projectDir, usagesJson);
        } else {
            // add repeats the busy test atomically, closing the gap left since contains was
            // checked; if another caller claimed the directory in between, this call is refused.
            if (!usagesUpdatingSet.add(projectDir))
                return "failure: Updating usage metadata. Please wait for a while...";
            try {
                error = syncUsageMetadata(projectDir, usagesJson);
            } finally {
                usagesUpdatingSet.remove(projectDir);
            }
        }
        // Elapsed wall-clock milliseconds, e.g. a start of 1000 and an end of 1450 log 450 ms.
        long endTime = new Date().getTime();
        logger.fine("Finished adding usages into DB. Time taken: " + (endTime - startTime) + " ms");
        if (!Utils.isBlankOrNull(error)) {
            return "failure: Error while adding usages: \n" + error;
        }
        return "success";
    }

    /**
     * Full sync: wipes every usage of the project, then inserts everything in the JSON. The JSON
     * maps artifact type to artifact name to an array of usages. Returns the insert error, blank
     * on success.
     */
    private static String syncUsageMetadata(String projectDir, String allUsagesJson) {
        FlowchartsUsageMetadata metadata = new FlowchartsUsageMetadata(projectDir);
        Set<String> datasets = new HashSet<>();
        // Shape example: {"DATASETS":{"D1":[...]}}. Here the dataset rule uses the outer name key,
        // not the artifactName inside each usage.
        NativeObject nAllUsages = (NativeObject) parseJSON(allUsagesJson);
        List<FCUsageInfo> usages = new ArrayList<>();
        for (Object typeKey : nAllUsages.keySet()) {
            NativeObject typeUsages = (NativeObject) nAllUsages.get(typeKey);
            for (Object nameKey : typeUsages.keySet()) {
                NativeArray nUsages = (NativeArray) typeUsages.get(nameKey);
                for (Object nUsage : nUsages) {
                    FCUsageInfo usageInfo = new FCUsageInfo(projectDir, (NativeObject) nUsage);
                    //check if the usageInfo contains data set
                    //Note: to avoid added duplicate usages
                    if ("DATASETS".equals(typeKey)) {
                        //if dataset already added into datasets list
                        if (datasets.contains(((String) nameKey))) {
                            String usedArtifactType = (String) ((NativeObject) nUsage).get("usedArtifactType");
                            String usedArtifactName = (String) ((NativeObject) nUsage).get("usedArtifactName");
                            //if the dataset uses itself, we ignore this usage
                            if (datasets.contains(((String) nameKey)) && usedArtifactType.equals("DATASETS") && usedArtifactName.equals(((String) nameKey))) {
                                continue;
                            }
                        } else {
                            datasets.add((String) nameKey);
                        }
                    }
                    usages.add(usageInfo);
                }
            }
        }
        //delete existing usages once the JSON is read, before start adding
        metadata.removeUsagesForProject();
        //do the actual insertion here
        if (usages.isEmpty())
            return "";

        // Reached only when at least one usage survived. An empty object, or only empty arrays,
        // returns "" above after the project has already been wiped.
        logger.info("Adding all usages into usages DB for project: <" + projectDir + ">");
        logger.info("Inserting usages: " + usages.size() + " records");
        return metadata.addUsages(usages);

    }

    /**
     * Replaces usages per artifact; an artifact given an empty array loses its usages. Returns the
     * insert errors, blank on success.
     */
    private static String updateUsageMetadata(String projectDir, String updatedUsagesJson) {
        FlowchartsUsageMetadata metadata = new FlowchartsUsageMetadata(projectDir);
        // Errors from every artifact are concatenated; the result is blank only when each
        // addUsages call returned an empty string.
        String errors = "";
        NativeObject nUpdatedUsages = (NativeObject) parseJSON(updatedUsagesJson);
        for (Object typeKey : nUpdatedUsages.keySet()) {
            String artifactType = (String) typeKey;
            NativeObject typeUsages = (NativeObject) nUpdatedUsages.get(typeKey);
            for (Object nameKey : typeUsages.keySet()) {
                // A fresh list per artifact, so each add carries only that artifact's usages. No
                // dataset self-usage filtering is done on this path.
                List<FCUsageInfo> usages = new ArrayList<>();
                String artifactName = (String) nameKey;
                NativeArray nUsages = (NativeArray) typeUsages.get(nameKey);
                for (Object nUsage : nUsages) {
                    usages.add(new FCUsageInfo(projectDir, (NativeObject) nUsage));
                }
                //first remove existing
                metadata.removeUsagesForArtifact(artifactType, artifactName);
                //add new
                errors += metadata.addUsages(usages);
            }
        }
        return errors;
    }

    /**
     * Same query pattern as the other getters: busy check, build the store when absent, query,
     * serialize.
     */
    public static String getDatasetUsages(String projectDir, String artifactType, String artifactName, String datasetName) {
        if (usagesUpdatingSet.contains(projectDir))
            return "failure: Updating usage metadata. Please wait for a while...";
        FlowchartsUsageMetadata metadata = new FlowchartsUsageMetadata(projectDir);
        // The build result is not needed; the query runs against whatever store now exists.
        createUsageMetadataForProjectIfRequired(metadata, projectDir);
        List<FCUsageInfo> usages = metadata.getDatasetUsages(artifactType, artifactName, datasetName);
        // An empty result answers the literal "[]" without calling the serializer.
        if (!usages.isEmpty()) {
            return Utils.toJSON(usages.stream().map(FCUsageInfo::toMap).collect(Collectors.toList()));
        }
        return "[]";
    }

    /**
     * Lists the usages recorded for one artifact, as a JSON array.
     */
    public static String getArtifactUsages(String projectDir, String artifactType, String artifactName) {
        if (usagesUpdatingSet.contains(projectDir))
            return "failure: Updating usage metadata. Please wait for a while...";
        FlowchartsUsageMetadata metadata = new FlowchartsUsageMetadata(projectDir);
        createUsageMetadataForProjectIfRequired(metadata, projectDir);
        List<FCUsageInfo> usages = metadata.getArtifactUsages(artifactType, artifactName);
        if (!usages.isEmpty()) {
            return Utils.toJSON(usages.stream().map(FCUsageInfo::toMap).collect(Collectors.toList()));
        }
        return "[]";
    }

    /**
     * Lists usages of one attribute, identified by both its id and its name.
     */
    public static String getAttributeUsages(String projectDir, String artifactType, String artifactName, String attrId, String attrName) {
        if (usagesUpdatingSet.contains(projectDir))
            return "failure: Updating usage metadata. Please wait for a while...";
        FlowchartsUsageMetadata metadata = new FlowchartsUsageMetadata(projectDir);
        createUsageMetadataForProjectIfRequired(metadata, projectDir);
        List<FCUsageInfo> usages = metadata.getAttributeUsages(artifactType, artifactName, attrId, attrName);
        if (!usages.isEmpty()) {
            return Utils.toJSON(usages.stream().map(FCUsageInfo::toMap).collect(Collectors.toList()));
        }
        return "[]";
    }

    /**
     * A screen accessor has no attribute, so null is passed as attrId.
     */
    public static String getScreenAccessorUsages(String projectDir, String artifactType, String artifactName, String accId) {
        return getAccessorUsages(projectDir, artifactType, artifactName, null, accId);
    }

    /**
     * Forwards unchanged; only the screen variant fixes attrId to null.
     */
    public static String getEntityAccessorUsages(String projectDir, String artifactType, String artifactName, String attrId, String accId) {
        return getAccessorUsages(projectDir, artifactType, artifactName, attrId, accId);
    }

    /**
     * attrId may be null, as passed by the screen variant; it is handed to the store unchanged.
     */
    public static String getAccessorUsages(String projectDir, String artifactType, String artifactName, String attrId, String accId) {
        if (usagesUpdatingSet.contains(projectDir))
            return "failure: Updating usage metadata. Please wait for a while...";
        FlowchartsUsageMetadata metadata = new FlowchartsUsageMetadata(projectDir);
        createUsageMetadataForProjectIfRequired(metadata, projectDir);
        List<FCUsageInfo> usages = metadata.getAccessorUsages(artifactType, artifactName, attrId, accId);
        if (!usages.isEmpty()) {
            return Utils.toJSON(usages.stream().map(FCUsageInfo::toMap).collect(Collectors.toList()));
        }
        return "[]";
    }

    /**
     * Neither the busy set nor the directory's existence is checked. Once both paths are
     * non-blank, the answer is always "success".
     */
    public static String renameProject(String projectDir, String updatedProjectDir) {
        if (Utils.isBlankOrNull(projectDir) || Utils.isBlankOrNull(updatedProjectDir)) {
            return "failure: Invalid parameters";
        }
        FlowchartsUsageMetadata metadata = new FlowchartsUsageMetadata(projectDir);
        metadata.renameProject(updatedProjectDir);
        return "success";
    }

    /**
     * The type is upper-cased before validation, so "datasets" is accepted as "DATASETS". This
     * method does not consult the busy set.
     */
    public static String renameArtifact(String projectDir, String artifactType, String artifactName, String updatedName) {
        if (projectDir == null || artifactName == null || artifactType == null || updatedName == null) {
            return "failure: Invalid parameters";
        }
        artifactType = artifactType.toUpperCase();
        if (!ARTIFACT_NAMES.contains(artifactType)) {
            return "failure: invalid artifact type for update: " + artifactType;
        }
        FlowchartsUsageMetadata metadata = new FlowchartsUsageMetadata(projectDir);
        String error = metadata.renameArtifact(artifactType, artifactName, updatedName);
        if (Utils.isBlankOrNull(error)) {
            return "success";
        } else {
            return "failure: Error while renaming artifact usages " + artifactName + "[" + artifactType + "] to " + updatedName + ": \n" + error;
        }
    }

    /**
     * attributeId and accessorId may be null and are passed through to the store. The
     * invalid-parameter reply starts with "Error:", not "failure:".
     */
    public static String removeArtifactUsages(String projectDir, String artifactType, String artifactName, String attributeId, String accessorId) {
        if (projectDir == null || artifactName == null || artifactType == null) {
            return "Error: invalid parameters";
        }
        if (usagesUpdatingSet.contains(projectDir))
            return "failure: Updating usage metadata. Please wait for a while...";
        FlowchartsUsageMetadata metadata = new FlowchartsUsageMetadata(projectDir);
        String error = metadata.removeUsagesForArtifact(artifactType, artifactName, attributeId, accessorId);
        if (Utils.isBlankOrNull(error)) {
            return "success";
        } else {
            return "failure: Error while deleting artifact usages " + artifactName + "[" + artifactType + "]: \n" + error;
        }
    }

    /**
     * Deletes every usage record of the project, answering "success" when the store returns a
     * blank error.
     */
    public static String removeProjectUsages(String projectDir) {
        if (projectDir == null) {
            return "Error: invalid parameters";
        }
        if (usagesUpdatingSet.contains(projectDir))
            return "failure: Updating usage metadata. Please wait for a while...";
        FlowchartsUsageMetadata metadata = new FlowchartsUsageMetadata(projectDir);
        String error = metadata.removeUsagesForProject();
        if (Utils.isBlankOrNull(error)) {
            return "success";
        } else {
            return "failure: Error while deleting project usages " + projectDir + ": \n" + error;
        }
    }

    /**
     * Returns the store's raw rename result, blank on success, instead of the word "success". The
     * type is not upper-cased here, unlike in renameArtifact.
     */
    public static String updateArtifactUsages(String projectDir, String artifactType, String artifactName, String updatedName) {
        if (projectDir == null || artifactName == null || artifactType == null || updatedName == null) {
            return "Error: invalid parameters";
        }
        if (usagesUpdatingSet.contains(projectDir))
            return "failure: Updating usage metadata. Please wait for a while...";
        // A copy, so removing by index below leaves ARTIFACT_NAMES intact. Example: [A, B, C]
        // becomes [A, B, PROJECT]; an empty list would make size()-1 equal -1 and throw.
        List<String> artifactTypes = new ArrayList<>(ARTIFACT_NAMES);
        artifactTypes.remove(artifactTypes.size() - 1);
        artifactTypes.add("PROJECT");
        if (!artifactTypes.contains(artifactType)) {
            return "Error: invalid artifact type for update";
        }
        FlowchartsUsageMetadata metadata = new FlowchartsUsageMetadata(projectDir);
        return metadata.renameArtifact(artifactType, artifactName, updatedName);
    }

    /**
     * Claims the directory before anything else, so it fails while any other build or full sync
     * holds it. It then wipes the project's usages and rebuilds them from the project itself.
     */
    public static String refreshUsageMetadata(String projectDir) {
        if (!usagesUpdatingSet.add(projectDir))
            return "failure: Updating usage metadata. Please wait for a while...";
        try {
            FlowchartsUsageMetadata metadata = new FlowchartsUsageMetadata(projectDir);
            metadata.removeUsagesForProject();
            metadata.createUsageMetadataForProject(projectDir);
        } finally {
            usagesUpdatingSet.remove(projectDir);
        }
        return "success";
    }

    /**
     * Does nothing when the store does not exist. Deletions apply immediately. Added and updated
     * artifacts are grouped by type and handed on in one updateUsages call.
     */
    public static void verifyUsageMetadata(String projectPath, List<List<String>> toAdd, List<List<String>> toDelete, List<List<String>> toUpdate) {
        FlowchartsUsageMetadata usageMetadata = new FlowchartsUsageMetadata(projectPath);
        if (!usageMetadata.checkIfMetadataExists()) return;
        if (!toDelete.isEmpty()) {
            for (List<String> artifact : toDelete) {
                // toDelete entries are [type, name].
                String artifactType = artifact.get(0);
                String artifactName = artifact.get(1);
                metadataUpdatesLogger.fine("Delete usages for project: " + projectPath + " - " + artifactName + " [" + artifactType + "]");
                usageMetadata.removeUsagesForArtifact(artifactType, artifactName);
            }
        }

        // Maps type to a set of names, so an artifact listed in both toAdd and toUpdate appears
        // once. Example: add [T1, N1, p] and update [x, T1, N1, q] give {T1: {N1}}.
        Map<String, Set<String>> updatesMap = new HashMap<>();
        if (!toAdd.isEmpty()) {
            for (List<String> artifact : toAdd) {
                // toAdd entries are [type, name, path].
                String artifactType = artifact.get(0);
                String artifactName = artifact.get(1);
                String artifactPath = artifact.get(2);
                if (!updatesMap.containsKey(artifactType)) {
                    updatesMap.put(artifactType, new HashSet<>());
                }
                metadataUpdatesLogger.fine("Add usages for project: " + projectPath + " - " + artifactName + " [" + artifactType + "]");
                updatesMap.get(artifactType).add(artifactName);
            }
        }

        if (!toUpdate.isEmpty()) {
            for (List<String> artifact : toUpdate) {
                // toUpdate entries are offset by one: type at index 1, name at 2, path at 3; index
                // 0 is not read here.
                String artifactType = artifact.get(1);
                String artifactName = artifact.get(2);
                String artifactPath = artifact.get(3);
                if (!updatesMap.containsKey(artifactType)) {
                    updatesMap.put(artifactType, new HashSet<>());
                }
                metadataUpdatesLogger.fine("Update usages for project: " + projectPath + " - " + artifactName + " [" + artifactType + "]");
                updatesMap.get(artifactType).add(artifactName);
            }
        }

        if (!updatesMap.isEmpty()) {
            updateUsages(projectPath, updatesMap);
        }
    }

    /**
     * Loads a helper class by name and calls its static syncUsagesForMultipleArtifacts(String,
     * Map) reflectively. Any exception, including a missing class, is logged as severe and not
     * rethrown, so the caller never sees a failure.
     */
    private static void updateUsages(String projectPath, Map<String, Set<String>> updatesMap) {
        try {
            metadataUpdatesLogger.info("Updating usages for project: " + projectPath);
            Class<?> usageHelperClass = Class.forName("com.testpaths.webapp.misc.UsageHelper");
            Class<?>[] argClasses = {String.class, Map.class};
            Object[] argValues = {projectPath, updatesMap};
            Utils.invokeStaticMethod(usageHelperClass, "syncUsagesForMultipleArtifacts", argClasses, argValues);
        } catch (Exception e) {
            metadataUpdatesLogger.severe("Error while updating usages for project: " + projectPath + "\n" + e.getMessage());
            metadataUpdatesLogger.severe(Utils.getStackTraceString(e));
        }
    }

    /**
     * Same pattern as the other getters, but over every artifact. Its wait message differs in
     * wording while keeping the "failure:" prefix.
     */
    public static String getAllArtifactUsages(String projectDir) {
        if (usagesUpdatingSet.contains(projectDir))
            return "failure: Updating usage metadata. Please wait...";
        FlowchartsUsageMetadata metadata = new FlowchartsUsageMetadata(projectDir);
        createUsageMetadataForProjectIfRequired(metadata, projectDir);
        List<FCUsageInfo> usages = metadata.getAllArtifactUsages();
        if (!usages.isEmpty()) {
            return Utils.toJSON(usages.stream().map(FCUsageInfo::toMap).collect(Collectors.toList()));
        }
        return "[]";
    }

    /**
     * Skipped when the store is absent, so a deletion never causes a store to be built. This
     * method does not consult the busy set.
     */
    public static void deleteArtifactUsages(String projectDir, List<Map<String, String>> artifacts) {
        FlowchartsUsageMetadata usageMetadata = new FlowchartsUsageMetadata(projectDir);
        if (!usageMetadata.checkIfMetadataExists()) return;
        usageMetadata.removeUsagesForArtifactInBatch(artifacts);
    }

    public static boolean isCreatingUsages(String projectPath) {
        // The blank guard also keeps null away from ConcurrentSkipListSet.contains, which throws
        // on a null element.
        if (Utils.isBlankOrNull(projectPath)) return false;
        return usagesUpdatingSet.contains(projectPath);
    }
}
