package dev.brivilia.finisher40;

import dev.brivilia.network.AbilityStatePacket;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistries;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The finisher's links into the rest of the mod.
 *
 * <p>Every contact point is a lazily resolved, null-safe call by name; a missing method or a
 * failing call returns the given fallback instead.</p>
 */
public final class Finisher40Links
{
    private static final Logger LOG = LogManager.getLogger("brivilia/finisher40");

    // ---- The linked methods ------------------------------------------------------------------

    /** Full-suit check; SuitPieces.full is used when PowerEvents.hasSuit is missing. */
    static final Call HAS_SUIT = new Call("dev.brivilia.power.PowerEvents", "hasSuit",
            Player.class);
    static final Call SUIT_FULL = new Call("dev.brivilia.item.SuitPieces", "full",
            LivingEntity.class);

    /** The server's cast state of a player. */
    static final Call ABILITY_STATE = new Call("dev.brivilia.power.PowerEvents", "abilityState",
            ServerPlayer.class);

    /** Player actions; action id 2 stops the player's beams. */
    static final Call HANDLE_ACTION = new Call("dev.brivilia.power.PowerEvents", "handleAction",
            ServerPlayer.class, int.class);
    static final int ACT_STOP_BEAM = 2;

    /** The energy pool, its ultimate state and its sync. */
    static final Call ENERGY = new Call("dev.brivilia.power.Energy26", "energy",
            ServerPlayer.class);
    static final Call SET_ENERGY = new Call("dev.brivilia.power.Energy26", "setEnergy",
            ServerPlayer.class, float.class);
    static final Call ENERGY_ULTIMATE = new Call("dev.brivilia.power.Energy26", "ultimateActive",
            ServerPlayer.class);
    static final Call ENERGY_SYNC = new Call("dev.brivilia.energy26.Energy26Net", "sync",
            ServerPlayer.class);

    /** Which move currently holds an entity. */
    static final Call OWNER = new Call("dev.brivilia.power.Owners37", "owner",
            LivingEntity.class);

    /** The combo and uplift moves: the caster's cast state and whether an entity is their target. */
    static final Call COMBO_ACTIVE = new Call("dev.brivilia.combo24.Combo24Server", "active",
            ServerPlayer.class);
    static final Call COMBO_TARGET = new Call("dev.brivilia.combo24.Combo24Server", "targetActive",
            Entity.class);
    static final Call UPLIFT_ACTIVE = new Call("dev.brivilia.uplift37.Uplift37Server", "active",
            ServerPlayer.class);
    static final Call UPLIFT_TARGET = new Call("dev.brivilia.uplift37.Uplift37Server", "targetActive",
            Entity.class);

    /** The ultimate's active state. */
    static final Call ULTIMATE = new Call("dev.brivilia.ultimate26.Ultimate26", "active",
            ServerPlayer.class);

    /** The punch charge and its cancel, and the cut beam's active state. */
    static final Call PUNCH_CHARGE = new Call("dev.brivilia.punch24.Punch24Server", "chargeTicks",
            ServerPlayer.class);
    static final Call PUNCH_CANCEL = new Call("dev.brivilia.punch24.Punch24Server", "cancel",
            ServerPlayer.class);
    static final Call CUT_ACTIVE = new Call("dev.brivilia.cut25.Cut25Server", "active",
            ServerPlayer.class);

    /** The Superman clone class, looked up once, and its flying state. */
    static final Call CLONE_FLYING = new Call("dev.brivilia.clone27.SupermanClone27", "flying");
    private static final String CLONE = "dev.brivilia.clone27.SupermanClone27";
    private static Class<?> cloneClass;
    private static boolean cloneLooked;

    /** The frozen effect, looked up once in the registry. */
    private static MobEffect frozen;
    private static boolean frozenLooked;

    /** Number of failed calls and a description of the last one. */
    public static int failures;
    public static String lastFailure = "";

    private Finisher40Links()
    {
    }

    /** A call to one method, resolved by name at first use. */
    static final class Call
    {
        /**
         * Fully qualified class name, loaded with Class.forName at first use.
         */
        final String owner;
        final String name;
        final Class<?>[] signature;
        private Method method;
        private boolean looked;
        private boolean warned;

        Call(String owner, String name, Class<?>... signature)
        {
            this.owner = owner;
            this.name = name;
            this.signature = signature;
        }

        boolean present()
        {
            return method() != null;
        }

        private Method method()
        {
            if (!looked)
            {
                // Set before the lookup, so the result is cached whether or not a method was
                // found; a failed lookup is never retried.
                looked = true;
                try
                {
                    final Class<?> c = Class.forName(owner);
                    // Matches the exact parameter types given in the constructor.
                    final Method found = findMethod(c, name, signature);
                    if (found != null) found.setAccessible(true);
                    method = found;
                }
                catch (ReflectiveOperationException | RuntimeException | LinkageError e)
                {
                    method = null;
                }
                if (method == null)
                {
                    LOG.info("Finishers: {}.{} not found, using the fallback", owner, name);
                }
            }
            return method;
        }

        /** Invoke the call; a failure of a resolved call is recorded and warned once. */
        Object call(Object fallback, Object... args)
        {
            final Method m = method();
            // A method that was never found returns the fallback without counting as a failure.
            // Only invoke errors reach the counters below.
            if (m == null) return fallback;
            try
            {
                // Static methods receive all arguments. For instance methods args[0] is the
                // receiver and the rest are arguments: CLONE_FLYING has an empty signature and is
                // called as (clone), which invokes clone.flying().
                return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : args[0],
                        Modifier.isStatic(m.getModifiers()) ? args : rest(args));
            }
            catch (ReflectiveOperationException | RuntimeException | LinkageError e)
            {
                failures++;
                lastFailure = owner + "." + name + ": " + e;
                // Warned at most once per Call, though every failure is counted.
                if (!warned)
                {
                    warned = true;
                    LOG.warn("Finishers: call {}.{} failed", owner, name, e);
                }
                return fallback;
            }
        }

        boolean bool(boolean fallback, Object... args)
        {
            final Object o = call(fallback, args);
            // A null or non-Boolean result, such as from a void method, also yields the fallback.
            return o instanceof Boolean b ? b : fallback;
        }

        float number(float fallback, Object... args)
        {
            final Object o = call(fallback, args);
            // Any Number is accepted and narrowed to float.
            return o instanceof Number n ? n.floatValue() : fallback;
        }
    }

    /** Strip the receiver from an instance call's argument array. */
    private static Object[] rest(Object[] args)
    {
        // For (receiver, a, b) this returns (a, b).
        final Object[] out = new Object[Math.max(0, args.length - 1)];
        System.arraycopy(args, 1, out, 0, out.length);
        return out;
    }

    /** Find a method by name + signature, including those declared in superclasses. */
    static Method findMethod(Class<?> type, String name, Class<?>[] signature)
    {
        // Uses getDeclaredMethod, so private and protected methods up the superclass chain are
        // found. Interfaces are not searched.
        for (Class<?> c = type; c != null; c = c.getSuperclass())
        {
            try
            {
                return c.getDeclaredMethod(name, signature);
            }
            catch (NoSuchMethodException ignored)
            {
            }
        }
        return null;
    }

    // ---- High-level seams --------------------------------------------------------------------

    /** Does the player wear the full suit? */
    public static boolean hasSuit(Player player)
    {
        if (player == null) return false;
        // Once HAS_SUIT resolves it alone decides; if it fails at call time the answer is false,
        // and SUIT_FULL is not tried.
        if (HAS_SUIT.present()) return HAS_SUIT.bool(false, player);
        return SUIT_FULL.bool(false, player);
    }

    /** The server's cast state, or {@code null} if unavailable. */
    static AbilityStatePacket abilityState(ServerPlayer player)
    {
        final Object o = ABILITY_STATE.call(null, player);
        return o instanceof AbilityStatePacket state ? state : null;
    }

    /** Stop the player's beams. */
    static void stopBeams(ServerPlayer player)
    {
        HANDLE_ACTION.call(null, player, ACT_STOP_BEAM);
    }

    static float energy(ServerPlayer player)
    {
        // Without the energy method, 100 is reported.
        return ENERGY.number(100.0F, player);
    }

    static void setEnergy(ServerPlayer player, float value)
    {
        SET_ENERGY.call(null, player, value);
        // Sync runs after the set so clients receive the new value. It runs even if setEnergy is
        // missing.
        ENERGY_SYNC.call(null, player);
    }

    static boolean ultimate(ServerPlayer player)
    {
        // True if either the ultimate move or the energy pool reports it.
        return ULTIMATE.bool(false, player) || ENERGY_ULTIMATE.bool(false, player);
    }

    /** The owner string of a held entity ("combo" / "uplift" / ...), or null. */
    public static String owner(LivingEntity entity)
    {
        // An owner string wins. Otherwise combo is checked before uplift, so an entity that is
        // both reports "combo".
        final Object o = OWNER.call(null, entity);
        if (o instanceof String s) return s;
        if (COMBO_TARGET.bool(false, entity)) return "combo";
        return UPLIFT_TARGET.bool(false, entity) ? "uplift" : null;
    }

    /** True while the player casts the combo or is itself a combo target. */
    static boolean comboActive(ServerPlayer player)
    {
        // The player is passed as a LivingEntity to the target check as well.
        return COMBO_ACTIVE.bool(false, player) || COMBO_TARGET.bool(false, player);
    }

    static boolean upliftActive(ServerPlayer player)
    {
        return UPLIFT_ACTIVE.bool(false, player) || UPLIFT_TARGET.bool(false, player);
    }

    /** Is the player charging a punch (charge ticks >= 0)? */
    static boolean punchCharging(ServerPlayer player)
    {
        // The fallback -1 reads as not charging. A charge of 0 ticks already counts as charging.
        final Object o = PUNCH_CHARGE.call(-1, player);
        return o instanceof Number n && n.intValue() >= 0;
    }

    /** Cancel the player's punch charge. */
    static void punchCancel(ServerPlayer player)
    {
        PUNCH_CANCEL.call(null, player);
    }

    /** Is the player's cut beam running? */
    static boolean cutActive(ServerPlayer player)
    {
        return CUT_ACTIVE.bool(false, player);
    }

    /** The player's phase from HeroPower9, 0 if unavailable. */
    static int groundPhase(ServerPlayer player)
    {
        final Object o = HERO_PHASE.call(0, player);
        // Only an Integer is accepted; any other result gives 0.
        return o instanceof Integer i ? i : 0;
    }

    /**
     * Declared below its use, but assigned during class initialisation, before any static method
     * here can run.
     */
    static final Call HERO_PHASE = new Call("dev.brivilia.power.HeroPower9", "phase",
            ServerPlayer.class);

    /** Is this entity a Superman clone? */
    public static boolean isClone(Entity entity)
    {
        if (entity == null) return false;
        if (!cloneLooked)
        {
            // Looked up once. If the class cannot be loaded, every later call returns false.
            cloneLooked = true;
            try
            {
                cloneClass = Class.forName(CLONE);
            }
            catch (ReflectiveOperationException | LinkageError e)
            {
                cloneClass = null;
            }
        }
        return cloneClass != null && cloneClass.isInstance(entity);
    }

    /** Is the clone flying? */
    static boolean cloneFlying(Entity clone, boolean fallback)
    {
        return CLONE_FLYING.bool(fallback, clone);
    }

    /** The frozen effect, or {@code null} if the lookup failed. */
    static MobEffect frozen()
    {
        if (!frozenLooked)
        {
            // The first call's result is kept for good, so a call made before the effect is
            // registered leaves this null from then on.
            frozenLooked = true;
            try
            {
                frozen = ForgeRegistries.MOB_EFFECTS.getValue(
                        new net.minecraft.resources.ResourceLocation("brivilia", "frozen"));
            }
            catch (RuntimeException e)
            {
                frozen = null;
            }
        }
        return frozen;
    }
}
