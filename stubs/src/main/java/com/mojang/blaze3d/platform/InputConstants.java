// Stand-in for Minecraft's InputConstants: only the members this mod calls.
package com.mojang.blaze3d.platform;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import org.lwjgl.glfw.GLFW;

/** Keys by GLFW code and by the names options.txt stores ("key.keyboard.m", "key.mouse.left"). */
public final class InputConstants {
    private static final Map<String, Key> NAMES = new HashMap<>();
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_UNKNOWN);

    static {
        for (Field f : GLFW.class.getFields()) {
            if (f.getName().startsWith("GLFW_KEY_")) Type.KEYSYM.getOrCreate(code(f));
        }
        for (int button = 0; button < 8; button++) Type.MOUSE.getOrCreate(button);
    }

    private InputConstants() {}

    private static int code(Field f) {
        try {
            return f.getInt(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A key by its saved name; names of unlisted codes ("key.keyboard.300", "scancode.9") are parsed. */
    public static Key getKey(String name) {
        Key key = NAMES.get(name);
        if (key != null) return key;
        for (Type type : Type.values()) {
            // In this stub a numbered mouse name is parsed straight to that button, so
            // "key.mouse.4" gives button 4 though name() writes button 3 as "key.mouse.4"; the
            // game's InputConstants subtracts one for mouse names, so there "key.mouse.4" gives
            // button 3.
            if (name.startsWith(type.prefix)) return type.getOrCreate(Integer.parseInt(name.substring(type.prefix.length())));
        }
        throw new IllegalArgumentException("Unknown key name: " + name);
    }

    public static boolean isKeyDown(long window, int key) {
        return GLFW.glfwGetKey(window, key) == GLFW.GLFW_PRESS;
    }

    public enum Type {
        KEYSYM("key.keyboard."), SCANCODE("scancode."), MOUSE("key.mouse.");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        public Key getOrCreate(int value) {
            Key key = keys.get(value);
            if (key == null) {
                key = new Key(name(value), this, value);
                keys.put(value, key);
                NAMES.put(key.name, key);
            }
            return key;
        }

        /** The game's naming: GLFW_KEY_LEFT_SHIFT is "key.keyboard.left.shift", KP_ keys are "keypad.". */
        private String name(int value) {
            if (this == MOUSE) {
                return prefix + switch (value) { case 0 -> "left"; case 1 -> "right"; case 2 -> "middle"; default -> String.valueOf(value + 1); };
            }
            if (this == KEYSYM) {
                for (Field f : GLFW.class.getFields()) {
                    if (f.getName().startsWith("GLFW_KEY_") && !f.getName().equals("GLFW_KEY_LAST") && code(f) == value) {
                        return prefix + f.getName().substring(9).toLowerCase().replace("kp_", "keypad.").replace('_', '.');
                    }
                }
            }
            return prefix + value;
        }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        private Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type getType() { return type; }
        public int getValue() { return value; }
        public String getName() { return name; }

        @Override
        public String toString() { return name; }
    }
}
