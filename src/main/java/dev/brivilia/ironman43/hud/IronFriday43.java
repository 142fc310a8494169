package dev.brivilia.ironman43.hud;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * F.R.I.D.A.Y. — the HUD advisory.
 *
 * Overlay chat lines that start with the name are caught, cancelled and shown in a
 * glass panel instead: the newest line types out at {@link #CPS}, older ones stay
 * below as static rows, and a recorded voice clip is queued for lines that have one.
 * Only the newest line types; older ones are static rows.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class IronFriday43 {
    public static final int K_INFO = 0, K_WARN = 1, K_ALERT = 2, K_NANO = 3, K_OFF = 4;
    static final String[] TAG = {"SUIT STATUS", "WARNING", "DAMAGE ALERT", "NANITE CONTROL", "SYSTEM"};
    /** FRIDAY's own green. */
    static final int GREEN = 0x5CFF7A;
    static final int[] ACCENT = {0x45D6FF, 0xFFB040, 0xFF4A3A, 0x5CFF7A, 0x5DAED6};
    static final int[] INK = {0xF2FCFF, 0xFFE2B0, 0xFFC2B8, 0xD8FFE2, 0xBDF3FF};
    static final String NAME = "F.R.I.D.A.Y";

    static final int MAX = 3;
    static final float OPEN = 0.30f, CPS = 52f, HOLD = 2.4f, PER_CHAR = 0.045f, LIFE_MAX = 7f, CLOSE = 0.32f;
    static final float SIZE = 0.72f, MAX_W = 0.56f;

    /** A run of text (mark 0), or a mark: 1 a `•` divider, 2 a `›`/`→` arrow. */
    record Piece(String text, int mark) {}

    static final class Line {
        final List<Piece> pieces;
        final int kind, chars;
        final long at;
        final float life;

        Line(String text, int kind, long at) {
            pieces = pieces(text);
            this.kind = kind;
            this.at = at;
            int n = 0;
            // Each mark counts as one typed character and a text run as its length, so "AUTO
            // REPAIR ON" gives 14 and a life of min(7, 2.4 + 0.045 × 14) = 3.03 s. LIFE_MAX takes
            // over from 103 characters on.
            for (Piece p : pieces) n += p.mark != 0 ? 1 : p.text.length();
            chars = n;
            life = Math.min(LIFE_MAX, HOLD + PER_CHAR * n);
        }
    }

    static final List<Line> LINES = new ArrayList<>();
    static long openAt;
    static boolean open;
    static boolean hudDrew;

    public static long says, intercepted, frames, hudFrames, voices;
    public static String lastText = "", lastVoice = "", voiceLog = "";
    public static int lastKind = -1;

    /**
     * Shows a FRIDAY line: the newest goes on top, at most {@link #MAX} are kept.
     * Identical back-to-back lines merge.
     */
    public static void say(String text, int kind) {
        if (text == null || text.isBlank()) return;
        long now = System.nanoTime();
        // Clamping kind to K_INFO..K_OFF keeps it a valid index into TAG, ACCENT and INK.
        Line n = new Line(text.trim(), Mth.m_14045_(kind, 0, K_OFF), now);
        // Only the newest line is checked for a repeat. same() needs an equal kind as well as
        // equal pieces, so the same words in another colour stack as a new line.
        if (!LINES.isEmpty() && same(LINES.get(0), n)) {
            // Shift the clock, not the writing: a repeat is re-read on screen without
            // restarting the type, which at spam speed would freeze the line.
            LINES.set(0, new Line(text.trim(), n.kind, now - (long) (n.chars / CPS * 1e9f)));
        } else {
            LINES.add(0, n);
            while (LINES.size() > MAX) LINES.remove(LINES.size() - 1);
        }
        if (!open) {
            open = true;
            openAt = now;
        }
        says++;
        lastText = text.trim();
        lastKind = n.kind;
        voice(text);
    }

    // ── the voice — the same words, spoken ─────────────────
    // Each line with a recorded clip is queued (at most VOICE_WAIT ahead); the same
    // clip inside VOICE_SAME is dropped. Every clip's own length plus a settle keeps
    // the next one from starting over it.

    static final String VOICE_MS_TABLE = "auto_larm_chest=3040,auto_larm_helmet=2950,auto_larm_lleg=3170,auto_larm_rarm=3110,auto_larm_rleg=3150,auto_lleg_chest=3110,auto_lleg_helmet=3030,auto_lleg_larm=3210,auto_lleg_rarm=3230,auto_lleg_rleg=3190,auto_off=2030,auto_on=2620,auto_rarm_chest=2960,auto_rarm_helmet=2900,auto_rarm_larm=3060,auto_rarm_lleg=3100,auto_rarm_rleg=3100,auto_reserve_chest=2580,auto_reserve_helmet=2550,auto_reserve_larm=2670,auto_reserve_lleg=2680,auto_reserve_rarm=2680,auto_reserve_rleg=2670,auto_rleg_chest=3040,auto_rleg_helmet=2970,auto_rleg_larm=3180,auto_rleg_lleg=3170,auto_rleg_rarm=3130,critical_chest=2670,critical_helmet=2800,critical_larm=2910,critical_lleg=2990,critical_rarm=2930,critical_rleg=2900,flyhigher=3140,lost_chest=4000,lost_helmet=4100,lost_larm=4100,lost_lleg=4300,lost_rarm=4100,lost_rleg=4100,noreserve=2840,nospare_chest=2330,nospare_helmet=2340,nospare_larm=2520,nospare_lleg=2530,nospare_rarm=2520,nospare_rleg=2520,restored_chest=1500,restored_helmet=1630,restored_larm=1650,restored_lleg=1770,restored_rarm=1650,restored_rleg=1690,notformed_helmet=2590,notformed_chest=2970,notformed_rarm=2910,notformed_larm=2920,notformed_rleg=2660,notformed_lleg=2700,autoform_helmet=1910,autoform_chest=2180,autoform_rarm=2100,autoform_larm=2110,autoform_rleg=2080,autoform_lleg=2140";
    static final Map<String, Integer> VOICE_MS = new HashMap<>();
    /**
     * PART_WORDS and PART_KEYS are parallel, so an index in one must name the same part in the
     * other.
     */
    static final String[] PART_WORDS = {"HELMET", "CHEST", "RIGHT ARM", "LEFT ARM", "RIGHT LEG", "LEFT LEG"};
    static final String[] PART_KEYS = {"helmet", "chest", "rarm", "larm", "rleg", "lleg"};
    static final ArrayDeque<String> VOICE = new ArrayDeque<>();
    static final int VOICE_WAIT = 2;
    static final long VOICE_SAME = 4_000_000_000L;
    static long voiceUntil, voiceLastAt;
    static String voiceLast = "";

    static {
        // Every entry must hold an '=' and an integer, or the class fails to load. The keys must
        // be exactly the strings voiceKey builds, or the clip stays silent.
        for (String kv : VOICE_MS_TABLE.split(",")) {
            int i = kv.indexOf('=');
            VOICE_MS.put(kv.substring(0, i), Integer.parseInt(kv.substring(i + 1)));
        }
    }

    private IronFriday43() {}

    /** Queues the clip for a FRIDAY line, if one is recorded for it. */
    static void voice(String text) {
        String key = voiceKey(text);
        if (key == null || !VOICE_MS.containsKey(key)) return; // nothing recorded for it — silence
        long now = System.nanoTime();
        // The VOICE_SAME window counts from when the clip last started playing, not from when it
        // was queued.
        if (key.equals(voiceLast) && now - voiceLastAt < VOICE_SAME) return; // this line, just spoken
        if (VOICE.contains(key)) return; // queued once already
        while (VOICE.size() >= VOICE_WAIT) VOICE.pollFirst(); // drop the oldest waiting clip
        VOICE.addLast(key);
    }

    static String voiceKey(String text) {
        // The text is upper-cased with bullets blanked and '›' turned into '>', so the prefix
        // checks below see one spacing and one arrow.
        String t = text.toUpperCase(Locale.ROOT).replace('\u2022', ' ').replace('\u203A', '>')
            .replaceAll("\\s+", " ").trim();
        // The ON and OFF checks must come before the general AUTO REPAIR branch below, which would
        // otherwise treat them as a transfer line and return null.
        if (t.startsWith("AUTO REPAIR ON")) return "auto_on";
        if (t.startsWith("AUTO REPAIR OFF")) return "auto_off";
        if (t.startsWith("PLEASE WEAR THE WHOLE SUIT")) return "flyhigher";
        if (t.contains("NO RESERVE NANITES")) return "noreserve";
        int spare = t.indexOf("NO NANITES TO SPARE FOR THE ");
        if (spare >= 0) {
            String p = partKey(t.substring(spare + "NO NANITES TO SPARE FOR THE ".length()));
            return p == null ? null : "nospare_" + p;
        }
        if (t.startsWith("AUTO NANITES FORMING")) {
            int gt = t.indexOf('>');
            String k = gt < 0 ? null : partKey(t.substring(gt + 1));
            return k == null ? null : "autoform_" + k;
        }
        if (t.startsWith("AUTO REPAIR")) {
            // For example, "AUTO REPAIR RIGHT ARM NANITES > CHEST" gives from = "RIGHT ARM" and to
            // = "CHEST", so the key is auto_rarm_chest.
            int n = t.indexOf(" NANITES"), gt = t.indexOf('>');
            if (n < 0 || gt < 0) return null; // a different auto line — leave it unvoiced
            String from = t.substring("AUTO REPAIR".length(), n).trim();
            String fk = from.equals("RESERVE") ? "reserve" : partKey(from);
            String tk = partKey(t.substring(gt + 1));
            return fk == null || tk == null ? null : "auto_" + fk + "_" + tk;
        }
        for (int i = 0; i < PART_WORDS.length; i++) {
            String p = PART_WORDS[i];
            if (t.startsWith(p + " ARMOUR LOST")) return "lost_" + PART_KEYS[i];
            if (t.startsWith(p + " ARMOUR NOT FORMED")) return "notformed_" + PART_KEYS[i];
            if (t.startsWith(p + " ARMOUR CRITICAL")) return "critical_" + PART_KEYS[i];
            if (t.startsWith(p + " RESTORED")) return "restored_" + PART_KEYS[i];
        }
        return null;
    }

    static String partKey(String words) {
        String w = words.trim();
        for (int i = 0; i < PART_WORDS.length; i++) if (w.equals(PART_WORDS[i])) return PART_KEYS[i];
        return null;
    }

    /** Plays the next queued clip once the previous one has finished. */
    @SubscribeEvent
    public static void ironFridayVoice43(net.minecraftforge.event.TickEvent.ClientTickEvent e) {
        // Clips start only at the end phase of a tick, and only once the previous clip's length
        // has passed.
        if (e.phase != net.minecraftforge.event.TickEvent.Phase.END || VOICE.isEmpty()) return;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            VOICE.clear(); // not in a world — drop what was queued rather than play it late
            return;
        }
        long now = System.nanoTime();
        if (now < voiceUntil) return;
        String key = VOICE.pollFirst();
        mc.m_91106_().m_120367_(new net.minecraft.client.resources.sounds.SimpleSoundInstance(
            new net.minecraft.resources.ResourceLocation("brivilia", "ironman43.friday." + key),
            net.minecraft.sounds.SoundSource.VOICE, 1f, 1f,
            net.minecraft.client.resources.sounds.SoundInstance.m_235150_(), false, 0,
            net.minecraft.client.resources.sounds.SoundInstance.Attenuation.NONE, 0, 0, 0, true));
        // VOICE_MS.get cannot be null here because voice() only queues keys found in the table.
        // For auto_on this is (2620 + 120) ms, or 2 740 000 000 ns before the next clip may start.
        voiceUntil = now + (VOICE_MS.get(key) + 120L) * 1_000_000L; // its own length + a settle
        voiceLast = key;
        voiceLastAt = now;
        voices++;
        lastVoice = key;
        voiceLog = (voiceLog.length() > 300 ? voiceLog.substring(voiceLog.length() - 300) : voiceLog) + key + " ";
    }

    static boolean same(Line a, Line b) {
        if (a.kind != b.kind || a.pieces.size() != b.pieces.size()) return false;
        for (int i = 0; i < a.pieces.size(); i++) if (!a.pieces.get(i).equals(b.pieces.get(i))) return false;
        return true;
    }

    /** Split the line into upper-cased text runs and marks (`•`, `›`/`→`); the rest types in order. */
    static List<Piece> pieces(String text) {
        List<Piece> out = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int mark = c == '•' ? 1 : (c == '›' || c == '→') ? 2 : 0;
            if (mark != 0) {
                flush(sb, out);
                out.add(new Piece("", mark));
            } else sb.append(c < 0x7f ? c : ' '); // non-ASCII becomes a space
        }
        flush(sb, out);
        return out;
    }

    static void flush(StringBuilder sb, List<Piece> out) {
        // Runs of spaces collapse to one, and an empty run is dropped, so two marks in a row have
        // no text between them.
        String t = sb.toString().trim().replaceAll(" {2,}", " ");
        if (!t.isEmpty()) out.add(new Piece(t.toUpperCase(Locale.ROOT), 0));
        sb.setLength(0);
    }

    // ── the intercept: advisory → F.R.I.D.A.Y. ──────────────────

    /** Every F.R.I.D.A.Y overlay line, caught on the way down and shown on the HUD instead. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void ironFridayLine43(net.minecraftforge.client.event.ClientChatReceivedEvent.System e) {
        // Only overlay system lines that begin with the name are taken. Everything else passes
        // through untouched.
        if (!e.isOverlay() || e.getMessage() == null) return;
        net.minecraft.network.chat.Component m = e.getMessage();
        String all = m.getString();
        if (!all.startsWith(NAME)) return;
        // the last sibling carries the message and its colour; without siblings, cut after the name
        int kind = K_INFO;
        String text;
        List<net.minecraft.network.chat.Component> sib = m.m_7360_();
        if (!sib.isEmpty()) {
            net.minecraft.network.chat.Component line = sib.get(sib.size() - 1);
            text = line.getString();
            kind = kindOf(line.m_7383_().m_131135_());
        } else {
            int i = all.indexOf('›');
            // With no siblings, the message is what follows the first '›'. If there is none, it is
            // everything after the name.
            text = i >= 0 ? all.substring(i + 1) : all.substring(NAME.length());
        }
        say(text, kind);
        intercepted++;
        // The line is cancelled so it is not also shown in the normal overlay.
        e.setCanceled(true);
    }

    /**
     * Severity from the line's colour: RED/DARK_RED alert, GOLD/YELLOW warning,
     * AQUA/GREEN nanite, GRAY/DARK_GRAY system; anything else is info.
     */
    static int kindOf(net.minecraft.network.chat.TextColor c) {
        if (c == null) return K_INFO;
        int v = c.m_131265_();
        if (v == col(net.minecraft.ChatFormatting.RED) || v == col(net.minecraft.ChatFormatting.DARK_RED)) return K_ALERT;
        if (v == col(net.minecraft.ChatFormatting.GOLD) || v == col(net.minecraft.ChatFormatting.YELLOW)) return K_WARN;
        if (v == col(net.minecraft.ChatFormatting.AQUA) || v == col(net.minecraft.ChatFormatting.GREEN)) return K_NANO;
        if (v == col(net.minecraft.ChatFormatting.GRAY) || v == col(net.minecraft.ChatFormatting.DARK_GRAY)) return K_OFF;
        return K_INFO;
    }

    static int col(net.minecraft.ChatFormatting f) {
        Integer c = f.m_126665_();
        // A format with no colour maps to −1, which no text colour value matches.
        return c == null ? -1 : c;
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void ironFriday43(net.minecraftforge.client.event.RenderGuiEvent.Post e) {
        if (hudDrew) {
            hudDrew = false; // flagged frame — skip this paint
            return;
        }
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || LINES.isEmpty()) return;
        net.minecraft.client.gui.GuiGraphics g = e.getGuiGraphics();
        int w = g.m_280182_(), h = g.m_280206_();
        // Scale follows screen height. 250 px gives 1.0, and 500 px would give 2.0 but is capped
        // at 1.6.
        float s = Mth.m_14036_(h / 250f, 0.75f, 1.6f);
        long now = System.nanoTime();
        // Milliseconds are wrapped at one hour before becoming seconds, so the float clock keeps
        // its precision for the sine-driven motion.
        float t = (float) (now / 1e6 % 3_600_000 / 1000.0);
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        com.mojang.blaze3d.systems.RenderSystem.disableDepthTest();
        com.mojang.blaze3d.systems.RenderSystem.disableCull();
        org.joml.Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        IronHud43.Pen pen = IronHud43.PEN;
        pen.warp = 0;
        pen.s = s;
        // This is the size of one screen pixel in GUI units. The max with 1 keeps it at most 1.
        pen.px = (float) (1.0 / Math.max(1.0, mc.m_91268_().m_85449_()));
        pen.vertices = 0;
        pen.glowK = 1f;
        // draw runs once per pass. Its side effects (the frame count, retiring the lines) are
        // therefore tied to pass 2 so they happen once per frame.
        for (int pass = 0; pass < 3; pass++) {
            pen.begin(m, pass);
            pen.alpha = 1f;
            draw(pen, w, h, s, t, now);
            pen.end();
        }
        // put the default shader and render state back for vanilla
        com.mojang.blaze3d.systems.RenderSystem.setShader(net.minecraft.client.renderer.GameRenderer::m_172811_);
        com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
        com.mojang.blaze3d.systems.RenderSystem.enableCull();
        com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
        com.mojang.blaze3d.systems.RenderSystem.disableBlend();
    }

    // ── drawing — the line is TYPED ──────────

    static float smooth(float x) {
        float v = Mth.m_14036_(x, 0, 1);
        // This is smoothstep: it is clamped to 0..1 and has zero slope at both ends.
        return v * v * (3 - 2 * v);
    }

    static float wave(float x) {
        // The weights add up to 1.95, so dividing by it keeps the result within −1..1.
        return (Mth.m_14031_(x) + Mth.m_14031_(x * 2.17f + 1.3f) * 0.6f + Mth.m_14031_(x * 3.71f + 2.1f) * 0.35f) / 1.95f;
    }

    static void draw(IronHud43.Pen p, int w, int h, float s, float t, long now) {
        if (LINES.isEmpty()) return;
        long end = Long.MIN_VALUE;
        // The panel stays up until the last line's life ends, so closing is negative while any
        // line is still live. It then folds over CLOSE seconds.
        for (Line l : LINES) end = Math.max(end, l.at + (long) (l.life * 1e9f));
        float closing = (now - end) * 1e-9f;
        if (closing >= CLOSE) {
            // retired on the last pass, so every pass of this frame skips alike
            if (p.pass == 2) {
                LINES.clear();
                open = false;
            }
            return;
        }
        if (p.pass == 2) frames++;

        Line top = LINES.get(0);
        float age = (now - top.at) * 1e-9f;
        float opened = (now - openAt) * 1e-9f;
        float unfold = smooth(opened / OPEN) * (closing > 0 ? 1 - smooth(closing / CLOSE) : 1);
        float flick = opened < 0.18f ? (0.55f + 0.45f * (Mth.m_14031_(opened * 160f) > -0.2f ? 1f : 0.2f)) : 1f;
        // Full opacity arrives once unfold reaches about 0.71. During the first 0.18 s it also
        // flickers between full and dim levels.
        float a = Mth.m_14036_(unfold * 1.4f, 0, 1) * flick;
        int acc = ACCENT[top.kind];

        float top0 = 30f * s;
        // the whole panel at 72% of the suit HUD scale, the layout's own proportions left alone
        s *= 0.72f;
        float R = 10.5f * s, pad = 4.2f * s, lw = 0.5f * s;
        float hs = 2.9f * s, ms = 3.4f * s, os = 2.8f * s, gap = 2.6f * s;

        // content-sized pane: wide enough for the header and every line, which never wraps
        float cw = IronHud43.textWidth(NAME, hs) + 8f * s + IronHud43.textWidth(TAG[top.kind], 2.3f * s) + 4f * s;
        for (int i = 0; i < LINES.size(); i++)
            cw = Math.max(cw, lineWidth(LINES.get(i), i == 0 ? ms : os) + (i == 0 ? 3f : 4.5f) * s);
        float full = R * 2 + 5f * s + cw + pad * 2;
        float maxW = w * 0.56f;
        // Only the line text sizes and the content width shrink. The header size hs and the emblem
        // radius R keep their size.
        if (full > maxW) { // too wide for the screen: shrink the text to fit
            float k = maxW / full;
            ms *= k;
            os *= k;
            cw *= k;
            full = maxW;
        }

        float ph = pad + hs + gap + ms;
        for (int i = 1; i < LINES.size(); i++) ph += 2.4f * s + os;
        // The pane is never shorter than the emblem plus its padding, even with a single line.
        ph = Math.max(ph + pad, R * 2 + pad * 2);
        float x0 = w * 0.5f - full * 0.5f, y0 = top0, y1 = y0 + ph;
        float ex = x0 + pad + R, ey = y0 + ph * 0.5f;
        float shut = R * 2 + pad * 2; // folded: the emblem sits alone
        // x1 runs from the folded width, which just fits the emblem, to the full width as unfold
        // goes from 0 to 1.
        float x1 = x0 + shut + (full - shut) * unfold;

        // glass pane with a whisper of accent tint; the accent is painted on the edge
        p.glassBox(x0, y0, x1, y1, 3f * s, 2.4f * s, 0x03111E, 0.46f * a);
        p.quad(x0, y0, x0, y1, x1, y1, x1, y0, acc, 0.05f * a);
        p.chamfer(x0, y0, x1, y1, 3f * s, lw, acc, 0.55f * a); // the accent rim
        float br = 3.4f * s;
        p.path(lw * 1.6f, acc, 0.95f * a, x0 + br + 3 * s, y0 - 1.2f * s, x0 + 3 * s, y0 - 1.2f * s, x0 - 1.2f * s, y0 + 3 * s, x0 - 1.2f * s, y0 + br + 3 * s);
        p.path(lw * 1.6f, acc, 0.95f * a, x1 - br - 3 * s, y1 + 1.2f * s, x1 - 3 * s, y1 + 1.2f * s, x1 + 1.2f * s, y1 - 3 * s, x1 + 1.2f * s, y1 - br - 3 * s);
        // the emblem's waveform moves while the top line is being spoken, plus a short tail
        float spoken = top.chars / CPS;
        // The waveform keeps moving for 0.35 s after the last character has typed.
        float speak = age < spoken + 0.35f ? 1f : 0f;
        emblem(p, ex, ey, R * (0.6f + 0.4f * smooth(opened / (OPEN * 0.7f))), s, t, acc, a, speak);

        if (unfold < 0.999f && closing <= 0) // mid-expand: a sliding seam
            p.line(x1, y0 + s, x1, y1 - s, 0.9f * s, 0xF2FCFF, 0.9f * a);

        // the copy waits for the pane to open — no text clipped behind its edge
        float ta = a * smooth((unfold - 0.55f) / 0.45f);
        if (ta <= 0.01f) return;
        float tx = ex + R + 5f * s, tr = x1 - pad, hy = y0 + pad;
        p.text(NAME, tx, hy, hs, -1, 0xBDF3FF, 0.95f * ta);
        // the severity tag at the right edge, with a rule and diamond running out to it from the name
        float nx = tx + IronHud43.textWidth(NAME, hs) + 2.5f * s;
        String tag = TAG[top.kind];
        float tagW = IronHud43.textWidth(tag, 2.3f * s);
        float lx1 = tr - tagW - 4f * s;
        // The rule and diamond are drawn only when at least 2 × s of space separates the name from
        // the tag.
        if (lx1 > nx + 2f * s) {
            p.line(nx, hy + hs * 0.5f, lx1, hy + hs * 0.5f, lw, acc, 0.45f * ta);
            p.diamond(lx1 + 1.6f * s, hy + hs * 0.5f, 1.2f * s, acc, 0.9f * ta);
        }
        p.text(tag, tr, hy + (hs - 2.3f * s) * 0.5f, 2.3f * s, 1, acc, 0.95f * ta);

        // the newest line, typed: the shown count is a pure function of elapsed
        float ly = hy + hs + gap;
        // At 0.5 s of age, 26 characters show. The count is recomputed every frame from elapsed
        // time, so no typing state is stored.
        int shown = Math.min(top.chars, (int) Math.floor(age * CPS));
        float cx = line(p, top, tx, ly, ms, shown, INK[top.kind], acc, ta, s);
        // a block cursor rides the type head while typing, then blinks at the end for a moment
        if (shown < top.chars || (age * 2.5f) % 1 < 0.6f && age < top.chars / CPS + 0.9f)
            p.quad(cx + 0.8f * s, ly, cx + 0.8f * s, ly + ms, cx + 2.6f * s, ly + ms, cx + 2.6f * s, ly, acc, 0.85f * ta);
        ly += ms;

        // older readable lines below: dimmed, static, settling out over their own tail
        for (int i = 1; i < LINES.size(); i++) {
            Line l = LINES.get(i);
            ly += 2.4f * s;
            // Each older line fades to nothing over 0.32 s once its own life has ended, even while
            // newer lines keep the panel open.
            float fade = Mth.m_14036_(1f - ((now - l.at) * 1e-9f - l.life) / 0.32f, 0, 1);
            float la = ta * 0.62f * fade;
            int lc = ACCENT[l.kind];
            p.path(lw, lc, la, tx, ly + os * 0.15f, tx + 1.6f * s, ly + os * 0.5f, tx, ly + os * 0.85f); // hairline chevron
            line(p, l, tx + 4.5f * s, ly, os, l.chars, INK[l.kind], lc, la, s);
            ly += os;
        }

        // one slow sweep line down the pane, fading as it goes, then a pause
        float band = (t % 2.6f) / 2.6f;
        if (band < 0.35f) {
            float by = y0 + (y1 - y0) * (band / 0.35f); // 0 at the top → 1 at the bottom
            p.line(x0 + 1.5f * s, by, x1 - 1.5f * s, by, 0.35f * s, acc, 0.22f * a * (1 - band / 0.35f));
        }
    }

    /** The emblem: a glass lens inside rotating arc rings, rim ticks and a scan fan, with a
     *  seven-bar waveform that breathes at idle and moves while the line is being spoken. */
    static void emblem(IronHud43.Pen p, float cx, float cy, float r, float s, float t, int acc, float a, float speak) {
        p.glass(cx, cy, r * 1.05f, 2f * s, 0x03111E, 0.5f * a); // the lens
        float rot = t * 38f, rot2 = -t * 64f;
        for (int i = 0; i < 6; i++) { // six cut arcs, traveling — the head is never still
            float a0 = rot + i * 60f;
            p.arc(cx, cy, r, 0.55f * s, a0, a0 + 40f, acc, 0.9f * a);
        }
        p.arc(cx, cy, r * 0.84f, 0.3f * s, 0, 360, 0x5DAED6, 0.5f * a); // a still thread through the arcs
        for (int i = 0; i < 3; i++) { // the counter-turning ring
            float a0 = rot2 + i * 120f;
            p.arc(cx, cy, r * 0.7f, 0.42f * s, a0, a0 + 70f, 0xBDF3FF, 0.75f * a);
        }
        for (int i = 0; i < 12; i++) { // the watch tick at the rim
            p.tick(cx, cy, r * 1.12f, r * 1.22f, i * 30f + rot * 0.25f, 0.3f * s, acc, 0.45f * a);
        }
        // the SCAN: a soft angular beam sweeping the face
        p.fan(cx, cy, r * 0.2f, r * 0.84f, rot * 2.2f, rot * 2.2f + 50f, acc, 0f, 0.16f * a);
        int n = 7;
        float step = r * 0.19f, half = r * 0.46f;
        // the waveform: lively while speaking, tallest in the middle; a slow breath otherwise
        for (int i = 0; i < n; i++) {
            float x = cx + (i - (n - 1) * 0.5f) * step;
            // With n = 7 the centre bar gets 1 and the end bars get 1 − 3/3.6 ≈ 0.17, which is why
            // the speaking wave is tallest in the middle.
            float env = 1f - Math.abs(i - (n - 1) * 0.5f) / ((n - 1) * 0.5f + 0.6f);
            float amp = speak > 0 ? 0.25f + 0.75f * Math.abs(wave(t * 11f + i * 1.9f)) * env
                : 0.1f + 0.06f * (0.5f + 0.5f * Mth.m_14031_(t * 2.4f + i * 0.8f));
            float hh = Math.max(0.5f * s, half * amp);
            p.line(x, cy - hh, x, cy + hh, 0.62f * s, speak > 0 ? 0xF2FCFF : acc, (speak > 0 ? 0.95f : 0.7f) * a);
        }
    }

    /** Pixel width of a line at size, fill-marks counted as their own glyphs. */
    static float lineWidth(Line l, float size) {
        float x = 0;
        // This must match the advance in line(): a mark takes 1.9 × size and a text run takes its
        // width plus a 0.45 × size gap. Here the gap is always counted, so the width is never
        // short.
        for (Piece pc : l.pieces) x += pc.mark != 0 ? size * 1.9f : IronHud43.textWidth(pc.text, size) + size * 0.45f;
        return x;
    }

    /**
     * Draw a line typed to {@code shown} chars, in order — marks cost one character
     * and draw as accent marks (`•` as a diamond, `›`/`→` as a chevron).
     * Returns the cursor's x.
     */
    static float line(IronHud43.Pen p, Line l, float x, float y, float size, int shown, int ink, int acc, float a, float s) {
        int left = shown;
        for (Piece pc : l.pieces) {
            if (left <= 0) break;
            if (pc.mark != 0) {
                float mx = x + size * 0.95f, my = y + size * 0.5f;
                if (pc.mark == 1) p.diamond(mx, my, size * 0.32f, acc, 0.95f * a);
                else {
                    float d = size * 0.32f;
                    p.path(0.5f * s, acc, 0.95f * a, mx - d * 0.6f, my - d, mx + d * 0.6f, my, mx - d * 0.6f, my + d);
                }
                x += size * 1.9f;
                left--;
                continue;
            }
            // A partly typed run draws only its first `left` characters.
            String txt = left >= pc.text.length() ? pc.text : pc.text.substring(0, left);
            p.text(txt, x, y, size, -1, ink, 0.97f * a);
            left -= txt.length();
            // No gap is added after the run that stopped the typing, so the cursor sits right at
            // the type head.
            x += IronHud43.textWidth(txt, size) + (left > 0 ? size * 0.45f : 0f);
        }
        return x;
    }
}
