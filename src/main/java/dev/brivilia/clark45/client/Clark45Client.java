package dev.brivilia.clark45.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.brivilia.clark45.Clark45;
import dev.brivilia.clark45.Clark45Net;
import dev.brivilia.client.ClarkHook45;
import dev.brivilia.item.SuitPieces;
import dev.brivilia.shazam42.client.Shazam42Client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.joml.Vector3f;

/**
 * Клиентская часть Кларка: ловля транс-клавиши, приём облика по синку, установка
 * {@link ClarkPose45} на игроков, частицы перехода, камера и замок ввода.
 *
 * <p>Пока держится замок, свой игрок заморожен: ввод движения обнулён в
 * {@link MovementInputUpdateEvent}, скорость гасится каждый тик, а поворот тела,
 * головы и камеры фиксируется и в тике, и в начале каждого кадра.</p>
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class Clark45Client {

    private static final ResourceLocation POSE_KEY =
            new ResourceLocation("brivilia", "clark45_pose");

    /** Нажатие клавиши поймано; само действие — в следующем клиентском тике. */
    private static boolean pressed;

    /** Замороженный yaw на время замка. */
    private static float lockYaw;
    /**
     * Tells whether lockYaw holds a taken value. It is cleared when the lock ends or the level
     * changes, so the next lock starts from the current yaw.
     */
    private static boolean lockSet;

    /** Прошлые возрасты идущих переходов (для узловых тиков частиц). */
    private static final Map<Integer, Float> LAST_AGE = new HashMap<>();

    /** Уровень прошлого тика (смена мира — сброс кеша). */
    private static Object lastLevel;

    /** Счётчики клиентской части. */
    public static int presses;         // транс-клавиша нажата
    public static int sends;           // пакет тоггла отправлен
    public static int blocked;         // нажатие отброшено (не жив / нет полного костюма / busy)
    public static long lockedTicks;    // тики замка ввода (свои)
    public static int layerInstalls;   // установок слоя облика

    private Clark45Client() {
    }

    static KeyMapping transformKey() {
        // Shared binding: one press of this key reaches both the Shazam42 handling and this one.
        return Shazam42Client.TRANSFORM; // та же клавиша Transform, что у Shazam42
    }

    /** Sync от сервера: применить облик; при начале своего перехода запомнить yaw. */
    public static void accept(Clark45Net.Sync packet) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        Entity entity = mc.f_91073_.m_6815_(packet.id());
        if (entity == null) {
            return;
        }
        // Read before accept so the step from phase 0 to a running phase can be seen below.
        int before = Clark45.phase(entity);
        Clark45.accept(entity, packet.clark(), packet.phase(), packet.age());
        // A plain sync with clark false and phase 0 loads nothing. Either look can appear during a
        // transition, so both textures are requested.
        if (packet.clark() || packet.phase() != 0) {
            // подготовить эффекты и обе текстуры облика
            ClarkFx45.prepare();
            ClarkLook45.texture(false);
            ClarkLook45.texture(true);
        }
        // The yaw is taken only when the own transition starts. A later sync in the middle of it
        // leaves lockYaw unchanged.
        if (entity == mc.f_91074_ && packet.phase() != 0 && before == 0) {
            lockYaw = mc.f_91074_.m_146908_();
            lockSet = true;
        }
    }

    /** Транс-клавиша — ловим и с клавиатуры, и с мыши. */
    @SubscribeEvent
    public static void key(InputEvent.Key event) {
        // Only action 1, a press, counts; releases and repeats are ignored.
        if (event.getAction() != 1) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null) {
            return;
        }
        if (transformKey().isActiveAndMatches(
                InputConstants.m_84827_(event.getKey(), event.getScanCode()))) {
            // Only a flag is set here. The request goes out in the next client tick, at most once
            // per tick however many presses arrive.
            pressed = true;
        }
    }

    @SubscribeEvent
    public static void mouse(InputEvent.MouseButton.Pre event) {
        if (event.getAction() != 1) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null) {
            return;
        }
        if (transformKey().isActiveAndMatches(
                InputConstants.Type.MOUSE.m_84895_(event.getButton()))) {
            pressed = true;
        }
    }

    /**
     * Нажатие — только запрос серверу: состояние переключит сервер, а облик
     * придёт синком. Заведомо безуспешные нажатия (игрок не жив, нет полного
     * костюма, busy) не отправляются.
     */
    public static void press() {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null) {
            return;
        }
        presses++;
        // These checks only spare useless packets. The server still decides in Clark45.toggle.
        if (!player.m_6084_() || !SuitPieces.full(player) || Clark45.busy(player)) {
            blocked++;
            return;
        }
        Clark45Net.toggle();
        sends++;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Also fires when f_91073_ becomes null. Ids from the old level must not carry ages or a
        // frozen yaw into the new one.
        if (mc.f_91073_ != lastLevel) {
            lastLevel = mc.f_91073_;
            Clark45.clearClient();
            LAST_AGE.clear();
            lockSet = false;
        }
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            // Dropped so a press made with no level or player does not fire after joining.
            pressed = false;
            return;
        }
        if (pressed) {
            pressed = false;
            // A screen may have opened between the key event and this tick.
            if (mc.f_91080_ == null) {
                press();
            }
        }
        RandomSource rnd = mc.f_91073_.f_46441_;
        for (AbstractClientPlayer player : mc.f_91073_.m_6907_()) {
            Clark45.clientTick(player);
            // Runs every tick but adds a layer only when none is present.
            install(player);
            int phase = Clark45.phase(player);
            if (phase == 0) {
                // Forgetting the age lets the next transition start from last = -1, so the tick-10
                // and tick-45 bursts fire again.
                LAST_AGE.remove(player.m_19879_());
                continue;
            }
            float t = Clark45.age(player, 0.0F);
            // With -1 as the start value, a player first seen mid-transition, e.g. at age 50, gets
            // both phase 1 bursts in the same tick.
            float last = LAST_AGE.getOrDefault(player.m_19879_(), -1.0F);
            LAST_AGE.put(player.m_19879_(), t);
            particles(mc, player, phase, last, t, rnd);
        }
        ClarkCamera45.tick(mc);
        LocalPlayer player = mc.f_91074_;
        if (locked(player)) {
            hold(player);
            lockedTicks++;
        } else {
            // Clearing here makes the next lock take a new yaw.
            lockSet = false;
        }
    }

    /** Замок: идёт фаза перехода, и её возраст меньше {@link Clark45#lockTicks} фазы. */
    static boolean locked(LocalPlayer player) {
        int phase = Clark45.phase(player);
        // The age is sampled at partial tick 0, so the lock ends on whole ticks.
        return phase != 0 && Clark45.age(player, 0.0F) < Clark45.lockTicks(phase);
    }

    /** Полная заморозка тела и камеры. */
    static void hold(LocalPlayer player) {
        // Covers a lock that started without a sync snapshot, e.g. after a level change.
        if (!lockSet) {
            lockYaw = player.m_146908_();
            lockSet = true;
        }
        // Current and previous values are both set so interpolation between ticks shows no turn.
        player.m_146922_(lockYaw);
        player.f_19859_ = lockYaw;
        player.m_146926_(0.0F);
        player.f_19860_ = 0.0F;
        player.f_20883_ = lockYaw;
        player.f_20884_ = lockYaw;
        player.f_20885_ = lockYaw;
        player.f_20886_ = lockYaw;
        // в воздухе игрок зависает, на земле сохраняется лишь движение вниз;
        // высота падения не копится
        player.m_20334_(0.0, Math.min(0.0, player.m_20184_().f_82480_)
                * (player.m_20096_() ? 1.0 : 0.0), 0.0);
        player.f_19789_ = 0.0F;
    }

    /** В начале каждого кадра повторно фиксирует поворот, пока держится замок. */
    @SubscribeEvent
    public static void frame(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START) {
            return;
        }
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Without lockSet, no yaw has been taken yet, so nothing is forced before the first locked
        // tick.
        if (player == null || !lockSet || !locked(player)) {
            return;
        }
        player.m_146922_(lockYaw);
        player.f_19859_ = lockYaw;
        player.m_146926_(0.0F);
        player.f_19860_ = 0.0F;
        player.f_20883_ = lockYaw;
        player.f_20884_ = lockYaw;
        player.f_20885_ = lockYaw;
        player.f_20886_ = lockYaw;
    }

    /** Ввод движения обнуляется, пока держится замок. */
    @SubscribeEvent
    public static void input(MovementInputUpdateEvent event) {
        if (event.getEntity() instanceof LocalPlayer player && locked(player)) {
            Input input = event.getInput();
            input.f_108567_ = 0.0F;
            input.f_108566_ = 0.0F;
            input.f_108568_ = false;
            input.f_108569_ = false;
            input.f_108570_ = false;
            input.f_108571_ = false;
            input.f_108572_ = false;
            input.f_108573_ = false;
        }
    }

    /** Поставить {@link ClarkPose45} на игрока, если слоя ещё нет. */
    static void install(AbstractClientPlayer player) {
        // LinkageError also covers the animation library being missing at runtime.
        try {
            PlayerAnimationAccess.PlayerAssociatedAnimationData data =
                    PlayerAnimationAccess.getPlayerAssociatedData(player);
            IAnimation layer = data.get(POSE_KEY);
            // Any other animation stored under POSE_KEY is replaced, so each player gets exactly
            // one ClarkPose45.
            if (!(layer instanceof ClarkPose45)) {
                ClarkPose45 pose = new ClarkPose45(player);
                data.set(POSE_KEY, pose);
                // 1300 is this layer's priority in the player's animation stack.
                PlayerAnimationAccess.getPlayerAnimLayer(player).addAnimLayer(1300, pose);
                layerInstalls++;
            }
        } catch (RuntimeException | LinkageError e) {
            // фреймворк анимаций недоступен — игрок остаётся без позы
        }
    }

    /**
     * Частицы перехода: в фазе 2 — вихрь вокруг игрока, в фазе 1 — брызги
     * пуговиц на 10-м тике и выброс частиц на груди на 45-м.
     */
    static void particles(Minecraft mc, AbstractClientPlayer player, int phase,
                          float last, float t, RandomSource rnd) {
        double x = player.m_20185_();
        double y = player.m_20186_();
        double z = player.m_20189_();
        // Degrees to radians. fx, fz is the facing vector: yaw 0 gives (0, 1), and yaw 90 gives
        // about (-1, 0).
        float yaw = player.f_20883_ * 0.017453292F;
        double fx = -Mth.m_14031_(yaw);
        double fz = Mth.m_14089_(yaw);
        if (phase == 2) {
            float k = ClarkShapes45.funnel(t);
            // Funnel strength k gives 4 particles per tick above 0.3, 1 above 0.05, and none
            // otherwise.
            int n = k > 0.3F ? 4 : k > 0.05F ? 1 : 0;
            for (int i = 0; i < n; i++) {
                double a = rnd.m_188500_() * Math.PI * 2.0;
                double r = 0.7 + 0.5 * rnd.m_188500_();
                double px = x + Math.cos(a) * r;
                double pz = z + Math.sin(a) * r;
                // Tangent to the circle so particles swirl around the player, plus an outward push
                // of 0.04.
                double tx = -Math.sin(a);
                double tz = Math.cos(a);
                double sp = 0.18 + 0.12 * rnd.m_188500_();
                mc.f_91073_.m_7106_(ParticleTypes.f_123796_, px,
                        y + 0.22 + 0.3 * rnd.m_188500_(), pz,
                        tx * sp + Math.cos(a) * 0.04, 0.02 + 0.03 * rnd.m_188500_(),
                        tz * sp + Math.sin(a) * 0.04);
            }
        } else if (phase == 1) {
            // Fires on the tick the age crosses 10, even if ticks skip past it, and once per
            // transition.
            if (last < 10.0F && t >= 10.0F) {
                DustParticleOptions button = new DustParticleOptions(
                        new Vector3f(0.95F, 0.95F, 0.97F), 0.55F);
                for (int i = 0; i < 7; i++) {
                    double side = (rnd.m_188500_() - 0.5) * 0.3;
                    // 0.32 ahead of the body; side shifts up to ±0.15 across it along (-fz, fx).
                    mc.f_91073_.m_7106_(button, x + fx * 0.32 - fz * side,
                            y + 1.05 + 0.35 * rnd.m_188500_(), z + fz * 0.32 + fx * side,
                            fx * 0.2, 0.08, fz * 0.2);
                }
            }
            if (last < 45.0F && t >= 45.0F) {
                for (int i = 0; i < 14; i++) {
                    double a = rnd.m_188500_() * Math.PI * 2.0;
                    // Vertical speed lies in [-0.075, 0.175), so most particles rise.
                    double up = (rnd.m_188500_() - 0.3) * 0.25;
                    mc.f_91073_.m_7106_(ParticleTypes.f_123810_, x + fx * 0.3,
                            y + 1.2, z + fz * 0.3,
                            Math.cos(a) * 0.18 + fx * 0.08, up,
                            Math.sin(a) * 0.18 + fz * 0.08);
                }
            }
        }
    }

    @Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {

        private Setup() {
        }

        @SubscribeEvent
        public static void clarkClientSetup(FMLClientSetupEvent event) {
            // Runs only on the client and installs the Clark look into the shared hook.
            ClarkHook45.look = new ClarkLook45();
        }
    }
}
