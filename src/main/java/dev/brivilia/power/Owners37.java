/*
 * Reports which controller, if any, currently owns a living entity, checked only when the level's
 * f_46443_ flag is false. owner tests the controllers in a fixed priority order and returns the
 * first matching label, so the order of its checks decides precedence. Grab state is read by
 * reflection from GrabThrow26's static HELD and THROWN maps, looked up by the entity's m_20148_
 * value. refuse records each refusal in public static fields shared by all callers.
 */
package dev.brivilia.power;

import dev.brivilia.clone27.SupermanClone27;
import dev.brivilia.combo24.Combo24Server;
import dev.brivilia.uplift37.Uplift37Server;

import java.lang.reflect.Field;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Public read model for controllers that own or observe a physics target.
 */
public final class Owners37 {
    /**
     * Resolved once at class load; a missing or inaccessible field becomes null, and inMap then
     * reports false instead of throwing.
     */
    private static final Field HELD = field("HELD");
    private static final Field THROWN = field("THROWN");

    public static int refusals;
    public static String lastOwner = "";

    private Owners37() {}

    private static Field field(String name) {
        try {
            Field f = GrabThrow26.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /**
     * True only when the field holds a Map containing the entity's m_20148_ key; a non-Map value
     * or any reflection failure also gives false.
     */
    private static boolean inMap(Field field, LivingEntity entity) {
        if (field == null) return false;
        try {
            return field.get(null) instanceof Map<?, ?> m && m.containsKey(entity.m_20148_());
        } catch (ReflectiveOperationException | RuntimeException ex) {
            return false;
        }
    }

    public static boolean grabbed(LivingEntity entity) {
        return entity != null && !entity.m_9236_().f_46443_ && (inMap(HELD, entity) || inMap(THROWN, entity));
    }

    public static boolean cloneHeld(LivingEntity entity) {
        return entity != null && entity.m_9236_() instanceof ServerLevel && SupermanClone27.heldByClone(entity);
    }

    public static String owner(LivingEntity entity) {
        if (entity == null || entity.m_9236_().f_46443_) return null;
        // An entity that is both a combo target and grabbed returns "combo" here and never reaches
        // the grab check.
        if (Combo24Server.targetActive(entity)) return "combo";
        if (Uplift37Server.targetActive(entity)) return "uplift";
        if (Uplift37Server.watched(entity)) return "uplift-watch";
        // Only a ServerPlayer can be an uplift caster, so other entities skip this test.
        if (entity instanceof ServerPlayer player && Uplift37Server.active(player)) return "uplift-caster";
        if (grabbed(entity)) return "grab";
        if (cloneHeld(entity)) return "clone";
        return null;
    }

    public static boolean owned(LivingEntity entity) { return owner(entity) != null; }

    /**
     * Increments refusals and overwrites lastOwner only when an owner exists; an unowned or null
     * entity leaves both unchanged and returns false.
     */
    public static boolean refuse(LivingEntity entity) {
        String o = owner(entity);
        if (o == null) return false;
        refusals++;
        lastOwner = o;
        return true;
    }
}
