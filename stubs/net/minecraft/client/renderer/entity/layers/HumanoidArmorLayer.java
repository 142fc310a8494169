// Stand-in for Minecraft's net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer, written for this mod from its callers; not the real class.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/**
 * Worn armour: for each armour slot holding an armour piece, the model the item's client extensions
 * give (Forge's getHumanoidArmorModel, the default inner/outer model otherwise), posed like the
 * wearer and drawn in the item's armour texture.
 */
public class HumanoidArmorLayer<T extends LivingEntity, M extends HumanoidModel<T>, A extends HumanoidModel<T>>
        extends RenderLayer<T, M> {
    private static final EquipmentSlot[] SLOTS = {EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET, EquipmentSlot.HEAD};
    private final A innerModel;
    private final A outerModel;

    public HumanoidArmorLayer(RenderLayerParent<T, M> parent, A innerModel, A outerModel) {
        super(parent);
        this.innerModel = innerModel;
        this.outerModel = outerModel;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T entity, float limbSwing, float limbSwingAmount,
                        float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        for (EquipmentSlot slot : SLOTS) {
            ItemStack stack = entity.m_6844_(slot);
            if (!(stack.m_41720_() instanceof ArmorItem armor) || armor.m_40402_() != slot) continue;
            A base = slot == EquipmentSlot.LEGS ? innerModel : outerModel;
            m_117386_().m_102872_(base);
            setPartVisibility(base, slot);
            HumanoidModel model = IClientItemExtensions.of(stack).getHumanoidArmorModel(entity, stack, slot, base);
            if (model != base) {
                m_117386_().m_102872_(model);
                setPartVisibility(model, slot);
            }
            // Colour is fixed at white and one pass is drawn, unlike Minecraft, which tints
            // dyeable armour with its colour, adds the overlay layer and draws the enchantment
            // glint for foil stacks.
            model.m_7695_(pose, buffers.m_6299_(RenderType.m_110458_(texture(entity, stack, armor, slot))), light,
                    OverlayTexture.f_118083_, 1.0f, 1.0f, 1.0f, 1.0f);
        }
    }

    private static void setPartVisibility(HumanoidModel<?> model, EquipmentSlot slot) {
        model.m_8009_(false);
        switch (slot) {
            case HEAD -> {
                model.f_102808_.f_104207_ = true;
                model.f_102809_.f_104207_ = true;
            }
            case CHEST -> {
                model.f_102810_.f_104207_ = true;
                model.f_102811_.f_104207_ = true;
                model.f_102812_.f_104207_ = true;
            }
            case LEGS -> {
                model.f_102810_.f_104207_ = true;
                model.f_102813_.f_104207_ = true;
                model.f_102814_.f_104207_ = true;
            }
            case FEET -> {
                model.f_102813_.f_104207_ = true;
                model.f_102814_.f_104207_ = true;
            }
            default -> { }
        }
    }

    private static ResourceLocation texture(LivingEntity entity, ItemStack stack, ArmorItem armor, EquipmentSlot slot) {
        String custom = armor.getArmorTexture(stack, entity, slot, null);
        if (custom != null) return new ResourceLocation(custom);
        ResourceLocation id = BuiltInRegistries.ITEM.m_7981_(armor);
        // The default path is built from the item's registry id, unlike Minecraft, which builds it
        // from the armour material's name.
        return new ResourceLocation(id.m_135827_(), "textures/models/armor/" + id.m_135815_() + "_layer_"
                + (slot == EquipmentSlot.LEGS ? 2 : 1) + ".png");
    }
}
