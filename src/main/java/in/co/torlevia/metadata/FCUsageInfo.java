package in.co.torlevia.metadata;

import in.co.torlevia.datastore.SQLUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.sf.torlevia.util.Utils;

/**
 * One usage: artifact (ARTIFACTTYPE, ARTIFACTNAME) uses (USEDARTIFACTTYPE, USEDARTIFACTNAME), with
 * where it does so. The values follow the columns of FC_USAGE_METADATA; in JSON each column is
 * its camel-case key (artifactType, usedArtifactName, accessorId, pathIndex, ...).
 */
public class FCUsageInfo {
    private static final List<String> KEYS = Arrays.asList("projectDir", "artifactType", "artifactName", "usedArtifactType",
            "usedArtifactName", "accessorId", "accessorName", "attributeId", "attribute", "nodeId", "nodeContent", "pathIndex",
            "pathName", "stepIndex", "stepAction", "datasetGroup", "dataLoopNodeId", "callbackFunction", "callbackKeyword");

    private final String[] values = new String[KEYS.size()];

    /**
     * From a usage parsed from JSON (a Rhino object is such a map).
     */
    public FCUsageInfo(String projectDir, Map<?, ?> usage) {
        for (int i = 1; i < values.length; i++) {
            values[i] = Utils.castToString(usage.get(KEYS.get(i)));
        }
        values[0] = Utils.makePathOSIndependent(projectDir);
    }

    /**
     * From a row of FC_USAGE_METADATA: all its columns or the first five.
     */
    public FCUsageInfo(List<String> row) {
        for (int i = 0; i < row.size(); i++) {
            values[i] = row.get(i);
        }
    }

    public List<String> toDBRow() {
        return new ArrayList<String>(Arrays.asList(values));
    }

    public String toDBValues() {
        return "(" + Arrays.stream(values).map(v -> v == null ? "NULL" : SQLUtils.sqlString(v)).collect(Collectors.joining(", ")) + ")";
    }

    /**
     * The values that are set, by JSON key.
     */
    public Map<String, String> toMap() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                map.put(KEYS.get(i), values[i]);
            }
        }
        return map;
    }

    public String getArtifactType() { return values[1]; }
    public String getArtifactName() { return values[2]; }
    public String getUsedArtifactType() { return values[3]; }
    public String getUsedArtifactName() { return values[4]; }
    public String getAccessorId() { return values[5]; }
    public String getAccessorName() { return values[6]; }
    public String getAttributeId() { return values[7]; }
    public String getAttribute() { return values[8]; }
    public String getNodeId() { return values[9]; }
    public String getNodeContent() { return values[10]; }
    public String getPathIndex() { return values[11]; }
    public String getPathName() { return values[12]; }
    public String getStepIndex() { return values[13]; }
    public String getStepAction() { return values[14]; }
    public String getDatasetGroup() { return values[15]; }
    public String getCallbackFunction() { return values[17]; }
    public String getCallbackKeyword() { return values[18]; }
}
