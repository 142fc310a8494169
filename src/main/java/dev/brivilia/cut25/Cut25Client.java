package dev.brivilia.cut25;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.brivilia.client.ClientEvents;
import dev.brivilia.client.ClientPowers;
import dev.brivilia.client.LaserType29;
import dev.brivilia.config37.Config37;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client side of the cutting laser. A lethal cut re-renders the victim into a {@link Cut25Mesh}
 * capture, slices it on the plane of the cut into two halves with flesh caps, and hands each half
 * to a {@link CutRagdoll49} body stepped on the real ground; the victim itself is hidden. Limb
 * cuts that {@link Limb38Client} has pending are captured the same way, limb only, and dropped as
 * a severed piece. This class also keeps the client's copy of the armed laser modes (the flags the
 * HUD reads), sends the held-cut heartbeat, and ticks the blood and wound effects.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class Cut25Client {
    /** Ticks a body lies before it goes; the last SINK_TICKS it sinks into the ground. */
    private static final int BODY_LIFE = 600, SINK_TICKS = 60;
    private static final int MAX_BODIES = 24;
    /** Ticks a sliced or vaporised victim stays hidden. */
    private static final int HIDE_TICKS = BODY_LIFE;
    /** The held-cut signal is resent at this period; the server lets it lapse after 14 ticks. */
    private static final int HEARTBEAT = 10;
    private static final String CUT_FLAG = "sr_laser26_cut", VAPOR_FLAG = "sr_laser26_vapor";

    public static String lastError = "";
    public static int severedRenderFrames;
    public static int slices, vapors, limbPieces, emptyCaptures, capturedQuads, heldSignals;
    public static int bodiesDrawn;

    private static boolean capturing;
    private static boolean cutMode, vaporMode;
    private static boolean lastHeld;
    private static int heartbeat;
    private static Object level;

    private static final Map<UUID, Long> HIDDEN = new HashMap<>();
    private static final List<Body> BODIES = new ArrayList<>();
    private static CutRagdoll49[] stepSet = new CutRagdoll49[0];

    private static Field layersField, childrenField;
    private static final Map<Class<?>, Field[]> PART_FIELDS = new IdentityHashMap<>();

    private Cut25Client() {}

    /** One ragdoll half or severed limb, with the captured geometry it carries. */
    private static final class Body {
        final CutRagdoll49 doll;
        /** Quads per material, in rest space (relative to the placement origin). */
        final Map<RenderType, List<Cut25Mesh.Vertex[]>> quads = new IdentityHashMap<>();
        final List<Cut25Mesh.Vertex[]> caps = new ArrayList<>();
        final int blood;
        final boolean gore;
        final long born;

        Body(CutRagdoll49 doll, int blood, boolean gore, long born) {
            this.doll = doll;
            this.blood = blood;
            this.gore = gore;
            this.born = born;
        }
    }

    // ------------------------------------------------------------------ queries

    /** True while an entity is being re-rendered into a capture buffer. */
    public static boolean capturing() {
        return capturing;
    }

    /** True while the entity with this UUID was sliced or vaporised and its remains replace it. */
    public static boolean hidden(UUID uuid) {
        Long until = uuid == null ? null : HIDDEN.get(uuid);
        Minecraft mc = Minecraft.m_91087_();
        return until != null && mc.f_91073_ != null && mc.f_91073_.m_46467_() < until;
    }

    public static boolean selectedCut() {
        return cutMode;
    }

    public static boolean selectedBlastVapor() {
        return vaporMode;
    }

    /** Arms or disarms cut mode for the heat laser, here and on the server. */
    public static void selectMode(boolean cut) {
        cutMode = cut;
        writeFlags(Minecraft.m_91087_().f_91074_);
        Cut25Net.selectMode(cut);
    }

    /** Chooses vapor (true) or the normal energy blast. */
    public static void selectBlastMode(boolean vapor) {
        vaporMode = vapor;
        writeFlags(Minecraft.m_91087_().f_91074_);
        Cut25Net.setBlastMode(vapor);
    }

    /** The client copies of the armed modes, where the HUD reads them. */
    private static void writeFlags(LocalPlayer player) {
        if (player == null) return;
        player.getPersistentData().m_128379_(CUT_FLAG, cutMode);
        player.getPersistentData().m_128379_(VAPOR_FLAG, vaporMode);
    }

    /** The local cut laser is engaged: cut mode armed, heat family selected, heat held in game. */
    public static boolean inputActive() {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        return cutMode && p != null && mc.f_91080_ == null && !LaserType29.selectedBlast()
                && ClientPowers.suited(p) && p.m_6084_() && ClientEvents.HEAT.m_90857_();
    }

    // ------------------------------------------------------------------ reflection helpers

    /** The renderer's live layer list, so layers can be inserted at a given place. */
    @SuppressWarnings("rawtypes")
    public static List renderLayers(LivingEntityRenderer<?, ?> renderer) {
        try {
            if (layersField == null) {
                layersField = LivingEntityRenderer.class.getDeclaredField("f_115291_");
                layersField.setAccessible(true);
            }
            return (List) layersField.get(renderer);
        } catch (ReflectiveOperationException | RuntimeException e) {
            lastError = "layers: " + e;
            return Collections.emptyList();
        }
    }

    /** The direct children of a part. */
    @SuppressWarnings("unchecked")
    public static List<ModelPart> children(ModelPart part) {
        try {
            if (childrenField == null) {
                childrenField = ModelPart.class.getDeclaredField("f_104213_");
                childrenField.setAccessible(true);
            }
            Map<String, ModelPart> map = (Map<String, ModelPart>) childrenField.get(part);
            return map == null ? List.of() : new ArrayList<>(map.values());
        } catch (ReflectiveOperationException | RuntimeException e) {
            lastError = "children: " + e;
            return List.of();
        }
    }

    /**
     * The top-level parts of any model: the root's children for a hierarchical model, otherwise
     * every ModelPart field that is not itself inside another of them.
     */
    public static List<ModelPart> topParts(EntityModel<?> model) {
        if (model instanceof HierarchicalModel<?> h) return children(h.m_142109_());
        List<ModelPart> all = new ArrayList<>();
        for (Field f : partFields(model.getClass())) {
            try {
                if (f.get(model) instanceof ModelPart p && !all.contains(p)) all.add(p);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        List<ModelPart> tops = new ArrayList<>(all.size());
        for (ModelPart p : all) {
            boolean inner = false;
            for (ModelPart q : all) {
                if (q != p && q.m_171331_().anyMatch(c -> c == p)) {
                    inner = true;
                    break;
                }
            }
            if (!inner) tops.add(p);
        }
        return tops;
    }

    private static Field[] partFields(Class<?> type) {
        Field[] cached = PART_FIELDS.get(type);
        if (cached != null) return cached;
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (!Modifier.isStatic(f.getModifiers()) && f.getType() == ModelPart.class)
                    try {
                        f.setAccessible(true);
                        fields.add(f);
                    } catch (RuntimeException ignored) {
                    }
        cached = fields.toArray(new Field[0]);
        PART_FIELDS.put(type, cached);
        return cached;
    }

    // ------------------------------------------------------------------ slicing

    /**
     * A lethal cut reached this client: the victim is captured, cut on the plane through the hit
     * that holds both the incoming and the swipe direction, and replaced by two ragdoll halves.
     * hitLocal is relative to the victim's feet, in world axes.
     */
    public static void accept(int entityId, UUID uuid, Vec3 hitLocal, Vec3 incoming, Vec3 swipe,
            int partHint, int bloodKind, int flags) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel lvl = mc.f_91073_;
        if (lvl == null || !(lvl.m_6815_(entityId) instanceof LivingEntity e) || !e.m_20148_().equals(uuid)) return;
        boolean gore = Config37.cutGore() && (flags & Cut25Net.FLAG_NO_GORE) == 0;
        Vec3 origin = e.m_20182_();
        Vec3 at = origin.m_82549_(hitLocal);
        Blood26Fx.cut(at, incoming, swipe, e.m_20205_(), bloodKind, gore);
        Map<RenderType, List<Cut25Mesh.Vertex[]>> capture = capture(mc, e, null);
        if (capture == null || capture.isEmpty()) {
            emptyCaptures++;
            return;
        }
        Vec3 n = incoming.m_82537_(swipe);
        if (n.m_82556_() < 1.0E-8) n = new Vec3(-swipe.f_82481_, 0.0, swipe.f_82479_);
        Cut25Mesh.Plane plane = Cut25Mesh.Plane.through((float) n.f_82479_, (float) n.f_82480_, (float) n.f_82481_,
                (float) hitLocal.f_82479_, (float) hitLocal.f_82480_, (float) hitLocal.f_82481_);
        float[] cap = Blood26Fx.capColor(bloodKind, gore);
        Map<RenderType, Cut25Mesh.Half> lower = new IdentityHashMap<>(), upper = new IdentityHashMap<>();
        for (Map.Entry<RenderType, List<Cut25Mesh.Vertex[]>> m : capture.entrySet()) {
            Cut25Mesh.Split split = Cut25Mesh.split(m.getValue(), plane, cap[0], cap[1], cap[2]);
            lower.put(m.getKey(), split.lower());
            upper.put(m.getKey(), split.upper());
        }
        long now = lvl.m_46467_();
        long seed = e.m_20148_().getLeastSignificantBits() ^ now;
        // The halves part along the plane normal, the upper one also carried with the beam.
        Vec3 push = n.m_82541_();
        Vec3 in = incoming.m_82541_();
        Body a = body(lower, CutRagdoll49.K_LOWER, origin, push.m_82490_(-0.03), in, bloodKind, gore, now, seed);
        Body b = body(upper, CutRagdoll49.K_UPPER, origin,
                push.m_82490_(0.06).m_82549_(in.m_82490_(0.05)).m_82520_(0.0, 0.04, 0.0), in, bloodKind, gore, now, seed + 1);
        int made = (a != null ? 1 : 0) + (b != null ? 1 : 0);
        if (made == 0) return;
        HIDDEN.put(uuid, now + HIDE_TICKS);
        // Cauterised edges throw a few embers where the laser went through.
        if (gore) CutAlive49.embers(at.f_82479_, at.f_82480_, at.f_82481_, in.f_82479_, in.f_82480_, in.f_82481_, 10, 0.12F);
        slices++;
        CutAlive49.ragdollsSpawned += made;
        CutAlive49.lastBodies = made;
        CutAlive49.lastKinds = (a != null ? "lower" : "") + (a != null && b != null ? "," : "") + (b != null ? "upper" : "");
        CutAlive49.lastSegments = (a != null ? a.doll.segments() : 0) + (b != null ? b.doll.segments() : 0);
        CutAlive49.activeRagdolls = BODIES.size();
    }

    /** The vapor kill: a cloud where the victim stood, and the victim hidden. */
    public static void vapor(int entityId, UUID uuid, Vec3 pos, float width, float height) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        Blood26Fx.vapor(pos, width, height);
        if (uuid != null) HIDDEN.put(uuid, mc.f_91073_.m_46467_() + HIDE_TICKS);
        vapors++;
    }

    /**
     * Renders the entity at the origin into a capture, with {@link #capturing()} true, and returns
     * its quads per material (world axes, relative to the feet). With keep set, only those parts
     * draw their cubes and only the entity's own skin is kept, so armour and held items stay on
     * the body. Null when nothing could be captured.
     */
    private static Map<RenderType, List<Cut25Mesh.Vertex[]>> capture(Minecraft mc, LivingEntity e, ModelPart[] keep) {
        EntityRenderer<?> renderer = mc.m_91290_().m_114382_(e);
        if (renderer == null) return null;
        Cut25Mesh.Capture capture = new Cut25Mesh.Capture(true);
        Map<ModelPart, Boolean> skipped = new IdentityHashMap<>();
        capturing = true;
        try {
            if (keep != null && renderer instanceof LivingEntityRenderer<?, ?> living) {
                Set<ModelPart> kept = Collections.newSetFromMap(new IdentityHashMap<>());
                for (ModelPart p : keep) if (p != null) kept.add(p);
                for (ModelPart top : topParts(living.m_7200_()))
                    top.m_171331_().forEach(p -> {
                        if (!skipped.containsKey(p)) {
                            skipped.put(p, p.f_233556_);
                            p.f_233556_ = !kept.contains(p);
                        }
                    });
            }
            int light = LevelRenderer.m_109541_(mc.f_91073_, e.m_20183_());
            mc.m_91290_().m_114384_(e, 0.0, 0.0, 0.0, e.m_146908_(), 1.0F, new PoseStack(), capture, light);
        } catch (RuntimeException ex) {
            lastError = "capture: " + ex;
            return null;
        } finally {
            skipped.forEach((p, was) -> p.f_233556_ = was);
            capturing = false;
        }
        capturedQuads += capture.quadCount;
        Map<RenderType, List<Cut25Mesh.Vertex[]>> materials = capture.materials();
        if (keep == null || !(renderer instanceof LivingEntityRenderer<?, ?> living)) return materials;
        ResourceLocation skin = texture(living, e);
        Map<RenderType, List<Cut25Mesh.Vertex[]>> own = new IdentityHashMap<>();
        for (Map.Entry<RenderType, List<Cut25Mesh.Vertex[]>> m : materials.entrySet())
            if (skin != null && skin.equals(Cut25Mesh.texture(m.getKey()))) own.put(m.getKey(), m.getValue());
        // A skin that cannot be told apart keeps everything captured.
        return own.isEmpty() ? materials : own;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static ResourceLocation texture(LivingEntityRenderer renderer, LivingEntity e) {
        try {
            return renderer.m_5478_(e);
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * One rigid ragdoll body from the halves of every material, placed at origin and launched
     * with velocity v; null when the half holds too little to stand as a body.
     */
    private static Body body(Map<RenderType, Cut25Mesh.Half> halves, int kind, Vec3 origin, Vec3 v, Vec3 in,
            int blood, boolean gore, long now, long seed) {
        Cut25Mesh.Half joined = Cut25Mesh.join(new ArrayList<>(halves.values()));
        if (joined.vertexCount() < 12) return null;
        float[] box = {joined.minX(), joined.minY(), joined.minZ(), joined.maxX(), joined.maxY(), joined.maxZ()};
        float[] hull = hull(joined, box);
        float volume = Math.max(0.01F, (box[3] - box[0]) * (box[4] - box[1]) * (box[5] - box[2]));
        CutRagdoll49 doll = new CutRagdoll49(1, 1, kind, seed);
        // Rest coordinates are world axes relative to the origin, as the capture was made.
        doll.axes(1F, 0F, 0F, 1F);
        doll.beam((float) in.f_82479_, (float) in.f_82480_, (float) in.f_82481_);
        doll.segment(CutRagdoll49.R_TORSO, Math.max(0.5F, volume * 60F), box, hull, hull.length / 3);
        doll.place(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        // A little tumble about the axis across the push.
        doll.launch(0, v.f_82479_, v.f_82480_, v.f_82481_, v.f_82481_ * 0.8, 0.0, -v.f_82479_ * 0.8);
        Body b = new Body(doll, blood, gore, now);
        for (Map.Entry<RenderType, Cut25Mesh.Half> h : halves.entrySet()) {
            if (!h.getValue().quads().isEmpty()) b.quads.put(h.getKey(), h.getValue().quads());
            b.caps.addAll(h.getValue().caps());
        }
        add(b);
        return b;
    }

    private static void add(Body b) {
        if (BODIES.size() >= MAX_BODIES) BODIES.remove(0);
        BODIES.add(b);
    }

    /** Hull points: the box corners and up to 18 mesh corners spread over the quads. */
    private static float[] hull(Cut25Mesh.Half half, float[] box) {
        List<Cut25Mesh.Vertex[]> q = half.quads();
        int extra = Math.min(18, q.size());
        float[] out = new float[(8 + extra) * 3];
        int o = 0;
        for (int c = 0; c < 8; c++) {
            out[o++] = (c & 1) == 0 ? box[0] : box[3];
            out[o++] = (c & 2) == 0 ? box[1] : box[4];
            out[o++] = (c & 4) == 0 ? box[2] : box[5];
        }
        for (int i = 0; i < extra; i++) {
            Cut25Mesh.Vertex v = q.get(i * q.size() / extra)[i & 3];
            out[o++] = v.x();
            out[o++] = v.y();
            out[o++] = v.z();
        }
        return out;
    }

    /** Pending limb cuts become severed pieces: the limb is captured alone and dropped. */
    private static void limbs(Minecraft mc) {
        if (Limb38Client.LIMBS.isEmpty()) return;
        ClientLevel lvl = mc.f_91073_;
        for (Limb38Client.Limbs l : new ArrayList<>(Limb38Client.LIMBS.values())) {
            if (l.pending.isEmpty()) continue;
            if (!(lvl.m_6815_(l.id) instanceof LivingEntity e) || !e.m_20148_().equals(l.uuid)) continue;
            if (!(mc.m_91290_().m_114382_(e) instanceof LivingEntityRenderer<?, ?> renderer)) continue;
            for (Limb38Client.Pending p : new ArrayList<>(l.pending)) {
                int slot = p.slot();
                ModelPart[] parts = Limb38Client.limbParts(renderer, e, slot);
                Limb38Client.cutting = slot;
                Map<RenderType, List<Cut25Mesh.Vertex[]>> capture;
                try {
                    capture = parts == null || parts.length == 0 ? null : capture(mc, e, parts);
                } finally {
                    Limb38Client.cutting = -1;
                }
                // The limb leaves the body now, whether or not a piece could be made of it.
                l.pending.remove(p);
                l.reveal &= ~Limb38.bit(slot);
                Limb38Client.startJet(l, slot);
                if (capture == null || capture.isEmpty()) {
                    emptyCaptures++;
                    continue;
                }
                Map<RenderType, Cut25Mesh.Half> halves = new IdentityHashMap<>();
                for (Map.Entry<RenderType, List<Cut25Mesh.Vertex[]>> m : capture.entrySet())
                    halves.put(m.getKey(), Cut25Mesh.half(m.getValue(), List.of()));
                Vec3 origin = e.m_20182_();
                Vec3 side = p.swipe().m_82490_(0.05).m_82549_(p.incoming().m_82490_(0.04)).m_82520_(0.0, 0.05, 0.0);
                Body b = limbBody(halves, origin, side, p.incoming(), p.blood(), l.gore(), lvl.m_46467_(),
                        l.uuid.getMostSignificantBits() ^ slot);
                if (b == null) continue;
                Cut25Mesh.Half joined = Cut25Mesh.join(new ArrayList<>(halves.values()));
                Vec3 at = origin.m_82520_((joined.minX() + joined.maxX()) * 0.5, (joined.minY() + joined.maxY()) * 0.5,
                        (joined.minZ() + joined.maxZ()) * 0.5);
                Blood26Fx.cut(at, p.incoming(), p.swipe(), 0.3F, p.blood(), l.gore());
                limbPieces++;
                CutAlive49.ragdollsSpawned++;
            }
        }
    }

    private static Body limbBody(Map<RenderType, Cut25Mesh.Half> halves, Vec3 origin, Vec3 v, Vec3 in,
            int blood, boolean gore, long now, long seed) {
        Cut25Mesh.Half joined = Cut25Mesh.join(new ArrayList<>(halves.values()));
        if (joined.vertexCount() < 4) return null;
        float[] box = {joined.minX(), joined.minY(), joined.minZ(), joined.maxX(), joined.maxY(), joined.maxZ()};
        float[] hull = hull(joined, box);
        CutRagdoll49 doll = new CutRagdoll49(1, 1, CutRagdoll49.K_FREE, seed);
        doll.axes(1F, 0F, 0F, 1F);
        doll.beam((float) in.f_82479_, (float) in.f_82480_, (float) in.f_82481_);
        doll.segment(CutRagdoll49.R_LIMB, 1.0F, box, hull, hull.length / 3);
        doll.place(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        doll.launch(0, v.f_82479_, v.f_82480_, v.f_82481_, v.f_82481_ * 2.0, 0.1, -v.f_82479_ * 2.0);
        Body b = new Body(doll, blood, gore, now);
        for (Map.Entry<RenderType, Cut25Mesh.Half> h : halves.entrySet()) b.quads.put(h.getKey(), h.getValue().quads());
        add(b);
        return b;
    }

    // ------------------------------------------------------------------ tick

    @SubscribeEvent
    public static void tickStart(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.m_91104_()) return;
        try {
            limbs(mc);
        } catch (RuntimeException ex) {
            lastError = "limbs: " + ex;
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (level != mc.f_91073_) {
            clear();
            // Leaving the game drops the armed modes, as the server does at logout.
            if (mc.f_91073_ == null) cutMode = vaporMode = false;
            level = mc.f_91073_;
        }
        ClientLevel lvl = mc.f_91073_;
        LocalPlayer player = mc.f_91074_;
        if (lvl == null) return;
        writeFlags(player);
        held();
        if (mc.m_91104_()) return;
        Blood26Fx.tick();
        CutAlive49.tick();
        long t0 = System.nanoTime();
        long now = lvl.m_46467_();
        HIDDEN.values().removeIf(until -> until <= now);
        BODIES.removeIf(b -> now - b.born > BODY_LIFE);
        int n = BODIES.size();
        if (stepSet.length < n) stepSet = new CutRagdoll49[n];
        for (int i = 0; i < n; i++) stepSet[i] = BODIES.get(i).doll;
        if (n > 0) {
            CutAlive49.Ground ground = new CutAlive49.Ground(lvl);
            CutRagdoll49.step(stepSet, n, ground);
            for (int i = 0; i < n; i++) {
                Body b = BODIES.get(i);
                CutRagdoll49 d = b.doll;
                if (!d.sleeping) CutAlive49.throeTicks++;
                for (int s = 0; s < d.segments(); s++) if (d.impactAge(s) == 0) CutAlive49.impacts++;
                double low = d.lowestAboveFloor(ground);
                if (low < 0 && low != Double.MAX_VALUE) CutAlive49.groundSinkMax = Math.max(CutAlive49.groundSinkMax, (float) -low);
                smoke(b, now);
            }
        }
        for (int i = n; i < stepSet.length; i++) stepSet[i] = null;
        CutAlive49.activeRagdolls = n;
        long us = (System.nanoTime() - t0) / 1000L;
        CutAlive49.lastTickMicros = us;
        CutAlive49.maxTickMicros = Math.max(CutAlive49.maxTickMicros, us);
    }

    /** Smoke off the hot cut faces, thinning as the wound cools. */
    private static void smoke(Body b, long now) {
        if (b.caps.isEmpty() || !b.gore) return;
        float heat = CutHeat49.heat(now - b.born);
        int gap = CutHeat49.smokeGap(heat);
        if (gap <= 0 || (now + b.born) % gap != 0) return;
        Cut25Mesh.Vertex c = b.caps.get(0)[0];
        double[] at = new double[3], dir = new double[3];
        b.doll.carry(0, c.x(), c.y(), c.z(), at);
        b.doll.turn(0, c.nx(), c.ny(), c.nz(), dir);
        CutAlive49.smoke(at[0], at[1], at[2], dir[0], dir[1], dir[2], heat);
    }

    /** The held-cut signal: sent on engage, repeated while held, and false on release. */
    private static void held() {
        boolean held = inputActive();
        if (held && (!lastHeld || ++heartbeat >= HEARTBEAT)) {
            heartbeat = 0;
            Cut25Net.setCut(true);
            heldSignals++;
        } else if (!held && lastHeld) {
            Cut25Net.setCut(false);
            heldSignals++;
        }
        if (!held) heartbeat = 0;
        lastHeld = held;
    }

    private static void clear() {
        BODIES.clear();
        HIDDEN.clear();
        Blood26Fx.clear();
        CutAlive49.clear();
        capturing = false;
        lastHeld = false;
        heartbeat = 0;
    }

    // ------------------------------------------------------------------ render

    /** The sliced victim is not drawn while its remains lie there. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hide(RenderLivingEvent.Pre<?, ?> event) {
        if (capturing || HIDDEN.isEmpty()) return;
        LivingEntity e = event.getEntity();
        if (!e.m_6084_() && hidden(e.m_20148_())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || BODIES.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        long t0 = System.nanoTime();
        float partial = event.getPartialTick();
        Vec3 cam = event.getCamera().m_90583_();
        PoseStack stack = event.getPoseStack();
        Matrix4f view = stack.m_85850_().m_252922_();
        Matrix3f normals = stack.m_85850_().m_252943_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        double[] centre = new double[3], quat = new double[4];
        Quaternionf q = new Quaternionf();
        Vector3f p = new Vector3f(), nrm = new Vector3f();
        BlockPos.MutableBlockPos lightPos = new BlockPos.MutableBlockPos();
        long now = mc.f_91073_.m_46467_();
        for (Body b : BODIES) {
            CutRagdoll49 d = b.doll;
            d.pose(0, partial, centre, quat);
            q.set((float) quat[0], (float) quat[1], (float) quat[2], (float) quat[3]);
            float age = now - b.born + partial;
            float sink = Math.max(0F, age - (BODY_LIFE - SINK_TICKS)) / SINK_TICKS * 0.6F;
            float cx = d.restX(0), cy = d.restY(0), cz = d.restZ(0);
            double ox = centre[0] - cam.f_82479_, oy = centre[1] - sink - cam.f_82480_, oz = centre[2] - cam.f_82481_;
            lightPos.m_122169_(centre[0], centre[1] + 0.2, centre[2]);
            int light = LevelRenderer.m_109541_(mc.f_91073_, lightPos);
            for (Map.Entry<RenderType, List<Cut25Mesh.Vertex[]>> m : b.quads.entrySet()) {
                VertexConsumer out = buffers.m_6299_(m.getKey());
                for (Cut25Mesh.Vertex[] quad : m.getValue())
                    for (Cut25Mesh.Vertex v : quad)
                        vertex(out, view, normals, q, p, nrm, v, cx, cy, cz, ox, oy, oz,
                                v.r(), v.g(), v.b(), v.a(), light);
            }
            if (!b.caps.isEmpty()) {
                // Cut faces glow while the cauterised wound is hot, then settle to the flesh colour.
                float heat = b.gore ? CutHeat49.heat(age) : 0F;
                float[] base = Blood26Fx.capColor(b.blood, b.gore);
                float[] glow = CutAlive49.glow(heat, 1F);
                float r = Math.min(1F, base[0] + glow[0]), g = Math.min(1F, base[1] + glow[1]), bl = Math.min(1F, base[2] + glow[2]);
                int capLight = heat > 0.05F || b.gore && Blood26Fx.glows(b.blood) ? 15728880 : light;
                VertexConsumer out = buffers.m_6299_(CutAlive49.capGlow());
                for (Cut25Mesh.Vertex[] quad : b.caps)
                    for (Cut25Mesh.Vertex v : quad)
                        vertex(out, view, normals, q, p, nrm, v, cx, cy, cz, ox, oy, oz, r, g, bl, 1F, capLight);
                if (heat > 0.05F) CutAlive49.hotCapFrames++;
            }
            bodiesDrawn++;
        }
        buffers.m_109911_();
        long us = (System.nanoTime() - t0) / 1000L;
        CutAlive49.lastRenderMicros = us;
        CutAlive49.maxRenderMicros = Math.max(CutAlive49.maxRenderMicros, us);
    }

    /** One captured vertex carried by the body's pose: centre + rotation * (rest - rest centre). */
    private static void vertex(VertexConsumer out, Matrix4f view, Matrix3f normals, Quaternionf q, Vector3f p,
            Vector3f nrm, Cut25Mesh.Vertex v, float cx, float cy, float cz, double ox, double oy, double oz,
            float r, float g, float b, float a, int light) {
        q.transform(p.set(v.x() - cx, v.y() - cy, v.z() - cz));
        view.transformPosition((float) (p.x + ox), (float) (p.y + oy), (float) (p.z + oz), p);
        normals.transform(q.transform(nrm.set(v.nx(), v.ny(), v.nz())));
        out.m_5954_(p.x, p.y, p.z, r, g, b, a, v.u(), v.v(), OverlayTexture.f_118083_, light, nrm.x, nrm.y, nrm.z);
    }
}
