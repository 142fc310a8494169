/*
 * Registers the soldier and robber entity types, their spawn eggs, two rifles, a pistol and 17
 * sound events on the mod bus. It then supplies attributes for both types, queues network channel
 * registration during common setup, and places the items in the Superman creative tab. Registered
 * objects sit in public static fields that stay null until the matching RegisterEvent pass fills
 * them, so code reading them must run after registration. Loading the class also calls
 * LexConfig40.register through a static initializer.
 */
package dev.brivilia.lex40;

import dev.brivilia.BriviLia;
import dev.brivilia.lex40.geo.LexGuns40;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

@Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class LexRegistry40 {
    private LexRegistry40() {}

    /**
     * The soldier's registry name and its faction id are the same value.
     */
    public static final ResourceLocation ID = LexFaction40.SOLDIER;

    // Soldier spawn egg colours: shared base, spots per weapon.
    public static final int EGG_BASE     = 0x1E2638;
    /**
     * Spot colours for the AK and M4 eggs; both eggs use EGG_BASE through the Egg constructor.
     */
    public static final int EGG_AK       = 0x3FB34F;
    public static final int EGG_M4       = 0x9AA3AD;
    /**
     * Null until the entity-type registration runs; eggs, attributes and spawning read it
     * afterwards.
     */
    public static EntityType<LexSoldier40> TYPE;
    public static Item EGG_AK_ITEM;
    public static Item EGG_M4_ITEM;

    // Robber entity and its spawn egg colours.
    public static final ResourceLocation ROBBER_ID = LexFaction40.ROBBER;
    public static final int EGG_ROBBER_BASE   = 0x2B2C31;
    public static final int EGG_ROBBER_SPOTS  = 0xB3262B;
    public static EntityType<Robber42> ROBBER_TYPE;
    public static Item EGG_ROBBER_ITEM;

    /**
     * Assigned during item registration and null before; creative wraps them in stacks.
     */
    public static Item AK47, M4A1, PISTOL;

    /** Single-stack pistol item with its tooltip. */
    public static final class Pistol extends Item {
        /**
         * Stacks to 1 and shows uncommon rarity, the same as the rifles.
         */
        Pistol() { super(new Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON)); }

        @Override public void m_7373_(ItemStack stack, @Nullable Level level,
                List<Component> tip, TooltipFlag flag) {
            // The pistol reuses the shared rifle tooltip key as its first line, then adds its own.
            tip.add(Component.m_237115_("item.brivilia.lexcorp_rifle.tooltip").m_130940_(ChatFormatting.GRAY));
            tip.add(Component.m_237115_("item.brivilia.lexcorp_pistol.tooltip").m_130940_(ChatFormatting.DARK_GREEN));
        }
    }

    /** Rifle item; weapon 0 is the AK-47, weapon 1 the M4A1. */
    public static final class Rifle extends Item {
        public final int weapon;
        Rifle(int weapon) { super(new Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON)); this.weapon = weapon; }

        @Override public void m_7373_(ItemStack stack, @Nullable Level level,
                List<Component> tip, TooltipFlag flag) {
            tip.add(Component.m_237115_("item.brivilia.lexcorp_rifle.tooltip").m_130940_(ChatFormatting.GRAY));
            // Only weapon 1 picks the M4A1 line; any other value, including 0, shows the AK-47
            // line.
            tip.add(Component.m_237115_(weapon == 1 ? "item.brivilia.lexcorp_m4a1.tooltip"
                    : "item.brivilia.lexcorp_ak47.tooltip").m_130940_(ChatFormatting.DARK_GREEN));
        }
    }

    /**
     * Soldier spawn egg that sets the pending weapon while the soldier is spawned,
     * restoring the previous value afterwards.
     */
    public static final class Egg extends ForgeSpawnEggItem {
        private final int weapon;
        Egg(int weapon, int spots) {
            // The supplier reads TYPE only when called, so building the egg does not capture a
            // null type if it runs before the entity type is assigned.
            super(() -> TYPE, EGG_BASE, spots, new Item.Properties());
            this.weapon = weapon;
        }

        /**
         * Each of the three spawn paths saves pendingWeapon, sets this egg's weapon and restores
         * the old value in finally. The weapon is therefore visible only during the parent call
         * and comes back even if spawning throws. For example, an AK egg (0) used while the value
         * is 1 makes it 0 during the spawn and 1 again after.
         */
        @Override public InteractionResult m_6225_(UseOnContext ctx) {
            int old = LexSoldier40.pendingWeapon;
            LexSoldier40.pendingWeapon = weapon;
            try { return super.m_6225_(ctx); } finally { LexSoldier40.pendingWeapon = old; }
        }

        /**
         * Covers use without a clicked block; it needs the same swap as the block path.
         */
        @Override public InteractionResultHolder<ItemStack> m_7203_(
                Level level, Player player, InteractionHand hand) {
            int old = LexSoldier40.pendingWeapon;
            LexSoldier40.pendingWeapon = weapon;
            try { return super.m_7203_(level, player, hand); } finally { LexSoldier40.pendingWeapon = old; }
        }

        /**
         * Covers the path that spawns from the egg onto an existing parent mob, again with the
         * swap.
         */
        @Override public Optional<Mob> m_43215_(Player player, Mob parent,
                EntityType<? extends Mob> type, ServerLevel level, Vec3 pos, ItemStack stack) {
            int old = LexSoldier40.pendingWeapon;
            LexSoldier40.pendingWeapon = weapon;
            try { return super.m_43215_(player, parent, type, level, pos, stack); }
            finally { LexSoldier40.pendingWeapon = old; }
        }
    }

    /**
     * Each field is filled by sound() during sound registration and is null before.
     */
    public static SoundEvent AK_FIRE, PISTOL_FIRE, PISTOL_FAR, PISTOL_SLIDE, HOLSTER, CLATTER, BODYFALL,
        M4_FIRE, AK_FAR, M4_FAR,
        RICOCHET, IMPACT, BODY, MAG_OUT, MAG_IN, BOLT, FLYBY;
    static {
        // Runs when the class is initialized, which is before any of its static event handlers can
        // run.
        LexConfig40.register();
    }

    private static SoundEvent sound(RegisterEvent.RegisterHelper<SoundEvent> h, String name) {
        // Ids take the form "brivilia:lexcorp.<name>", e.g. "brivilia:lexcorp.ak_fire".
        // Sound definitions in the assets must use these ids.
        ResourceLocation rl = new ResourceLocation("brivilia", "lexcorp." + name);
        SoundEvent e = SoundEvent.m_262824_(rl);
        h.register(rl, e);
        return e;
    }

    @SubscribeEvent
    public static void register(RegisterEvent e) {
        // Each lambda runs only for its own registry, so types, items and sounds fill their fields
        // in separate passes.
        e.register(Registries.f_256939_, h -> {
            // Both types share the same size and tracking settings; only the factory and the id
            // differ.
            TYPE = EntityType.Builder.<LexSoldier40>m_20704_(LexSoldier40::new, MobCategory.MONSTER)
                .m_20699_(0.6f, 1.8f).m_20702_(8).m_20717_(2)
                .m_20712_(ID.toString());
            h.register(ID, TYPE);
            ROBBER_TYPE = EntityType.Builder.<Robber42>m_20704_(Robber42::new, MobCategory.MONSTER)
                .m_20699_(0.6f, 1.8f).m_20702_(8).m_20717_(2)
                .m_20712_(ROBBER_ID.toString());
            h.register(ROBBER_ID, ROBBER_TYPE);
        });
        e.register(Registries.f_256913_, h -> {
            // Weapon 0 is the AK and 1 the M4, the same indices that Rifle uses.
            EGG_AK_ITEM = new Egg(0, EGG_AK);
            EGG_M4_ITEM = new Egg(1, EGG_M4);
            h.register(new ResourceLocation("brivilia", "lexcorp_soldier_ak_spawn_egg"), EGG_AK_ITEM);
            h.register(new ResourceLocation("brivilia", "lexcorp_soldier_m4_spawn_egg"), EGG_M4_ITEM);
            AK47 = new Rifle(0); M4A1 = new Rifle(1);
            // Rifle ids come from LexGuns40.IDS at indices 0 and 1, so that array must list the AK
            // before the M4, matching the weapon numbers.
            h.register(new ResourceLocation("brivilia", LexGuns40.IDS[0]), AK47);
            h.register(new ResourceLocation("brivilia", LexGuns40.IDS[1]), M4A1);
            PISTOL = new Pistol();
            h.register(new ResourceLocation("brivilia", "lexcorp_pistol"), PISTOL);
            // A plain spawn egg: robbers get no pendingWeapon swap.
            EGG_ROBBER_ITEM = new ForgeSpawnEggItem(() -> ROBBER_TYPE, EGG_ROBBER_BASE, EGG_ROBBER_SPOTS,
                new Item.Properties());
            h.register(new ResourceLocation("brivilia", "robber_spawn_egg"), EGG_ROBBER_ITEM);
        });
        e.register(Registries.f_256840_, h -> {
            AK_FIRE = sound(h, "ak_fire"); M4_FIRE = sound(h, "m4_fire");
            AK_FAR = sound(h, "ak_far"); M4_FAR = sound(h, "m4_far");
            RICOCHET = sound(h, "ricochet"); IMPACT = sound(h, "impact"); BODY = sound(h, "body");
            MAG_OUT = sound(h, "mag_out"); MAG_IN = sound(h, "mag_in");
            BOLT = sound(h, "bolt"); FLYBY = sound(h, "flyby");
            PISTOL_FIRE = sound(h, "pistol_fire"); PISTOL_FAR = sound(h, "pistol_far");
            PISTOL_SLIDE = sound(h, "pistol_slide"); HOLSTER = sound(h, "holster");
            CLATTER = sound(h, "clatter"); BODYFALL = sound(h, "bodyfall");
        });
    }
    @SubscribeEvent public static void attributes(EntityAttributeCreationEvent e) {
        // Both types must already be set by entity registration; each put builds its own supplier
        // from LexSoldier40.attributes.
        e.put(TYPE, LexSoldier40.attributes().m_22265_());
        // Robbers share the soldier attributes.
        e.put(ROBBER_TYPE, LexSoldier40.attributes().m_22265_());
    }
    /**
     * The work runs on the main thread after this event instead of inside it; register's own flag
     * makes a repeated call do nothing.
     */
    @SubscribeEvent public static void setup(FMLCommonSetupEvent e) { e.enqueueWork(LexNet40::register); }

    /**
     * Adds the eggs and guns to the Superman tab, after the clone egg when it is present.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void creative(BuildCreativeModeTabContentsEvent e) {
        // Low priority lets normal-priority handlers fill the tab first, so the clone egg can
        // already be among the entries.
        if (e.getTab() != BriviLia.SUPERMAN_TAB.get()) return;
        ItemStack ak = new ItemStack(EGG_AK_ITEM), m4 = new ItemStack(EGG_M4_ITEM);
        ItemStack rifleAk = new ItemStack(AK47), rifleM4 = new ItemStack(M4A1);
        ItemStack pistol = new ItemStack(PISTOL);
        ItemStack robber = new ItemStack(EGG_ROBBER_ITEM);
        Item cloneEgg = ForgeRegistries.ITEMS.getValue(new ResourceLocation("brivilia", "superman_clone_spawn_egg"));
        CreativeModeTab.TabVisibility vis = CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS;
        // No registered clone egg yields an empty stack, which sends the AK egg to the plain
        // append below.
        ItemStack after = cloneEgg == null ? ItemStack.f_41583_ : new ItemStack(cloneEgg);
        try {
            // The AK egg goes right after the clone egg when that egg is in the tab, otherwise at
            // the end. Each later item is placed after the one before, giving AK egg, M4 egg, AK
            // rifle, M4 rifle, pistol, robber egg.
            if (!after.m_41619_() && e.getEntries().contains(after)) e.getEntries().putAfter(after, ak, vis);
            else e.m_246267_(ak, vis);
            e.getEntries().putAfter(ak, m4, vis);
            e.getEntries().putAfter(m4, rifleAk, vis);
            e.getEntries().putAfter(rifleAk, rifleM4, vis);
            e.getEntries().putAfter(rifleM4, pistol, vis);
            e.getEntries().putAfter(pistol, robber, vis);
        } catch (RuntimeException ex) {
            // After a failed placement, items already placed stay where they are and only missing
            // ones are appended, so none is lost or doubled. For example, if placing the M4 rifle
            // throws, the AK egg, M4 egg and AK rifle stay put and the M4 rifle, pistol and robber
            // egg are appended.
            if (!e.getEntries().contains(ak)) e.m_246267_(ak, vis);
            if (!e.getEntries().contains(m4)) e.m_246267_(m4, vis);
            if (!e.getEntries().contains(rifleAk)) e.m_246267_(rifleAk, vis);
            if (!e.getEntries().contains(rifleM4)) e.m_246267_(rifleM4, vis);
            if (!e.getEntries().contains(pistol)) e.m_246267_(pistol, vis);
            if (!e.getEntries().contains(robber)) e.m_246267_(robber, vis);
        }
    }
}
