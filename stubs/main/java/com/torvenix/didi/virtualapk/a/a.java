/*
 * Stand-in for the plug-in framework's field reflector: a.a(target).b("field") selects a field
 * of the target's class or its superclasses, a() reads it and d(value) writes it.
 */
package com.torvenix.didi.virtualapk.a;

import java.lang.reflect.Field;

public final class a {

    private final Object target;
    private Field field;

    private a(Object target) {
        this.target = target;
    }

    public static a a(Object target) {
        return new a(target);
    }

    public a b(String name) throws NoSuchFieldException {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                field = c.getDeclaredField(name);
                field.setAccessible(true);
                return this;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    public Object a() throws IllegalAccessException {
        return field.get(target);
    }

    public void d(Object value) throws IllegalAccessException {
        field.set(target, value);
    }
}
