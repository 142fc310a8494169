/*
 * Keeps client-side state for severed limbs and changes living-entity rendering to match it.
 * acceptCut and acceptMask store a bitmask of ten limb slots per entity, keyed by entity id and
 * checked against UUID. The client tick expires pending cuts, emits blood and smoke from recorded
 * stump positions, and sweeps states whose entity is gone. While an entity renders, pre pushes a
 * pooled RenderFrame that hides severed parts and held items and may move the pose stack.
 * PoseLayer and StumpLayer then draw overridden parts and flesh caps, and post, the AFTER_ENTITIES
 * stage or the next tick pops each frame and restores every model field it changed. Per-renderer
 * part lists come from model geometry and are cached in weak maps.
 */
package dev.brivilia.cut25;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.brivilia.config37.Config37;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HeadedModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.IllagerModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector4f;

@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class Limb38Client {
    /**
     * A pending cut expires at now + 30; tick drops it once expires < now and clears its reveal
     * bit, so the limb disappears at the latest about 30 ticks after the cut arrives.
     */
    private static final int PENDING_TICKS = 30;
    /**
     * startJet sets each slot's countdown to 12; while the countdown is above 8 (the first four
     * ticks) jets passes strength 2 to the spurt, after that 1.
     */
    private static final int JET_TICKS = 12;
    /**
     * At a sweep, a state whose entity cannot be found is removed only when more than 40 ticks of
     * level time have passed since it was last seen.
     */
    private static final int SWEEP_GRACE = 40;
    /**
     * Stump length in model pixels, turned into a fraction of the limb: keep = clamp(3 / length,
     * 0.12, 0.45); for a 12-pixel arm keep = 0.25, for a 4-pixel limb the 0.75 is clamped to 0.45.
     */
    private static final float STUB_PX = 3f;
    private static final ResourceLocation FLESH = new ResourceLocation("brivilia", "textures/entity/cut25_flesh.png");
    private static final ModelPart[] NO_CHAIN = new ModelPart[0];
    /**
     * Starting extremes for bounding boxes: min slots start at BIG and max slots at -BIG, so any
     * real cube corner replaces them and a box that no corner touched fails valid().
     */
    private static final float BIG = 3.4028235E38f;
    /**
     * Keyed by entity id only; each Limbs also stores the UUID, and lookups treat a UUID mismatch
     * as no state, so a reused id never inherits another entity's cuts.
     */
    static final Int2ObjectOpenHashMap<Limbs> LIMBS = new Int2ObjectOpenHashMap<>();
    /**
     * Weak keys let a renderer's cached part lists go away together with the renderer; entries are
     * rebuilt on demand by parts().
     */
    private static final Map<LivingEntityRenderer<?, ?>, Parts> PARTS = new WeakHashMap<>();
    /**
     * Caches per renderer whether its layer list holds a PoseLayer; overrideParts refuses to hide
     * parts on renderers without one.
     */
    private static final Map<LivingEntityRenderer<?, ?>, Boolean> POSE_LAYERS = new WeakHashMap<>();
    /**
     * Reflective EntityModel fields per layer class, looked up by class identity and filled on
     * first use by modelFields.
     */
    private static final Map<Class<?>, Field[]> MODEL_FIELDS = new IdentityHashMap<>();
    /**
     * Stack of frames opened by pre; a nested entity render pushes on top, and post pops down to
     * the matching entity.
     */
    private static final ArrayDeque<RenderFrame> FRAMES = new ArrayDeque<>();
    /**
     * Restored frames return here up to POOL_MAX so rendering does not allocate a frame per entity
     * per render.
     */
    private static final ArrayDeque<RenderFrame> FREE = new ArrayDeque<>();
    private static final int POOL_MAX = 8;public static int pooledFrames() { return FREE.size(); }
    /**
     * Shared scratch buffers for the render thread; capVertex, drawStub and jet overwrite them on
     * every call, so none of them may hold data across another of these calls.
     */
    private static final float[] SCRATCH3 = new float[3];
    private static final ModelPart[] DRAWN = new ModelPart[10];
    private static final float[] NORMAL3 = new float[3];
    private static final float[] JET_P = new float[3];
    private static final Vector4f JET_A = new Vector4f();
    private static final Vector4f JET_B = new Vector4f();
    private static final float[] GLOW_RGB = new float[3];
    private static final CutPose49 POSE = new CutPose49();
    private static final Quaternionf ROOT_Q = new Quaternionf();
    static int legStyle;
    /**
     * Grown in drawStub to fit the largest stub subtree; holds each part's f_233556_ value while
     * the stub is drawn.
     */
    private static boolean[] stubSaved = new boolean[32];
    /**
     * Compared by identity with the current client level; any change, including to null, clears
     * all frames and limb states.
     */
    private static Object level;
    private static RenderType fleshType;
    private static long ticks;
    /**
     * Slot index or -1; cuttingSlot and pre read it only while Cut25Client.capturing() is true.
     */
    static int cutting = -1;
    /**
     * Public diagnostic counters; they are only incremented, never read by the logic of this
     * class.
     */
    public static int limbCutsReceived;
    public static int masksReceived;
    public static int expiredLimbCuts;
    public static int ignoredDuplicateCuts;
    public static int stumpFrames;
    public static int stumpsDrawn;
    public static int stumpJets;
    public static int itemsHidden;
    public static int restoreLeaks;
    public static int partsBuilt;
    public static int provisionalBuilds;
    public static int droppedFrames;
    public static int lastHiddenParts;
    public static int layersAdded;
    public static int sweptStates;
    public static int lastCutSlot = -1;
    public static String lastError = "";public static int framesAllocated;public static int crossedArmParts;
    private Limb38Client() {
    }
    public static int states(){return LIMBS.size();} 
    public static int rendererCaches(){return PARTS.size();} 
    public static int openFrames(){return FRAMES.size();} 
    /**
     * Returns -1 when no state exists for the id, so callers can tell it apart from a state that
     * currently hides nothing (0).
     */
    public static int mask(int id){var l=LIMBS.get(id);return l==null?-1:l.hidden();} 
    public static int cuttingSlot(){return Cut25Client.capturing()?cutting:-1;} 
    /**
     * Returns 0 both for a null entity and for an entity without state; the UUID check inside
     * state(e) applies.
     */
    public static int hiddenMask(LivingEntity e){var l=e==null?null:state(e);return l==null?0:l.hidden();} 
    /** Client limb memory. Renderer node caches are weak and rebuilt per renderer. */
    static final class Limbs {
        final int id;
        final UUID uuid;
        int mask;
        int reveal;
        int flags;
        int blood = 1;
        final ArrayList<Pending> pending = new ArrayList<>(2);
        final int[] jetTicks = new int[10];
        final float[] jets = new float[60];
        int jetValid;
        long jetSeen = Long.MIN_VALUE >> 2;
        long seen;
        long cutAt = Long.MIN_VALUE >> 2;
        int lastSlot = -1;
        float beamX;
        float beamZ = 1f;
        long downAt = Long.MIN_VALUE;
        final long[] slotCut = new long[10];
        Limbs(int id, UUID uuid, long now) {
            this.id = id;
            this.uuid = uuid;
            this.seen = now;
        }
        int hidden() {
            return mask & ~reveal;
        }
        /**
         * Flag bit 8 turns gore off for this entity even when the config enables it.
         */
        boolean gore() {
            return Config37.cutGore() && (flags & 8) == 0;
        }
    }
    /**
     * Hit point clamped to the box used in acceptCut, incoming unit direction, sideways swipe
     * direction, clamped blood value, the flags, and the level time after which tick discards the
     * entry.
     */
    record Pending(int slot, Vec3 hit, Vec3 incoming, Vec3 swipe, int blood, int flags, long expires) {
    }
    /**
     * The empty check skips the map lookup for the common case of no cut entities; a UUID mismatch
     * returns null instead of another entity's state.
     */
    static Limbs state(LivingEntity e) {
        if (LIMBS.isEmpty())
            return null;
        Limbs l = LIMBS.get(e.m_19879_());
        return l != null && l.uuid.equals(e.m_20148_()) ? l : null;
    }
    /** Whether a cut is still pending for this entity. */
    static boolean hasPending(LivingEntity e) {
        var l = state(e);
        return l != null && !l.pending.isEmpty();
    }
    /**
     * Creating a fresh state on a UUID mismatch discards the old entity's mask, jets and timers
     * instead of merging them.
     */
    private static Limbs state(int id, UUID uuid, long now) {
        Limbs l = LIMBS.get(id);
        if (l == null || !l.uuid.equals(uuid)) {
            l = new Limbs(id, uuid, now);
            LIMBS.put(id, l);
        }
        return l;
    }
    /**
     * Clearing the slot's jetValid bit blocks spurts until drawStub's jet() records a fresh
     * position for this cut; out-of-range slots are ignored.
     */
    static void startJet(Limbs l, int slot) {
        if (slot < 0 || slot >= 10) return;
        l.jetTicks[slot] = JET_TICKS;
        l.jetValid &= ~Limb38.bit(slot);
    }
    private static boolean finite(Vec3 v) {
        return v != null && Double.isFinite(v.f_82479_) && Double.isFinite(v.f_82480_) && Double.isFinite(v.f_82481_);
    }
    /**
     * Clamps blood into 0..10; e.g. -3 becomes 0 and 42 becomes 10.
     */
    private static int blood(int b) {
        return Math.max(0, Math.min(10, b));
    }
    private static void synchronize() {
        Minecraft mc = Minecraft.m_91087_();
        if (level != mc.f_91073_) {
            clear();
            level = mc.f_91073_;
        }
    }
    /** Restores all open frames and drops every limb state. */
    static void clear() {
        while (!FRAMES.isEmpty()) {
            FRAMES.pop().restore(null);
        }
        LIMBS.clear();
        cutting = -1;
    }
    /**
     * Rejects a missing level, null UUID, a slot outside 0..9 and non-finite vectors. A cut on a
     * slot that is already hidden only merges mask, flags and blood and counts a duplicate. A new
     * cut also sets the reveal bit, so the limb stays drawn while its Pending entry lives.
     */
    public static void acceptCut(int id, UUID uuid, Vec3 hitLocal, Vec3 incoming, Vec3 swipe, int slot, int blood, int flags, int mask) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || uuid == null || slot < 0 || slot >= 10) return;
        if (!finite(hitLocal) || !finite(incoming) || !finite(swipe)) return;
        synchronize();
        if (Cut25Client.hidden(uuid)) return;
        long now = mc.f_91073_.m_46467_();
        Limbs l = state(id, uuid, now);
        int bit = Limb38.bit(slot);
        boolean duplicate = (l.hidden() & bit) != 0;
        // Merges old mask, incoming mask and the cut slot, limited to ten bits; e.g. old 0b0001,
        // incoming 0b0100 and slot 1 give 0b0111.
        l.mask = (l.mask | mask | bit) & 0x3FF;
        l.flags = flags;
        l.blood = blood(blood);
        limbCutsReceived++;
        lastCutSlot = slot;
        if (duplicate) {
            ignoredDuplicateCuts++;
            return;
        }
        l.reveal |= bit;
        // The hit point is clamped to x and z in [-8, 8] and y in [-2, 16] before it is stored in
        // the pending entry.
        Vec3 local = new Vec3(Mth.m_14008_(hitLocal.f_82479_, -8.0, 8.0),
                Mth.m_14008_(hitLocal.f_82480_, -2.0, 16.0), Mth.m_14008_(hitLocal.f_82481_, -8.0, 8.0));
        // A near-zero incoming vector has no direction, so (0, 0, 1) is used instead of
        // normalizing it.
        Vec3 dir = incoming.m_82556_() < 1.0E-8 ? new Vec3(0, 0, 1) : incoming.m_82541_();
        l.cutAt = now;
        l.lastSlot = slot;
        l.slotCut[slot] = now;
        // Only the horizontal part of the direction feeds the beam; a nearly vertical hit
        // (horizontal length ≤ 1e-4) keeps the previous beam, which starts as (0, 1).
        double hl = Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_);
        if (hl > 1.0E-4) {
            l.beamX = (float) (dir.f_82479_ / hl);
            l.beamZ = (float) (dir.f_82481_ / hl);
        }
        // downAt records only the first leg cut; later leg cuts leave it unchanged.
        if (Limb38.isLeg(slot) && l.downAt == Long.MIN_VALUE)
            l.downAt = now;
        // Without a usable swipe, side is the direction turned a quarter about Y: dir (1, 0, 0)
        // gives side (0, 0, 1).
        Vec3 side = swipe.m_82556_() < 1.0E-8
                ? new Vec3(-dir.f_82481_, 0.0, dir.f_82479_)
                : swipe.m_82541_();
        l.pending.add(new Pending(slot, local, dir, side, l.blood, flags, now + PENDING_TICKS));
    }
    /**
     * Sets the mask outright instead of merging it. A zero mask removes the state unless cuts are
     * still pending, in which case mask and reveal are zeroed and the state is kept so tick can
     * expire those entries. A zero mask never creates a state.
     */
    public static void acceptMask(int id, UUID uuid, int mask, int flags, int blood) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || uuid == null) return;
        synchronize();
        masksReceived++;
        mask &= 0x3FF;
        Limbs l = LIMBS.get(id);
        if (l != null && !l.uuid.equals(uuid)) {
            LIMBS.remove(id);
            l = null;
        }
        if (mask == 0) {
            if (l != null && l.pending.isEmpty())
                LIMBS.remove(id);
            else if (l != null) {
                l.mask = 0;
                l.reveal = 0;
            }
            return;
        }
        if (l == null) {
            l = new Limbs(id, uuid, mc.f_91073_.m_46467_());
            LIMBS.put(id, l);
        }
        // A mask with any bit beyond 0 and 1, arriving with no recorded leg cut, backdates downAt
        // by 1000 ticks, so the down age react sees starts at 1000 or more.
        if (l.downAt == Long.MIN_VALUE && (mask & ~3) != 0)
            l.downAt = mc.f_91073_.m_46467_() - 1000;
        l.mask = mask;
        // Reveal bits for slots no longer in the mask are dropped, so hidden() cannot keep stale
        // slots.
        l.reveal &= l.mask;
        l.flags = flags;
        l.blood = blood(blood);
    }
    /**
     * Runs once per client tick at END. Frames still open here were never closed by post or the
     * stage event and are restored as leaks before any state is touched.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END)
            return;
        ticks++;
        synchronize();
        if (!FRAMES.isEmpty()) {
            restoreAll();
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || LIMBS.isEmpty() || mc.m_91104_())
            return;
        long now = mc.f_91073_.m_46467_();
        // ticks counts client ticks, unlike the level time in now, and the 20-tick sweep and the
        // parts cache both use it.
        boolean sweep = ticks % 20 == 0;
        for (var it = LIMBS.values().iterator(); it.hasNext();) {
            Limbs l = it.next();
            // Iterates pending entries backwards so removing by index does not skip the next
            // entry.
            for (int i = l.pending.size() - 1; i >= 0; i--) {
                Pending p = l.pending.get(i);
                if (p.expires() < now) {
                    l.pending.remove(i);
                    l.reveal &= ~Limb38.bit(p.slot());
                    expiredLimbCuts++;
                }
            }
            jets(l, now);
            if (sweep) {
                // A state counts as seen only if the entity under its id has the same UUID and
                // m_213877_ is false; otherwise it is dropped after the grace period.
                Entity live = mc.f_91073_.m_6815_(l.id);
                if (live != null && live.m_20148_().equals(l.uuid) && !live.m_213877_())
                    l.seen = now;
                else if (now - l.seen > SWEEP_GRACE) {
                    it.remove();
                    sweptStates++;
                    continue;
                }
            }
            // A state with no mask and no pending cuts carries nothing to draw and is removed at
            // once.
            if (l.mask == 0 && l.pending.isEmpty())
                it.remove();
        }
    }
    /**
     * For each slot, smoke comes from CutHeat49's gap: it fires when (now + slot) % gap == 0, so
     * the slot offset spreads slots over different ticks. Smoke and blood both need a jet position
     * recorded within the last two ticks, so nothing is emitted for stumps that were not just
     * rendered.
     */
    private static void jets(Limbs l, long now) {
        for (int slot = 0; slot < 10; slot++) {
            float heat = CutHeat49.heat(now - l.slotCut[slot]);
            int gap = CutHeat49.smokeGap(heat);
            if (gap > 0 && (now + slot) % gap == 0
                    && (l.hidden() & Limb38.bit(slot)) != 0
                    && (l.jetValid & Limb38.bit(slot)) != 0 && now - l.jetSeen <= 2) {
                int o = slot * 6;
                CutAlive49.smoke(l.jets[o], l.jets[o + 1], l.jets[o + 2],
                        l.jets[o + 3], l.jets[o + 4], l.jets[o + 5], heat);
            }
            // The countdown runs down even when no valid position exists, so a spurt that was
            // never rendered still ends 12 ticks after startJet.
            if (l.jetTicks[slot] <= 0)
                continue;
            l.jetTicks[slot]--;
            if ((l.jetValid & Limb38.bit(slot)) == 0 || now - l.jetSeen > 2)
                continue;
            int o = slot * 6;
            Blood26Fx.spurt(l.jets[o], l.jets[o + 1], l.jets[o + 2], l.jets[o + 3], l.jets[o + 4], l.jets[o + 5],
                    l.blood, l.jetTicks[slot] > JET_TICKS - 4 ? 2 : 1, l.gore());
            stumpJets++;
        }
    }
    /**
     * Acts only when the level's m_5776_ is true and some state exists; the UUID check keeps a
     * different entity with the same id from deleting this state.
     */
    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent e) {
        if (!e.getLevel().m_5776_() || LIMBS.isEmpty())
            return;
        Entity live = e.getEntity();
        Limbs l = LIMBS.get(live.m_19879_());
        if (l != null && l.uuid.equals(live.m_20148_()))
            LIMBS.remove(live.m_19879_());
    }
    /**
     * After all entities are drawn, any frame post did not pop is restored so hidden parts and
     * removed items do not persist into the next frame.
     */
    @SubscribeEvent
    public static void stage(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || FRAMES.isEmpty())
            return;
        restoreAll();
    }
    /**
     * Every frame restored here counts as a leak, since a balanced pre/post pair would have popped
     * it already.
     */
    private static void restoreAll() {
        while (!FRAMES.isEmpty()) {
            FRAMES.pop().restore(null);
            restoreLeaks++;
        }
    }
    /**
     * Records every change made for one entity render so restore can undo it. parts/saved track
     * hidden model parts with their previous f_233556_ values; hands/stacks hold up to two removed
     * held items; drop is the pose-stack lowering; origin is the pose at pre, with inverseState 0
     * not computed, 1 valid, 2 singular. Override arrays hold up to eight posed parts, and
     * followers up to eight parts that copy a lead's full six-value pose (48 floats).
     */
    private static final class RenderFrame {
        LivingEntity entity;
        ModelPart[] parts = new ModelPart[16];
        boolean[] saved = new boolean[16];
        int count;
        final EquipmentSlot[] hands = new EquipmentSlot[2];
        final ItemStack[] stacks = new ItemStack[2];
        int items;
        float drop;
        final Matrix4f origin = new Matrix4f();
        boolean hasOrigin;
        final Matrix4f inverse = new Matrix4f();
        byte inverseState;
        final Matrix4f savedPose = new Matrix4f();
        final Matrix3f savedNormal = new Matrix3f();
        boolean poseSaved;
        ModelPart[] oPart = new ModelPart[8];
        final float[] oX = new float[8], oY = new float[8], oZ = new float[8], oW = new float[8];
        final boolean[] oSevered = new boolean[8];
        final float[] oSaved = new float[24];
        boolean oApplied;int overrides;
        ModelPart[] hiddenSub = new ModelPart[16];
        boolean[] hiddenSaved = new boolean[16];
        int hiddenCount;
        ModelPart[] fPart = new ModelPart[8];
        final int[] fLead = new int[8];
        final float[] fSaved = new float[48];
        int followers;
        /**
         * lead must index an existing override; callers pass the override count taken before
         * override(), so a follower of an override dropped at the cap is rejected here. When the
         * lead is not severed, the follower's subtree is hidden from the normal model draw so only
         * posed() draws it.
         */
        void follow(ModelPart p, int lead) {
            if (p == null || followers >= fPart.length || lead < 0 || lead >= overrides) return;
            fPart[followers] = p;
            fLead[followers] = lead;
            followers++;
            if (!oSevered[lead]) p.m_171331_().forEach(this::hideSub);
        }
        /**
         * Overrides past the eighth are ignored silently. For parts that are not severed, the
         * whole subtree is hidden in the main model draw; posed() later unhides it and draws it
         * with the blended rotation.
         */
        void override(ModelPart p,float x,float y,float z,float w,boolean severed){
            if(p==null||overrides>=oPart.length)return;
            int i=overrides++;oPart[i]=p;oX[i]=x;oY[i]=y;oZ[i]=z;oW[i]=w;oSevered[i]=severed;
            if(!severed)p.m_171331_().forEach(this::hideSub);
        }
        /**
         * Linear identity check against duplicates; the arrays double when full, e.g. 16 to 32,
         * and the previous flag is saved before it is set to true.
         */
        private void hideSub(ModelPart p){
            for(int i=0;i<hiddenCount;i++)if(hiddenSub[i]==p)return;
            if(hiddenCount==hiddenSub.length){hiddenSub=Arrays.copyOf(hiddenSub,hiddenCount*2);hiddenSaved=Arrays.copyOf(hiddenSaved,hiddenCount*2);}
            hiddenSub[hiddenCount]=p;hiddenSaved[hiddenCount]=p.f_233556_;hiddenCount++;p.f_233556_=true;
        }
        /**
         * Puts back each saved flag in reverse order of hiding and clears the references so pooled
         * frames do not hold model parts.
         */
        void unhide(){for(int i=hiddenCount-1;i>=0;i--){hiddenSub[i].f_233556_=hiddenSaved[i];hiddenSub[i]=null;}hiddenCount=0;}
        /**
         * Rotations and follower poses are written back only when posed() actually applied them;
         * the override and follower lists are emptied in every case.
         */
        void unpose(){if(oApplied){
            for(int i=0;i<overrides;i++){ModelPart p=oPart[i];p.f_104203_=oSaved[i*3];p.f_104204_=oSaved[i*3+1];p.f_104205_=oSaved[i*3+2];}
            for(int f=0;f<followers;f++){ModelPart c=fPart[f];int o=f*6;c.f_104200_=fSaved[o];c.f_104201_=fSaved[o+1];c.f_104202_=fSaved[o+2];c.f_104203_=fSaved[o+3];c.f_104204_=fSaved[o+4];c.f_104205_=fSaved[o+5];}
        }for(int i=0;i<overrides;i++)oPart[i]=null;for(int f=0;f<followers;f++)fPart[f]=null;overrides=0;followers=0;oApplied=false;}
        void hide(ModelPart p) {
            if (p == null)
                return;
            for (int i = 0; i < count; i++)
                if (parts[i] == p)
                    return;
            if (count == parts.length) {
                parts = Arrays.copyOf(parts, count * 2);
                saved = Arrays.copyOf(saved, count * 2);
            }
            parts[count] = p;
            saved[count] = p.f_233556_;
            count++;
            p.f_233556_ = true;
        }
        void hideItem(EquipmentSlot hand) {
            for (int i = 0; i < items; i++)
                if (hands[i] == hand)
                    return;
            ItemStack stack = entity.m_6844_(hand);
            if (stack.m_41619_() || items >= 2)
                return;
            hands[items] = hand;
            stacks[items] = stack;
            items++;
            entity.m_8061_(hand, ItemStack.f_41583_);
            itemsHidden++;
        }
        /**
         * Undo order: sub-hidden parts, posed rotations, the pose matrices, held items, hidden
         * parts. When matrices saved at pre are written back, drop is zeroed because that saved
         * pose already predates the lowering, so the later translate would lift the entity twice.
         * A null pose stack leaves the stack untouched.
         */
        void restore(PoseStack pose) {
            unhide();
            unpose();
            if (poseSaved) {
                if (pose != null) {
                    pose.m_85850_().m_252922_().set(savedPose);
                    pose.m_85850_().m_252943_().set(savedNormal);
                    drop = 0;
                }
                poseSaved = false;
            }
            for (int i = items - 1; i >= 0; i--) {
                entity.m_8061_(hands[i], stacks[i]);
                hands[i] = null;
                stacks[i] = null;
            }
            items = 0;
            for (int i = count - 1; i >= 0; i--) {
                parts[i].f_233556_ = saved[i];
                parts[i] = null;
            }
            count = 0;
            // Without a saved pose, the stack is lifted by drop to cancel pre's translate(0,
            // -drop, 0).
            if (pose != null && drop > 0)
                pose.m_252880_(0, drop, 0);
            drop = 0;
            entity = null;
            hasOrigin = false;
            inverseState = 0;
            if(FREE.size()<POOL_MAX)FREE.push(this);
        }
    }
    /**
     * Reuses a pooled frame when one exists; framesAllocated counts only new ones.
     */
    private static RenderFrame obtainFrame(LivingEntity e) {
        RenderFrame f=FREE.poll();
        if(f==null){f=new RenderFrame();framesAllocated++;}
        f.entity=e;return f;
    }
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void pre(RenderLivingEvent.Pre<?, ?> e) {
        if (LIMBS.isEmpty())
            return;
        LivingEntity entity = e.getEntity();
        Limbs l = state(entity);
        if (l == null)
            return;
        boolean capture = Cut25Client.capturing();
        int mask = l.hidden();
        // While capturing with an arm slot as cutting, that arm's held item is hidden even if no
        // slot is severed.
        int activeItem = capture && cutting >= 0 && Limb38.isArm(cutting) ? Limb38.bit(cutting) : 0;
        if (mask == 0 && activeItem == 0)
            return;
        Limb38.Plan plan = Limb38.plan(entity);
        RenderFrame frame = obtainFrame(entity);
        CutPose49 pose=react(entity,l,plan,e.getPartialTick(),mask);
        if (mask != 0 && !plan.none()) {
            Parts parts = parts(e.getRenderer(), plan, false);
            if (parts != null) {
                for (int slot = 0; slot < 10; slot++) {
                    ModelPart[] same = parts.hide[slot];
                    if ((mask & Limb38.bit(slot)) != 0 && same != null)
                        for (ModelPart p : same)
                            frame.hide(p);
                }
            }
        }
        // Only bits 0 and 1 map to held items, through Limb38.hand; e.g. mask 0b101 hides the item
        // for bit 0 and ignores bit 2.
        int item = (mask | activeItem) & 3;
        if ((item & Limb38.bit(0)) != 0)
            frame.hideItem(Limb38.hand(entity, 0));
        if ((item & Limb38.bit(1)) != 0)
            frame.hideItem(Limb38.hand(entity, 1));
        PoseStack ps = e.getPoseStack();
        // The origin pose is kept only outside capture; renderStumps needs hasOrigin to turn stump
        // positions into world space, so capture renders never record jets.
        if (!capture) {
            frame.origin.set(ps.m_85850_().m_252922_());
            frame.hasOrigin = true;
        }
        float drop = Limb38.drop(plan, entity, mask);
        if(pose!=null){
            frame.savedPose.set(ps.m_85850_().m_252922_());
            frame.savedNormal.set(ps.m_85850_().m_252943_());
            frame.poseSaved=true;
            // When the pose has its own pivot or is in state 3, 4 or 7, the limb-based drop is
            // zeroed and only the pose's translation lowers the model.
            if(pose.pivotY>0||pose.state==3||pose.state==4||pose.state==7)drop=0;
            applyRoot(ps,pose,entity,e.getPartialTick());
            if(pose.parts)overrideParts(frame,e.getRenderer(),entity,pose,mask,plan);
            if(!capture)count(pose);
        }
        if (drop > 0) {
            ps.m_252880_(0, -drop, 0);
            frame.drop = drop;
            if(!capture)droppedFrames++;
        }
        FRAMES.push(frame);
        lastHiddenParts = frame.count;
        if (mask != 0 && !capture)
            Cut25Client.severedRenderFrames++;
    }
    /** Shared staged/render response using previous/current model and body rotations. */
    private static CutPose49 react(LivingEntity e,Limbs l,Limb38.Plan plan,float partial,int mask){
        if(e instanceof Limb38.Limbed||plan.none()||e.m_21224_()||e.m_20159_())return null;
        long now=e.m_9236_().m_46467_();float age=Math.min(10000L,now-l.cutAt)+partial;int hidden=mask&Limb38.legMask(plan);boolean arms=plan.arms()&&(mask&3)==3;
        if(age>60f&&hidden==0&&!arms)return null;
        float yaw=Mth.m_14189_(partial,e.f_20884_,e.f_20883_)*0.017453292f;
        // Converts interpolated body yaw to radians and builds the body's forward (pf) and right
        // (fr) vectors. The beam is projected onto both: at yaw 0, pf = (-1, 0) and fr = (0, 1),
        // so the default beam (0, 1) gives front 0 and right 1.
        float pfX=-Mth.m_14089_(yaw),pfZ=-Mth.m_14031_(yaw),frX=-Mth.m_14031_(yaw),frZ=Mth.m_14089_(yaw);
        float front=l.beamX*pfX+l.beamZ*pfZ,right=l.beamX*frX+l.beamZ*frZ;
        float walk=e.f_267362_.m_267590_(partial),swing=e.f_267362_.m_267711_(partial);
        float clock=e.f_19797_+partial;float down=l.downAt==Long.MIN_VALUE?-1:Math.min(10000L,now-l.downAt)+partial;CutPose49 p=POSE;
        switch(plan.kind()){
            case 1->p.biped(age,down,mask,l.lastSlot,front,right,walk,swing,e.m_20206_(),plan.legTop(),legStyle,clock);
            case 2->p.folded(age,down,mask,l.lastSlot,front,right,walk,swing,e.m_20206_(),plan.legTop(),clock);
            // Default (quadruped-style) plans count hidden leg slots 2..9 per side (lr, ll) and
            // per row (hf, hh) for CutPose49.quad.
            default->{int lr=0,ll=0,hf=0,hh=0;for(int i=2;i<10;i++)if((hidden&Limb38.bit(i))!=0){if(Limb38.side(i)==0)lr++;else ll++;if(Limb38.row(i)==0)hf++;else hh++;}
                p.quad(age,lr,ll,hf,hh,plan.rows()*2,front,right,walk,swing,e.m_20206_(),clock);}
        }
        // A pose with negligible root motion in total (below 1e-4) and no part pose changes
        // nothing, so null lets pre skip saving the pose stack.
        boolean real=Math.abs(p.pitch)+Math.abs(p.roll)+Math.abs(p.yaw)+Math.abs(p.lift)+Math.abs(p.shift)>1e-4f;
        if(!real&&!p.parts)return null;
        return p;
    }
    /**
     * Moves by shift along the body-right vector and up by pivotY + lift. It turns by roll about
     * the right vector, by pitch about the reversed forward vector and by yaw about Y, then moves
     * back down by pivotY, so the turns pivot at height pivotY while lift and shift remain.
     */
    private static void applyRoot(PoseStack ps,CutPose49 p,LivingEntity e,float partial){
        float yaw=Mth.m_14189_(partial,e.f_20884_,e.f_20883_)*0.017453292f;
        float pfX=-Mth.m_14089_(yaw),pfZ=-Mth.m_14031_(yaw),frX=-Mth.m_14031_(yaw),frZ=Mth.m_14089_(yaw);
        ps.m_252880_(frX*p.shift,p.pivotY+p.lift,frZ*p.shift);
        if(p.roll!=0)ps.m_252781_(ROOT_Q.rotationAxis(-p.roll,frX,0,frZ));
        if(p.pitch!=0)ps.m_252781_(ROOT_Q.rotationAxis(p.pitch,-pfX,0,-pfZ));
        if(p.yaw!=0)ps.m_252781_(ROOT_Q.rotationY(p.yaw));
        ps.m_252880_(0,-p.pivotY,0);
    }
    /**
     * Skipped for models whose f_102610_ is set, when m_20145_ or m_91314_ is true, or when the
     * renderer has no PoseLayer, since the parts would then be hidden with nothing to draw them
     * back. Humanoid part index i maps to a severed slot through leg[]: indices 2 and 3 are slots
     * 0 and 1, index 4 is slot 2 and index 5 is slot 6.
     */
    private static void overrideParts(RenderFrame frame,LivingEntityRenderer<?,?> renderer,LivingEntity entity,CutPose49 p,int mask,Limb38.Plan plan){
        EntityModel<?> model=renderer.m_7200_();
        if(model.f_102610_||entity.m_20145_()||Minecraft.m_91087_().m_91314_(entity)||!hasPoseLayer(renderer))return;
        if(model instanceof HumanoidModel<?> human){
            ModelPart[] part={human.f_102808_,human.f_102810_,human.f_102811_,human.f_102812_,human.f_102813_,human.f_102814_};
            int[] leg={-1,-1,0,1,2,6};
            for(int i=0;i<6;i++){
                if(p.w[i]<=0.001f)continue;
                boolean severed=leg[i]>=0&&(mask&Limb38.bit(leg[i]))!=0;
                // The override count is read before override() so the follower pairs with this
                // part's index, or is rejected if the override was dropped at the cap.
                int lead=frame.overrides;
                frame.override(part[i],p.rx[i],p.ry[i],p.rz[i],p.w[i],severed);
                if(i==0)frame.follow(human.f_102809_,lead);
                else if(human instanceof PlayerModel<?> player)frame.follow(i==1?player.f_103378_:i==2?player.f_103375_:i==3?player.f_103374_:i==4?player.f_103377_:player.f_103376_,lead);
            }
        } else if(model instanceof HeadedModel headed&&p.w[0]>0.001f){
            frame.override(headed.m_5585_(),p.rx[0],p.ry[0],p.rz[0],p.w[0],false);
        }
        if(frame.overrides>0)CutAlive49.partOverrides++;
    }
    /**
     * The renderer's layer list is scanned once, and the result is kept in the weak cache.
     */
    private static boolean hasPoseLayer(LivingEntityRenderer<?,?> renderer){
        Boolean found=POSE_LAYERS.get(renderer);
        if(found==null){found=false;for(Object layer:Cut25Client.renderLayers(renderer))if(layer instanceof PoseLayer){found=true;break;}POSE_LAYERS.put(renderer,found);}
        return found;
    }
    /**
     * Diagnostic counters only: stagger frames when stagger exceeds 0.05, and a reaction label and
     * per-state counter for states 1 to 10.
     */
    private static void count(CutPose49 p){
        CutAlive49.poseFrames++;
        if(p.stagger>0.05f)CutAlive49.staggerFrames++;
        switch(p.state){
            case 1->CutAlive49.lastReaction="stagger";
            case 2->{CutAlive49.clutchFrames++;CutAlive49.lastReaction="clutch";}
            case 3->CutAlive49.lastReaction="fall";
            case 4->{CutAlive49.crawlFrames++;CutAlive49.lastReaction="crawl";}
            case 5->CutAlive49.lastReaction="hop";
            case 6->CutAlive49.lastReaction="lurch";
            case 7->{CutAlive49.writheFrames++;CutAlive49.lastReaction="writhe";}
            case 8->CutAlive49.lastReaction="limp";
            case 9->CutAlive49.lastReaction="side";
            case 10->CutAlive49.lastReaction="belly";
        }
    }
    /** Applies the frame's part overrides and draws the posed parts with the model's render type. */
    static void posed(LivingEntityRenderer<?,?> renderer,PoseStack pose,MultiBufferSource source,int light,LivingEntity entity,ResourceLocation texture){
        RenderFrame frame=FRAMES.peek();
        if(frame==null||frame.entity!=entity||frame.overrides==0||frame.oApplied)return;
        for(int i=0;i<frame.overrides;i++){ModelPart p=frame.oPart[i];frame.oSaved[i*3]=p.f_104203_;frame.oSaved[i*3+1]=p.f_104204_;frame.oSaved[i*3+2]=p.f_104205_;float w=frame.oW[i];p.f_104203_+=(frame.oX[i]-p.f_104203_)*w;p.f_104204_+=(frame.oY[i]-p.f_104204_)*w;p.f_104205_+=(frame.oZ[i]-p.f_104205_)*w;}
        for(int f=0;f<frame.followers;f++){ModelPart c=frame.fPart[f];int o=f*6;frame.fSaved[o]=c.f_104200_;frame.fSaved[o+1]=c.f_104201_;frame.fSaved[o+2]=c.f_104202_;frame.fSaved[o+3]=c.f_104203_;frame.fSaved[o+4]=c.f_104204_;frame.fSaved[o+5]=c.f_104205_;c.m_104315_(frame.oPart[frame.fLead[f]]);}
        frame.oApplied=true;frame.unhide();
        // With no texture the overrides still count as applied and parts are unhidden, but nothing
        // is drawn.
        if(texture==null)return;
        RenderType type;try{type=renderer.m_7200_().m_103119_(texture);}catch(RuntimeException ignored){return;}
        VertexConsumer out=source.m_6299_(type);int overlay=LivingEntityRenderer.m_115338_(entity,0.0f);
        for(int i=0;i<frame.overrides;i++)if(!frame.oSevered[i])frame.oPart[i].m_104301_(pose,out,light,overlay);
        for(int f=0;f<frame.followers;f++)if(!frame.oSevered[frame.fLead[f]])frame.fPart[f].m_104301_(pose,out,light,overlay);
    }
    /** Render layer that draws the posed parts of the current frame. */
    static final class PoseLayer<T extends LivingEntity,M extends EntityModel<T>> extends RenderLayer<T,M>{
        private final LivingEntityRenderer<T,M> renderer;
        PoseLayer(LivingEntityRenderer<T,M> renderer){super(renderer);this.renderer=renderer;}
        @Override
        public void m_6494_(PoseStack pose,MultiBufferSource source,int light,T entity,float limbSwing,float limbSwingAmount,float partialTick,float ageInTicks,float netHeadYaw,float headPitch){
            // A failing texture lookup becomes a null texture instead of an exception inside the
            // render.
            if(FRAMES.isEmpty())return;ResourceLocation texture;try{texture=m_117347_(entity);}catch(RuntimeException ignored){texture=null;}posed(renderer,pose,source,light,entity,texture);
        }
    }
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void post(RenderLivingEvent.Post<?, ?> e) {
        if (FRAMES.isEmpty())
            return;
        LivingEntity entity = e.getEntity();
        boolean paired = FRAMES.peek().entity == entity;
        for (var it = FRAMES.iterator(); !paired && it.hasNext();)
            paired = it.next().entity == entity;
        if (!paired)
            return;
        while (true) {
            RenderFrame frame = FRAMES.pop();
            if (frame.entity == entity) {
                frame.restore(e.getPoseStack());
                return;
            }
            frame.restore(null);
            restoreLeaks++;
        }
    }
    /**
     * root is the part that gets a cap, chain the parent parts whose transforms come before it,
     * subtree a snapshot of the parts from root's m_171331_ stream (restBox skips its first
     * element as the root), and box the root-local bounds in pixels.
     */
    static final class Stub {
        final ModelPart root;
        final ModelPart[] chain;
        final ModelPart[] subtree;
        final float[] box;
        Stub(ModelPart root,ModelPart[] chain,float[] box){
            this.root=root;this.chain=chain;this.subtree=root.m_171331_().toArray(ModelPart[]::new);this.box=box;
        }
    }
    /**
     * hide lists every part to hide per slot, stubs the cap candidates, alt any extra crossed-arm
     * parts. complete is false when a wanted slot found no parts; provisional marks a non-humanoid
     * build from a non-animated request; built stores `ticks` at build time.
     */
    static final class Parts {
        final boolean humanoid;
        final int rows;
        final boolean provisional;
        final ModelPart[][] hide = new ModelPart[10][];
        final Stub[][] stubs = new Stub[10][];
        final ModelPart[][] alt = new ModelPart[10][];
        long built;
        boolean complete = true;
        Parts(boolean humanoid, int rows, boolean provisional) {
            this.humanoid = humanoid;
            this.rows = rows;
            this.provisional = provisional;
        }
    }
    /**
     * Rebuilds when nothing is cached or the plan's row count changed. A provisional entry is
     * rebuilt on any animated request or on a later tick; an incomplete one only on animated
     * requests, at most every 20 ticks. A failed build caches an empty, complete, non-provisional
     * Parts and records the error, so it is not retried each frame unless rows change.
     */
    static Parts parts(LivingEntityRenderer<?, ?> renderer, Limb38.Plan plan, boolean animated) {
        if (renderer == null || plan.none())
            return null;
        Parts parts = PARTS.get(renderer);
        if (parts == null || parts.rows != plan.rows()) {
            try {
                parts = build(renderer, plan, animated);
            } catch (RuntimeException ex) {
                lastError = "parts: " + ex;
                parts = new Parts(false, plan.rows(), false);
            }
            parts.built = ticks;
            PARTS.put(renderer, parts);
            return parts;
        }
        boolean refresh = parts.provisional ? animated || parts.built != ticks
                : !parts.complete && animated && ticks - parts.built >= 20;
        if (refresh) {
            try {
                parts = build(renderer, plan, animated);
            } catch (RuntimeException ex) {
                lastError = "parts: " + ex;
                parts = new Parts(false, plan.rows(), false);
            }
            parts.built = ticks;
            PARTS.put(renderer, parts);
        }
        return parts;
    }
    /**
     * Returns stub roots then crossed-arm parts for the slot, without duplicates; an unknown slot
     * or missing parts gives the shared empty array.
     */
    static ModelPart[] limbRoots(LivingEntityRenderer<?, ?> renderer, LivingEntity entity, int slot) {
        Parts parts = parts(renderer, Limb38.plan(entity), true);
        if (parts == null || slot < 0 || slot >= 10)
            return NO_CHAIN;
        List<ModelPart> out = new ArrayList<>(4);
        if (parts.stubs[slot] != null)
            for (Stub s : parts.stubs[slot])
                addUnique(out, s.root);
        if (parts.alt[slot] != null)
            for (ModelPart p : parts.alt[slot])
                addUnique(out, p);
        return out.toArray(NO_CHAIN);
    }
    static ModelPart[] limbParts(LivingEntityRenderer<?, ?> renderer, LivingEntity entity, int slot) {
        Parts parts = parts(renderer, Limb38.plan(entity), true);
        return parts == null || slot < 0 || slot >= 10 ? null : parts.hide[slot];
    }
    /**
     * Humanoid models fill all ten slots directly from named parts, including matching parts of
     * humanoid layer models such as armor; stub boxes come from restBox. Other models go through
     * LimbMap geometry, only for slots in the plan's mask, and add parts from non-humanoid layer
     * models that classify into the same slot. For illager models, leftover root children are
     * added to both arm slots.
     */
    private static Parts build(LivingEntityRenderer<?, ?> renderer, Limb38.Plan plan, boolean animated) {
        EntityModel<?> main = renderer.m_7200_();
        List<EntityModel<?>> layers = layerModels(renderer, main);
        partsBuilt++;
        if (main instanceof HumanoidModel<?> human) {
            Parts parts = new Parts(true, plan.rows(), false);
            for (int slot = 0; slot < 10; slot++) {
                ArrayList<ModelPart> hide = new ArrayList<>();
                addHumanoid(hide, human, slot);
                for (EntityModel<?> layer : layers)
                    if (layer instanceof HumanoidModel<?> h)
                        addHumanoid(hide, h, slot);
                parts.hide[slot] = hide.toArray(new ModelPart[0]);
                ModelPart r = humanoidPart(human, slot);
                float[] box = restBox(r);
                parts.stubs[slot] = box == null ? null : new Stub[] { new Stub(r, NO_CHAIN, box) };
            }
            return parts;
        }
        // Only non-humanoid builds without animation count as provisional; humanoid parts never
        // are.
        if (!animated)
            provisionalBuilds++;
        Parts parts = new Parts(false, plan.rows(), !animated);
        LimbMap base = LimbMap.of(main, plan.arms());
        List<LimbMap> others = new ArrayList<>();
        for (EntityModel<?> layer : layers)
            if (!(layer instanceof HumanoidModel))
                others.add(LimbMap.of(layer, plan.arms()));
        ModelPart[] crossed = plan.arms() && (Object) main instanceof IllagerModel<?> illager ? crossedArms(illager, base)
                : NO_CHAIN;
        int wanted = Limb38.planMask(plan);
        for (int slot = 0; slot < 10; slot++) {
            if ((wanted & Limb38.bit(slot)) == 0)
                continue;
            Entry own = base.entry(plan, slot);
            if (own == null) {
                parts.complete = false;
                continue;
            }
            ArrayList<ModelPart> hide = new ArrayList<>(own.parts);
            for (LimbMap map : others) {
                Entry same = map.entry(plan, slot);
                if (same != null)
                    for (ModelPart p : same.parts)
                        addUnique(hide, p);
            }
            if (crossed.length > 0 && Limb38.isArm(slot)) {
                for (ModelPart p : crossed)
                    addSubtree(hide, p);
                parts.alt[slot] = crossed;
                crossedArmParts += crossed.length;
            }
            parts.hide[slot] = hide.toArray(new ModelPart[0]);
            parts.stubs[slot] = own.stubs();
        }
        return parts;
    }
    /**
     * Collects root children that are neither head nor torso, not already used by an arm or leg
     * entry, and for which m_171326_ is false.
     */
    private static ModelPart[] crossedArms(IllagerModel<?> model, LimbMap body) {
        ModelPart root = model.m_142109_(), head = model.m_5585_();
        List<ModelPart> out = new ArrayList<>(1);
        for (ModelPart p : Cut25Client.children(root))
            if (p != head && p != body.torso && !body.uses(p) && !p.m_171326_())
                out.add(p);
        return out.toArray(NO_CHAIN);
    }
    /**
     * Slot 0 and 1 map to f_102811_ and f_102812_; any other slot picks f_102813_ or f_102814_ by
     * Limb38.side.
     */
    private static ModelPart humanoidPart(HumanoidModel<?> h, int slot) {
        return slot == 0 ? h.f_102811_ : slot == 1 ? h.f_102812_ : Limb38.side(slot) == 0 ? h.f_102813_ : h.f_102814_;
    }
    private static void addHumanoid(List<ModelPart> out, HumanoidModel<?> h, int slot) {
        addSubtree(out, humanoidPart(h, slot));
        if (h instanceof PlayerModel<?> p) {
            ModelPart overlay = slot == 0 ? p.f_103375_
                    : slot == 1 ? p.f_103374_ : Limb38.side(slot) == 0 ? p.f_103377_ : p.f_103376_;
            addSubtree(out, overlay);
        }
    }
    private static void addSubtree(List<ModelPart> out, ModelPart p) {
        if (p != null)
            p.m_171331_().forEach(part -> addUnique(out, part));
    }
    /**
     * Compares by identity, not equals, and is linear, which suits the short per-slot lists.
     */
    private static void addUnique(List<ModelPart> out, ModelPart p) {
        for (int i = 0, n = out.size(); i < n; i++)
            if (out.get(i) == p)
                return;
        out.add(p);
    }
    /**
     * Reads, by reflection, every non-static EntityModel field of each layer and collects distinct
     * models other than the main one. StumpLayer is skipped, and fields that fail to read are
     * ignored.
     */
    private static List<EntityModel<?>> layerModels(LivingEntityRenderer<?, ?> renderer, EntityModel<?> main) {
        List<EntityModel<?>> out = new ArrayList<>();
        for (Object layer : Cut25Client.renderLayers(renderer)) {
            if (layer == null || layer instanceof StumpLayer)
                continue;
            for (Field f : modelFields(layer.getClass())) {
                try {
                    if (f.get(layer) instanceof EntityModel<?> model && model != main && !containsIdentity(out, model))
                        out.add(model);
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                }
            }
        }
        return out;
    }
    private static boolean containsIdentity(List<?> objects, Object value) {
        for (Object o : objects)
            if (o == value)
                return true;
        return false;
    }
    /**
     * Walks the class and its superclasses up to Object; a field whose setAccessible fails is left
     * out, and the result is cached even if empty.
     */
    private static Field[] modelFields(Class<?> type) {
        Field[] cached = MODEL_FIELDS.get(type);
        if (cached != null)
            return cached;
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (!Modifier.isStatic(f.getModifiers()) && EntityModel.class.isAssignableFrom(f.getType()))
                    try {
                        f.setAccessible(true);
                        fields.add(f);
                    } catch (RuntimeException ignored) {
                    }
        cached = fields.toArray(new Field[0]);
        MODEL_FIELDS.put(type, cached);
        return cached;
    }
    /**
     * roots and chains are parallel lists and parts is the union of every root's subtree. box
     * stays the first root's bounds, since merge does not widen it, and cx/cz are its centers.
     */
    static final class Entry {
        final ArrayList<ModelPart> roots = new ArrayList<>(2);
        final ArrayList<ModelPart[]> chains = new ArrayList<>(2);
        final ArrayList<ModelPart> parts = new ArrayList<>();
        final float[] box;
        Entry(ModelPart root, ModelPart[] chain, float[] box) {
            this.box = box;
            add(root, chain);
        }
        void add(ModelPart root, ModelPart[] chain) {
            roots.add(root);
            chains.add(chain);
            addSubtree(parts, root);
        }
        void merge(Entry o) {
            for (int i = 0; i < o.roots.size(); i++)
                add(o.roots.get(i), o.chains.get(i));
        }
        float cx() {
            return (box[0] + box[3]) * 0.5f;
        }
        float cz() {
            return (box[2] + box[5]) * 0.5f;
        }
        /**
         * Measures each root in its own frame; roots without a valid box are left out, and null
         * means no cap can be drawn for the slot.
         */
        Stub[] stubs() {
            List<Stub> out = new ArrayList<>(roots.size());
            for (int i = 0; i < roots.size(); i++) {
                float[] box = localBox(roots.get(i));
                if (box != null)
                    out.add(new Stub(roots.get(i), chains.get(i), box));
            }
            return out.isEmpty() ? null : out.toArray(new Stub[0]);
        }
    }
    /**
     * Leg entries per side, ordered front to back after merging, plus at most one merged arm entry
     * per side and the part picked as torso.
     */
    static final class LimbMap {
        final List<Entry>[] legs = new List[] { new ArrayList<>(), new ArrayList<>() };
        final Entry[] arms = new Entry[2];
        ModelPart torso;
        boolean uses(ModelPart p) {
            for (int side = 0; side < 2; side++) {
                for (Entry e : legs[side])
                    if (e.roots.contains(p))
                        return true;
                if (arms[side] != null && arms[side].roots.contains(p))
                    return true;
            }
            return false;
        }
        /**
         * Maps a leg row onto the available legs: direct when counts match, otherwise index =
         * round(row * (n - 1) / (rows - 1)). With rows = 4 and n = 2, rows 0 and 1 use leg 0 and
         * rows 2 and 3 use leg 1.
         */
        Entry entry(Limb38.Plan plan, int slot) {
            if (Limb38.isArm(slot))
                return arms[Limb38.side(slot)];
            List<Entry> legs = this.legs[Limb38.side(slot)];
            int n = legs.size(), rows = Math.max(1, plan.rows());
            int row = Limb38.row(slot);
            if (n == 0 || row < 0 || row >= rows)
                return null;
            int index = n == rows ? row : rows == 1 ? 0 : Math.round((float) (row * (n - 1)) / (rows - 1));
            return legs.get(Math.max(0, Math.min(n - 1, index)));
        }
        /**
         * With one top part, it descends single-child parts for up to 8 levels while m_171326_
         * holds. The children of the last part become the components, carrying that chain as their
         * transform, and the last part is the torso candidate if m_171326_ is false. Otherwise the
         * top parts are the components. Fewer than 2 or more than 32 components give an empty map.
         */
        static LimbMap of(EntityModel<?> model, boolean arms) {
            LimbMap out = new LimbMap();
            List<ModelPart> tops = Cut25Client.topParts(model);
            List<ModelPart> comps = new ArrayList<>();
            List<ModelPart[]> chains = new ArrayList<>();
            ModelPart torso = null;
            ModelPart[] torsoChain = NO_CHAIN;
            if (tops.size() == 1) {
                List<ModelPart> chain = new ArrayList<>();
                ModelPart p = tops.get(0);
                for (int depth = 0; depth < 8 && p.m_171326_(); depth++) {
                    List<ModelPart> kids = Cut25Client.children(p);
                    if (kids.size() != 1)
                        break;
                    chain.add(p);
                    p = kids.get(0);
                }
                torsoChain = chain.toArray(NO_CHAIN);
                chain.add(p);
                ModelPart[] full = chain.toArray(NO_CHAIN);
                for (ModelPart kid : Cut25Client.children(p)) {
                    comps.add(kid);
                    chains.add(full);
                }
                if (!p.m_171326_())
                    torso = p;
            } else
                for (ModelPart top : tops) {
                    comps.add(top);
                    chains.add(NO_CHAIN);
                }
            int n = comps.size();
            if (n < 2 || n > 32)
                return out;
            float[][] boxes = new float[n + 1][];
            for (int i = 0; i < n; i++)
                boxes[i] = bounds(comps.get(i), chains.get(i), false);
            boxes[n] = torso == null ? null : bounds(torso, torsoChain, true);
            ModelPart head = model instanceof HeadedModel h ? h.m_5585_() : null;
            int body = -1;
            float bestVolume = -1, minY = Float.MAX_VALUE, maxY = -BIG;
            // The body is the component with the greatest total cube volume; the head scores -0.5,
            // so it is picked only when nothing else has a box. minY and maxY span every box.
            for (int i = 0; i <= n; i++) {
                if (boxes[i] == null)
                    continue;
                ModelPart part = i < n ? comps.get(i) : torso;
                float volume = part == head ? -0.5f : cubeVolume(part, i == n);
                if (volume > bestVolume) {
                    bestVolume = volume;
                    body = i;
                }
                minY = Math.min(minY, boxes[i][1]);
                maxY = Math.max(maxY, boxes[i][4]);
            }
            if (body < 0)
                return out;
            out.torso = body < n ? comps.get(body) : torso;
            float[] box = boxes[body];
            // bounds negates coordinates, so these boxes work in flipped axes. For a body box from
            // y 0.5 to 1.0, bodyCenter is 0.75 and legTop 0.875; groundTop is the lowest point
            // plus the larger of 0.06 and 20% of the full height.
            float groundTop = minY + Math.max(0.06f, (maxY - minY) * 0.2f);
            float bodyCenter = (box[1] + box[4]) * 0.5f;
            float legTop = bodyCenter + 0.25f * (box[4] - box[1]);
            float legPast = (box[3] - box[0]) * 0.1f;
            for (int i = 0; i < n; i++) {
                float[] child = boxes[i];
                if (i == body || child == null)
                    continue;
                float cx = (child[0] + child[3]) * 0.5f, cy = (child[1] + child[4]) * 0.5f;
                int side = cx >= 0 ? 0 : 1;
                boolean grounded = child[1] <= groundTop && cy < bodyCenter + 0.05f
                        && Math.abs(cx) > Math.max(0.02f, (child[3] - child[0]) * 0.2f);
                // A grounded part counts as a leg if it ends below legTop, or if no arms are
                // planned and its center lies beyond 10% of the body width. Otherwise a part far
                // enough to the side (over 35% of body width) and not below the body becomes an
                // arm, and several arms on one side merge.
                if (grounded && (child[4] < legTop || !arms && Math.abs(cx) > legPast))
                    out.legs[side].add(new Entry(comps.get(i), chains.get(i), child));
                else if (Math.abs(cx) > (box[3] - box[0]) * 0.35f && cy >= box[1] - 0.05f) {
                    Entry e = new Entry(comps.get(i), chains.get(i), child);
                    if (out.arms[side] == null)
                        out.arms[side] = e;
                    else
                        out.arms[side].merge(e);
                }
            }
            for (int side = 0; side < 2; side++) {
                List<Entry> legs = out.legs[side];
                // Legs are sorted by descending z center; neighbours whose centers differ by less
                // than 0.1 in both x and z become one entry.
                legs.sort((a, b) -> Float.compare(b.cz(), a.cz()));
                List<Entry> merged = new ArrayList<>(legs.size());
                for (Entry e : legs) {
                    Entry last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
                    if (last != null && Math.abs(last.cx() - e.cx()) < 0.1f && Math.abs(last.cz() - e.cz()) < 0.1f)
                        last.merge(e);
                    else
                        merged.add(e);
                }
                out.legs[side] = merged;
            }
            return out;
        }
    }
    /**
     * Sums absolute cube volumes, in pixel units, over the part's subtree, or only its own cubes
     * (empty path) when local is true.
     */
    private static float cubeVolume(ModelPart p, boolean local) {
        float[] total = { 0 };
        p.m_171309_(new PoseStack(), (pose, path, children, cube) -> {
            if (!local || path.isEmpty())
                total[0] += Math.abs((cube.f_104338_ - cube.f_104335_) * (cube.f_104339_ - cube.f_104336_) * (cube.f_104340_ - cube.f_104337_));
        });
        return total[0];
    }
    /**
     * Applies the chain transforms first, then expands a box by all eight corners of each cube in
     * sixteenths, negated on every axis; localOnly skips descendant cubes. Returns null when no
     * cube was seen.
     */
    private static float[] bounds(ModelPart root, ModelPart[] chain, boolean localOnly) {
        PoseStack pose = new PoseStack();
        for (ModelPart p : chain)
            p.m_104299_(pose);
        float[] out = { BIG, BIG, BIG, -BIG, -BIG, -BIG };
        Vector4f v = new Vector4f();
        root.m_171309_(pose, (last, path, children, cube) -> {
            if (localOnly && !path.isEmpty())
                return;
            Matrix4f m = last.m_252922_();
            for (int c = 0; c < 8; c++) {
                v.set(((c & 1) == 0 ? cube.f_104335_ : cube.f_104338_) / 16f, ((c & 2) == 0 ? cube.f_104336_ : cube.f_104339_) / 16f,
                        ((c & 4) == 0 ? cube.f_104337_ : cube.f_104340_) / 16f, 1f);
                m.transform(v);
                expand(out, -v.x(), -v.y(), -v.z());
            }
        });
        return valid(out) ? out : null;
    }
    /**
     * Child rotations are zeroed so the box shows the limb at rest, and restored in finally even
     * if measuring throws. The first stream element is the root itself, which keeps its own
     * rotation.
     */
    private static float[] restBox(ModelPart root) {
        if (root == null)
            return null;
        List<ModelPart> kids = root.m_171331_().skip(1).toList();
        if (kids.isEmpty())
            return localBox(root);
        float[] saved = new float[kids.size() * 3];
        for (int i = 0; i < kids.size(); i++) {
            ModelPart k = kids.get(i);
            saved[i * 3] = k.f_104203_;
            saved[i * 3 + 1] = k.f_104204_;
            saved[i * 3 + 2] = k.f_104205_;
            k.f_104203_ = 0;
            k.f_104204_ = 0;
            k.f_104205_ = 0;
        }
        try {
            return localBox(root);
        } finally {
            for (int i = 0; i < kids.size(); i++) {
                ModelPart k = kids.get(i);
                k.f_104203_ = saved[i * 3];
                k.f_104204_ = saved[i * 3 + 1];
                k.f_104205_ = saved[i * 3 + 2];
            }
        }
    }
    /**
     * Visits with a fresh stack, so each corner includes the root's own transform, then applies
     * that transform's inverse and scales back to pixels, leaving coordinates in the root's frame.
     * A near-singular transform (|det| ≤ 1e-9) returns null.
     */
    private static float[] localBox(ModelPart root) {
        if (root == null)
            return null;
        PoseStack pose = new PoseStack();
        root.m_104299_(pose);
        Matrix4f inverse = new Matrix4f(pose.m_85850_().m_252922_());
        if (!(Math.abs(inverse.determinant()) > 1e-9f))
            return null;
        inverse.invert();
        float[] out = { BIG, BIG, BIG, -BIG, -BIG, -BIG };
        Vector4f v = new Vector4f();
        root.m_171309_(new PoseStack(), (last, path, children, cube) -> {
            Matrix4f m = last.m_252922_();
            for (int c = 0; c < 8; c++) {
                v.set(((c & 1) == 0 ? cube.f_104335_ : cube.f_104338_) / 16f, ((c & 2) == 0 ? cube.f_104336_ : cube.f_104339_) / 16f,
                        ((c & 4) == 0 ? cube.f_104337_ : cube.f_104340_) / 16f, 1f);
                m.transform(v);
                inverse.transform(v);
                expand(out, v.x() * 16f, v.y() * 16f, v.z() * 16f);
            }
        });
        return valid(out) ? out : null;
    }
    private static void expand(float[] out, float x, float y, float z) {
        out[0] = Math.min(out[0], x);
        out[1] = Math.min(out[1], y);
        out[2] = Math.min(out[2], z);
        out[3] = Math.max(out[3], x);
        out[4] = Math.max(out[4], y);
        out[5] = Math.max(out[5], z);
    }
    /**
     * Rejects non-finite values and inverted ranges; an untouched box has min BIG above max -BIG
     * and so fails.
     */
    private static boolean valid(float[] b) {
        for (float value : b)
            if (!Float.isFinite(value))
                return false;
        return b[0] <= b[3] && b[1] <= b[4] && b[2] <= b[5];
    }
    private static RenderType flesh() {
        if (fleshType == null)
            fleshType = RenderType.m_110458_(FLESH);
        return fleshType;
    }
    /**
     * Draws at most one cap per distinct root part, using the first stub whose root has f_104207_
     * set; a part shared by two slots gets one cap. Non-humanoid models with f_102610_ set are
     * skipped. Jets are recorded only through the top frame of this entity with an origin, so
     * capture renders never record them.
     */
    static void renderStumps(LivingEntityRenderer<?, ?> renderer, PoseStack pose, MultiBufferSource source, int light,
                              LivingEntity e, ResourceLocation texture, float partial) {
        Limbs limbs = state(e);
        if (limbs == null)
            return;
        Limb38.Plan plan = Limb38.plan(e);
        if (plan.none())
            return;
        Parts parts = parts(renderer, plan, true);
        int mask = limbs.hidden();
        if (parts == null || mask == 0 || e.m_20145_() || texture == null)
            return;
        EntityModel<?> base = renderer.m_7200_();
        boolean baby;
        if ((baby = base.f_102610_) && !parts.humanoid)
            return;
        RenderType type;
        try {
            type = base.m_103119_(texture);
        } catch (RuntimeException ignored) {
            return;
        }
        boolean capture = Cut25Client.capturing();
        RenderFrame frame = capture ? null : FRAMES.peek();
        if (frame != null && (frame.entity != e || !frame.hasOrigin))
            frame = null;
        boolean gore = limbs.gore();
        float[] color = Blood26Fx.capColor(limbs.blood, gore);
        // Glowing gore blood swaps the entity's light for a fixed packed light value on the cap.
        int capLight = gore && Blood26Fx.glows(limbs.blood) ? 15728880 : light;
        int overlay = LivingEntityRenderer.m_115338_(e, 0.0f);
        ModelPart[] drawn = DRAWN;
        int n = 0;
        try {
        for (int slot = 0; slot < 10; slot++) {
            Stub[] stubs = parts.stubs[slot];
            if ((mask & Limb38.bit(slot)) == 0 || stubs == null)
                continue;
            Stub draw = null;
            for (Stub s : stubs)
                if (s.root.f_104207_) {
                    draw = s;
                    break;
                }
            if (draw == null || contains(drawn, n, draw.root))
                continue;
            drawn[n++] = draw.root;
            drawStub(pose, source, type, draw, light, overlay, baby, color, capLight, limbs, slot, frame, e, partial);
            if (!capture)
                stumpsDrawn++;
        }
        } finally {
            // The shared DRAWN array is cleared in finally so it holds no model parts between
            // renders, even after an exception.
            for (int i = 0; i < n; i++)
                drawn[i] = null;
        }
        if (!capture && n > 0)
            stumpFrames++;
    }
    private static boolean contains(ModelPart[] parts, int count, ModelPart part) {
        for (int i = 0; i < count; i++)
            if (parts[i] == part)
                return true;
        return false;
    }
    /**
     * Uses the box's longest axis. The end nearer the pivot is taken as the root end, and the cap
     * faces away from it. A limb whose root end lies within 35% of its length of the pivot also
     * gets a shortened stump, drawn with its subtree forced visible and the root's per-axis field
     * (f_233553_, f_233554_ or f_233555_) scaled by keep. Example: y from 0 to 12 gives rootAt 0,
     * cutAt 12, keep 0.25, cut 3 and plane (3 + 0.1) / 16.
     */
    private static void drawStub(PoseStack pose, MultiBufferSource source, RenderType type, Stub stub, int light,
                                 int overlay, boolean baby, float[] color, int capLight, Limbs l, int slot,
                                 RenderFrame frame, LivingEntity e, float partial) {
        float[] b = stub.box;
        int axis = 0;
        for (int a = 1; a < 3; a++)
            if (b[a + 3] - b[a] > b[axis + 3] - b[axis])
                axis = a;
        float lo = b[axis], hi = b[axis + 3], length = hi - lo;
        // The negated test also rejects NaN, so a degenerate box draws nothing.
        if (!(length > 0.01f))
            return;
        boolean loIsRoot = Math.abs(lo) <= Math.abs(hi);
        float rootAt = loIsRoot ? lo : hi, cutAt = loIsRoot ? hi : lo;
        float outward = cutAt >= rootAt ? 1f : -1f;
        boolean anchored = Math.abs(rootAt) <= length * 0.35f;
        float keep = Mth.m_14036_(STUB_PX / length, 0.12f, 0.45f);
        ModelPart root = stub.root;
        pose.m_85836_();
        try {
            if (baby) {
                pose.m_85841_(0.5f, 0.5f, 0.5f);
                pose.m_252880_(0, 1.5f, 0);
            }
            for (ModelPart p : stub.chain)
                p.m_104299_(pose);
            float cut = rootAt;
            if (anchored) {
                float sx = root.f_233553_, sy = root.f_233554_, sz = root.f_233555_;
                // The saved-flag buffer only grows, at least doubling, so later stubs reuse it.
                if (stubSaved.length < stub.subtree.length)
                    stubSaved = new boolean[Math.max(stub.subtree.length, stubSaved.length * 2)];
                for (int i = 0; i < stub.subtree.length; i++) {
                    stubSaved[i] = stub.subtree[i].f_233556_;
                    stub.subtree[i].f_233556_ = false;
                }
                if (axis == 0)
                    root.f_233553_ *= keep;
                else if (axis == 1)
                    root.f_233554_ *= keep;
                else
                    root.f_233555_ *= keep;
                // Scale and visibility are put back in finally, since a throwing draw would
                // otherwise leave the model shrunk and visible.
                try {
                    root.m_104301_(pose, source.m_6299_(type), light, overlay);
                } finally {
                    root.f_233553_ = sx;
                    root.f_233554_ = sy;
                    root.f_233555_ = sz;
                    for (int i = 0; i < stub.subtree.length; i++)
                        stub.subtree[i].f_233556_ = stubSaved[i];
                }
                cut = cutAt * keep;
            }
            root.m_104299_(pose);
            // aU and aV are the other two axes in cyclic order; the quad is pushed 0.1 pixel
            // outward past the cut and widened by 0.05 pixel per side.
            int aU = (axis + 1) % 3, aV = (axis + 2) % 3;
            float plane = (cut + outward * 0.1f) / 16f;
            float u0 = (b[aU] - 0.05f) / 16f, u1 = (b[aU + 3] + 0.05f) / 16f;
            float v0 = (b[aV] - 0.05f) / 16f, v1 = (b[aV + 3] + 0.05f) / 16f;
            float[] n = NORMAL3;
            n[0] = 0;
            n[1] = 0;
            n[2] = 0;
            n[axis] = outward;
            PoseStack.Pose last = pose.m_85850_();
            VertexConsumer out = source.m_6299_(flesh());
            capVertex(out, last, axis, aU, aV, plane, u0, v0, 0f, 0f, color, capLight, n);
            capVertex(out, last, axis, aU, aV, plane, u1, v0, 1f, 0f, color, capLight, n);
            capVertex(out, last, axis, aU, aV, plane, u1, v1, 1f, 1f, color, capLight, n);
            capVertex(out, last, axis, aU, aV, plane, u0, v1, 0f, 1f, color, capLight, n);
            // A second quad with the same corners in CutAlive49's glow type is added while heat
            // exceeds 0.01.
            float heat = CutHeat49.heat(e.m_9236_().m_46467_() - l.slotCut[slot] + partial);
            if (heat > 0.01f) {
                float[] g = CutAlive49.glow(heat, 0.9f);
                float[] gc = GLOW_RGB;
                gc[0] = g[0];
                gc[1] = g[1];
                gc[2] = g[2];
                VertexConsumer gl = source.m_6299_(CutAlive49.capGlow());
                capVertex(gl, last, axis, aU, aV, plane, u0, v0, 0f, 0f, gc, 0xF000F0, n);
                capVertex(gl, last, axis, aU, aV, plane, u1, v0, 1f, 0f, gc, 0xF000F0, n);
                capVertex(gl, last, axis, aU, aV, plane, u1, v1, 1f, 1f, gc, 0xF000F0, n);
                capVertex(gl, last, axis, aU, aV, plane, u0, v1, 0f, 1f, gc, 0xF000F0, n);
                CutAlive49.stumpGlowFrames++;
            }
            if (frame != null)
                jet(l, slot, frame, last.m_252922_(), axis, aU, aV, plane, (u0 + u1) * 0.5f, (v0 + v1) * 0.5f, outward, e,
                        partial);
        } finally {
            pose.m_85849_();
        }
    }
    /**
     * Builds the corner in SCRATCH3 with the plane value on the cap axis, and transforms position
     * and normal by the current pose.
     */
    private static void capVertex(VertexConsumer out, PoseStack.Pose pose, int axis, int aU, int aV, float plane,
                                  float u, float v, float textureU, float textureV, float[] color, int light,
                                  float[] normal) {
        float[] p = SCRATCH3;
        p[axis] = plane;
        p[aU] = u;
        p[aV] = v;
        out.m_252986_(pose.m_252922_(), p[0], p[1], p[2]).m_85950_(color[0], color[1], color[2], 1f)
                .m_7421_(textureU, textureV).m_86008_(OverlayTexture.f_118083_).m_85969_(light)
                .m_252939_(pose.m_252943_(), normal[0], normal[1], normal[2]).m_5752_();
    }
    /** Records the cap's position and outward direction in world space for later blood and smoke. */
    private static void jet(Limbs l, int slot, RenderFrame frame, Matrix4f now, int axis, int aU, int aV, float plane,
                             float centerU, float centerV, float outward, LivingEntity e, float partial) {
        if (l.jetTicks[slot] <= 0 && CutHeat49.heat(e.m_9236_().m_46467_() - l.slotCut[slot]) < 0.1f)
            return;
        if (frame.inverseState == 0) {
            frame.inverse.set(frame.origin);
            if (Math.abs(frame.inverse.determinant()) > 1e-12f) {
                frame.inverse.invert();
                frame.inverseState = 1;
            } else
                frame.inverseState = 2;
        }
        if (frame.inverseState != 1)
            return;
        float[] p = JET_P;
        p[axis] = plane;
        p[aU] = centerU;
        p[aV] = centerV;
        Vector4f a = JET_A.set(p[0], p[1], p[2], 1f);
        p[axis] = plane + outward / 16f;
        Vector4f b = JET_B.set(p[0], p[1], p[2], 1f);
        now.transform(a);
        now.transform(b);
        frame.inverse.transform(a);
        frame.inverse.transform(b);
        float dx = b.x() - a.x(), dy = b.y() - a.y(), dz = b.z() - a.z();
        float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (!(length > 1.0E-6f) || !Float.isFinite(a.x()) || a.x() * a.x() + a.y() * a.y() + a.z() * a.z() > 64)
            return;
        Vec3 entity = e.m_20318_(partial);
        int o = slot * 6;
        l.jets[o] = (float) entity.f_82479_ + a.x();
        l.jets[o + 1] = (float) entity.f_82480_ + a.y();
        l.jets[o + 2] = (float) entity.f_82481_ + a.z();
        l.jets[o + 3] = dx / length;
        l.jets[o + 4] = dy / length;
        l.jets[o + 5] = dz / length;
        l.jetValid |= Limb38.bit(slot);
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null)
            l.jetSeen = mc.f_91073_.m_46467_();
    }
    /** Render layer that draws flesh caps on severed limbs. */
    static final class StumpLayer<T extends LivingEntity,M extends EntityModel<T>> extends RenderLayer<T,M>{
        private final LivingEntityRenderer<T,M> renderer;
        StumpLayer(LivingEntityRenderer<T,M> renderer){super(renderer);this.renderer=renderer;}
        @Override
        public void m_6494_(PoseStack poseStack,MultiBufferSource source,int light,T entity,float limbSwing,float limbSwingAmount,float partialTick,float ageInTicks,float netHeadYaw,float headPitch){
            if(LIMBS.isEmpty())return;ResourceLocation texture;try{texture=m_117347_(entity);}catch(RuntimeException ignored){texture=null;}renderStumps(renderer,poseStack,source,light,entity,texture,partialTick);
        }
    }
    /**
     * On the mod bus, every registered entity type except f_20532_ whose renderer is a
     * LivingEntityRenderer gets a StumpLayer appended and a PoseLayer inserted first in its layer
     * list. A renderer lookup that throws skips the type, and a failed insert is recorded in
     * lastError.
     */
    @Mod.EventBusSubscriber(modid="brivilia",value=Dist.CLIENT,bus=Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup{
        private Setup(){}
        @SubscribeEvent
        @SuppressWarnings({"unchecked","rawtypes"})
        public static void layers(EntityRenderersEvent.AddLayers e){
            for(EntityType<?> type:ForgeRegistries.ENTITY_TYPES.getValues()){
                if(type==EntityType.f_20532_)continue;
                EntityRenderer<?> entityRenderer;try{entityRenderer=e.getEntityRenderer(type);}catch(RuntimeException ignored){continue;}
                if(entityRenderer instanceof LivingEntityRenderer renderer){renderer.m_115326_(new StumpLayer(renderer));layersAdded++;
                    List layers=Cut25Client.renderLayers(renderer);try{layers.add(0,new PoseLayer(renderer));}catch(RuntimeException exception){lastError="pose layer: "+exception;}}
            }
        }
    }
}
