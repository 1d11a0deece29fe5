/* Stand-in for the maker's library (not shipped with this project): own code with only the members this project calls. */
package com.ai.ipu.basic.instance;

public class InstanceManager {
    public static Object createBean(Class<?> clazz) throws Exception {
        return clazz.getDeclaredConstructor().newInstance();
    }
}
