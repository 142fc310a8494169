/*
 * Registers the clone entity type and its spawn egg on the mod event bus, then gives the type its
 * attributes and places the egg in a creative tab. register fills TYPE during the entity registry
 * callback and EGG during the item callback. The egg is built with a supplier for TYPE, so it
 * reads the field later rather than at construction. attributes depends on TYPE already being set
 * by register, and creative depends on EGG.
 */
package dev.brivilia.clone27;

import dev.brivilia.BriviLia;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.RegisterEvent;

/** Registers the clone, its egg, and the creative-mode entry. */
@Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CloneRegistry27 {
    public static final ResourceLocation ID = new ResourceLocation(
        "brivilia", "superman_clone");
    /**
     * Base and spots colours passed to ForgeSpawnEggItem.
     */
    public static final int EGG_BASE = 1776929;
    public static final int EGG_SPOTS = 9212827;
    /**
     * Null until the register callback assigns them; public and mutable, so the egg supplier and
     * the other handlers read them after registration.
     */
    public static EntityType<SupermanClone27> TYPE;
    public static Item EGG;

    private CloneRegistry27() {}

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.f_256939_, helper -> {
            // Builder settings: MONSTER category, size 0.6 by 1.8, tracking range 12, update
            // interval 1, and velocity updates turned on.
            EntityType.Builder<SupermanClone27> builder = EntityType.Builder
                .m_20704_(SupermanClone27::new, MobCategory.MONSTER)
                .m_20699_(0.6F, 1.8F)
                .m_20719_()
                .setTrackingRange(12).setUpdateInterval(1)
                .setShouldReceiveVelocityUpdates(true);
            // TYPE is assigned in the same expression that registers it, so the egg's supplier
            // later returns this registered instance.
            helper.register(ID, TYPE = builder.m_20712_(ID.toString()));
        });
        event.register(Registries.f_256913_, helper -> {
            EGG = new ForgeSpawnEggItem(() -> TYPE, EGG_BASE, EGG_SPOTS,
                new Item.Properties());
            helper.register(new ResourceLocation("brivilia",
                "superman_clone_spawn_egg"), EGG);
        });
    }

    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent event) {
        event.put(TYPE, SupermanClone27.attributes().m_22265_());
    }

    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        if (event.getTab() == BriviLia.SUPERMAN_TAB.get()) {
            // The egg is placed directly after the black suit boots and is visible in both the
            // parent tab and search tabs; other tabs are left unchanged.
            event.getEntries().putAfter(new ItemStack(BriviLia.BLACK_SUIT_BOOTS.get()),
                new ItemStack(EGG), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
        }
    }
}
