package in.co.torlevia.metadata;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Node;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.FunctionNode;

/**
 * The editor's metadata: the functions defined in the script files (.sah, .js), kept in memory by
 * file. A definition is the list { name, script path (absolute, "/" separators), parameter names
 * joined by ",", line, its doc comment without the comment marks ("" when none) }.
 */
public class Metadata {
    private static final Logger logger = Logger.getLogger(Metadata.class.getName());
    private static final Map<String, List<ArrayList<String>>> definitions = new ConcurrentHashMap<String, List<ArrayList<String>>>();

    /**
     * Reads the function definitions of one script (a path relative to the user data dir or
     * absolute); a script that does not parse has none (logged).
     */
    public static void parse(String file) {
        String path = Utils.makePathOSIndependent(new File(Configuration.getAbsoluteUserPath(file)).getAbsolutePath());
        List<ArrayList<String>> functions = new ArrayList<ArrayList<String>>();
        try {
            CompilerEnvirons environment = new CompilerEnvirons();
            environment.setRecordingComments(true);
            environment.setRecordingLocalJsDocComments(true);
            AstRoot root = new Parser(environment).parse(Utils.readFileAsString(path), path, 1);
            for (Node node : root) {
                FunctionNode function = node instanceof FunctionNode ? (FunctionNode) node : null;
                if (function != null && function.getFunctionName() != null) {
                    List<String> params = new ArrayList<String>();
                    function.getParams().forEach(param -> params.add(param.toSource()));
                    String doc = function.getJsDoc() == null ? "" : function.getJsDoc().replaceAll("^/\\*\\*|\\*/$", "").replaceAll("(?m)^\\s*\\*\\s?", "").trim();
                    functions.add(new ArrayList<String>(List.of(function.getFunctionName().getIdentifier(), path, String.join(",", params),
                            "" + function.getLineno(), doc)));
                }
            }
        } catch (Exception e) {
            logger.warning("No function definitions read from " + path + "\n" + Utils.getStackTraceString(e));
        }
        definitions.put(path, functions);
    }

    /**
     * Reads the scripts of every script folder; force forgets the definitions read before.
     */
    public static void parseAll(boolean force) {
        if (force) {
            definitions.clear();
        }
        for (String root : Configuration.getScriptRoots(true)) {
            parseDir(new File(root));
        }
    }

    private static void parseDir(File dir) {
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isDirectory()) {
                parseDir(file);
            } else if (file.getName().endsWith(".sah") || file.getName().endsWith(".js")) {
                parse(file.getAbsolutePath());
            }
        }
    }

    public static ArrayList<ArrayList<String>> getAllFunctionDefinitions() {
        ArrayList<ArrayList<String>> all = new ArrayList<ArrayList<String>>();
        definitions.values().forEach(all::addAll);
        return all;
    }

    /**
     * The definitions of the scripts under dir, read afresh.
     */
    public static ArrayList<ArrayList<String>> getAllFunctionDefinitions(String dir) {
        definitions.keySet().removeIf(path -> Utils.isChildPath(path, dir) && !new File(path).isFile());
        parseDir(new File(dir));
        ArrayList<ArrayList<String>> found = new ArrayList<ArrayList<String>>();
        definitions.forEach((path, functions) -> {
            if (Utils.isChildPath(path, dir)) {
                found.addAll(functions);
            }
        });
        return found;
    }
}
