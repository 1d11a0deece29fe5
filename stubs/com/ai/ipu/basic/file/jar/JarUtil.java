/* Stand-in for the maker's library (not shipped with this project): own code with only the members this project calls. */
package com.ai.ipu.basic.file.jar;

public class JarUtil {
    /**
     * The URL text of the class's own .class resource; it contains ".jar!" only when the class
     * was loaded from a jar.
     */
    public static String getJarPath(Class<?> clazz) {
        return clazz.getResource("/" + clazz.getName().replace('.', '/') + ".class").toString();
    }

    /**
     * The file name of the jar that the class was loaded from.
     */
    public static String getJarName(Class<?> clazz) {
        String path = getJarPath(clazz);
        path = path.substring(0, path.indexOf(".jar!") + 4);
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
