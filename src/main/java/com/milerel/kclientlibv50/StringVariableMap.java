package com.milerel.kclientlibv50;

import java.util.HashMap;
import java.util.Map;

/**
 * Whether each project variable holds text (true) or a number.
 */
public class StringVariableMap {
    public Map<String, Boolean> values = new HashMap<String, Boolean>();

    public StringVariableMap(StringVariableMap parent) {
        if (parent != null) {
            values.putAll(parent.values);
        }
    }
}
