package com.milerel.kclientlibv50;

import java.util.HashMap;
import java.util.Map;

/**
 * The project's variables by name, as CDadosCarregados.loadProjectVariables reads them.
 */
public class ProjectVars {
    public Map<String, String> values = new HashMap<String, String>();

    /** parent: the variables these extend; null for none. */
    public ProjectVars(ProjectVars parent) {
        if (parent != null) {
            values.putAll(parent.values);
        }
    }
}
