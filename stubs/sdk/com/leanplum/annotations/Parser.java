// Stand-in for the Leanplum SDK (A/B testing and messaging service): registers the @Variable fields
// of classes. No server is reached, so the fields are only recorded in the log with their values.
package com.leanplum.annotations;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class Parser {
    private static final String TAG = "Leanplum";

    private Parser() {
    }

    public static void parseVariablesForClasses(Class<?>... classes) {
        for (Class<?> clazz : classes) {
            for (Field field : clazz.getDeclaredFields()) {
                if (field.getAnnotation(Variable.class) != null && Modifier.isStatic(field.getModifiers())) {
                    try {
                        field.setAccessible(true);
                        Log.i(TAG, "variable " + clazz.getSimpleName() + "." + field.getName() + " = " + field.get(null));
                    } catch (IllegalAccessException e) {
                        Log.i(TAG, "variable " + clazz.getSimpleName() + "." + field.getName());
                    }
                }
            }
        }
    }
}
