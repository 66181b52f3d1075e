package in.co.torlevia.metadata;

import in.co.torlevia.datastore.ReportDB;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.sf.torlevia.util.Utils;

/**
 * The flowchart metadata tables (FC_FILE_METADATA, FC_USAGE_METADATA) live in the report database:
 * every call goes to ReportDB. Errors come back as text, "" on success.
 */
public class FlowchartsMetadataDB {
    private static final FlowchartsMetadataDB instance = new FlowchartsMetadataDB();

    public static FlowchartsMetadataDB getInstance() {
        return instance;
    }

    /**
     * Throws when the database cannot be reached.
     */
    public void checkConnection() throws IOException {
        try {
            ReportDB.getInstance().selectAs1DList("SELECT 1");
        } catch (ClassNotFoundException | SQLException e) {
            throw new IOException(e);
        }
    }

    public String executeSQL(String sql, Object... params) {
        String error = ReportDB.getInstance().executeSQL(sql, params);
        return error == null ? "" : error;
    }

    /**
     * Runs each query (a query may hold several statements separated by ";"); the errors of those
     * that fail.
     */
    public List<String> executeBatched(List<String> queries) {
        List<String> errors = new ArrayList<String>();
        for (String query : queries) {
            String error = executeSQL(query);
            if (!Utils.isBlankOrNull(error)) {
                errors.add(error);
            }
        }
        return errors;
    }

    /**
     * The rows of the select, without the header ReportDB puts first.
     */
    public ArrayList<ArrayList<String>> select(String sql, Object... params) throws ClassNotFoundException, SQLException {
        ArrayList<ArrayList<String>> rows = ReportDB.getInstance().selectAs2DList(sql, params);
        rows.remove(0);
        return rows;
    }
}
