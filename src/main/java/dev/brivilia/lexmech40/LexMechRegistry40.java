/*
 * Registers the mech and missile entity types, a spawn egg and every sound collected in SOUNDS,
 * gives the mech its attributes, queues LexMechNet40 setup and places the egg in a creative tab.
 * Static fields are filled top to bottom when the class loads: each sound() call appends to
 * SOUNDS, and then the static block calls LexMechConfig40.register(). MECH, MISSILE and EGG stay
 * null until the register callbacks run, so attributes and creative depend on that having happened
 * first.
 */
package dev.brivilia.lexmech40;

import dev.brivilia.BriviLia;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageType;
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
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

/** Registrations of the LexCorp mech: entities, spawn egg, damage types and sounds. */
@Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class LexMechRegistry40 {
    private LexMechRegistry40() {}

    /**
     * Both entity ids are reused in string form when each EntityType is built below, so the
     * builder id and the registry name match.
     */
    public static final ResourceLocation MECH_ID = new ResourceLocation("brivilia", "lexcorp_mech");
    public static final ResourceLocation MISSILE_ID = new ResourceLocation("brivilia", "lexcorp_missile");
    public static final ResourceLocation EGG_ID = new ResourceLocation("brivilia", "lexcorp_mech_spawn_egg");
    /** Spawn-egg base and spot colours. */
    public static final int EGG_BASE = 0x5D624F;
    public static final int EGG_SPOTS = 0xE07C22;

    /**
     * These are assigned only inside the register callbacks and are null until then.
     */
    public static EntityType<LexMech40> MECH;
    public static EntityType<LexMissile40> MISSILE;
    public static Item EGG;

    /**
     * Only keys in the brivilia namespace are made here; no DamageType value is built in this
     * file.
     */
    public static final ResourceKey<DamageType> CANNON = key("lexmech_cannon");
    public static final ResourceKey<DamageType> MISSILE_BLAST = key("lexmech_missile");
    public static final ResourceKey<DamageType> HERO_BLAST = key("lexmech_hero");
    public static final ResourceKey<DamageType> CLAW = key("lexmech_claw");
    public static final ResourceKey<DamageType> STOMP = key("lexmech_stomp");

    /**
     * This field must be declared above the sound fields: static initializers run in textual order
     * and sound() adds to this list, so a later declaration would leave it null at the first call.
     */
    public static final List<SoundEvent> SOUNDS = new ArrayList<>();
    public static final SoundEvent HYDRAULIC = sound("lexmech.hydraulic");
    public static final SoundEvent JOINT = sound("lexmech.joint");
    public static final SoundEvent STEP = sound("lexmech.step");
    public static final SoundEvent CANNON_FIRE = sound("lexmech.cannon");
    public static final SoundEvent MISSILE_LAUNCH = sound("lexmech.missile_launch");
    public static final SoundEvent MISSILE_LOOP = sound("lexmech.missile_loop");
    public static final SoundEvent EXPLOSION = sound("lexmech.explosion");
    public static final SoundEvent WARNING = sound("lexmech.warning");
    public static final SoundEvent COLLAPSE = sound("lexmech.collapse");
    public static final SoundEvent RICOCHET = sound("lexmech.ricochet");
    public static final SoundEvent SMASH = sound("lexmech.smash");
    public static final SoundEvent TEAR = sound("lexmech.tear");
    public static final SoundEvent TOPPLE = sound("lexmech.topple");
    public static final SoundEvent SCRAPE = sound("lexmech.scrape");
    public static final SoundEvent COLLAPSE_FALLEN = sound("lexmech.collapse_fallen");
    public static final SoundEvent COOKOFF = sound("lexmech.cookoff");
    public static final SoundEvent BLOWUP = sound("lexmech.blowup");

    private static ResourceKey<DamageType> key(String path) {
        return ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("brivilia", path));
    }

    private static SoundEvent sound(String path) {
        SoundEvent e = SoundEvent.m_262824_(new ResourceLocation("brivilia", path));
        // Collecting each event here lets register hand all of them to the sound registry in one
        // loop, so a new sound needs only a field.
        SOUNDS.add(e);
        return e;
    }

    static { LexMechConfig40.register(); }

    @SubscribeEvent
    public static void register(RegisterEvent e) {
        // Each callback runs only for the event whose registry matches its key, so the three
        // lambdas run on separate events.
        e.register(Registries.f_256939_, h -> {
            MECH = EntityType.Builder.m_20704_(LexMech40::new, MobCategory.MONSTER)
                    .m_20699_(2.9f, 6.4f).m_20719_()
                    .setTrackingRange(10).setUpdateInterval(1).setShouldReceiveVelocityUpdates(true)
                    .m_20712_(MECH_ID.toString());
            h.register(MECH_ID, MECH);
            MISSILE = EntityType.Builder.m_20704_(LexMissile40::new, MobCategory.MISC)
                    .m_20699_(0.5f, 0.5f).m_20719_()
                    .setTrackingRange(8).setUpdateInterval(1).setShouldReceiveVelocityUpdates(true)
                    .m_20712_(MISSILE_ID.toString());
            h.register(MISSILE_ID, MISSILE);
        });
        e.register(Registries.f_256913_, h -> {
            // The supplier reads MECH only when it is called, so the egg does not capture MECH at
            // construction, when it may still be null depending on registry order.
            EGG = new ForgeSpawnEggItem(() -> MECH, EGG_BASE, EGG_SPOTS, new Item.Properties());
            h.register(EGG_ID, EGG);
        });
        e.register(Registries.f_256840_, h -> {
            // Each sound is registered under the id read back from the event itself, which came
            // from its sound() call.
            for (SoundEvent s : SOUNDS) h.register(s.m_11660_(), s);
        });
    }

    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent e) {
        // Relies on register having set MECH before this event arrives.
        e.put(MECH, LexMech40.attributes().m_22265_());
    }

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent e) {
        // enqueueWork defers LexMechNet40.register until after the parallel setup work, running it
        // on the main thread.
        e.enqueueWork(LexMechNet40::register);
    }

    /** Places the mech egg after the last other spawn egg of this mod in the tab, or appends it. */
    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent e) {
        // Returns early for every other tab, and when EGG was never registered.
        if (e.getTab() != BriviLia.SUPERMAN_TAB.get() || EGG == null) return;
        ItemStack last = null;
        // Entries are visited in tab order and last is overwritten on each match, so it ends as
        // the final matching egg; for example, entries a_spawn_egg, sword, b_spawn_egg give last =
        // b_spawn_egg.
        for (var entry : e.getEntries()) {
            ItemStack s = entry.getKey();
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(s.m_41720_());
            // Only brivilia items whose path ends in _spawn_egg count; EGG_ID also ends that way,
            // hence the explicit != EGG test, which keeps an already listed mech egg from becoming
            // the anchor.
            if (id != null && "brivilia".equals(id.m_135827_())
                    && id.m_135815_().endsWith("_spawn_egg") && s.m_41720_() != EGG) last = s;
        }
        ItemStack mine = new ItemStack(EGG);
        // putAfter keeps the mech egg beside the mod's other spawn eggs; when none is found, it is
        // appended at the end of the tab.
        if (last != null) e.getEntries().putAfter(last, mine, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
        else e.m_246342_(mine);
    }
}
