package dev.brivilia.combo40;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.brivilia.client.ClientPowers;
import dev.brivilia.combo24.Combo24Client;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

/**
 * The power wheel: every slice from {@link ComboWheel40#slices()} drawn as a
 * pie slice around the screen centre.
 *
 * <p>A slice is selected by clicking it, or by releasing the combo key and
 * pressing it again while the pointer is over the slice. Right click, Escape
 * or losing the suit closes the wheel without a choice, and any group member
 * changes made while it was open are rolled back.
 *
 * <h2>Reading the pointer</h2>
 * {@link #choiceAt} declares a slice only once the pointer is outside a small
 * centre dead zone.
 *
 * <p>The sector fills are drawn as quads into the translucent-fill buffer,
 * one slice being a band of the disc from {@link #INNER} pixels to 2 px inside
 * the rim.
 */
public final class ComboWheelScreen40 extends Screen {

	private static final String KEY = "gui.brivilia.combo_wheel.";

	// ===== Palette (ARGB) ====================================================

	private static final int BACKDROP        = 0x38000000;
	/** Slice fills / rim per state: hovered, selected, idle, dim (unavailable). */
	private static final int FILL_HOVER      = 0xF0525252;
	private static final int FILL_SELECTED   = 0xED354747;
	private static final int FILL_IDLE       = 0xE52B2B2B;
	private static final int FILL_DIM        = 0xA01C1C1C;
	private static final int EDGE_HOVER      = 0xFFFFD87B;
	private static final int EDGE_SELECTED   = 0xFF9BD7CC;
	private static final int EDGE_IDLE       = 0xFF777777;
	private static final int EDGE_DIM        = 0xFF444444;
	private static final int LABEL           = 0xFFFFFFFF;
	private static final int LABEL_DIM       = 0xFF8A8A8A;
	private static final int CHECK           = 0xFF9BD7CC;
	private static final int CENTRE          = 0xD8161616;

	// ===== Geometry ==========================================================

	/** Hole radius: where the band starts. */
	private static final int INNER = 30;
	/** Dead zone in the centre: no slice, nothing pressed. */
	private static final int DEAD_ZONE = 12;
	/** Angular gap between slices, degrees, shared on both sides. */
	private static final float GAP_DEG = 2.0F;

	// ===== Visual-QA counters / taps =========================================

	public static int opened;
	public static int confirmed;
	public static int canceled;
	public static int renderFrames;
	public static String lastCloseReason = "";
	public static int lastEntries;
	public static int lastHover = -1;

	/** Forces the hovered slice for {@code qaHover} values that name a slice. */
	public static final int QA_NO_HOVER = -2;
	/**
	 * Hover override for QA: a valid slice index forces that slice,
	 * {@link #QA_NO_HOVER} forces no hover, anything else uses the pointer.
	 */
	public static int qaHover = -1;
	public static String lastHoverLabel = "";
	public static String lastHoverIcon = "";

	/**
	 * Group cycles under the pointer, combo-key releases, and combo-key
	 * presses swallowed while the key was still held.
	 */
	public static int groupCycles;
	public static int releases;
	public static int heldRepeats;

	// ===== State =============================================================

	private int cx;
	private int cy;
	private int r;
	private int headingY;
	private int hintY;
	private String headingText = "";
	private List<FormattedCharSequence> hintLines = List.of();
	private boolean committed;
	private boolean closedOnce;
	private String closeReason;
	private int hover = -1;
	/** The combo key was released at least once while this screen lived. */
	private boolean keyLetGo;
	/**
	 * The current member of every group at the moment the wheel opened;
	 * restored when the wheel closes without a selection.
	 */
	private final Map<String, String> groupsAtOpen;

	public ComboWheelScreen40() {
		super(Component.m_237115_(KEY + "title"));
		opened++;
		// The snapshot is taken when the screen is created, before any cycling, and the close
		// restores it unless a choice was made.
		groupsAtOpen = ComboWheel40.groupMembers();
	}

	/** The wheel never pauses the game. */
	@Override
	public boolean m_7043_() {
		return false;
	}

	// ===== Lifecycle =========================================================

	@Override
	protected void m_7856_() {
		super.m_7856_();
		// The wheel is sized to fit both the height and the width of the
		// screen, its centre kept clear of the heading, and the hint wrapped
		// to the width available.
		headingText = Component.m_237115_(KEY + "heading").getString();
		Component hint = Component.m_237110_(KEY + "hint", Combo24Client.COMBO.m_90863_());
		int wrapWidth = Math.max(80, Math.min(f_96543_ - 16, 420));
		hintLines = f_96547_.m_92923_(hint, wrapWidth);

		int lh = f_96547_.f_92710_;
		// Fit by height first ...
		r = Math.max(60, Math.min(92, (f_96544_ - 110) / 2));
		// ... then by width, leaving room for the labels on both sides.
		r = Math.max(46, Math.min(r, (f_96543_ - 60) / 2));

		cx = f_96543_ / 2;
		// The heading and hint bands must not be painted over, so the centre
		// is pushed down until there is a 10 px gap between the text and the
		// ring. On a short screen it is pushed only as far as still fits.
		int textBand = lh + 3 + hintLines.size() * (lh + 1);
		int centre = f_96544_ / 2;
		int centreFloor = 4 + textBand + 10 + r;
		if (centre < centreFloor) {
			// The outer max keeps the centre from rising above mid-screen, and the inner min stops
			// the ring 4 px above the bottom edge. With a 200 px height, r = 60, one 9 px line and
			// two hint lines (textBand = 32), the floor is 106 and the cap 136, so cy = 106 and
			// headingY = 4.
			centre = Math.max(f_96544_ / 2, Math.min(centreFloor, f_96544_ - r - 4));
		}
		cy = centre;
		headingY = Math.max(4, cy - r - 10 - textBand);
		hintY = headingY + lh + 3;
	}

	/** Angle of slice {@code i}'s mid-line, 0 = top, growing clockwise. */
	private static double centreAngle(int i, int n) {
		return 2.0 * Math.PI * i / n;
	}

	/**
	 * The slice under the pointer, or -1 for the dead zone. The angular sector
	 * boundaries are half a slice off the icon angles.
	 */
	public int choiceAt(double mx, double my) {
		int n = ComboWheel40.slices().size();
		if (n == 0) {
			return -1;
		}
		double dx = mx - cx;
		double dy = my - cy;
		// Squared distances spare a square root. Only the 12 px dead zone is excluded, so the ring
		// hole between 12 and INNER still picks a slice.
		if (dx * dx + dy * dy < (double) DEAD_ZONE * DEAD_ZONE) {
			return -1;
		}
		// With x and -y as the arguments, 0 is straight up and angles grow clockwise, because
		// screen y grows downward; this matches centreAngle.
		double a = Math.atan2(dx, -dy);
		if (a < 0) {
			a += 2.0 * Math.PI;
		}
		double step = 2.0 * Math.PI / n;
		// Adding half a step rounds to the nearest slice mid-line, and the modulo wraps the last
		// half-slice before the top back to slice 0. With n = 4, a pointer at 350° gives
		// floor((350 + 45) / 90) = 4, and 4 % 4 = 0.
		return (int) Math.floor((a + step * 0.5) / step) % n;
	}

	/**
	 * The hovered slice: the forced {@link #qaHover} slice if it names one,
	 * else the live {@link #choiceAt}.
	 */
	private int hoverAt(double mx, double my, int size) {
		// qaHover starts at -1, which names no slice and is not QA_NO_HOVER, so by default the
		// live pointer decides.
		if (qaHover >= 0 && qaHover < size) {
			return qaHover;
		}
		// {@link #QA_NO_HOVER} forces nothing hovered; otherwise the live
		// mapping answers.
		return qaHover == QA_NO_HOVER ? -1 : choiceAt(mx, my);
	}

	/** The label a slice shows: the member name, prefixed by the group name when grouped. */
	private static String label(ComboWheel40.Slice slice) {
		String member = memberName(slice.shown());
		return slice.grouped() ? groupName(slice) + ": " + member : member;
	}

	private static String memberName(ComboWheel40.Entry e) {
		return e.nameKey() == null ? e.id() : Component.m_237115_(e.nameKey()).getString();
	}

	private static String groupName(ComboWheel40.Slice slice) {
		return slice.groupNameKey() == null
				? slice.groupId()
				: Component.m_237115_(slice.groupNameKey()).getString();
	}

	// ===== Drawing ===========================================================

	/**
	 * The centre readout, scaled to fit its room. A grouped label that does
	 * not fit at full size is split into a group line and a member line.
	 */
	private void centreLabel(GuiGraphics g, ComboWheel40.Slice slice, int color) {
		float room = INNER * 1.6F;
		String one = label(slice);
		float s1 = fitScale(one, room);
		// The split is tested at full scale. For example, a 100 px label gives 60 px at 0.6, over
		// the 48 px room, so it splits.
		if (slice.grouped() && f_96547_.m_92895_(one) * CENTRE_SCALE > room) {
			String group = groupName(slice) + ":";
			String member = memberName(slice.shown());
			float room2 = room - 4.0F;
			small(g, group, cx, cy - 7, 0xFFC4CDD2, fitScale(group, room2));
			small(g, member, cx, cy + 1, color, fitScale(member, room2));
		} else {
			small(g, one, cx, cy - 3, color, s1);
		}
	}

	/**
	 * The scale at which {@code text} fits {@code room}, clamped between
	 * {@link #CENTRE_MIN_SCALE} and {@link #CENTRE_SCALE}.
	 */
	private float fitScale(String text, float room) {
		int w = f_96547_.m_92895_(text);
		// Empty text would divide by zero below.
		if (w <= 0) {
			return CENTRE_SCALE;
		}
		// Text 120 px wide in 48 px would need 0.4; it is held at 0.45 and runs past the room.
		return Math.max(CENTRE_MIN_SCALE, Math.min(CENTRE_SCALE, room / w));
	}

	/** The centre readout's full size, and how small it may be scaled. */
	private static final float CENTRE_SCALE = 0.6F;
	private static final float CENTRE_MIN_SCALE = 0.45F;

	@Override
	public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		List<ComboWheel40.Slice> slices = ComboWheel40.slices();
		int n = slices.size();
		lastEntries = n;
		hover = hoverAt(mouseX, mouseY, n);
		lastHover = hover;
		lastHoverLabel = hover >= 0 && hover < n ? label(slices.get(hover)) : "";
		lastHoverIcon = hover >= 0 && hover < n && slices.get(hover).shown().icon() != null
				? slices.get(hover).shown().icon().toString() : "";
		String selected = ComboWheel40.selected();

		g.m_280509_(0, 0, f_96543_, f_96544_, BACKDROP);
		if (n > 0) {
			Matrix4f m = g.m_280168_().m_85850_().m_252922_();
			VertexConsumer vc = g.m_280091_().m_6299_(RenderType.m_285907_());
			double step = 2.0 * Math.PI / n;
			// Half the gap is taken off each edge, so neighbouring slices end GAP_DEG = 2° apart.
			double gap = Math.toRadians(GAP_DEG) * 0.5;

			for (int i = 0; i < n; i++) {
				ComboWheel40.Slice slice = slices.get(i);
				ComboWheel40.Entry e = slice.shown();
				boolean available = ComboWheel40.available(e);
				boolean sel = slice.contains(selected);
				boolean hov = i == hover;

				// Hover takes precedence over an unavailable slice, and both take precedence over
				// the selected one.
				int fill = hov ? FILL_HOVER : !available ? FILL_DIM : sel ? FILL_SELECTED : FILL_IDLE;
				int edge = hov ? EDGE_HOVER : !available ? EDGE_DIM : sel ? EDGE_SELECTED : EDGE_IDLE;
				double a0 = centreAngle(i, n) - step * 0.5 + gap;
				double a1 = centreAngle(i, n) + step * 0.5 - gap;
				sector(vc, m, a0, a1, INNER, r - 2, fill);
				sector(vc, m, a0, a1, r - 2, r + 1, edge);
				// The cool-down veil covers the cooldown's fraction of the band.
				double cd = ComboWheel40.cooldown(e);
				if (cd > 0) {
					// The veil grows clockwise from the slice's leading edge by the fraction cd of
					// its span.
					sector(vc, m, a0, a0 + (a1 - a0) * cd, INNER, r - 2, 0x90000000);
				}
			}
			// The centre disc is drawn after the slices, at INNER - 4, leaving a 4 px clear ring
			// around it.
			sector(vc, m, 0, 2.0 * Math.PI, 0, INNER - 4, CENTRE);
			// The slice fills are ended here, before the icons and text, which are drawn on top of
			// them.
			g.m_280262_();

			// Icons, labels, group dots on top of the disc.
			double mid = (INNER + r) * 0.5;
			for (int i = 0; i < n; i++) {
				ComboWheel40.Slice slice = slices.get(i);
				ComboWheel40.Entry e = slice.shown();
				boolean available = ComboWheel40.available(e);
				boolean lit = available || i == hover;
				double a = centreAngle(i, n);
				int x = cx + (int) Math.round(Math.sin(a) * mid);
				int y = cy - (int) Math.round(Math.cos(a) * mid);
				// Above five slices, icons shrink to 16 px and labels to 0.6 scale.
				int size = n > 5 ? 16 : 24;

				ResourceLocation icon = e.icon() != null ? e.icon() : slice.groupIcon();
				if (icon != null) {
					if (!lit) {
						g.m_280246_(0.45F, 0.45F, 0.45F, 1.0F);
					}
					// The icon is raised 6 px to leave room for the label below it, and the 16×16
					// texture is stretched to size.
					g.m_280411_(icon, x - size / 2, y - size / 2 - 6, size, size, 0, 0, 16, 16, 16, 16);
					if (!lit) {
						// The tint is reset, otherwise the darkening would carry into later draws.
						g.m_280246_(1, 1, 1, 1);
					}
				}
				String label = slice.grouped() ? groupName(slice) : memberName(e);
				small(g, label, x, y + size / 2 - 3, lit ? LABEL : LABEL_DIM, n > 5 ? 0.6F : 0.75F);
				// One dot per group member, the shown member highlighted.
				if (slice.grouped() && slice.members().size() > 1) {
					int count = slice.members().size();
					int dy = y + size / 2 + 5;
					// Dots are 2 px wide on a 4 px pitch, so the row is count * 4 - 2 wide. Three
					// members give 10 px, starting 5 px left of the icon centre.
					int dx0 = x - (count * 4 - 2) / 2;
					for (int k = 0; k < count; k++) {
						boolean cur = slice.members().get(k).id().equals(e.id());
						g.m_280509_(dx0 + k * 4, dy, dx0 + k * 4 + 2, dy + 2, cur ? EDGE_HOVER : 0xFF9A9A9A);
					}
				}
				// Check mark on the slice holding the current selection.
				if (slice.contains(selected)) {
					int cxk = x + size / 2 + 1;
					int cyk = y - size / 2 - 6;
					// These three bars draw the tick at the icon's top-right corner.
					g.m_280509_(cxk, cyk + 4, cxk + 2, cyk + 8, CHECK);
					g.m_280509_(cxk + 2, cyk + 6, cxk + 4, cyk + 10, CHECK);
					g.m_280509_(cxk + 4, cyk + 2, cxk + 6, cyk + 8, CHECK);
				}
			}

			// Centre readout: the hovered or selected slice's current power.
			int show = hover >= 0 ? hover : indexOf(slices, selected);
			if (show >= 0) {
				centreLabel(g, slices.get(show), hover >= 0 ? 0xFFFFE08A : 0xFFCCD5DA);
			}
		}

		g.m_280137_(f_96547_, headingText, cx, headingY, LABEL);
		int y = hintY;
		for (FormattedCharSequence line : hintLines) {
			g.m_280364_(f_96547_, line, cx, y, 0xFFE2E2E2);
			y += f_96547_.f_92710_ + 1;
		}
		renderFrames++;
	}

	private static int indexOf(List<ComboWheel40.Slice> slices, String id) {
		for (int i = 0; i < slices.size(); i++) {
			if (slices.get(i).contains(id)) {
				return i;
			}
		}
		return -1;
	}

	/** Cycle the group of the slice under the pointer, if it is grouped. */
	private boolean cycleHovered(int step) {
		List<ComboWheel40.Slice> slices = ComboWheel40.slices();
		if (hover >= 0 && hover < slices.size() && slices.get(hover).grouped()) {
			ComboWheel40.cycle(slices.get(hover).groupId(), step);
			groupCycles++;
			return true;
		}
		return false;
	}

	/**
	 * Scrolling over a grouped slice cycles its members: scrolling up steps
	 * back, scrolling down steps forward.
	 */
	@Override
	public boolean m_6050_(double mx, double my, double delta) {
		// Scrolling up (positive delta) steps back and scrolling down steps forward. An unchanged
		// or ungrouped hover passes the scroll on.
		if (delta != 0 && cycleHovered(delta > 0 ? -1 : 1)) {
			return true;
		}
		return super.m_6050_(mx, my, delta);
	}

	/** Band sector from angle a0 to a1 (radians), between radii r0 and r1. */
	private void sector(VertexConsumer vc, Matrix4f m, double a0, double a1, double r0, double r1, int argb) {
		// Each quad spans at most 4°. A full circle makes 90 quads, and a 4-slice band of 88°
		// makes 22. At least one quad is drawn even for a zero span.
		int steps = Math.max(1, (int) Math.ceil(Math.toDegrees(a1 - a0) / 4.0));
		for (int k = 0; k < steps; k++) {
			double b0 = a0 + (a1 - a0) * k / steps;
			double b1 = a0 + (a1 - a0) * (k + 1) / steps;
			// One quad per step of at most 4 degrees.
			vertex(vc, m, b0, r1, argb);
			vertex(vc, m, b0, r0, argb);
			vertex(vc, m, b1, r0, argb);
			vertex(vc, m, b1, r1, argb);
		}
	}

	private void vertex(VertexConsumer vc, Matrix4f m, double a, double dist, int argb) {
		float x = (float) (cx + Math.sin(a) * dist);
		float y = (float) (cy - Math.cos(a) * dist);
		// Colours are ARGB, with the alpha byte at the top. 0x90000000 is black at alpha 0x90.
		vc.m_252986_(m, x, y, 0).m_6122_(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24 & 0xFF).m_5752_();
	}

	private void small(GuiGraphics g, String text, int x, int y, int color, float scale) {
		g.m_280168_().m_85836_();
		// The scaled width is halved so the text is centred on x.
		g.m_280168_().m_252880_(x - f_96547_.m_92895_(text) * scale / 2.0F, y, 0);
		g.m_280168_().m_85841_(scale, scale, 1);
		g.m_280056_(f_96547_, text, 0, 0, color, true);
		g.m_280168_().m_85849_();
	}

	// ===== Behaviour =========================================================

	@Override
	public void m_86600_() {
		Minecraft mc = f_96541_;
		// Leaving the world, dying or losing the suit closes the wheel and counts as a cancel.
		// With no client at all, nothing closes.
		if (mc != null && (mc.f_91073_ == null || mc.f_91074_ == null || !mc.f_91074_.m_6084_() || !ClientPowers.suited(mc.f_91074_))) {
			close("auto");
			return;
		}
		// After a release, a pending combo-key press selects the hovered slice.
		if (keyLetGo && ComboWheelClient40.qaKeyDown > 0) {
			pressAgain();
			return;
		}
		// The key state is polled as well, so a release that comes without a key-up event here
		// still arms the selection.
		if (!keyLetGo && ComboWheelClient40.keyState() == 0) {
			letGo();
		}
		super.m_86600_();
	}

	/** The combo key came back up: the next press is now the selection. */
	private void letGo() {
		// This guard makes releases count once per screen, however often the key comes up.
		if (!keyLetGo) {
			keyLetGo = true;
			releases++;
		}
	}

	/** The combo key went down again: select the hovered slice. */
	private void pressAgain() {
		commitHover("press");
	}

	/**
	 * Select the hovered slice, if any, and close with {@code reason}. Both
	 * the combo-key press and the left click commit through here.
	 */
	void commitHover(String reason) {
		List<ComboWheel40.Slice> slices = ComboWheel40.slices();
		if (hover >= 0 && hover < slices.size()) {
			ComboWheel40.select(slices.get(hover).shown().id());
			committed = true;
			confirmed++;
		}
		// The wheel closes even when nothing is hovered, so a combo press in the dead zone ends
		// the wheel without a choice and the group rollback runs.
		close(reason);
	}

	@Override
	public boolean m_6375_(double mx, double my, int button) {
		// The combo binding is checked first, so a combo key bound to the left or right button is
		// never read as a click or a cancel.
		if (Combo24Client.COMBO.m_90830_(button)) {
			// A combo key bound to a mouse button: a press after the release
			// is the selection, a press while still held is swallowed.
			if (keyLetGo) {
				// The hover stored by the last frame may be stale, so it is taken from the press
				// position.
				hover = hoverAt(mx, my, ComboWheel40.slices().size());
				pressAgain();
			} else {
				heldRepeats++;
			}
			return true;
		}
		if (button == 1) {
			close("right");
			return true;
		}
		if (button == 0) {
			int choice = choiceAt(mx, my);
			// Unlike a combo press, a left click in the dead zone neither selects nor closes.
			if (choice >= 0) {
				// Take the slice the click was aimed at, not whatever the
				// pointer last rested on.
				hover = choice;
				commitHover("click");
			}
			return true; // left clicks are always consumed
		}
		return false;
	}

	@Override
	public boolean m_6348_(double mx, double my, int button) {
		if (Combo24Client.COMBO.m_90830_(button)) {
			letGo();
			return true;
		}
		return super.m_6348_(mx, my, button);
	}

	@Override
	public boolean m_7933_(int key, int scan, int modifiers) {
		// Escape is checked before the combo binding, so it always cancels.
		if (key == GLFW.GLFW_KEY_ESCAPE) {
			close("esc");
			return true;
		}
		if (Combo24Client.COMBO.m_90832_(key, scan)) {
			if (keyLetGo) {
				pressAgain();
			} else {
				// Still held: a key repeat. Swallow it.
				heldRepeats++;
			}
			return true;
		}
		// Left/right (or A/D) cycle the hovered slice's group.
		if ((key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_A) && cycleHovered(-1)) {
			return true;
		}
		if ((key == GLFW.GLFW_KEY_RIGHT || key == GLFW.GLFW_KEY_D) && cycleHovered(1)) {
			return true;
		}
		return super.m_7933_(key, scan, modifiers);
	}

	/** Releasing the combo key arms the next press as the selection. */
	@Override
	public boolean m_7920_(int key, int scan, int modifiers) {
		if (Combo24Client.COMBO.m_90832_(key, scan)) {
			letGo();
			return true;
		}
		return super.m_7920_(key, scan, modifiers);
	}

	private void close(String reason) {
		// The first reason wins, and a later close cannot overwrite it.
		if (closeReason == null) {
			closeReason = reason;
		}
		m_7379_();
	}

	@Override
	public void m_7861_() {
		// This screen's close work runs at most once, so the cancel count, the rollback and
		// wheelClosed are not repeated if removal is reported again.
		if (!closedOnce) {
			closedOnce = true;
			// With no close() call first, the screen was removed some other way, which is recorded
			// as "replaced".
			lastCloseReason = closeReason != null ? closeReason : "replaced";
			if (!committed) {
				canceled++;
				// Roll every group back to its member at open: changes are
				// not a choice until confirmed.
				ComboWheel40.restoreGroupMembers(groupsAtOpen);
			}
			// The flag depends on the reason alone, so it is true even when a "press" closed with
			// nothing hovered.
			ComboWheelClient40.wheelClosed("press".equals(closeReason));
		}
		super.m_7861_();
	}

	/** Test/QA introspection. */
	public int hovered() {
		return hover;
	}

	public int centerX() {
		return cx;
	}

	public int centerY() {
		return cy;
	}

	public int radius() {
		return r;
	}
}
