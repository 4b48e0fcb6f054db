// Stand-in for Firebase Realtime Database's DataSnapshot: a node's value; getValue(Class) fills a class's public fields from the node's children.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Object child : ((Map<?, ?>) value).values()) {
                children.add(new DataSnapshot(child));
            }
        }
        return children;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) convert(value, valueType, null);
    }

    private static Object convert(Object v, Class<?> type, Type generic) {
        if (v == null) {
            return type == boolean.class ? Boolean.FALSE : type.isPrimitive() ? convert(0, type, null) : null;
        }
        // Any value becomes its toString text here, while the library throws a DatabaseException
        // when the stored value is not a string.
        if (type == String.class) {
            return v.toString();
        }
        if (type == long.class || type == Long.class) {
            return ((Number) v).longValue();
        }
        if (type == int.class || type == Integer.class) {
            return ((Number) v).intValue();
        }
        if (type == double.class || type == Double.class) {
            return ((Number) v).doubleValue();
        }
        if (type == boolean.class || type == Boolean.class) {
            return v;
        }
        if (type.isInstance(v)) {
            return v;
        }
        if (List.class.isAssignableFrom(type)) {
            Class<?> item = (Class<?>) ((ParameterizedType) generic).getActualTypeArguments()[0];
            List<Object> list = new ArrayList<>();
            for (Object child : ((Map<?, ?>) v).values()) {
                list.add(convert(child, item, null));
            }
            return list;
        }
        try {
            Object bean = type.getConstructor().newInstance();
            Map<?, ?> map = (Map<?, ?>) v;
            // Only public fields are filled, whereas the library also fills properties through
            // public setter methods.
            for (Field f : type.getFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && map.containsKey(f.getName())) {
                    f.set(bean, convert(map.get(f.getName()), f.getType(), f.getGenericType()));
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Failed to convert value to " + type.getName(), e);
        }
    }
}
