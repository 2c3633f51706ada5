// Part of the native stand-ins (Robolectric shadows): calls into the Java side of a native
// library the way its native part does, reaching private methods and fields by name.
package com.melsatra.arplayer.shadows;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflection on the Java face of a native library.
 */
public final class NativeBridge {

    private NativeBridge() {
    }

    /**
     * Calls the method name of type declared with parameterTypes on target (null for a static
     * one). What it throws is thrown on unchanged when unchecked.
     */
    public static Object call(Object target, Class<?> type, String name, Class<?>[] parameterTypes, Object... args) {
        try {
            Method method = type.getDeclaredMethod(name, parameterTypes);
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object get(Object target, Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
