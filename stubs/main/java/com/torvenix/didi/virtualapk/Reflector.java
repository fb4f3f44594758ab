/*
 * Stand-in for the plug-in framework's field reflector: Reflector.with(target).field("name")
 * selects a field of the target's class or its superclasses, get() reads it and set(value) writes
 * it.
 */
package com.torvenix.didi.virtualapk;

import java.lang.reflect.Field;

public final class Reflector {

    private final Object target;
    private Field field;

    private Reflector(Object target) {
        this.target = target;
    }

    public static Reflector with(Object target) {
        return new Reflector(target);
    }

    public Reflector field(String name) throws NoSuchFieldException {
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

    public Object get() throws IllegalAccessException {
        return field.get(target);
    }

    public void set(Object value) throws IllegalAccessException {
        field.set(target, value);
    }
}
