/* Stand-in for the Firebase Realtime Database client (not served): converts between app values and tree
 * nodes as Firebase does. Writing: numbers become Long (whole) or Double, enums their name, Lists and Maps
 * children, POJOs their public getters and public fields (not @Exclude, not static or transient); null
 * members and empty maps are left out. Reading: POJOs are built through their no-argument constructor and
 * filled through setters and public fields, with number conversions; unknown keys are ignored. */
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

final class ClassMapper {

    private static final int MAX_DEPTH = 500;
    private static final Map<Class<?>, Bean> BEANS = new ConcurrentHashMap<>();

    private ClassMapper() {
    }

    static Object toNode(Object value) {
        return toNode(value, 0);
    }

    private static Object toNode(Object value, int depth) {
        if (depth > MAX_DEPTH) {
            throw new IllegalArgumentException("Exceeded maximum depth of " + MAX_DEPTH + ", which likely indicates there's an object cycle");
        }
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        // Short and Byte are widened to Long here. Firebase's own mapper accepts only Integer,
        // Long, Float and Double among numbers and rejects other Number types with an error.
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9.0e18 ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Number || value instanceof Character || value.getClass().isArray()
                || (value instanceof Collection && !(value instanceof List))) {
            throw new IllegalArgumentException("Serializing values of type " + value.getClass().getName()
                    + " is not supported (use int, long, double, boolean, String, List, Map or a bean)");
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        TreeMap<String, Object> children = new TreeMap<>(Repo.KEY_ORDER);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new IllegalArgumentException("Maps with non-string keys are not supported");
                }
                Repo.checkKey((String) entry.getKey());
                putChild(children, (String) entry.getKey(), toNode(entry.getValue(), depth + 1));
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                putChild(children, String.valueOf(i), toNode(list.get(i), depth + 1));
            }
        } else {
            Bean bean = bean(value.getClass());
            for (String name : bean.readable()) {
                putChild(children, name, toNode(bean.read(value, name), depth + 1));
            }
        }
        return children.isEmpty() ? null : children;
    }

    private static void putChild(TreeMap<String, Object> children, String key, Object node) {
        if (node != null) {
            children.put(key, node);
        }
    }

    /** Firebase's raw form of a node: maps whose keys are all integers 0..n (more than half present) become lists. */
    static Object toRaw(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        TreeMap<String, Object> children = Repo.asMap(node);
        int max = -1;
        boolean array = true;
        for (String key : children.keySet()) {
            Integer index = Repo.intKey(key);
            if (index == null || index < 0) {
                array = false;
                break;
            }
            max = Math.max(max, index);
        }
        if (array && max < 2 * children.size()) {
            List<Object> list = new ArrayList<>(max + 1);
            for (int i = 0; i <= max; i++) {
                list.add(toRaw(children.get(String.valueOf(i))));
            }
            return list;
        }
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> entry : children.entrySet()) {
            map.put(entry.getKey(), toRaw(entry.getValue()));
        }
        return map;
    }

    /** Converts a raw value to the given type (a class, or a parameterized List or Map). */
    static Object convert(Object raw, Type type) {
        if (raw == null) {
            return null;
        }
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterized = (ParameterizedType) type;
            Class<?> rawClass = (Class<?>) parameterized.getRawType();
            Type[] arguments = parameterized.getActualTypeArguments();
            if (List.class.isAssignableFrom(rawClass) && raw instanceof List) {
                List<Object> list = new ArrayList<>();
                for (Object element : (List<?>) raw) {
                    list.add(convert(element, arguments[0]));
                }
                return list;
            }
            if (Map.class.isAssignableFrom(rawClass) && raw instanceof Map) {
                Map<String, Object> map = new HashMap<>();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) raw).entrySet()) {
                    map.put((String) entry.getKey(), convert(entry.getValue(), arguments[1]));
                }
                return map;
            }
            return convert(raw, rawClass);
        }
        if (!(type instanceof Class)) {
            return raw;
        }
        Class<?> target = (Class<?>) type;
        if (target == Object.class || (target.isInstance(raw) && (raw instanceof Map || raw instanceof List))) {
            return raw;
        }
        if (target == String.class || target == Boolean.class || target == boolean.class) {
            if (target == String.class ? raw instanceof String : raw instanceof Boolean) {
                return raw;
            }
            throw cannotConvert(raw, target);
        }
        if (target.isPrimitive() || Number.class.isAssignableFrom(target)) {
            return convertNumber(raw, target);
        }
        if (target.isEnum()) {
            return convertEnum(raw, target);
        }
        if (!(raw instanceof Map) || Map.class.isAssignableFrom(target) || Collection.class.isAssignableFrom(target)
                || target.isArray() || target.isInterface()) {
            throw cannotConvert(raw, target);
        }
        Bean bean = bean(target);
        Object object = bean.create();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) raw).entrySet()) {
            bean.write(object, (String) entry.getKey(), entry.getValue());
        }
        return object;
    }

    private static Object convertNumber(Object raw, Class<?> target) {
        if (!(raw instanceof Long || raw instanceof Double)) {
            throw cannotConvert(raw, target);
        }
        Number number = (Number) raw;
        if (target == Long.class || target == long.class) {
            if (raw instanceof Double && Math.abs(number.doubleValue()) > Long.MAX_VALUE) {
                throw new IllegalArgumentException("Numeric value out of 64-bit long range: " + raw);
            }
            return number.longValue();
        }
        if (target == Integer.class || target == int.class) {
            if (number.doubleValue() < Integer.MIN_VALUE || number.doubleValue() > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("Numeric value out of 32-bit integer range: " + raw);
            }
            return number.intValue();
        }
        if (target == Double.class || target == double.class) {
            return number.doubleValue();
        }
        if (target == Float.class || target == float.class) {
            return number.floatValue();
        }
        if (target == Number.class) {
            return number;
        }
        throw new IllegalArgumentException("Deserializing values to " + target.getSimpleName() + " is not supported");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convertEnum(Object raw, Class<?> target) {
        if (!(raw instanceof String)) {
            throw cannotConvert(raw, target);
        }
        try {
            return Enum.valueOf((Class<? extends Enum>) target, (String) raw);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Could not find enum value of " + target.getName() + " for value \"" + raw + "\"");
        }
    }

    private static IllegalArgumentException cannotConvert(Object raw, Class<?> target) {
        return new IllegalArgumentException("Failed to convert value of type " + raw.getClass().getName()
                + " to " + target.getName());
    }

    private static Bean bean(Class<?> type) {
        Bean bean = BEANS.get(type);
        if (bean == null) {
            bean = new Bean(type);
            BEANS.put(type, bean);
        }
        return bean;
    }

    /** "FooBar" -> "fooBar", "URL" -> "url": the leading capitals are lowered. */
    private static String propertyName(String suffix) {
        char[] chars = suffix.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }

    /** The properties of a POJO class. */
    private static final class Bean {
        private final Class<?> type;
        private final Map<String, Method> getters = new HashMap<>();
        private final Map<String, Method> setters = new HashMap<>();
        private final Map<String, Field> fields = new HashMap<>();
        private Constructor<?> constructor;

        Bean(Class<?> type) {
            this.type = type;
            for (Method method : type.getMethods()) {
                String name = method.getName();
                int parameters = method.getParameterTypes().length;
                if (Modifier.isStatic(method.getModifiers()) || method.isBridge() || method.isSynthetic()
                        || method.isAnnotationPresent(Exclude.class) || method.getDeclaringClass() == Object.class) {
                    continue;
                }
                if (parameters == 0 && method.getReturnType() != void.class) {
                    if (name.startsWith("get") && name.length() > 3) {
                        getters.put(propertyName(name.substring(3)), method);
                    } else if (name.startsWith("is") && name.length() > 2) {
                        getters.put(propertyName(name.substring(2)), method);
                    }
                } else if (parameters == 1 && name.startsWith("set") && name.length() > 3) {
                    setters.put(propertyName(name.substring(3)), method);
                }
            }
            for (Field field : type.getFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isAnnotationPresent(Exclude.class)) {
                    fields.put(field.getName(), field);
                }
            }
            try {
                constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
            } catch (NoSuchMethodException e) {
                constructor = null;
            }
        }

        Iterable<String> readable() {
            TreeSet<String> names = new TreeSet<>(getters.keySet());
            names.addAll(fields.keySet());
            return names;
        }

        Object read(Object object, String name) {
            try {
                Method getter = getters.get(name);
                return getter != null ? getter.invoke(object) : fields.get(name).get(object);
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new IllegalStateException("Failed to read property " + name + " of " + type.getName(), e);
            }
        }

        Object create() {
            if (constructor == null) {
                throw new IllegalArgumentException("Class " + type.getName() + " does not define a no-argument constructor.");
            }
            try {
                return constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Failed to create an instance of " + type.getName(), e);
            }
        }

        /** Sets the property from its raw value; keys with neither setter nor public field are ignored. */
        void write(Object object, String name, Object raw) {
            try {
                Method setter = setters.get(name);
                if (setter != null) {
                    setter.invoke(object, convert(raw, setter.getGenericParameterTypes()[0]));
                } else if (fields.containsKey(name)) {
                    Field field = fields.get(name);
                    field.set(object, convert(raw, field.getGenericType()));
                }
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new IllegalStateException("Failed to set property " + name + " of " + type.getName(), e);
            }
        }
    }
}
