/*
 * Stores regex-keyed values in insertion order and looks them up by testing a plain key against
 * each stored pattern in turn, so the first matching pattern wins. Putting the same pattern string
 * again replaces its value in place. A lookup can optionally remove the entry it matched, and
 * toJSON renders the entries as a JSON-style object.
 */
package net.sf.torlevia.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RegExpMap<V> {

    private class Entry {

        private final String regex;

        private V value;

        public Entry(String regex, V value) {
            this.regex = regex;
            this.value = value;
        }

        public String toString() {
            return "key:" + regex + "; value=" + value + ";";
        }
    }

    /**
     * A list rather than a hash map because lookups must try patterns in order; the order of put
     * calls decides which value wins when several patterns match.
     */
    List<RegExpMap<V>.Entry> entries = new ArrayList<RegExpMap<V>.Entry>();

    public void put(String regex, V value) {
        if (regex == null) {
            return;
        }
        for (int i = 0; i < entries.size(); i++) {
            RegExpMap<V>.Entry entry = entries.get(i);
            // Compares pattern text, not matching behaviour, so "a.*" and "a.+" remain separate
            // entries.
            if (entry.regex.equals(regex)) {
                entry.value = value;
                return;
            }
        }
        RegExpMap<V>.Entry entry = new Entry(regex, value);
        entries.add(entry);
    }
    public String toJSON() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        for (int i = 0; i < entries.size(); i++) {
            RegExpMap<V>.Entry entry = entries.get(i);
            sb.append(Utils.quoted(entry.regex + ""));
            sb.append(" : ");
            Object o = entry.value;
            // String values are quoted; values whose class name contains "Map", and object arrays,
            // go through Utils.toJSON; anything else, including null, is appended through its
            // string form.
            if (entry.value instanceof java.lang.String) {
                sb.append(Utils.quoted(entry.value + ""));
            } else if (o != null && o.getClass().getName().contains("Map")){
                sb.append(Utils.toJSON((Map) o));
            } else if (o instanceof Object[]){
                sb.append(Utils.toJSON((Object[])o));
            } else {
                sb.append(o);
            }
            // Commas go only between entries, so an empty map yields "{}".
            if (i != entries.size() - 1) {
                sb.append(",");
            }
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Checks if the key matches the regex of any entry.
     */
    public boolean isMatch(String key) {
        if (key == null) {
            return false;
        }
        for (int i = 0; i < entries.size(); i++) {
            RegExpMap<V>.Entry entry = entries.get(i);
            if (isMatch(entry, key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Passing false removes the first matching entry after reading it, so the value is consumed:
     * put("a.*", v) then get("abc", false) returns v, and a second such call returns null.
     */
    public V get(String key, boolean shouldNotRemove) {
        if (key == null) {
            return null;
        }
        for (int i = 0; i < entries.size(); i++) {
            RegExpMap<V>.Entry entry = entries.get(i);
            if (isMatch(entry, key)) {
                V value = entry.value;
                if (!shouldNotRemove) {
                    entries.remove(i);
                }
                return value;
            }
        }
        return null;
    }

    /**
     * Reads the value without removing the entry.
     */
    public V get(String key) {
        return get(key, true);
    }

    /**
     * @return boolean
     * checks if the key matches the regex part of the entry in the RegMap
     */
    private boolean isMatch(RegExpMap<V>.Entry entry, String key) {
        // Argument order is key first, then pattern.
        return Utils.isSahiRegexMatch(key, entry.regex);
    }

    /**
     * Clears the map.
     */
    public void clear() {
        entries = new ArrayList<RegExpMap<V>.Entry>();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < entries.size(); i++) {
            RegExpMap<V>.Entry entry = entries.get(i);
            sb.append(entry.toString() + "\n");
        }
        return sb.toString();
    }

    /**
     * Returns the values in insertion order in a new list, so changes to that list do not affect
     * the map.
     */
    public List<V> values() {
        List<V> values = new ArrayList<V>();
        for (int i = 0; i < entries.size(); i++) {
            RegExpMap<V>.Entry entry = entries.get(i);
            values.add(entry.value);
        }
        return values;
    }
}
