/*
 * Looks up static fields of android.R$styleable by name through reflection and memoizes each
 * result, including failures, in a static map. resolveInt and resolveIntArray wrap resolve and
 * turn a missing or mistyped value into 0 or an empty array.
 */
package se.bratato.widget;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Small helper class to access R.styleable entries dynamically. This helper class caches all lookups to improve performance on consecutive calls.
 */
public class StyleableLookup {
    /**
     * Failed names are stored with a null value, and containsKey still reports them, so a failing
     * lookup is not retried.
     */
    private final static Map<String, Object> cache = new HashMap<String, Object>();
    private static Class<?> styleableClass = null;

    public final static Object resolve(String name) {
        Object value = null;
        if (cache.containsKey(name)) {
            value = cache.get(name);
        } else {
            try {
                Class<?> clazz = null;
                if (styleableClass != null) {
                    clazz = styleableClass;
                } else {
                    clazz = Class.forName("android.R$styleable");
                    styleableClass = clazz;
                }
                Field field = clazz.getField(name);
                field.setAccessible(true);
                // The field is static, so the object passed to get is ignored.
                value = field.get(clazz);
            } catch (Exception e) {
                value = null;
            }
            cache.put(name, value);
        }
        return value;
    }

    public final static int resolveInt(String name) {
        Object value = resolve(name);
        if (value != null && value instanceof Integer) {
            return ((Integer) value).intValue();
        } else {
            return 0;
        }
    }

    public final static int[] resolveIntArray(String name) {
        Object value = resolve(name);
        if (value != null && value instanceof int[]) {
            return (int[]) value;
        } else {
            return new int[0];
        }
    }
}
