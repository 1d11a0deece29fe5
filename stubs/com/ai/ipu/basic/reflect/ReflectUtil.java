/* Stand-in for the maker's library (not shipped with this project): own code with only the members this project calls. */
package com.ai.ipu.basic.reflect;

import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;

public class ReflectUtil {
    /**
     * Calls the public constructor whose parameters take the given arguments (a wrapper fits its
     * primitive type).
     */
    public static Object newInstance(Class<?> clazz, Object[] args) throws Exception {
        for (Constructor<?> constructor : clazz.getConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            if (types.length == args.length && fits(types, args)) {
                return constructor.newInstance(args);
            }
        }
        throw new NoSuchMethodException(clazz.getName() + " has no constructor for these arguments");
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            Class<?> type = MethodType.methodType(types[i]).wrap().returnType();
            if (args[i] != null ? !type.isInstance(args[i]) : types[i].isPrimitive()) {
                return false;
            }
        }
        return true;
    }
}
