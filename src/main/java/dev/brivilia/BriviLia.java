/*
 * Registers the mod's suit armor pieces, a tab-divider item, a frozen mob effect and the mod's own
 * creative tab through three deferred registers, and attaches them to the mod event bus when the
 * mod is constructed. Every suit style has a head, chest, legs and boots piece. The Solar and
 * Shazam sets are registered directly, while ABSOLUTE and BLACK go through the head and piece
 * helpers, which take their IDs from SuitStyle. suitHead and suitPiece turn a style (null meaning
 * S2025) and a slot code back into the registered object. addCreativeItems uses them to list each
 * style's four pieces in one vanilla tab, and the mod's own tab is filled from TabLayout42's grid.
 */
package dev.brivilia;

import dev.brivilia.config37.Config37Setup;
import dev.brivilia.item.ShazamSuitItem;
import dev.brivilia.item.SolarSuitItem;
import dev.brivilia.item.SuitHeadItem;
import dev.brivilia.item.SuitStyle;
import dev.brivilia.item.TabLayout42;
import dev.brivilia.item.TabSpacerItem;
import dev.brivilia.network.ModNetwork;
import dev.brivilia.power.FrozenEffect;
import dev.brivilia.power.PowerEvents;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@Mod(BriviLia.MOD_ID)
public final class BriviLia {

    public static final String MOD_ID = "brivilia";

    /**
     * Static fields initialize top to bottom before the constructor runs, so every register call
     * below has queued its entry by the time ITEMS is attached to the mod bus.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, MOD_ID);

    // Solar suit (default style) torso pieces.
    public static final RegistryObject<Item> SOLAR_SUIT = ITEMS.register("solar_suit", SolarSuitItem::new);
    public static final RegistryObject<Item> SOLAR_SUIT_LEGS =
            ITEMS.register("solar_suit_legs", () -> new SolarSuitItem(ArmorItem.Type.LEGGINGS));
    public static final RegistryObject<Item> SOLAR_SUIT_BOOTS =
            ITEMS.register("solar_suit_boots", () -> new SolarSuitItem(ArmorItem.Type.BOOTS));

    // Torso pieces for the other styles.
    public static final RegistryObject<Item> ABSOLUTE_SUIT    = piece(SuitStyle.ABSOLUTE, ArmorItem.Type.CHESTPLATE);
    public static final RegistryObject<Item> ABSOLUTE_SUIT_LEGS = piece(SuitStyle.ABSOLUTE, ArmorItem.Type.LEGGINGS);
    public static final RegistryObject<Item> ABSOLUTE_SUIT_BOOTS = piece(SuitStyle.ABSOLUTE, ArmorItem.Type.BOOTS);

    public static final RegistryObject<Item> BLACK_SUIT       = piece(SuitStyle.BLACK, ArmorItem.Type.CHESTPLATE);
    public static final RegistryObject<Item> BLACK_SUIT_LEGS  = piece(SuitStyle.BLACK, ArmorItem.Type.LEGGINGS);
    public static final RegistryObject<Item> BLACK_SUIT_BOOTS = piece(SuitStyle.BLACK, ArmorItem.Type.BOOTS);

    // Head pieces, one per style.
    public static final RegistryObject<Item> SOLAR_SUIT_HEAD    = head(SuitStyle.S2025);
    public static final RegistryObject<Item> ABSOLUTE_SUIT_HEAD = head(SuitStyle.ABSOLUTE);
    public static final RegistryObject<Item> BLACK_SUIT_HEAD    = head(SuitStyle.BLACK);

    // Shazam suit: head plus three torso pieces.
    public static final RegistryObject<Item> SHAZAM_SUIT_HEAD =
            ITEMS.register(SuitStyle.SHAZAM.headId(), () -> new ShazamSuitItem(ArmorItem.Type.HELMET));
    public static final RegistryObject<Item> SHAZAM_SUIT =
            ITEMS.register(SuitStyle.SHAZAM.chestId(), () -> new ShazamSuitItem(ArmorItem.Type.CHESTPLATE));
    public static final RegistryObject<Item> SHAZAM_SUIT_LEGS =
            ITEMS.register(SuitStyle.SHAZAM.legsId(), () -> new ShazamSuitItem(ArmorItem.Type.LEGGINGS));
    public static final RegistryObject<Item> SHAZAM_SUIT_BOOTS =
            ITEMS.register(SuitStyle.SHAZAM.bootsId(), () -> new ShazamSuitItem(ArmorItem.Type.BOOTS));

    /** Tab divider item (see {@link TabSpacerItem}). */
    public static final RegistryObject<Item> TAB_SPACER =
            ITEMS.register("tab_spacer", TabSpacerItem::new);

    public static final DeferredRegister<net.minecraft.world.effect.MobEffect> EFFECTS =
            DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, MOD_ID);

    public static final RegistryObject<net.minecraft.world.effect.MobEffect> FROZEN =
            EFFECTS.register("frozen", FrozenEffect::new);

    // The mod's own creative tab.
    public static final DeferredRegister<net.minecraft.world.item.CreativeModeTab> TABS =
            DeferredRegister.create(Registries.f_279569_, MOD_ID);

    /**
     * The icon supplier runs only when the tab asks for it, so SOLAR_SUIT is already registered by
     * the time get() is called.
     */
    public static final RegistryObject<net.minecraft.world.item.CreativeModeTab> SUPERMAN_TAB =
            TABS.register("brivilia", () -> net.minecraft.world.item.CreativeModeTab.builder()
                    .m_257941_(net.minecraft.network.chat.Component.m_237115_("itemGroup.brivilia"))
                    .m_257737_(() -> SOLAR_SUIT.get().m_7968_())
                    .m_257501_((params, out) -> {
                        // Layout comes from TabLayout42; spacer cells stay out of search.
                        for (var stack : TabLayout42.grid()) {
                            // Spacer cells keep the grid's layout in this tab but are kept out of
                            // the search tab, so search results show only real items.
                            out.m_246267_(stack, TabLayout42.isSpacer(stack)
                                    ? net.minecraft.world.item.CreativeModeTab.TabVisibility.PARENT_TAB_ONLY
                                    : net.minecraft.world.item.CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
                        }
                    })
                    .m_257652_());

    /**
     * The deferred registers must be attached to the mod bus during construction, or their queued
     * entries are never registered. PowerEvents is registered as a class, so only its static
     * handlers receive Forge bus events.
     */
    public BriviLia() {
        Config37Setup.register();
        var modBus = FMLJavaModLoadingContext.get().getModEventBus();
        ITEMS.register(modBus);
        EFFECTS.register(modBus);
        TABS.register(modBus);
        modBus.addListener(this::addCreativeItems);
        ModNetwork.register();
        MinecraftForge.EVENT_BUS.register(PowerEvents.class);
    }

    private static RegistryObject<Item> head(SuitStyle style) {
        return ITEMS.register(style.headId(), () -> new SuitHeadItem(style));
    }

    /** Head piece for a (possibly null) selected style. */
    public static RegistryObject<Item> suitHead(SuitStyle style) {
        // A null style falls back to S2025, and the default branch also serves S2025 itself, so
        // both return the Solar head.
        style = style == null ? SuitStyle.S2025 : style;
        return switch (style) {
            case ABSOLUTE -> ABSOLUTE_SUIT_HEAD;
            case BLACK    -> BLACK_SUIT_HEAD;
            case SHAZAM   -> SHAZAM_SUIT_HEAD;
            default       -> SOLAR_SUIT_HEAD;
        };
    }

    private static RegistryObject<Item> piece(SuitStyle style, ArmorItem.Type type) {
        // Any type other than chest or legs, HELMET included, takes the boots ID, so this helper
        // is only meant for torso pieces.
        var id = type == ArmorItem.Type.CHESTPLATE ? style.chestId()
               : type == ArmorItem.Type.LEGGINGS   ? style.legsId()
               :                                     style.bootsId();
        // The style is captured in the supplier, so non-Solar torso pieces are still SolarSuitItem
        // instances, built with their own style.
        return ITEMS.register(id, () -> new SolarSuitItem(type, style));
    }

    /**
     * A torso piece for a style: 1 = chest, 2 = legs, anything else = boots.
     */
    public static RegistryObject<Item> suitPiece(SuitStyle style, int slotBit) {
        // slotBit is compared for equality, not tested as a bit mask. For example, 1 gives the
        // chest, 2 the legs, and 4, 3 or 0 all give the boots.
        style = style == null ? SuitStyle.S2025 : style;
        return switch (style) {
            case ABSOLUTE -> slotBit == 1 ? ABSOLUTE_SUIT : slotBit == 2 ? ABSOLUTE_SUIT_LEGS : ABSOLUTE_SUIT_BOOTS;
            case BLACK    -> slotBit == 1 ? BLACK_SUIT    : slotBit == 2 ? BLACK_SUIT_LEGS    : BLACK_SUIT_BOOTS;
            case SHAZAM   -> slotBit == 1 ? SHAZAM_SUIT   : slotBit == 2 ? SHAZAM_SUIT_LEGS   : SHAZAM_SUIT_BOOTS;
            default       -> slotBit == 1 ? SOLAR_SUIT    : slotBit == 2 ? SOLAR_SUIT_LEGS    : SOLAR_SUIT_BOOTS;
        };
    }

    private void addCreativeItems(net.minecraftforge.event.BuildCreativeModeTabContentsEvent event) {
        // Only the one vanilla tab whose key matches receives the suit pieces; every other tab's
        // build event adds nothing here.
        if (event.getTabKey() == net.minecraft.world.item.CreativeModeTabs.f_256797_) {
            // Every style's head and torso pieces.
            for (SuitStyle style : SuitStyle.VALUES) {
                event.accept(suitHead(style));
                event.accept(suitPiece(style, 1));
                event.accept(suitPiece(style, 2));
                // 4 matches neither 1 nor 2 in suitPiece, so it falls through to the boots piece.
                event.accept(suitPiece(style, 4));
            }
        }
    }
}
