package dev.brivilia.finisher40.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joml.Vector3f;

/**
 * Finisher touchpoints into other client classes, resolved by name at
 * runtime: a missing class, missing method or throwing call returns the
 * fallback instead of a linkage error.
 */
public final class Finisher40ClientLinks {

    /**
     * The failure and anchor counters below are plain static fields with no synchronization.
     */
    private static final Logger LOG = LogManager.getLogger("brivilia/finisher40");

    /** The eye afterglow renderer class. */
    static final String AFTERGLOW = "dev.brivilia.uplift37.EyeAfterglow40";
    /** The custom suit head class. */
    static final String SUIT_HEAD = "dev.brivilia.client.SuitHead40";

    /** ClientPowers.suited when present, else SuitPieces.full. */
    private static final MethodLink SUITED =
            new MethodLink("dev.brivilia.client.ClientPowers", "suited", Player.class);
    private static final MethodLink SUIT_FULL =
            new MethodLink("dev.brivilia.item.SuitPieces", "full", LivingEntity.class);

    private static final MethodLink IRIS_HEAT = new MethodLink(AFTERGLOW, "irisHeat",
            AbstractClientPlayer.class, float.class);
    private static final MethodLink DRAW_EYES = new MethodLink(AFTERGLOW, "drawEyes",
            PoseStack.class, MultiBufferSource.class, float.class, boolean.class);
    private static final MethodLink MARK_FIRING = new MethodLink(AFTERGLOW, "markFiring",
            int.class);

    /** True when the subject wears a SuitHead40. */
    private static final MethodLink WEARS_SUIT_HEAD =
            new MethodLink(AFTERGLOW, "wearsSuitHead", LivingEntity.class);
    private static final MethodLink HD_FACE = new MethodLink(AFTERGLOW, "hdFace",
            AbstractClientPlayer.class);
    /** The wearer's head style, or null when no suit head is worn. */
    private static final MethodLink HEAD_STYLE = new MethodLink(SUIT_HEAD, "style",
            LivingEntity.class);
    /** The head's eye anchor, written into the caller's out; true when it answered. */
    private static final MethodLink EYE_ANCHOR = new MethodLink(SUIT_HEAD, "eyeAnchor",
            LivingEntity.class, int.class, Vector3f.class);
    /** The head's visual scale; 1.0 when the call is missing. */
    private static final MethodLink HEAD_SCALE = new MethodLink(SUIT_HEAD, "headScale",
            LivingEntity.class);
    private static final MethodLink HEAD_HEAT = new MethodLink(SUIT_HEAD, "heat",
            AbstractClientPlayer.class, float.class);
    /** Heat-to-alpha ramp of the eyes. */
    private static final MethodLink EYE_ALPHA = new MethodLink(SUIT_HEAD, "eyeAlpha",
            float.class);
    /** Heat-to-scale ramp of the eyes. */
    private static final MethodLink EYE_SCALE = new MethodLink(SUIT_HEAD, "eyeScale",
            float.class);
    /** Heat-to-alpha ramp of the head core. */
    private static final MethodLink CORE_ALPHA = new MethodLink(SUIT_HEAD, "coreAlpha",
            float.class);
    /** The eye and core RenderType lookups, resolved lazily against the
     *  style's declaring type. */
    private static MethodLink eyeType;
    private static MethodLink coreType;

    // ---- other mods -------------------------------------------------------

    private static final MethodLink COMBO_CAMERA =
            new MethodLink("dev.brivilia.combo24.Combo24Client", "cameraActive");
    private static final MethodLink UPLIFT_CAMERA =
            new MethodLink("dev.brivilia.uplift37.Uplift37Camera", "active");
    private static final MethodLink CUT_CAPTURING =
            new MethodLink("dev.brivilia.cut25.Cut25Client", "capturing");

    /** Cached modded keys, see {@link #modKeys()}. */
    private static List<KeyMapping> modKeys;

    /** Survivable call failures. */
    public static int failures;
    /**
     * Holds only the newest failure message, while failures counts every one across all links.
     */
    public static String lastFailure = "";

    /** The radial wheel's status. */
    public static boolean wheelRegistered;
    public static String wheelStatus = "not tried";

    /**
     * Subtracted from z only when the suit head supplied the anchor. The fixed fallback anchor
     * gets no nudge.
     */
    private static final float ANCHOR_NUDGE = 0.02F;
    /** How often the eye anchor came from the suit head or the fixed fallback. */
    public static int anchorSuitHead;
    public static int anchorVanilla;

    private Finisher40ClientLinks() {}

    /** One lazily-resolved call into another class, remembered and
     *  warn-once, every failure a fallback. */
    static final class MethodLink {
        final String owner, name;
        final Class<?>[] signature;
        /**
         * looked makes the lookup one-shot, so a miss is remembered and never retried. warned
         * limits the call-failure warning to one per link.
         */
        private Method method; private boolean looked, warned;

        MethodLink(String owner, String name, Class<?>... signature) {
            this.owner = owner; this.name = name; this.signature = signature;
        }

        boolean present() { return method() != null; }

        private Method method() {
            if (!looked) {
                looked = true;
                try {
                    Class<?> c = Class.forName(owner);
                    // getDeclaredMethod sees only methods declared on a single class, so the walk
                    // climbs superclasses and the first match found wins.
                    for (Class<?> k = c; k != null && method == null; k = k.getSuperclass())
                        try { method = k.getDeclaredMethod(name, this.signature); }
                        catch (NoSuchMethodException ignored) {}
                    // Lets non-public methods be invoked too.
                    if (method != null) method.setAccessible(true);
                }
                catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                    method = null;
                }
                // Logged once per link, since looked is already set.
                if (method == null) LOG.info("Finishers (client): {}.{} not found, using the fallback",
                        owner, name);
            }
            return method;
        }

        /** Static methods take all args; instance methods use the first as receiver. */
        Object call(Object fallback, Object... args) {
            Method m = method();
            if (m == null) return fallback;
            try {
                // A throwing target arrives as InvocationTargetException, a
                // ReflectiveOperationException, so it lands in the catch and yields the fallback.
                if (Modifier.isStatic(m.getModifiers()))
                    return m.invoke(null, args);
                // The receiver is peeled off, so args (p, 0.5f) invoke p.name(0.5f).
                Object[] rest = new Object[args.length - 1];
                System.arraycopy(args, 1, rest, 0, rest.length);
                return m.invoke(args[0], rest);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                failures++;
                lastFailure = owner + "." + name + ": " + e;
                if (!warned) { warned = true;
                    LOG.warn("Finishers (client): call {}.{} failed", owner, name, e); }
                return fallback;
            }
        }
        boolean bool(boolean fallback, Object... args) {
            Object v = call(fallback, args);
            // A result of the wrong type, or null from a void method, also yields the fallback.
            return v instanceof Boolean b ? b : fallback;
        }
        float number(float fallback, Object... args) {
            Object v = call(fallback, args);
            return v instanceof Number n ? n.floatValue() : fallback;
        }
    }

    // ---- suited and camera-owner surface ----------------------------------

    /** ClientPowers.suited when present, else the direct SuitPieces.full check. */
    public static boolean suited(Player p) {
        if (p == null) return false;
        // When ClientPowers.suited exists but throws, the answer is false. SuitPieces.full is
        // consulted only when suited is absent.
        return SUITED.present() ? SUITED.bool(false, p) : SUIT_FULL.bool(false, p);
    }

    static float irisHeat(AbstractClientPlayer p, float partial) {
        return IRIS_HEAT.number(0f, p, partial);
    }

    static boolean drawEyesAvailable() { return DRAW_EYES.present(); }
    static boolean markFiringAvailable() { return MARK_FIRING.present(); }
    static void markFiring(int entityId) { MARK_FIRING.call(null, entityId); }

    /** Delegates the eye draw to EyeAfterglow40. */
    static void drawEyes(PoseStack pose, MultiBufferSource buffers, float s, boolean face) {
        DRAW_EYES.call(null, pose, buffers, s, face);
    }

    /** True when the subject wears a SuitHead40. */
    static boolean wearsSuitHead(LivingEntity e) {
        if (WEARS_SUIT_HEAD.present()) return WEARS_SUIT_HEAD.bool(false, e);
        return HEAD_STYLE.call(null, e) != null;  // fallback: any head style means a suit head
    }

    static boolean hdFace(AbstractClientPlayer p) {
        return HD_FACE.bool(false, p);
    }

    /** The wearer's head style, or null when no suit head is worn. */
    static Object headStyle(LivingEntity e) {
        return HEAD_STYLE.call(null, e);
    }

    /** The eye anchor for the given side into out. True when the suit head
     *  answered; false means out holds the fixed fallback anchor. */
    static boolean eyeAnchor(LivingEntity e, int side, Vector3f out) {
        // Only a Boolean.TRUE result counts. False, null or a failure overwrites out with the
        // fixed anchor, whatever the call already wrote into it.
        if (EYE_ANCHOR.present() && Boolean.TRUE.equals(EYE_ANCHOR.call(null, e, side, out))) {
            // Small -Z nudge of the resolved anchor.
            out.z -= ANCHOR_NUDGE;
            anchorSuitHead++;
            return true;
        }
        // Fixed fallback anchor, mirrored by side.
        out.set(side * 0.1415625F, -0.21460937F, -0.2840625F);
        anchorVanilla++;
        return false;
    }

    /** The suit head's scale; 1.0 when the call is missing. */
    static float headScale(LivingEntity e) {
        return HEAD_SCALE.number(1f, e);
    }

    static float headHeat(AbstractClientPlayer p, float partial) {
        return HEAD_HEAT.number(0f, p, partial);
    }

    /** Heat-to-alpha ramp; the fallback is linear. */
    static float eyeAlpha(float heat) {
        // The fallback passes heat through unchanged, so heat 0.4 gives alpha 0.4.
        return EYE_ALPHA.number(heat, heat);
    }

    /** Heat-to-scale ramp; the fallback grows linearly 0.35 -> 1.0. */
    static float eyeScale(float heat) {
        // Heat 0 gives 0.35, heat 0.5 gives 0.675 and heat 1 gives 1.0.
        return EYE_SCALE.number(0.35f + 0.65f * heat, heat);
    }

    /** The core's alpha; 0 when the call is missing. */
    static float coreAlpha(float heat) {
        return CORE_ALPHA.number(0f, heat);
    }

    /** The eye (or, with core, the core) RenderType for a head style, or null
     *  when the style is null or the call is missing or declines. The lookup
     *  is bound to the style's declaring type on first use. */
    static RenderType eyeType(Object style, boolean core) {
        if (style == null) return null;
        MethodLink link = core ? coreType : eyeType;
        if (link == null) {
            // An enum constant with a body has an anonymous subclass as its class, so
            // getDeclaringClass gives the enum type the lookup signature needs.
            Class<?> enumType = (style instanceof Enum<?> ee)
                ? ee.getDeclaringClass() : style.getClass();
            // Bound once per kind to the first style's type. Later styles reuse this link whatever
            // their type, and a miss falls back to null.
            link = new MethodLink(SUIT_HEAD, core ? "coreType" : "eyeType", enumType);
            if (core) coreType = link; else eyeType = link;
        }
        Object v = link.call(null, style);
        return v instanceof RenderType rt ? rt : null;
    }

    static boolean comboCamera() { return COMBO_CAMERA.bool(false); }
    static boolean upliftCamera() { return UPLIFT_CAMERA.bool(false); }
    static boolean cutCapturing() { return CUT_CAPTURING.bool(false); }

    // ---- keys -------------------------------------------------------------

    /** Every modded KeyMapping: public static KeyMapping fields in the mods'
     *  client classes, plus key.brivilia.* in the options. Cached after
     *  the first call. */
    static List<KeyMapping> modKeys() {
        // Built once, and an empty list is cached like any other.
        if (modKeys != null) return modKeys;
        List<KeyMapping> out = new ArrayList<>();
        String[] owners = {
            "dev.brivilia.client.ClientEvents",
            "dev.brivilia.combo24.Combo24Client",
            "dev.brivilia.uplift37.Uplift37Client",
            "dev.brivilia.client.ExtraClient24",
            "dev.brivilia.client.FlightClient8",
            "dev.brivilia.combo40.ComboWheel40",
        };
        for (String owner : owners)
            try {
                // getFields lists only public fields, inherited ones included. A missing or
                // failing owner skips just that owner.
                for (Field f : Class.forName(owner).getFields()) {
                    if (!Modifier.isStatic(f.getModifiers())) continue;
                    if (!KeyMapping.class.isAssignableFrom(f.getType())) continue;
                    Object v = f.get(null);
                    // contains keeps a key that is reachable from two owners, or also from the
                    // options, to one entry.
                    if (v instanceof KeyMapping k && !out.contains(k)) out.add(k);
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}
        // A failure reading the client's key list keeps whatever the field scan found.
        try {
            for (KeyMapping k : Minecraft.m_91087_().f_91066_.f_92059_)
                if (k.m_90860_().startsWith("key.brivilia.") && !out.contains(k))
                    out.add(k);
        } catch (RuntimeException ignored) {}
        modKeys = out;
        return out;
    }

    // ---- radial wheel (ComboWheel40) --------------------------------------

    static boolean registerWheel(String id, String nameKey, ResourceLocation icon,
            BooleanSupplier available, Runnable trigger, DoubleSupplier cooldown01) {
        try {
            Class<?> c = Class.forName("dev.brivilia.combo40.ComboWheel40");
            try {  // shape with cooldown first, then the five-argument one
                c.getMethod("register", String.class, String.class, ResourceLocation.class,
                    BooleanSupplier.class, Runnable.class, DoubleSupplier.class)
                    .invoke(null, id, nameKey, icon, available, trigger, cooldown01);
            } catch (NoSuchMethodException ignored) {
                // If this shape is missing too, its NoSuchMethodException reaches the outer catch
                // and the status reads failed. This shape never receives cooldown01.
                c.getMethod("register", String.class, String.class, ResourceLocation.class,
                    BooleanSupplier.class, Runnable.class)
                    .invoke(null, id, nameKey, icon, available, trigger);
            }
            wheelStatus = "registered";
            return true;
        } catch (ClassNotFoundException absent) {
            // ClassNotFoundException must be caught ahead of its supertype
            // ReflectiveOperationException. A missing wheel is reported without a warning.
            wheelStatus = "ComboWheel40 not in this build";
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            wheelStatus = "failed: " + e;
            LOG.warn("Finishers: wheel registration failed", e);
        }
        return false;
    }

    /**
     * Unlike registerWheel, this leaves wheelStatus untouched.
     */
    static boolean groupWheel(String id, String groupId, String groupNameKey, ResourceLocation groupIcon) {
        try {
            Class.forName("dev.brivilia.combo40.ComboWheel40").getMethod("group",
                String.class, String.class, String.class, ResourceLocation.class)
                .invoke(null, id, groupId, groupNameKey, groupIcon);
            return true;
        } catch (ClassNotFoundException | NoSuchMethodException absent) {
            return false;           // no wheel or no grouping support
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            LOG.warn("Finishers: wheel group failed", e);
            return false;
        }
    }

    static Collection<?> wheelIds() {
        try {
            Object v = Class.forName("dev.brivilia.combo40.ComboWheel40").getMethod("ids").invoke(null);
            // Null when the class or method is missing, the call fails, or the result is not a
            // Collection.
            return v instanceof Collection<?> c ? c : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }

    static String wheelSelected() {
        try {
            Object v = Class.forName("dev.brivilia.combo40.ComboWheel40").getMethod("selected").invoke(null);
            // Any failure or non-String result reads as the empty string.
            return v instanceof String s ? s : "";
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return "";
        }
    }

}
