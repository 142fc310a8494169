// Stand-in for Forge's net.minecraftforge.fml.util.ObfuscationReflectionHelper, written for this mod from its callers; not the real class.
package net.minecraftforge.fml.util;

import java.lang.reflect.Field;

/** Reflection by the names the mod gives (the stand-in's members carry the SRG names). */
public class ObfuscationReflectionHelper {
    public static class UnableToFindFieldException extends RuntimeException {
        public UnableToFindFieldException(Exception e) {
            super(e);
        }
    }

    /** The declared field of that class with that name, made accessible. */
    public static <T> Field findField(Class<? super T> clazz, String fieldName) {
        try {
            Field f = clazz.getDeclaredField(fieldName);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new UnableToFindFieldException(e);
        }
    }
}
