/*
 * Builds a settings screen whose controls start from the values Config37 reports and pass each
 * change to the matching Config37 setter. register hooks the screen into Forge's config-screen
 * extension point. m_7856_ lays out the controls in rows 24 pixels apart. m_88315_ draws the title
 * and, when the condition holds, a note, before calling the superclass. m_7379_ hands control back
 * to the screen kept in parent.
 */
package dev.brivilia.config37.client;

import dev.brivilia.config37.Config37;

import java.util.List;
import java.util.TreeSet;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.fml.ModLoadingContext;

public final class ConfigScreen37 extends Screen {
    /**
     * Screen to return to when m_7379_ runs; the Done button also goes through m_7379_.
     */
    private final Screen parent;

    public ConfigScreen37(Screen parent) {
        super(Component.m_237115_("config.brivilia.title"));
        this.parent = parent;
    }

    public static void register() {
        // Each time the factory is used it builds a new ConfigScreen37 around the parent screen it
        // is given.
        ModLoadingContext.get().registerExtensionPoint(
            ConfigScreenHandler.ConfigScreenFactory.class,
            () -> new ConfigScreenHandler.ConfigScreenFactory((client, parent) -> new ConfigScreen37(parent))
        );
    }

    @Override
    protected void m_7856_() {
        // Centres a 310-wide column: with a width of 400, x = 45 and the column ends at 355.
        int x = this.f_96543_ / 2 - 155;
        // Rows start at a sixth of the height but never above 36, leaving room for the title at 15
        // and the note at 25. A height of 240 gives y = 40.
        int y = Math.max(36, this.f_96544_ / 6);
        int w = 310;

        this.m_142416_(CycleButton.m_168916_(Config37.consumeEnergy()).m_168936_(
                x, y, w, 20, Component.m_237115_("config.brivilia.consumeEnergy"), (b, v) -> Config37.setConsumeEnergy(v)));
        this.m_142416_(CycleButton.m_168916_(Config37.ultimateTerrain()).m_168936_(
                x, y + 24, w, 20, Component.m_237115_("config.brivilia.ultimateTerrain"), (b, v) -> Config37.setUltimateTerrain(v)));

        // The current radius is always offered, even if it is not one of the preset steps
        int currentRadius = Math.max(8, Math.min(64, Config37.ultimateRadius()));
        // TreeSet sorts and drops duplicates, so a current value of 12 gives 12, 16, 24, 32, 40,
        // 50, 64, while 32 leaves the six presets unchanged.
        TreeSet<Integer> radiusValues = new TreeSet<>(List.of(16, 24, 32, 40, 50, 64));
        radiusValues.add(currentRadius);
        List<Integer> sortedRadiusValues = List.copyOf(radiusValues);
        this.m_142416_(CycleButton.m_168894_((Integer radius) -> Component.m_237113_(radius + " block")).m_232502_(sortedRadiusValues).m_168948_(currentRadius).m_168936_(
                x, y + 48, w, 20, Component.m_237115_("config.brivilia.ultimateRadius"), (b, v) -> Config37.setUltimateRadius(v)));

        this.m_142416_(CycleButton.m_168916_(Config37.punchTerrain()).m_168936_(
                x, y + 72, w, 20, Component.m_237115_("config.brivilia.punchTerrain"), (b, v) -> Config37.setPunchTerrain(v)));
        this.m_142416_(CycleButton.m_168916_(Config37.comboTerrain()).m_168936_(
                x, y + 96, w, 20, Component.m_237115_("config.brivilia.comboTerrain"), (b, v) -> Config37.setComboTerrain(v)));
        this.m_142416_(CycleButton.m_168916_(Config37.cutGore()).m_168936_(
                x, y + 120, w, 20, Component.m_237115_("config.brivilia.cutGore"), (b, v) -> Config37.setCutGore(v)));

        // Two controls share this row: half = 153, and the right one starts at x + 157, leaving a
        // 4-pixel gap.
        int half = (w - 4) / 2;
        double currentSlow = Config37.timeSlowFactor();
        TreeSet<Double> slowValues = new TreeSet<>(List.of(0.05D, 0.10D, 0.15D, 0.20D, 0.25D, 0.30D, 0.40D, 0.50D));
        slowValues.add(currentSlow);
        // Labels each value as a rounded percentage, so 0.15 shows as 15%.
        this.m_142416_(CycleButton.m_168894_((Double v) -> Component.m_237113_(Math.round(v * 100.0D) + "%")).m_232502_(
                List.copyOf(slowValues)).m_168948_(currentSlow).m_168936_(
                x, y + 144, half, 20, Component.m_237115_("config.brivilia.timeSlowFactor"), (b, v) -> Config37.setTimeSlowFactor(v)));

        int currentSlowRadius = Config37.timeSlowRadius();
        TreeSet<Integer> slowRadiusValues = new TreeSet<>(List.of(16, 24, 32, 48, 64, 80, 96));
        slowRadiusValues.add(currentSlowRadius);
        this.m_142416_(CycleButton.m_168894_((Integer v) -> Component.m_237110_("config.brivilia.timeSlowRadius.value", v)).m_232502_(
                List.copyOf(slowRadiusValues)).m_168948_(currentSlowRadius).m_168936_(
                x + w - half, y + 144, half, 20, Component.m_237115_("config.brivilia.timeSlowRadius"), (b, v) -> Config37.setTimeSlowRadius(v)));

        // Sits 180 below the first row but is pulled up to 28 from the bottom edge on short
        // screens. A height of 240 with y = 40 gives min(212, 220) = 212.
        this.m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), b -> this.m_7379_()).m_252987_(
                this.f_96543_ / 2 - 100, Math.min(this.f_96544_ - 28, y + 180), 200, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 15, 16777215);
        // Shown only when connected to a remote server (no integrated server)
        if (this.f_96541_ != null && this.f_96541_.f_91073_ != null && this.f_96541_.m_91092_() == null) {
            g.m_280653_(this.f_96547_, Component.m_237115_("config.brivilia.serverNote"), this.f_96543_ / 2, 25, 16761024);
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        // When f_96541_ is null, closing does nothing.
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(this.parent);
        }
    }
}
