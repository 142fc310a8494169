/*
 * Builds a centered panel that lists ten suit powers as buttons in two columns, with an energy
 * readout and a Done button. m_7856_ lays out the panel and wires each click either to
 * ModNetwork.sendAction or, for hold-to-use powers, to a hint message naming the key to hold.
 * m_86600_ closes the menu once the player is missing or unsuited, enables power buttons only
 * while ultimatePhase is 0, and refreshes the energy line. updateEnergyLine caches the last energy
 * state so that the text is rebuilt only when it changes. m_88315_ paints the frame, icon, title
 * and energy line under the widgets.
 */
package dev.brivilia.client;

import dev.brivilia.BriviLia;
import dev.brivilia.energy26.Energy26Client;
import dev.brivilia.energy26.EnergyHud29;
import dev.brivilia.network.ModNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class PowerMenuScreen extends Screen {
    private static final int TEXT_COLOR = 0xFF454545;
    private static final int INFINITY_COLOR = 0xFF1B3FA8;

    /**
     * Copies of the latest energy state, written by updateEnergyLine each time it changes; the
     * percent is -1 until a value has been computed.
     */
    public static boolean lastUnlimitedText;
    public static int lastEnergyPercent = -1;

    private int left;
    private int top;
    private int panelWidth;
    private final List<PowerButton> powerButtons = new ArrayList<>();
    private ItemStack icon = ItemStack.f_41583_;
    private Component energyLine = Component.m_237119_();
    private boolean energyUnlimited;
    /**
     * Starts at -1 so that the first comparison in updateEnergyLine normally sees a change and
     * builds energyLine.
     */
    private int energyPercent = -1;

    public PowerMenuScreen() {
        super(Component.m_237115_("menu.brivilia.title"));
    }

    @Override
    protected void m_7856_() {
        powerButtons.clear();
        icon = new ItemStack(BriviLia.SOLAR_SUIT.get());
        // Reset so that updateEnergyLine rebuilds the line after every layout pass, even if the
        // energy is unchanged.
        energyPercent = -1;
        updateEnergyLine();
        // Capped at 350 and kept 8 px from each edge, e.g. a width of 300 gives panelWidth 284 and
        // left 8.
        panelWidth = Math.min(350, f_96543_ - 16);
        left = (f_96543_ - panelWidth) / 2;
        top = Math.max(5, (f_96544_ - 220) / 2);
        // Two columns inside a 10 px margin on each side with a 6 px gap: 10+10+6 = 26, so a panel
        // of 350 gives columns of 162.
        int columnWidth = (panelWidth - 26) / 2;
        String[] names = new String[] {
                "flight", "heat", "cold", "breath", "xray", "punch", "clap", "grab", "blast", "ultimate"
        };
        // Parallel to names by index; blast shows the HEAT key, and its label adds ×2.
        KeyMapping[] keys = new KeyMapping[] {
                ClientEvents.FLIGHT, ClientEvents.HEAT, ClientEvents.COLD, ClientEvents.BREATH,
                ClientEvents.XRAY, ClientEvents.PUNCH, ClientEvents.CLAP, ClientEvents.GRAB, ClientEvents.HEAT,
                ClientEvents.ULTIMATE
        };
        // Negative actions are hold-to-use powers: clicking only shows a hint instead of sending an action.
        int[] actions = new int[] {
                0, -1, 3, -2, 5, 6, 7, 8, -3, 9
        };
        for (int index = 0; index < names.length; index++) {
            String name = names[index];
            int action = actions[index];
            // Built once and kept in PowerButton, because m_86600_ reapplies this label to its
            // button on every call.
            Component label = Component.m_237113_(keys[index].m_90863_().getString()
                    + (action == -3 ? " ×2  " : "  "))
                    .m_7220_(Component.m_237115_("ability.brivilia." + name));
            Button button = Button.m_253074_(label, sender -> {
                // m_91152_ with null runs before any branch, whatever the action value.
                if (f_96541_ != null) {
                    f_96541_.m_91152_(null);
                    if (action == -1) {
                        f_96541_.f_91074_.m_5661_(Component.m_237110_(
                                "message.brivilia.hold_heat", ClientEvents.HEAT.m_90863_()), true);
                    } else if (action == -2) {
                        f_96541_.f_91074_.m_5661_(Component.m_237110_(
                                "message.brivilia.hold_breath", ClientEvents.BREATH.m_90863_()), true);
                    } else if (action == -3) {
                        f_96541_.f_91074_.m_5661_(Component.m_237110_(
                                "message.brivilia.hold_blast", ClientEvents.HEAT.m_90863_()), true);
                    } else {
                        // Only the non-negative ids 0, 3 and 5 to 9 reach the network.
                        ModNetwork.sendAction(action);
                    }
                }
            })
                    .m_252987_(left + 10 + index % 2 * (columnWidth + 6), top + 43 + index / 2 * 26, columnWidth, 20)
                    .m_253136_();
            button.m_257544_(Tooltip.m_257550_(Component.m_237115_("tip.brivilia." + name)));
            m_142416_(button);
            powerButtons.add(new PowerButton(button, label, action));
        }
        // The Done button is 110 wide and centered (half-width 55); it is not in powerButtons, so
        // the ultimate check never disables it.
        m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), sender -> m_7379_())
                .m_252987_(left + panelWidth / 2 - 55, top + 190, 110, 20).m_253136_());
    }

    private void updateEnergyLine() {
        // With no player, energyLine keeps its previous or empty value.
        if (f_96541_ == null || f_96541_.f_91074_ == null) {
            return;
        }
        boolean unlimited = Energy26Client.unlimited(f_96541_.f_91074_);
        // Unlimited energy is reported as 100; otherwise the reading is rounded, e.g. 42.6 becomes
        // 43.
        int newPercent = unlimited ? 100 : Math.round(Energy26Client.displayedEnergy(f_96541_.f_91074_));
        if (unlimited != energyUnlimited || newPercent != energyPercent) {
            energyUnlimited = unlimited;
            energyPercent = newPercent;
            energyLine = unlimited
                    ? Component.m_237115_("menu.brivilia.unlimited")
                    : Component.m_237110_("menu.brivilia.energy_limited", newPercent);
            PowerMenuScreen.lastUnlimitedText = unlimited;
            PowerMenuScreen.lastEnergyPercent = newPercent;
        }
    }

    @Override
    public void m_86600_() {
        // Closes via m_7379_ and returns before any button or energy update.
        if (f_96541_.f_91074_ == null || !ClientPowers.suited(f_96541_.f_91074_)) {
            m_7379_();
            return;
        }
        ClientPowers.AbilityState state = ClientPowers.getAbilities(f_96541_.f_91074_);
        for (PowerButton entry : powerButtons) {
            // All ten power buttons go inactive while ultimatePhase is nonzero.
            entry.button.f_93623_ = state.ultimatePhase() == 0;
            entry.button.m_93666_(entry.label);
        }
        updateEnergyLine();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        m_280273_(graphics);
        // Panel frame: dark outline, gray fill, white top and left highlights, dark bottom shadow,
        // all 220 px tall.
        graphics.m_280509_(left, top, left + panelWidth, top + 220, 0xFF373737);
        graphics.m_280509_(left + 1, top + 1, left + panelWidth - 1, top + 219, 0xFFC6C6C6);
        graphics.m_280509_(left + 2, top + 2, left + panelWidth - 2, top + 4, 0xFFFFFFFF);
        graphics.m_280509_(left + 2, top + 2, left + 4, top + 218, 0xFFFFFFFF);
        graphics.m_280509_(left + 4, top + 216, left + panelWidth - 2, top + 218, 0xFF555555);
        graphics.m_280480_(icon, left + 10, top + 11);
        graphics.m_280614_(f_96547_, f_96539_, left + 32, top + 13, 0xFF303030, false);
        int energyX = left + 10;
        // The infinity glyph sits before the text, which shifts 13 px to the right.
        if (energyUnlimited) {
            EnergyHud29.drawInfinity(graphics, energyX, top + 30, INFINITY_COLOR);
            energyX += 13;
        }
        graphics.m_280614_(f_96547_, energyLine, energyX, top + 29, TEXT_COLOR, false);
        graphics.m_280653_(f_96547_, Component.m_237115_("menu.brivilia.keys_hint"),
                left + panelWidth / 2, top + 176, 0xFF555555);
        // Called last, so the buttons draw over the panel.
        super.m_88315_(graphics, mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Pairs each button with its fixed label and action id.
     */
    private record PowerButton(Button button, Component label, int action) {
    }
}
