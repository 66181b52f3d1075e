/*
 * Keeps the genaina settings in one static Properties object, loaded from Configuration when the
 * class is first used. Getters read single keys, and the API key is stored encrypted with the
 * configured salt and decrypted on read. The enum maps the short names that callers use in maps
 * and JSON, such as "modelName", to the full property keys. Setters update the in-memory
 * properties and write the same key and value to the properties file.
 */
package in.co.torlevia.genai;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

public class SahiGenainaConfiguration {
    private static Properties genainaProperties;
    /**
     * Declared before the static block, so the salt is already set when init runs.
     */
    private static final String salt = Configuration.getSaltForPasswordEncryption();

    static {
        init();
    }

    private enum GenainaProperties {
        enable("genaina.enable"),
        modelType("genaina.llm.modelType"),
        modelName("genaina.llm.modelName"),
        apiKey("genaina.llm.encrypted_apiKey"),
        baseUrl("genaina.llm.baseUrl");

        /**
         * Filled once in the enum's static block, so valueOfProperty returns null for any key not
         * listed above.
         */
        private static final Map<String, GenainaProperties> BY_PROPERTY = new HashMap<>();
        public final String property;

        static {
            for (GenainaProperties gp : values()) {
                BY_PROPERTY.put(gp.property, gp);
            }
        }

        GenainaProperties(String property) {
            this.property = property;
        }
        
        public static GenainaProperties valueOfProperty(String property) {
            return BY_PROPERTY.get(property);
        }
    }

    private static void init() {
        genainaProperties = Configuration.getGenainaProperties();
    }

    public static String getGenainaParamsJSON() {
        Map<Object, Object> objMap = new HashMap<>();
        objMap.putAll(getGenainaParams());
        return Utils.toJSON(objMap);
    }

    public static boolean isEnabled() {
        // Only the exact string "true" enables; a missing key or "TRUE" counts as disabled.
        return "true".equals(genainaProperties.getProperty(GenainaProperties.enable.property));
    }

    public static String getModelType() {
        return genainaProperties.getProperty(GenainaProperties.modelType.property);
    }

    public static String getModelName() {
        return genainaProperties.getProperty(GenainaProperties.modelName.property);
    }

    public static String getAPIKey() {
        return Utils.decrypt(genainaProperties.getProperty(GenainaProperties.apiKey.property), salt);
    }

    public static String getEncryptedAPIKey() {
        return genainaProperties.getProperty(GenainaProperties.apiKey.property);
    }

    public static String getBaseUrl() {
        return genainaProperties.getProperty(GenainaProperties.baseUrl.property);
    }

    /**
     * Input keys are enum names, and keys not named by the enum are ignored. The API key is
     * encrypted only when the feature was disabled before this call or "isApiKeyChanged" is
     * "true"; otherwise it is written as passed. The enabled state is read before the loop, so
     * changing "enable" in the same call does not affect that choice.
     */
    public static void setGenainaParams(Map<String, String> map) {
        String genainaProptiesPath = Configuration.getGenainaPropertiesPath();
        boolean isGenainaEnabled = isEnabled();
        String apiKeyChanged = map.get("isApiKeyChanged");
        boolean isAuthValueChanged = !Utils.isBlankOrNull(apiKeyChanged) && apiKeyChanged.equals("true");
        for (GenainaProperties genainaProperty : GenainaProperties.values()) {
            String propertyName = genainaProperty.toString();
            if (map.containsKey(propertyName)) {
                String key = genainaProperty.property;
                String value = map.get(propertyName);
                if((!isGenainaEnabled || isAuthValueChanged) && genainaProperty == GenainaProperties.apiKey)
                    value = Utils.encrypt(value, salt);
                
                genainaProperties.setProperty(key, value);
                Utils.writePropertyKeyValue(genainaProptiesPath, key, value, false);
            }
        }
    }
    

    /**
     * Known property keys are renamed to their enum names, e.g. "genaina.llm.baseUrl" becomes
     * "baseUrl", and other keys pass through unchanged. The API key stays encrypted.
     */
    public static Map<String, String> getGenainaParams() {
        Map<String, String> map = new HashMap<>();
        for (Object o : genainaProperties.keySet()) {
            String key = (String) o;
            String value = genainaProperties.getProperty(key);
            GenainaProperties gp = GenainaProperties.valueOfProperty(key);
            if (gp != null) {
                key = gp.name();
            }
            map.put(key, value);
        }
        return map;
    }


    /**
     * Takes a full property key, not an enum name, and applies no encryption.
     */
    public static void setGenainaPropData(String key, String value){
        String genainaProptiesPath = Configuration.getGenainaPropertiesPath();
        genainaProperties.setProperty(key, value);
        Utils.writePropertyKeyValue(genainaProptiesPath, key, value, false);
    }
}
