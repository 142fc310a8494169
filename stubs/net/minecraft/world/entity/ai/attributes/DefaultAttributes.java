// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.DefaultAttributes, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/**
 * The attribute supplier of each living entity type: mod types from Forge's
 * EntityAttributeCreationEvent ({@code ForgeHooks.getAttributesView()}), vanilla types from
 * {@link EntityType}.
 */
public final class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> VANILLA = new HashMap<>();
    private static AttributeSupplier living;

    private DefaultAttributes() {
    }

    public static void putVanilla(EntityType<?> type, AttributeSupplier supplier) {
        VANILLA.put(type, supplier);
    }

    /** hasSupplier: whether the type was given attributes (the living kinds). */
    public static boolean m_22301_(EntityType<?> type) {
        return net.minecraftforge.common.ForgeHooks.getAttributesView().containsKey(type) || VANILLA.containsKey(type);
    }

    /** The type's supplier; a type nobody gave one gets the plain living attributes. */
    public static AttributeSupplier get(EntityType<?> type) {
        AttributeSupplier s = net.minecraftforge.common.ForgeHooks.getAttributesView().get(type);
        if (s == null) s = VANILLA.get(type);
        if (s == null) {
            if (living == null) living = LivingEntity.createLivingAttributes().m_22265_();
            s = living;
        }
        return s;
    }
}
