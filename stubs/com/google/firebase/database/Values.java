// Stand-in for the Firebase Realtime Database client, which no registry here serves (see README).
// How values go into the tree and come back out: whole numbers as Long, other numbers as Double,
// Boolean, String, and a Map for a node; beans through their getters and setters.
package com.google.firebase.database;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class Values {

    private Values() {}

    /** The value as it is stored: placeholders resolved, beans as maps, empty nodes gone. */
    static Object toStore(Object value, Object existing, long now) {
        if (value == null) return null;
        if (value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Number) return number((Number) value);
        if (value instanceof Enum) return ((Enum<?>) value).name();
        if (value instanceof Map && ((Map<?, ?>) value).containsKey(ServerValue.KEY)) {
            Object placeholder = ((Map<?, ?>) value).get(ServerValue.KEY);
            if ("timestamp".equals(placeholder)) return now;
            Object delta = ((Map<?, ?>) placeholder).get(ServerValue.INCREMENT);
            double sum = ((Number) delta).doubleValue() + (existing instanceof Number ? ((Number) existing).doubleValue() : 0);
            return number(sum);
        }
        Map<String, Object> source = new HashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) source.put(String.valueOf(entry.getKey()), entry.getValue());
        } else if (value instanceof Collection) {
            int index = 0;
            for (Object item : (Collection<?>) value) source.put(String.valueOf(index++), item);
        } else {
            source = fromBean(value);
        }
        Map<String, Object> node = new HashMap<>();
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            Object old = (existing instanceof Map) ? ((Map<?, ?>) existing).get(entry.getKey()) : null;
            Object stored = toStore(entry.getValue(), old, now);
            if (stored != null) node.put(entry.getKey(), stored);
        }
        return node.isEmpty() ? null : node;
    }

    private static Object number(Number number) {
        if (number instanceof Double || number instanceof Float) {
            double d = number.doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 9.0e15) return (long) d;
            return d;
        }
        return number.longValue();
    }

    /**
     * Only public getters are read in this stub, while the real client also writes a bean's public
     * fields.
     */
    private static Map<String, Object> fromBean(Object bean) {
        Map<String, Object> map = new HashMap<>();
        for (Method method : bean.getClass().getMethods()) {
            String property = getterProperty(method);
            if (property == null) continue;
            try {
                map.put(property, method.invoke(bean));
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read " + method, e);
            }
        }
        return map;
    }

    private static String getterProperty(Method method) {
        if (Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 0
                || method.getDeclaringClass() == Object.class || method.isAnnotationPresent(Exclude.class)) return null;
        String name = method.getName();
        if (name.startsWith("get") && name.length() > 3) return property(name.substring(3));
        if (name.startsWith("is") && name.length() > 2 && method.getReturnType() == boolean.class) return property(name.substring(2));
        return null;
    }

    /** "MessageId" is "messageId", "URL" is "url": the leading capitals go to lower case. */
    private static String property(String name) {
        char[] chars = name.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) chars[i] = Character.toLowerCase(chars[i]);
        return new String(chars);
    }

    /** Reads a stored value as the type asked for, or null where it does not fit. */
    @SuppressWarnings("unchecked")
    static <T> T convert(Object value, Class<T> type) {
        if (value == null) return null;
        if (type == Object.class) return (T) value;
        // Any value that is not a map becomes its text here, where the real client throws for a
        // value that is not a String.
        if (type == String.class) return (value instanceof Map) ? null : (T) String.valueOf(value);
        if (type == Boolean.class || type == boolean.class) return (value instanceof Boolean) ? (T) value : null;
        if (Number.class.isAssignableFrom(box(type))) {
            // A mismatch gives null in this stub, while the real client throws a
            // DatabaseException.
            if (!(value instanceof Number)) return null;
            Number number = (Number) value;
            Class<?> boxed = box(type);
            // A whole number outside the int range is cut down silently here, while the real
            // client throws.
            if (boxed == Integer.class) return (T) Integer.valueOf(number.intValue());
            if (boxed == Long.class) return (T) Long.valueOf(number.longValue());
            if (boxed == Float.class) return (T) Float.valueOf(number.floatValue());
            return (T) Double.valueOf(number.doubleValue());
        }
        if (Map.class.isAssignableFrom(type)) return (value instanceof Map) ? (T) value : null;
        if (!(value instanceof Map)) return null;
        try {
            T bean = type.getDeclaredConstructor().newInstance();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Method setter = setterFor(type, String.valueOf(entry.getKey()));
                // A key with no setter is skipped silently here, while the real client logs a
                // warning unless the class is marked to ignore extra properties.
                if (setter == null) continue;
                Object argument = convert(entry.getValue(), setter.getParameterTypes()[0]);
                if (argument != null || !setter.getParameterTypes()[0].isPrimitive()) setter.invoke(bean, argument);
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot build " + type.getName(), e);
        }
    }

    private static Method setterFor(Class<?> type, String key) {
        for (Method method : type.getMethods()) {
            if (method.getName().startsWith("set") && method.getName().length() > 3 && method.getParameterCount() == 1
                    && !method.isAnnotationPresent(Exclude.class) && property(method.getName().substring(3)).equals(key)) {
                return method;
            }
        }
        return null;
    }

    private static Class<?> box(Class<?> type) {
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        return type;
    }

    /** A deep copy, so a snapshot keeps its value whatever is written later. */
    static Object copy(Object value) {
        if (!(value instanceof Map)) return value;
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) copy.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
        return copy;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asTree(Object value) {
        return (Map<String, Object>) value;
    }

    static Object fromJson(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            JSONObject object = (JSONObject) json;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            Map<String, Object> map = new HashMap<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) map.put(String.valueOf(i), fromJson(((JSONArray) json).get(i)));
            return map;
        }
        return (json instanceof Number) ? number((Number) json) : json;
    }

    /** The database's order: keys that are 32-bit numbers first, by value, then the others by text. */
    static List<String> sortedKeys(Map<?, ?> map) {
        List<String> keys = new ArrayList<>();
        for (Object key : map.keySet()) keys.add(String.valueOf(key));
        keys.sort((a, b) -> {
            Integer x = asInt(a), y = asInt(b);
            if (x != null && y != null) return Integer.compare(x, y);
            if (x != null) return -1;
            if (y != null) return 1;
            return a.compareTo(b);
        });
        return keys;
    }

    private static Integer asInt(String key) {
        try {
            return String.valueOf(Integer.parseInt(key)).equals(key) ? Integer.parseInt(key) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
