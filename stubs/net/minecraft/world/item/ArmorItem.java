// Stand-in for Minecraft's net.minecraft.world.item.ArmorItem, written for this mod from its callers; not the real class.
package net.minecraft.world.item;

import java.util.UUID;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** A piece of armour: worn in its type's slot, giving the material's defence, toughness and knockback resistance. */
public class ArmorItem extends Item {
    private final ArmorMaterial material;
    private final Type type;

    public ArmorItem(ArmorMaterial material, Type type, Properties properties) {
        // Minecraft gives armour its material's durability for the type here; this stub only asks
        // for a stack size of one, which its Properties ignores.
        super(properties.m_41487_(1));
        this.material = material;
        this.type = type;
    }

    public Type m_266204_() {
        return type;
    }

    public EquipmentSlot m_40402_() {
        return type.slot;
    }

    @Override
    public Multimap<Attribute, AttributeModifier> defaultModifiers(EquipmentSlot slot) {
        if (slot != type.slot) return ImmutableMultimap.of();
        UUID id = type.modifierId;
        ImmutableMultimap.Builder<Attribute, AttributeModifier> b = ImmutableMultimap.builder();
        b.put(Attributes.f_22284_, new AttributeModifier(id, "Armor modifier", material.defense(type), AttributeModifier.Operation.ADDITION));
        b.put(Attributes.f_22285_, new AttributeModifier(id, "Armor toughness", material.toughness(), AttributeModifier.Operation.ADDITION));
        if (material.knockbackResistance() > 0) {
            b.put(Attributes.f_22278_, new AttributeModifier(id, "Armor knockback resistance", material.knockbackResistance(),
                    AttributeModifier.Operation.ADDITION));
        }
        return b.build();
    }

    public enum Type {
        HELMET(EquipmentSlot.HEAD), CHESTPLATE(EquipmentSlot.CHEST), LEGGINGS(EquipmentSlot.LEGS), BOOTS(EquipmentSlot.FEET);

        private final EquipmentSlot slot;
        private final UUID modifierId;

        Type(EquipmentSlot slot) {
            this.slot = slot;
            // Each id is hashed from the type's name, unlike Minecraft, which uses a fixed,
            // hard-coded UUID for each armour type.
            this.modifierId = UUID.nameUUIDFromBytes(("armor." + name()).getBytes());
        }
    }
}
