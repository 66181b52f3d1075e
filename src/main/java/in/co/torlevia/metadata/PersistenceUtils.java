package in.co.torlevia.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import net.sf.torlevia.util.Utils;

/**
 * Selects of the metadata classes. The lists carry rows only, no header row; a failed select is
 * logged and gives an empty list.
 */
public class PersistenceUtils {
    private static final Logger logger = Logger.getLogger(PersistenceUtils.class.getName());

    public static ArrayList<ArrayList<String>> selectAs2DList(FlowchartsMetadataDB db, String sql, Object... params) {
        try {
            return db.select(sql, params);
        } catch (Exception e) {
            logger.warning(sql + "\n" + Utils.getStackTraceString(e));
            return new ArrayList<ArrayList<String>>();
        }
    }

    /**
     * The first column of each row.
     */
    public static List<String> selectAs1DList(FlowchartsMetadataDB db, String sql, Object... params) {
        List<String> values = new ArrayList<String>();
        for (ArrayList<String> row : selectAs2DList(db, sql, params)) {
            values.add(row.get(0));
        }
        return values;
    }
}
