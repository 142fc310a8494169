/*
 * Registers the housing chestplate under two ids as two separate Mk85HousingItem43 instances,
 * queues network setup for the common setup step, and adds both items to the mod's creative tab.
 * The remaining static helpers find a housing in an entity's chest slot and read or write the
 * DEPLOYED flag in that stack's tag, while toggle hands server requests to NanoSuit43. The public
 * long and int fields are plain counters shared by all calls and never reset here.
 */
package dev.brivilia.ironman43;

import dev.brivilia.BriviLia;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.registries.RegisterEvent;

@Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class IronMan43 {
    /** Registry id of the Mk.85 housing chestplate. */
    public static final ResourceLocation HOUSING_ID = new ResourceLocation("brivilia", "ironman_mk85_housing");
    /** Registry id of the Mk.50 housing; same item class as the Mk.85 one. */
    public static final ResourceLocation HOUSING_MK50_ID = new ResourceLocation("brivilia", "ironman_mk50_housing");

    /**
     * NBT keys in the housing's tag: DEPLOYED holds the flag and CHANGED the value stamped by
     * setDeployed.
     */
    public static final String DEPLOYED = "Mk85Deployed";
    public static final String CHANGED = "Mk85Changed";
    /**
     * Set only inside register's callback, so both stay null until the item registry event has
     * run; creative and isMk50 check for that.
     */
    public static Item HOUSING;
    public static Item HOUSING_MK50;
    public static long toggles;
    public static long toggleRequests;
    public static long toggleRejected;
    public static int creativeEntries;

    private IronMan43() {
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.f_256913_, helper -> {
            HOUSING = new Mk85HousingItem43();
            helper.register(HOUSING_ID, HOUSING);
            HOUSING_MK50 = new Mk85HousingItem43();  // separate instance, same behaviour
            helper.register(HOUSING_MK50_ID, HOUSING_MK50);
        });
    }

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        // IronManNet43.register ignores repeat calls, so queuing it here more than once registers
        // the Toggle message only once.
        event.enqueueWork(IronManNet43::register);
    }

    /** Adds both housings to the mod tab (and creative search), each only once. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        // Other tabs, or a build before the items exist, add nothing.
        if (event.getTab() != BriviLia.SUPERMAN_TAB.get() || HOUSING == null) {
            return;
        }
        ItemStack stack = new ItemStack(HOUSING);
        // A stack already present is skipped, so building the same tab again adds no duplicate;
        // creativeEntries counts only real additions.
        if (!event.getEntries().contains(stack)) {
            event.m_246267_(stack, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            creativeEntries++;
        }
        if (HOUSING_MK50 != null) {
            ItemStack mk50 = new ItemStack(HOUSING_MK50);
            if (!event.getEntries().contains(mk50)) {
                event.m_246267_(mk50, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
                creativeEntries++;
            }
        }
    }

    /** Whether the stack is the Mk.50 housing. */
    public static boolean isMk50(ItemStack stack) {
        return stack != null && !stack.m_41619_() && HOUSING_MK50 != null
                && stack.m_41720_() == HOUSING_MK50;
    }

    /**
     * Matches by class, so both the Mk.85 and Mk.50 instances count as a housing; isMk50 narrows
     * to one instance by identity.
     */
    public static boolean isHousing(ItemStack stack) {
        return stack != null && !stack.m_41619_() && stack.m_41720_() instanceof Mk85HousingItem43;
    }

    public static ItemStack housing(LivingEntity entity) {
        if (entity == null) {
            // Returns the shared ItemStack.f_41583_ instead of null, so callers such as
            // wearsHousing and setDeployed never need a null check.
            return ItemStack.f_41583_;
        }
        ItemStack chest = entity.m_6844_(EquipmentSlot.CHEST);
        return isHousing(chest) ? chest : ItemStack.f_41583_;
    }

    public static boolean wearsHousing(LivingEntity entity) {
        return !housing(entity).m_41619_();
    }

    public static boolean deployed(ItemStack stack) {
        // The flag is read only when the stack is a housing and passes the m_41782_ check; any
        // other stack reports false.
        return isHousing(stack) && stack.m_41782_()
                && stack.m_41783_().m_128471_(DEPLOYED);
    }

    public static boolean deployed(LivingEntity entity) {
        return deployed(housing(entity));
    }

    /** Writes the deployed flag and change time to the housing. Returns true iff the state changed. */
    public static boolean setDeployed(LivingEntity entity, boolean on) {
        ItemStack stack = housing(entity);
        // A missing housing, or a request equal to the current flag, leaves the tag untouched and
        // returns false, so toggles counts only real flips.
        if (stack.m_41619_() || deployed(stack) == on) {
            return false;
        }
        CompoundTag tag = stack.m_41784_();
        tag.m_128379_(DEPLOYED, on);
        tag.m_128356_(CHANGED, entity.m_9236_().m_46467_());
        toggles++;
        return true;
    }

    /** Server entry for the core toggle; delegates to NanoSuit43 and counts the outcome. */
    public static boolean toggle(ServerPlayer player) {
        // toggleRequests counts every call and toggleRejected those NanoSuit43.toggle refused;
        // their difference is the number accepted.
        toggleRequests++;
        boolean done = NanoSuit43.toggle(player, false);
        if (!done) {
            toggleRejected++;
        }
        return done;
    }

    public static boolean qaSetDeployed(ServerPlayer player, boolean on) {
        return NanoSuit43.set(player, on, true);
    }
}
