package dev.brivilia.lex40.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.brivilia.lex40.LexRegistry40;
import dev.brivilia.lex40.LexSoldier40;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Soldier gun props and cue sounds on the client. The renderer records each drawn gun's
 * bone-to-world transform; when a soldier lets go of its rifle (drops it, or dies holding it), a
 * loose copy is thrown from the last transform, tumbles, clatters on the ground and lies there
 * for a while. {@link #install} binds the soldiers' client events.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class LexProps41 {
    /** Gun slots as recorded: 0 AK, 1 M4, 2 pistol. */
    static final int AK = 0, M4 = 1, PISTOL = 2;
    private static final int MAX_PROPS = 24;
    /** Ticks a prop lies before it goes; the last FADE ticks it sinks away. */
    private static final int LIFE = 400, FADE = 20;
    private static final double GRAVITY = 0.045, DRAG = 0.98;

    /** Last two recorded transforms per soldier and gun slot. */
    private static final Int2ObjectOpenHashMap<Record[]> GUNS = new Int2ObjectOpenHashMap<>();
    private static final List<Prop> PROPS = new ArrayList<>();
    private static Object level;

    public static int recorded, dropped, clatters, cues, installs;
    public static String lastCue = "";

    private LexProps41() {}

    private static final class Record {
        final Matrix4f now = new Matrix4f(), before = new Matrix4f();
        long tick = Long.MIN_VALUE, beforeTick = Long.MIN_VALUE;
    }

    private static final class Prop {
        final int gun;
        final Vector3f pos = new Vector3f(), prev = new Vector3f(), vel = new Vector3f();
        final Quaternionf rot = new Quaternionf(), prevRot = new Quaternionf();
        final Vector3f spin = new Vector3f();
        int age, bounces;
        boolean resting;

        Prop(int gun) {
            this.gun = gun;
        }
    }

    /** Binds the soldiers' client callbacks (state changes and timed cues) to this class. */
    public static void install() {
        LexSoldier40.clientEvents = new Events();
        installs++;
    }

    /** Called by the soldier renderer each non-capture frame with the gun bone's pose-to-world matrix. */
    public static void recordGun(int entityId, int gun, Matrix4f worldTransform) {
        if (gun < 0 || gun > PISTOL || worldTransform == null) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        Record r = GUNS.computeIfAbsent(entityId, k -> new Record[3])[gun];
        if (r == null) {
            r = new Record();
            GUNS.get(entityId)[gun] = r;
        }
        long tick = mc.f_91073_.m_46467_();
        // The previous tick's transform is kept for the throw velocity.
        if (tick != r.tick) {
            r.before.set(r.now);
            r.beforeTick = r.tick;
        }
        r.now.set(worldTransform);
        r.tick = tick;
        recorded++;
    }

    private static final class Events implements LexSoldier40.ClientEvents {
        @Override
        public void stateChanged(LexSoldier40 soldier, int from, int to) {
            // 0 rifle, 1 dropping, 2 drawing, 3 pistol, 4 dying. The pose draws the rifle only in
            // state 0, so leaving it (dropped, or killed with it) throws the loose rifle; a pistol
            // falls within the dying pose itself.
            if (from == 0 && to != 0) drop(soldier, rifle(soldier));
        }

        @Override
        public void cue(LexSoldier40 soldier, String cue) {
            SoundEvent sound = switch (cue) {
                case "draw", "holster" -> LexRegistry40.HOLSTER;
                case "pistol_mag_out" -> LexRegistry40.MAG_OUT;
                case "pistol_mag_in" -> LexRegistry40.MAG_IN;
                case "slide" -> LexRegistry40.PISTOL_SLIDE;
                case "bodyfall", "groundfall", "groundslump" -> LexRegistry40.BODYFALL;
                default -> null;
            };
            cues++;
            lastCue = cue;
            if (sound == null) return;
            boolean fall = sound == LexRegistry40.BODYFALL;
            soldier.m_9236_().m_7785_(soldier.m_20185_(), soldier.m_20186_() + (fall ? 0.2 : 1.1), soldier.m_20189_(),
                    sound, soldier.m_5720_(), fall ? 1.0F : 0.8F,
                    0.95F + soldier.m_217043_().m_188501_() * 0.1F, false);
        }
    }

    /** The rifle slot last drawn for this soldier, or its own weapon when neither was drawn. */
    static int rifle(LexSoldier40 soldier) {
        Record[] records = GUNS.get(soldier.m_19879_());
        Record ak = records == null ? null : records[AK], m4 = records == null ? null : records[M4];
        if (ak != null && (m4 == null || ak.tick >= m4.tick)) return AK;
        if (m4 != null) return M4;
        return soldier.weapon() == 1 ? M4 : AK;
    }

    /** Throws a loose copy of the gun from its last recorded transform. */
    static void drop(LexSoldier40 soldier, int gun) {
        Record[] records = GUNS.get(soldier.m_19879_());
        Record r = records == null ? null : records[gun];
        Minecraft mc = Minecraft.m_91087_();
        // A gun that was never drawn this session (off screen) has no transform to start from.
        if (r == null || mc.f_91073_ == null || mc.f_91073_.m_46467_() - r.tick > 20) return;
        Prop p = new Prop(gun);
        r.now.getTranslation(p.pos);
        r.now.getNormalizedRotation(p.rot);
        p.rot.normalize();
        p.prev.set(p.pos);
        p.prevRot.set(p.rot);
        if (r.beforeTick == r.tick - 1) {
            Vector3f before = r.before.getTranslation(new Vector3f());
            p.vel.set(p.pos).sub(before);
        }
        // A small outward toss along the soldier's facing, and a tumble.
        float yaw = soldier.f_20883_ * 0.017453292F;
        var rnd = soldier.m_217043_();
        p.vel.add(-(float) Math.sin(yaw) * 0.06F, 0.10F, (float) Math.cos(yaw) * 0.06F);
        p.spin.set((rnd.m_188501_() - 0.5F) * 0.5F, (rnd.m_188501_() - 0.5F) * 0.3F, (rnd.m_188501_() - 0.5F) * 0.5F);
        if (PROPS.size() >= MAX_PROPS) PROPS.remove(0);
        PROPS.add(p);
        dropped++;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (level != mc.f_91073_) {
            level = mc.f_91073_;
            GUNS.clear();
            PROPS.clear();
        }
        ClientLevel lvl = mc.f_91073_;
        if (lvl == null || mc.m_91104_()) return;
        long now = lvl.m_46467_();
        // Records of soldiers gone for a few seconds are dropped.
        GUNS.values().removeIf(rs -> {
            for (Record r : rs) if (r != null && now - r.tick < 100) return false;
            return true;
        });
        for (int i = PROPS.size() - 1; i >= 0; i--) {
            Prop p = PROPS.get(i);
            p.prev.set(p.pos);
            p.prevRot.set(p.rot);
            if (++p.age > LIFE) {
                PROPS.remove(i);
                continue;
            }
            if (p.resting) continue;
            p.vel.y -= GRAVITY;
            p.vel.mul((float) DRAG);
            Vector3f next = new Vector3f(p.pos).add(p.vel);
            double floor = floor(lvl, next.x, p.pos.y + 0.05, next.z);
            if (next.y <= floor + 0.04) {
                next.y = (float) floor + 0.04F;
                if (p.vel.y < -0.08F && p.bounces < 3) {
                    // A hard landing bounces and clatters; each bounce loses most of the speed.
                    p.bounces++;
                    p.vel.set(p.vel.x * 0.5F, -p.vel.y * 0.3F, p.vel.z * 0.5F);
                    p.spin.mul(0.5F);
                    if (LexRegistry40.CLATTER != null) {
                        lvl.m_7785_(next.x, next.y, next.z, LexRegistry40.CLATTER, SoundSource.HOSTILE,
                                0.7F / p.bounces, 0.9F + 0.1F * p.bounces, false);
                        clatters++;
                    }
                } else {
                    // Settled: lay it flat on the ground, keeping only its heading.
                    p.vel.zero();
                    p.spin.zero();
                    Vector3f fwd = p.rot.transform(new Vector3f(0F, 0F, 1F));
                    float heading = (float) Math.atan2(fwd.x, fwd.z);
                    p.rot.rotationY(heading).rotateZ((float) (Math.PI / 2.0));
                    p.resting = true;
                }
            }
            p.pos.set(next);
            if (!p.resting) p.rot.rotateLocalX(p.spin.x).rotateLocalY(p.spin.y).rotateLocalZ(p.spin.z);
        }
    }

    /** The top of the first block with a collision shape at or below y, or y - 64 when none is near. */
    private static double floor(ClientLevel lvl, double x, double y, double z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int top = (int) Math.floor(y);
        for (int by = top; by > top - 4; by--) {
            pos.m_122169_(x, by, z);
            BlockState state = lvl.m_8055_(pos);
            if (state.m_60795_()) continue;
            var shape = state.m_60812_(lvl, pos);
            if (shape.m_83281_()) continue;
            double h = by + shape.m_83297_(net.minecraft.core.Direction.Axis.Y);
            if (h <= y + 1.0e-6) return h;
        }
        return y - 64.0;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || PROPS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        float partial = event.getPartialTick();
        Vec3 cam = event.getCamera().m_90583_();
        PoseStack stack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        BlockPos.MutableBlockPos lightPos = new BlockPos.MutableBlockPos();
        Vector3f at = new Vector3f();
        Quaternionf q = new Quaternionf();
        for (Prop p : PROPS) {
            ItemStack item = new ItemStack(p.gun == PISTOL ? LexRegistry40.PISTOL : p.gun == M4 ? LexRegistry40.M4A1 : LexRegistry40.AK47);
            BakedModel model = mc.m_91291_().m_174264_(item, mc.f_91073_, null, p.gun);
            p.prev.lerp(p.pos, partial, at);
            p.prevRot.slerp(p.rot, partial, q);
            // The last FADE ticks sink it into the ground.
            float sink = Math.max(0, p.age + partial - (LIFE - FADE)) / FADE * 0.15F;
            lightPos.m_122169_(at.x, at.y + 0.1, at.z);
            int light = LevelRenderer.m_109541_(mc.f_91073_, lightPos);
            stack.m_85836_();
            stack.m_85837_(at.x - cam.f_82479_, at.y - sink - cam.f_82480_, at.z - cam.f_82481_);
            stack.m_252781_(q);
            // The recorded transform already carried the 1/16 bone scale the model expects.
            stack.m_85841_(1 / 16F, 1 / 16F, 1 / 16F);
            LexSoldierRenderer40.drawGunModel(stack, buffers, item, model, light, OverlayTexture.f_118083_);
            stack.m_85849_();
        }
        buffers.m_109911_();
    }
}
