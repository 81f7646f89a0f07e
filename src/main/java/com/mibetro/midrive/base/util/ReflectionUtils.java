package com.mibetro.midrive.base.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Field and method access by class name, for hidden framework members and for classes named in
 * manifest meta-data. A null target means a static member.
 */
public class ReflectionUtils {

    public static Object getFieldValue(String className, Object target, String fieldName) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Failures are logged and leave the field unchanged.
     */
    public static void setField(String className, Object target, String fieldName, Object value) {
        try {
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(target, value);
        } catch (Exception e) {
            Logger.error("ReflectionUtils", e);
        }
    }

    /**
     * Returns the method's result, or null when the class or method is missing or the call
     * throws.
     */
    public static Object invokeMethod(String className, Object target, String methodName, Class[] types, Object[] args) {
        try {
            Method method = Class.forName(className).getDeclaredMethod(methodName, types);
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (Exception e) {
            Logger.error("ReflectionUtils", e);
            return null;
        }
    }
}
