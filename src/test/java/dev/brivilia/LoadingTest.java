/*
 * Checks, inside one running game, that the mod's registrations, creative tab layout, tab spacers,
 * suit command and config screen work as a player meets them. Each test drives the game through
 * typed lines with the in and log helpers, then reads registries, the player's inventory and
 * Config37 directly to check the result. All tests of the class share one game, so some of them
 * restore the game mode, inventory or config values they changed before they end.
 */
package dev.brivilia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivilia.client.HeatVisionRenderer;
import dev.brivilia.config37.Config37;
import dev.brivilia.item.TabLayout42;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.gui.overlay.GuiOverlayManager;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import org.junit.jupiter.api.Test;

class LoadingTest extends GameCase {
    private static ResourceLocation rl(String path) {
        return new ResourceLocation("brivilia", path);
    }

    /**
     * Passes null as the instance, so only static fields can be read; private ones work through
     * setAccessible. Any lookup or access failure becomes an AssertionError, so the test fails
     * instead of throwing a checked exception.
     */
    private static Object field(Class<?> owner, String name) {
        try {
            var f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A creative tab's item paths in order, from the `tab` line's rows. */
    private static List<String> tab(String id) {
        List<String> out = new ArrayList<>();
        // Row 0 of the tab output is skipped as a header; each later row holds space-separated
        // namespaced ids.
        String[] rows = in("tab " + id).split("\n");
        // Everything up to the first colon is dropped, so "brivilia:solar_suit" becomes
        // "solar_suit"; an id with no colon stays whole because indexOf gives -1 and substring(0)
        // keeps it all.
        for (int i = 1; i < rows.length; i++) for (String item : rows[i].trim().split(" ")) out.add(item.substring(item.indexOf(':') + 1));
        return out;
    }

    /** L1: everything the mod registers is there after loading, and the game ticks without error. */
    @Test
    void modLoadsWithEverythingRegistered() {
        // Only the last line's output is checked; the "log" in between clears what the suit
        // command logged before the ticks.
        assertTrue(in("cmd superman suit", "log", "tick 20").startsWith("ticked 20"));
        String log = log();
        // The packets logged during the 20 ticks must include both channels sending to the client.
        for (String channel : List.of("powers", "energy26")) assertTrue(log.contains("packet: brivilia:" + channel + " to client"), channel);
        for (String item : List.of("solar_suit", "solar_suit_legs", "solar_suit_boots", "solar_suit_head",
                "absolute_suit", "absolute_suit_legs", "absolute_suit_boots", "absolute_suit_head",
                "black_suit", "black_suit_legs", "black_suit_boots", "black_suit_head",
                "shazam_suit", "shazam_suit_legs", "shazam_suit_boots", "shazam_suit_head", "tab_spacer")) {
            // A round trip of id to item and back to id; an unregistered id gets the registry's
            // default entry, whose id differs, so the assertion fails.
            assertEquals(rl(item), BuiltInRegistries.ITEM.m_7981_(BuiltInRegistries.ITEM.m_7745_(rl(item))), item);
        }
        assertEquals(BriviLia.FROZEN.get(), BuiltInRegistries.MOB_EFFECT.m_7745_(rl("frozen")));
        assertEquals(BriviLia.SUPERMAN_TAB.get(), BuiltInRegistries.CREATIVE_MODE_TAB.m_7745_(rl("brivilia")));
        List<String> configs = ModLoadingContext.get().configs().stream().map(ModConfig::getFileName).toList();
        assertTrue(configs.containsAll(List.of("brivilia-common.toml", "brivilia-balance.toml", "brivilia-hud-client.toml")), configs::toString);
        assertTrue(Config37.SPEC.isLoaded());
        for (String key : List.of("flight", "heat", "cold", "breath", "xray", "punch", "clap", "grab", "ultimate", "menu",
                "eyes", "slowtime", "superrun")) {
            KeyMapping k = KeyMapping.byName("key.brivilia." + key);
            assertNotNull(k, key);
            // The mapping must also sit in the key array read from the client options, not just be
            // findable by name.
            assertTrue(List.of(game.minecraft().f_91066_.f_92059_).contains(k), key);
        }
        // At least one model layer id must start with brivilia:suit.
        assertTrue(ModLoader.layerDefinitions().keySet().stream().anyMatch(l -> l.toString().startsWith("brivilia:suit")));
        List<String> overlays = GuiOverlayManager.getOverlays().stream().map(o -> o.id().toString()).toList();
        assertTrue(overlays.containsAll(List.of("brivilia:hero_bars42", "brivilia:hero_crosshair43")), overlays::toString);
        // A null static shader field means the heat vision shader was never loaded.
        assertNotNull(field(HeatVisionRenderer.class, "shader"), "heat vision shader");
        var root = game.server().m_129892_().m_82094_().getRoot();
        // Each command must be a direct child of the dispatcher's root node.
        for (String command : List.of("superman", "clark", "ironman")) assertNotNull(root.getChild(command), command);
    }

    /** L2: the mod tab is the 4x9 grid (styles in columns, spacers after), suit pieces also sit in the combat tab. */
    @Test
    void creativeTabGrid() {
        List<String> tab = tab("brivilia:brivilia");
        List<String> styles = List.of("solar", "absolute", "black", "shazam");
        for (int row = 0; row < 4; row++) {
            // The row picks the piece: row 0 heads, 1 chests, 2 legs, 3 boots.
            String suffix = new String[] {"_suit_head", "_suit", "_suit_legs", "_suit_boots"}[row];
            for (int col = 0; col < 9; col++) {
                // Columns 0 to 3 hold the four styles and 4 to 8 spacers; for example row 2 column
                // 1 is index 19 and wants "absolute_suit_legs", while row 0 column 6 wants
                // "tab_spacer".
                String want = col < styles.size() ? styles.get(col) + suffix : "tab_spacer";
                assertEquals(want, tab.get(row * 9 + col), "row " + row + " column " + col);
            }
        }
        assertTrue(tab.size() > 36, "other entries follow the grid");
        // 4 rows of 5 spacer columns make 20, so no spacer may appear after the grid.
        assertEquals(20, tab.stream().filter("tab_spacer"::equals).count());
        assertFalse(tab.stream().anyMatch(id -> id.equals("ak47") || id.equals("m4a1") || id.equals("pistol")), tab::toString);

        List<String> combatIds = tab("minecraft:combat");
        for (String style : styles) {
            for (String suffix : List.of("_suit_head", "_suit", "_suit_legs", "_suit_boots")) {
                assertTrue(combatIds.contains(style + suffix), style + suffix + " in " + combatIds);
            }
        }
        // The combat tab carries the suit pieces but never the spacer.
        assertFalse(combatIds.contains("tab_spacer"));
    }

    /** L2: a spacer that reaches an inventory empties itself; one dropped in the world goes away. */
    @Test
    void spacerNeverLeavesTheTab() {
        ServerPlayer p = game.serverPlayer();
        assertEquals("gave brivilia:tab_spacer", in("give brivilia:tab_spacer"));
        in("tick 2");
        // Two ticks are enough for any spacer stack in the main inventory to have emptied itself.
        assertTrue(p.m_150109_().f_35974_.stream().noneMatch(TabLayout42::isSpacer), "spacer left in the inventory");
        // A stack of 3 spacers, two blocks along x and one up from the player.
        ItemEntity dropped = new ItemEntity(p.m_9236_(), p.m_20185_() + 2, p.m_20186_() + 1, p.m_20189_(), TabLayout42.spacer(3));
        p.m_9236_().m_7967_(dropped);
        in("tick 2");
        assertTrue(dropped.m_213877_(), "dropped spacer still in the world");
    }

    /** L2: in the creative inventory a spacer can't be carried off or put in the hotbar; a suit piece can. */
    @Test
    void creativeInventoryKeepsSpacers() {
        List<ItemStack> items = game.serverPlayer().m_150109_().f_35974_;
        // Slot 0 starts empty so the hotbar checks below see only what the key put there.
        items.set(0, ItemStack.f_41583_);
        in("cmd gamemode creative", "tick 1", "screen creative brivilia:brivilia");   // row 1: solar head at 125,70, spacer at 197,70
        assertTrue(in("gui 197 70").contains("cursor holds: nothing"), "a click over a spacer carries nothing");
        // No mouse line comes before this press, so it acts over the spot last clicked, the
        // spacer.
        in("press key.hotbar.1", "tick 1");
        assertTrue(items.get(0).m_41619_(), "a hotbar key over a spacer puts nothing");
        in("mouse 125 70", "press key.hotbar.1", "tick 1");
        assertEquals(BriviLia.SOLAR_SUIT_HEAD.get(), items.get(0).m_41720_(), "a hotbar key over a suit piece puts it there");
        assertTrue(in("gui 125 70").contains("cursor holds: brivilia:solar_suit_head"), "a click carries it");
        // Closing the screen, going back to survival and emptying slot 0 leave the shared game as
        // the other tests expect.
        in("press key.inventory", "tick 2", "cmd gamemode survival");
        items.set(0, ItemStack.f_41583_);
    }

    /** L3: /superman suit [style] equips the full set, moves old pieces to the bag, replies; a bad style is refused. */
    @Test
    void suitCommand() {
        ServerPlayer p = game.serverPlayer();
        // The black chest piece is worn first so the command has an old piece to move; the "log"
        // clears earlier output.
        in("wear brivilia:black_suit", "log");
        // The command's result is the last word of its output: 1 on success, 0 on refusal.
        assertTrue(in("cmd superman suit absolute").endsWith("returned 1"));
        assertTrue(log().contains("message: Equipped the Absolute suit"));
        assertEquals("absolute_suit_head", BuiltInRegistries.ITEM.m_7981_(p.m_6844_(EquipmentSlot.HEAD).m_41720_()).m_135815_());
        assertEquals(BriviLia.ABSOLUTE_SUIT.get(), p.m_6844_(EquipmentSlot.CHEST).m_41720_());
        assertEquals(BriviLia.ABSOLUTE_SUIT_LEGS.get(), p.m_6844_(EquipmentSlot.LEGS).m_41720_());
        assertEquals(BriviLia.ABSOLUTE_SUIT_BOOTS.get(), p.m_6844_(EquipmentSlot.FEET).m_41720_());
        assertTrue(p.m_150109_().f_35974_.stream().anyMatch(s -> s.m_41720_() == BriviLia.BLACK_SUIT.get()), "old chest kept");

        // With no style the command equips the solar pieces, announced as the 2025 suit.
        in("cmd superman suit");
        assertTrue(log().contains("message: Equipped the 2025 suit"));
        assertEquals(BriviLia.SOLAR_SUIT.get(), p.m_6844_(EquipmentSlot.CHEST).m_41720_());
        in("cmd superman suit shazam");
        assertTrue(log().contains("message: Equipped the Shazam suit"));
        assertEquals(BriviLia.SHAZAM_SUIT_HEAD.get(), p.m_6844_(EquipmentSlot.HEAD).m_41720_());

        // A refused style must leave the worn Shazam pieces untouched.
        assertTrue(in("cmd superman suit purple").endsWith("returned 0"));
        assertTrue(log().contains("Incorrect argument"));
        assertEquals(BriviLia.SHAZAM_SUIT.get(), p.m_6844_(EquipmentSlot.CHEST).m_41720_());

        // with a full bag the old pieces drop at the player's feet
        while (!in("give stone").equals("inventory full")) { }
        in("log", "cmd superman suit black", "tick 1");
        assertEquals(BriviLia.BLACK_SUIT.get(), p.m_6844_(EquipmentSlot.CHEST).m_41720_());
        // With no free slot, all four old Shazam pieces must lie in the world as item entities.
        assertEquals(4, p.m_9236_().entityList().stream()
                .filter(e -> e instanceof ItemEntity item && item.m_32055_().m_41720_() instanceof dev.brivilia.item.ShazamSuitItem).count(),
                "the four Shazam pieces dropped");
        // Every main inventory slot is emptied so later tests do not start with a full bag.
        p.m_150109_().f_35974_.replaceAll(s -> ItemStack.f_41583_);
    }

    /** L4: the config screen opens from the mod list and its cycle buttons write Config37 at once. */
    @Test
    void configScreenChangesValues() {
        String screen = in("screen config");
        assertTrue(screen.contains("ConfigScreen37"), screen);
        assertTrue(screen.contains("Powers use energy: ON"), screen);
        assertTrue(Config37.consumeEnergy());
        // The click writes Config37 at once: the getter reads false with no tick or save in
        // between.
        assertTrue(in("gui 100 50").contains("Powers use energy: OFF"));
        assertFalse(Config37.consumeEnergy());
        // Each click below is checked straight against its Config37 getter, with no tick between.
        in("gui 100 98");
        assertEquals(64, Config37.ultimateRadius());
        in("gui 100 194");
        assertEquals(0.15, Config37.timeSlowFactor(), 1e-9);
        in("gui 300 194");
        assertEquals(64, Config37.timeSlowRadius());
        // A second click on the same button turns energy use back on for the tests that follow.
        in("gui 100 50");
        assertTrue(Config37.consumeEnergy());
        // This click closes the screen, after which the screen line answers "no screen".
        assertEquals("no screen", in("gui 200 222"));
    }
}
