package dev.brivilia.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.Util;
import net.minecraft.client.AttackIndicatorStatus;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Skill bar.
 *
 * Thanh kỹ năng: dọc theo mép phải (mặc định), bên cạnh hotbar, hoặc ẩn.
 * {@link SkillColumn37} vẽ khung và từng ô, {@link SkillHud42Config} giữ tùy chọn.
 *
 * A column on the right edge (default), a row beside the hotbar, or hidden. SkillColumn37
 * paints frames and slots, SkillHud42Config holds the options (client only).
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class SkillHud42 {

    /** Nhóm tấn công / Attack group. */
    public static final int ATTACK = 0;
    /** Nhóm di chuyển / Move group. */
    public static final int MOVE = 1;
    /** Nhóm đặc biệt / Special group. */
    public static final int SPECIAL = 2;
    /** Nhóm công tắc / Toggle group (drawn smaller). */
    public static final int TOGGLE = 3;

    /** Số nhóm / group count (attack, move, special, toggle). */
    private static final int GROUPS = 4;

    /** Glyph sheet of the skill bar. */
    public static final ResourceLocation GLYPHS =
            new ResourceLocation("brivilia", "textures/gui/skillhud42.png");
    /**
     * Width of the glyph sheet, passed with a glyph index such as GLYPH_LIGHTNING_WHEEL.
     */
    public static final int GLYPHS_WIDTH = 16;
    public static final int GLYPH_LIGHTNING_WHEEL = 0;

    /** Khoảng cách giữa tâm hai ô / Distance between slot centres. */
    private static final float PITCH = 20f;
    /** Bề dày thanh / Bar thickness. */
    private static final float THICK = 22f;
    /** Nghỉ lớn giữa nhóm. Wider rest between groups. */
    private static final float GAP = 5f;
    /** Toggle slots are drawn at this share of the full size. */
    private static final float SMALL = 0.75f;
    private static final float MARGIN = 3f;
    /** Ngưỡng nhỏ nhất. Floor: a bar never shrinks below this pitch and lifts instead. */
    public static final float MIN_PITCH = 14f;
    /** Không nhập liệu sau lâu này thì mờ. Idle time before the bar fades. */
    public static final long IDLE_MS = 6_000L;
    /** Độ mờ lúc nghỉ / Resting alpha. */
    public static final float IDLE_ALPHA = 0.45f;
    /** Hiện tên skill khi đổi ô / Skill-name flash on slot change. */
    public static final long NAME_MS = 1_500L;

    private static final long NAME_FADE_MS = 450L;
    private static final float NAME_SCALE = 0.75f;

    /** One live element. Element sống trên thanh. */
    public record Skill(String id, int group, ResourceLocation icons, int index, int textureWidth,
                        KeyMapping binding, String key, String name, boolean active, boolean toggle,
                        boolean marked, float cooldown) {

        public Skill toggle(boolean on) {
            return new Skill(id, group, icons, index, textureWidth, binding, key, name, active, on, marked, cooldown);
        }

        public Skill marked(boolean on) {
            return new Skill(id, group, icons, index, textureWidth, binding, key, name, active, toggle, on, cooldown);
        }

        /** Tỉ lệ cooldown còn lại / Remaining cooldown share. */
        public Skill cooldown(float share) {
            return new Skill(id, group, icons, index, textureWidth, binding, key, name, active, toggle, marked, share);
        }

        /** Label only — {@link #binding()} still drives detection. */
        public Skill key(String label) {
            return new Skill(id, group, icons, index, textureWidth, binding, label, name, active, toggle, marked, cooldown);
        }
    }

    /** Builder that names the key for you via CompactHud27.binding. Auto key label. */
    public static Skill skill(String id, int group, ResourceLocation icons, int index, int textureWidth,
                              KeyMapping binding, String name, boolean active) {
        return new Skill(id, group, icons, index, textureWidth, binding,
                binding == null ? "" : CompactHud27.binding(binding, false),
                name, active, false, false, 0f);
    }

    /** Per-slot memory so a change can be noticed. Trí nhớ từng ô để bắt lần đổi hình. */
    private static final class State {
        boolean active;
        ResourceLocation icons;
        int index;
        String name;
        long flashAt = Long.MIN_VALUE;
        String flashText = "";

        boolean sameLook(Skill s) {
            return s.index() == this.index && s.icons().equals(this.icons)
                    && Objects.equals(s.name(), this.name);
        }

        void look(Skill s) {
            this.active = s.active();
            this.icons = s.icons();
            this.index = s.index();
            this.name = s.name();
        }
    }

    /**
     * Keyed by skill id, so two slots with the same id share one memory. It is cleared only on a
     * fresh draw, so a slot that leaves the bar keeps its entry until then.
     */
    private static final Map<String, State> STATES = new HashMap<>();
    /** Binding of each slot, matched against key and mouse presses. */
    private static final List<KeyMapping> BINDINGS = new ArrayList<>();
    private static final List<String> BINDING_IDS = new ArrayList<>();
    /** Slots whose key went down since the last frame. */
    private static final List<String> PRESSED = new ArrayList<>();
    /**
     * Per-frame slot centres and sizes in draw order. 64 bounds how many slots one frame can lay
     * out, and draw caps the slot count to it.
     */
    private static final float[] CX = new float[64];
    private static final float[] CY = new float[64];
    private static final float[] SIZE = new float[64];

    private static final int[] ORDER = new int[64];

    private static String hero = "";
    private static long lastDraw = Long.MIN_VALUE;
    private static long lastInput;
    private static float alpha;

    // diagnostics
    public static int frames, hiddenFrames;
    public static String lastHero = "none";
    public static String lastLayout = "", lastIds = "";
    /** Id of active slots / Id của ô đang bật. */
    public static String lastActive = "";
    /** Slots on cooldown / Ô đang hồi chiêu. */
    public static String lastCooling = "";
    public static int lastSlots, lastGroups, lastColumns, lastRows;
    public static float lastScale, lastPitch, lastSmallPitch;
    public static float lastX, lastY, lastW, lastH;
    public static int lastGuiW, lastGuiH;
    public static float lastAlpha;
    /** Slots showing their name right now / Ô đang hiện tên lúc này. */
    public static String lastFlash = "";
    /** Last flashed slot name / Tên ô hiện gần nhất. */
    public static String lastFlashText = "";
    public static int flashes, wakes, keyWakes;
    /** Row did not fit beside the hotbar and was lifted above it. */
    public static boolean lastLifted;
    /** Bar overlaps the hotbar / Trùng thanh vật phẩm. */
    public static boolean lastHitsHotbar;

    private SkillHud42() {}

    /**
     * Draws the whole module in HUD space (after GUI scale): a column on the right edge or a
     * row beside the hotbar, depending on the configured layout.
     */
    public static void render(GuiGraphics g, String heroId, List<Skill> skills) {
        // Each early return leaves lastDraw untouched, so a pause of over 500 ms makes the next
        // drawn frame fresh.
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91066_.f_92062_ || skills.isEmpty()) return;
        // A suited player draws nothing here unless the hero is Superman.
        if (!"superman".equals(heroId) && ClientPowers.suited(player)) return;

        long now = Util.m_137550_();
        SkillHud42Config.Layout layout = SkillHud42Config.layout();
        lastLayout = layout.name();
        lastHero = heroId;

        // A fresh draw comes on a hero change or after a 500 ms gap. Memories and queued presses
        // are dropped, and new memories are made without a flash, so a returning bar does not
        // flash every name.
        boolean fresh = !heroId.equals(hero) || now - lastDraw > 500;
        if (fresh) {
            hero = heroId;
            STATES.clear();
            PRESSED.clear();
            lastInput = now;
            // New hero / re-entry starts hidden and fades in.
            alpha = 0f;
        }
        // Khoảng từ khung trước, cắt ở 250 ms. Frame time, capped at 250 ms.
        float dt = fresh ? 0f : Math.min(250f, Math.max(0f, now - lastDraw));
        lastDraw = now;

        // Bindings are rebuilt every frame, so the input handlers always match against the slots
        // of the last drawn frame.
        BINDINGS.clear();
        BINDING_IDS.clear();
        StringBuilder ids = new StringBuilder();
        StringBuilder on = new StringBuilder();
        StringBuilder cooling = new StringBuilder();
        for (Skill s : skills) {
            State st = STATES.get(s.id());
            if (st == null) {
                st = new State();
                st.look(s);
                STATES.put(s.id(), st);
            } else {
                // Flash when the slot lights up or its picture/name changed.
                if ((s.active() && !st.active) || !st.sameLook(s)) flash(st, s, now);
                // Memory is refreshed after the comparison, so the next frame compares against
                // this one.
                st.look(s);
            }
            // An active non-toggle slot keeps the bar awake.
            if (s.active() && !s.toggle()) lastInput = now;
            // A slot whose key was pressed flashes its name.
            if (PRESSED.contains(s.id())) flash(st, s, now);
            if (s.binding() != null) {
                BINDINGS.add(s.binding());
                BINDING_IDS.add(s.id());
            }
            ids.append(ids.length() == 0 ? "" : ",").append(s.id());
            if (s.active()) on.append(on.length() == 0 ? "" : ",").append(s.id());
            if (s.cooldown() > 0f) cooling.append(cooling.length() == 0 ? "" : ",").append(s.id());
        }
        // Presses are consumed once per frame. A press for an id no longer on the bar is lost
        // here.
        PRESSED.clear();
        lastIds = ids.toString();
        lastActive = on.toString();
        lastCooling = cooling.toString();
        lastSlots = skills.size();

        // Idle → fade out to IDLE_ALPHA.
        float target = now - lastInput < IDLE_MS ? 1f : IDLE_ALPHA;
        float tau = target > alpha ? 70f : 380f; // slower out, snappier in
        // Exponential approach that does not depend on frame rate. At dt = 16 ms, fading in (tau
        // 70) covers about 20% of the remaining distance per frame, and fading out (tau 380) about
        // 4%.
        alpha += (target - alpha) * (1f - (float) Math.exp(-dt / tau));
        lastAlpha = alpha;

        // HIDDEN still runs the bookkeeping above, so memories, flashes and fade stay current if
        // the layout changes mid-session.
        if (layout == SkillHud42Config.Layout.HIDDEN) {
            hiddenFrames++;
            lastColumns = 0;
            lastRows = 0;
            return;
        }
        draw(g, mc, player, skills, layout == SkillHud42Config.Layout.BOTTOM_RIGHT, now);
        frames++;
    }

    private static void flash(State st, Skill s, long now) {
        lastInput = now;
        wakes++;
        // Only a slot with a name gets a name flash; any flash still wakes the bar.
        if (s.name() == null || s.name().isEmpty()) return;
        st.flashAt = now;
        st.flashText = s.name();
        lastFlashText = s.name();
        flashes++;
    }

    /**
     * Sorts the bar into groups, sizes it, then paints every frame, then every selector,
     * then every picture, then every name flash, so nothing of a later slot ever covers an
     * earlier one's layer.
     *
     * <p>Scale is one number: the bar fits the room it has, and every length derives from it.
     */
    private static void draw(GuiGraphics g, Minecraft mc, LocalPlayer player, List<Skill> skills,
                             boolean row, long now) {
        // Sort into the four groups in order: attack, move, special, toggle.
        int n = Math.min(skills.size(), ORDER.length);
        int[] count = new int[GROUPS];
        int k = 0;
        // Bucket pass that keeps slots in list order within a group. group() clamps any
        // out-of-range group into attack or toggle.
        for (int grp = 0; grp < GROUPS; grp++)
            for (int i = 0; i < n; i++) {
                if (group(skills.get(i)) == grp) {
                    ORDER[k++] = i;
                    count[grp]++;
                }
            }

        // Unscaled length: each visible group (slots + padding, toggles smaller) plus a gap
        // between consecutive visible groups.
        int groups = 0;
        float units = 0f;
        for (int grp = 0; grp < GROUPS; grp++)
            if (count[grp] > 0) {
                // Each group is its slots plus a 1 px inset at both ends. Example: 3 attack and 2
                // toggle slots give 62 + (42 × 0.75 = 31.5) + 5 gap = 98.5 units.
                units += (count[grp] * PITCH + 2f) * (grp == TOGGLE ? SMALL : 1f);
                groups++;
            }
        // groups is at least 1 because skills is non-empty, so the gap term is never negative.
        units += (groups - 1) * GAP;

        int w = g.m_280182_();
        int h = g.m_280206_();
        // GUI scale, used to snap to real pixels.
        double gs = mc.m_91268_().m_85449_();

        float scale, start, axis;
        boolean lifted = false;
        if (!row) {
            // Cột, canh giữa mép phải. Column centred on the right edge, shrunk to fit.
            float room = h - 2f * MARGIN;
            // scale never exceeds 1: the bar shrinks to fit but never grows.
            scale = Math.min(1f, room / units);
            start = (h - units * scale) / 2f;
            // Move the column below the status effect icons if it still fits above MIN_PITCH.
            float reserve = effectsReserve(player);
            // The column moves only when its centred start would fall among the effect icons. If
            // moving would drop the pitch under MIN_PITCH (scale under 0.7), the centred column
            // stays.
            if (reserve > 0f && start < MARGIN + reserve) {
                float below = room - reserve;
                float s = Math.min(1f, below / units);
                if (s * PITCH >= MIN_PITCH) {
                    scale = s;
                    start = MARGIN + reserve + (below - units * scale) / 2f;
                }
            }
            axis = w - MARGIN - THICK * scale / 2f; // centred on the right edge
        } else {
            // Hàng bên phải hotbar (rộng 182, ±91 quanh tâm). Row right of the hotbar,
            // after the offhand slot or the attack indicator.
            float left = w / 2f + 91f + 6f;
            boolean leftHanded = player.m_5737_() == HumanoidArm.LEFT;
            // A left-handed player's offhand slot sits right of the hotbar when it holds an item.
            // For a right-handed player, the hotbar attack indicator can take that side.
            if (leftHanded && !player.m_21206_().m_41619_()) left += 29f;
            else if (!leftHanded && mc.f_91066_.m_232120_().m_231551_() == AttackIndicatorStatus.HOTBAR)
                left += 22f;
            float room = w - MARGIN - left;
            scale = Math.min(1f, room / units);
            // Below MIN_PITCH the row would be too small beside the hotbar, so it is lifted
            // instead.
            if (scale * PITCH >= MIN_PITCH) {
                start = left;
                // With the axis half a thickness above the screen bottom, the row sits flush with
                // the bottom edge.
                axis = h - THICK * scale / 2f;
            } else {
                // Too many skills: lift the row above the hotbar, on the right half.
                lifted = true;
                // The lifted row is right-aligned in the right half, and here the scale is not
                // held to MIN_PITCH.
                room = w / 2f - 4f - MARGIN;
                scale = Math.min(1f, room / units);
                start = w - MARGIN - units * scale;
                axis = h - 74f - THICK * scale / 2f;
            }
        }
        boolean vertical = !row;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        Font font = mc.f_91062_;

        // Frames, group by group, hairline between.
        float pos = start;
        int slot = 0;
        int done = 0;
        for (int grp = 0; grp < GROUPS; grp++) {
            int c = count[grp];
            if (c == 0) continue;
            // Toggle group is drawn smaller.
            float ks = scale * (grp == TOGGLE ? SMALL : 1f);
            // Only group edges are snapped. For example, at GUI scale 2 a start of 10.3 becomes
            // 10.5.
            float groupStart = snap(pos, gs);
            float cross = snap(axis - THICK * ks / 2f, gs);
            if (vertical) SkillColumn37.frame(g, cross, groupStart, c, ks, true, alpha);
            else SkillColumn37.frame(g, groupStart, cross, c, ks, false, alpha);
            for (int i = 0; i < c; i++) {
                // Cell centre from the 1 px inset + pitch.
                float along = groupStart + (1f + PITCH * i + PITCH / 2f) * ks;
                CX[slot] = vertical ? axis : along;
                CY[slot] = vertical ? along : axis;
                SIZE[slot] = ks;
                slot++;
            }
            // pos advances by the unsnapped length, so rounding does not pile up across groups.
            pos += (c * PITCH + 2f) * ks;
            if (++done < groups) {
                // The hairline sits mid-gap at 62% of the bar's thickness. It uses the full scale
                // even next to the smaller toggle group.
                hairline(g, vertical, pos + GAP * scale / 2f, axis, THICK * scale * 0.62f, gs);
                pos += GAP * scale;
            }
        }

        // Selectors first, every selector — then every picture, then every name.
        for (int i = 0; i < slot; i++)
            if (skills.get(ORDER[i]).active())
                SkillColumn37.selector(g, CX[i], CY[i], SIZE[i], alpha);
        for (int i = 0; i < slot; i++) {
            Skill s = skills.get(ORDER[i]);
            SkillColumn37.content(g, font, CX[i], CY[i], SIZE[i], alpha,
                    s.icons(), s.index(), s.textureWidth(), s.active(), s.marked(), s.cooldown(), s.key());
        }
        // Names last, over pictures and selectors. Hold, then fade over the last
        // NAME_FADE_MS. Horizontal: above the slot, stacking upward; vertical: left of it.
        StringBuilder shown = new StringBuilder();
        float stackTop = Float.MAX_VALUE;
        float stackRight = -Float.MAX_VALUE;
        for (int i = 0; i < slot; i++) {
            Skill s = skills.get(ORDER[i]);
            State st = STATES.get(s.id());
            // Never-flashed slots are skipped before the subtraction, which would overflow on
            // Long.MIN_VALUE.
            if (st == null || st.flashAt == Long.MIN_VALUE) continue;
            long age = now - st.flashAt;
            if (age < 0 || age >= NAME_MS) continue;
            // Full opacity for the first 1050 ms, then linear to 0. At age 1275 ms, fa is 0.5.
            float fa = age < NAME_MS - NAME_FADE_MS
                    ? 1f : (NAME_MS - age) / (float) NAME_FADE_MS;
            float slide = (1f - Math.min(1f, age / 140f)) * 6f; // short slide-in
            float half = THICK * SIZE[i] / 2f; // half of the slot's thickness
            float[] box = name(g, font, st.flashText, vertical, CX[i], CY[i], half, slide, fa,
                    w, stackTop, stackRight);
            // Only rows stack names. In a column, each name sits beside its own slot.
            if (!vertical) { stackTop = box[0]; stackRight = box[1]; }
            shown.append(shown.length() == 0 ? "" : ",").append(s.id());
        }
        lastFlash = shown.toString();

        g.m_280246_(1f, 1f, 1f, 1f); // reset the fade so it cannot tint the rest
        RenderSystem.disableBlend();

        float len = units * scale;
        lastScale = scale;
        lastPitch = PITCH * scale;
        lastSmallPitch = PITCH * scale * SMALL;
        lastGroups = groups;
        lastColumns = vertical ? 1 : 0;
        lastRows = vertical ? 0 : 1;
        lastLifted = lifted;
        lastX = vertical ? axis - THICK * scale / 2f : start;
        lastY = vertical ? start : axis - THICK * scale / 2f;
        lastW = vertical ? THICK * scale : len;
        lastH = vertical ? len : THICK * scale;
        lastGuiW = w;
        lastGuiH = h;
        // Hotbar is 182 wide, centred, 22 high.
        float hotL = w / 2f - 91f, hotR = w / 2f + 91f;
        // Diagnostic only. It is true when the bar's box reaches into the bottom 22 px within the
        // hotbar's width.
        lastHitsHotbar = lastX < hotR && lastX + lastW > hotL && lastY + lastH > h - 22f;

        // Only the column layout reports into SkillColumn37's counters.
        if (vertical) {
            SkillColumn37.frames++;
            SkillColumn37.lastX = Math.round(lastX);
            SkillColumn37.lastY = Math.round(lastY);
            SkillColumn37.lastColumns = 1;
            SkillColumn37.lastSlotsPerColumn = slot;
            SkillColumn37.lastScale = scale;
        }
    }

    /** Group clamped to 0..3. */
    private static int group(Skill s) {
        return Math.max(0, Math.min(GROUPS - 1, s.group()));
    }

    /** Snap to a real pixel at the given GUI scale. */
    private static float snap(float v, double gs) {
        // A non-positive GUI scale leaves the value unsnapped, which avoids a division by zero.
        return gs > 0 ? (float) (Math.round(v * gs) / gs) : v;
    }

    /**
     * Room taken at the top right by the player's visible status effect icons: one row for
     * beneficial effects only, two when a harmful one is shown.
     */
    private static float effectsReserve(LocalPlayer player) {
        boolean good = false, bad = false;
        for (MobEffectInstance e : player.m_21220_()) {
            if (!e.m_19575_()) continue;
            if (e.m_19544_().m_19486_()) good = true;
            else bad = true;
        }
        // A harmful effect adds a second icon row, so it reserves two rows of 26.
        if (bad) return 52f;
        return good ? 26f : 0f;
    }

    /** Hairline between groups: one light and one dark real pixel. */
    private static void hairline(GuiGraphics g, boolean vertical, float at, float axis, float length,
                                 double gs) {
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        // One real pixel in GUI units. At GUI scale 3 this is 1/3.
        float px = (float) (1 / gs);
        // Offset by one pixel so the light and dark lines straddle 'at'.
        float offset = snap(at - px, gs);
        float origin = snap(axis - length / 2f, gs);
        if (vertical) pose.m_252880_(origin, offset, 0);
        else pose.m_252880_(offset, origin, 0);
        // After this scale one unit is one real pixel, so len counts real pixels and is never less
        // than 1.
        pose.m_85841_(px, px, 1f);
        int len = Math.max(1, Math.round(length * (float) gs));
        g.m_280246_(1f, 1f, 1f, alpha); // the hairline fades with the bar
        if (vertical) {
            g.m_280509_(0, 0, len, 1, 0xa6e4e4e4);
            g.m_280509_(0, 1, len, 2, 0x73000000);
        } else {
            g.m_280509_(0, 0, 1, len, 0xa6e4e4e4);
            g.m_280509_(1, 0, 2, len, 0x73000000);
        }
        g.m_280246_(1f, 1f, 1f, 1f);
        pose.m_85849_();
    }

    /**
     * Tên ô / Slot name. Vertical: left of the slot, 4 px from it. Horizontal: above the
     * slot, clamped to the screen, and pushed above the previous name when they would overlap.
     *
     * @return {top, right} of the painted box
     */
    private static float[] name(GuiGraphics g, Font font, String text, boolean vertical, float cx,
                                float cy, float half, float slide, float fa, int screenW, float prevTop,
                                float prevRight) {
        float tw = font.m_92895_(text) * NAME_SCALE;
        float th = 6f;
        float padX = 3f, padY = 2f;
        float bw = tw + 2 * padX, bh = th + 2 * padY;

        float x0, y0;
        if (vertical) {
            x0 = cx - half - 4f - bw + slide;
            y0 = cy - bh / 2f;
        } else {
            // Clamped 2 px inside both edges. A box wider than the screen pins to the left edge.
            x0 = Math.max(2f, Math.min(screenW - 2f - bw, cx - bw / 2f));
            y0 = cy - half - 3f - bh + slide;
            // Stack above the previous name when the boxes would overlap.
            if (x0 < prevRight + 2f && y0 + bh > prevTop - 2f)
                y0 = prevTop - 2f - bh;
        }
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        // z 250 puts the name in front of the bar's pictures and selectors.
        pose.m_252880_(x0, y0, 250f);
        int alphaByte = Math.round(fa * alpha * 255f);
        // Font draws a colour whose alpha byte is below 4 as fully opaque. So nearly invisible
        // names are skipped, and the text alpha never goes below 4.
        if (alphaByte > 3) {
            // Black backdrop at 68% of the name's alpha.
            g.m_280509_(0, 0, Math.round(bw), Math.round(bh),
                    Math.round(alphaByte * 0.68f) << 24);
            // Điểm nhấn / Accent: gold line on the slot side — right on a column, bottom on a row.
            if (vertical) g.m_280509_(Math.round(bw), 0, Math.round(bw) + 1, Math.round(bh),
                    (alphaByte << 24) | 0xffc93c);
            else g.m_280509_(0, Math.round(bh), Math.round(bw), Math.round(bh) + 1,
                    (alphaByte << 24) | 0xffc93c);
            pose.m_252880_(padX, padY, 0);
            pose.m_85841_(NAME_SCALE, NAME_SCALE, 1f);
            g.m_280056_(font, text, 0, 0, (Math.max(4, alphaByte) << 24) | 0xffe08a, true);
        }
        pose.m_85849_();
        // The box's top and right edge feed the next name's overlap test.
        return new float[]{y0, x0 + bw};
    }

    /**
     * Marks the slots whose binding matches a key press, so they flash on the next frame.
     * Only while no screen is open.
     */
    @SubscribeEvent
    public static void skillHudKey(InputEvent.Key event) {
        // Only the initial press counts. Repeats and releases are ignored.
        if (event.getAction() != InputConstants.PRESS) return;
        Minecraft mc = Minecraft.m_91087_();
        // No press counts while a screen is open, so typing in chat does not flash slots.
        if (mc.f_91080_ != null) return;
        if (BINDINGS.isEmpty()) return;
        for (int i = 0; i < BINDINGS.size(); i++) {
            KeyMapping b = BINDINGS.get(i);
            // Every slot sharing the pressed key is marked. The bar wakes even when no matched
            // slot has a name.
            if (!b.m_90862_() && b.m_90832_(event.getKey(), event.getScanCode())) {
                PRESSED.add(BINDING_IDS.get(i));
                lastInput = Util.m_137550_();
                keyWakes++;
            }
        }
    }

    /** Mouse bindings read the same way. */
    @SubscribeEvent
    public static void skillHudMouse(InputEvent.MouseButton.Pre event) {
        // Same rules as skillHudKey, matched on the mouse button instead.
        if (event.getAction() != InputConstants.PRESS) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ != null) return;
        if (BINDINGS.isEmpty()) return;
        for (int i = 0; i < BINDINGS.size(); i++) {
            KeyMapping b = BINDINGS.get(i);
            if (!b.m_90862_() && b.m_90830_(event.getButton())) {
                PRESSED.add(BINDING_IDS.get(i));
                lastInput = Util.m_137550_();
                keyWakes++;
            }
        }
    }

}
