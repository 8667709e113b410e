/*
 * Gathers device values into a map by reflection, one entry per non-static field, keyed by the
 * field's name. Adding a field therefore adds a param. The one instance is made eagerly, so the
 * Build values are read once when the class loads.
 */
package com.selrotor;

import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * The device values sent with every request; each instance field becomes a param of its name.
 */
final class CommonParams {

    private static final CommonParams instance = new CommonParams();

    private final String manufacturer = Build.MANUFACTURER;
    private final String model = Build.MODEL;
    private final int sdkVersion = Build.VERSION.SDK_INT;

    static CommonParams getInstance() {
        return instance;
    }

    /**
     * @return a new mutable {@link Map} of the params
     */
    Map<String, Object> getParams() throws IllegalAccessException {
        final Map<String, Object> params = new HashMap<>();
        // getDeclaredFields leaves out inherited fields, and the static check drops the instance
        // field. field.get needs no setAccessible because the caller is the declaring class
        // itself.
        for (Field field : getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                params.put(field.getName(), field.get(this));
            }
        }
        return params;
    }
}
