package com.milerel.kclientlibv50;

import java.io.File;

/**
 * Finds a project file.
 */
public class PathResolver {

    /** path with this platform's separators when the file is there; "" when it is not. */
    public static String resolve(String path, String env) {
        String resolved = CUtil.fixPath(path);
        return new File(resolved).isFile() ? resolved : "";
    }
}
