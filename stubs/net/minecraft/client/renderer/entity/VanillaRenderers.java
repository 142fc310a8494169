// Part of the stand-in game, no host class: a plain renderer for each vanilla entity kind the stand-in
// registers (the game's own EntityRenderers table), so every entity has one and the layers mods add in
// EntityRenderersEvent.AddLayers run on vanilla kinds too.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.model.ArmorStandArmorModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.IllagerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;

final class VanillaRenderers {
    /** Kinds drawn with a humanoid model (zombie-, skeleton-, piglin-, enderman-shaped). */
    private static final Set<String> HUMANOID = Set.of("zombie", "drowned", "giant", "skeleton", "zombified_piglin",
            "piglin", "enderman");
    /** Humanoid kinds that show worn armour (vanilla's HumanoidMobRenderer subclasses and the armour stand). */
    private static final Set<String> ARMOURED = Set.of("zombie", "drowned", "giant", "skeleton", "zombified_piglin",
            "piglin", "armor_stand");
    private static final Set<String> ILLAGER = Set.of("vindicator");
    /** Texture paths that are not textures/entity/<id>.png. */
    private static final Map<String, String> TEXTURES = Map.ofEntries(
            Map.entry("zombie", "zombie/zombie"), Map.entry("drowned", "zombie/drowned"),
            Map.entry("giant", "zombie/zombie"), Map.entry("skeleton", "skeleton/skeleton"),
            Map.entry("zombified_piglin", "piglin/zombified_piglin"), Map.entry("piglin", "piglin/piglin"),
            Map.entry("enderman", "enderman/enderman"), Map.entry("armor_stand", "armorstand/wood"),
            Map.entry("vindicator", "illager/vindicator"), Map.entry("villager", "villager/villager"),
            Map.entry("cow", "cow/cow"), Map.entry("pig", "pig/pig"), Map.entry("sheep", "sheep/sheep"),
            Map.entry("creeper", "creeper/creeper"), Map.entry("spider", "spider/spider"),
            Map.entry("cave_spider", "spider/cave_spider"), Map.entry("slime", "slime/slime"),
            Map.entry("magma_cube", "slime/magmacube"), Map.entry("wolf", "wolf/wolf"), Map.entry("cat", "cat/tabby"),
            Map.entry("ocelot", "cat/ocelot"), Map.entry("fox", "fox/fox"), Map.entry("panda", "panda/panda"),
            Map.entry("polar_bear", "bear/polarbear"), Map.entry("goat", "goat/goat"),
            Map.entry("sniffer", "sniffer/sniffer"), Map.entry("camel", "camel/camel"),
            Map.entry("llama", "llama/creamy"), Map.entry("skeleton_horse", "horse/horse_skeleton"),
            Map.entry("zombie_horse", "horse/horse_zombie"), Map.entry("iron_golem", "iron_golem/iron_golem"),
            Map.entry("snow_golem", "snow_golem"), Map.entry("strider", "strider/strider"),
            Map.entry("hoglin", "hoglin/hoglin"), Map.entry("zoglin", "hoglin/zoglin"),
            Map.entry("guardian", "guardian"), Map.entry("elder_guardian", "guardian_elder"),
            Map.entry("shulker", "shulker/shulker"), Map.entry("ender_dragon", "enderdragon/dragon"),
            Map.entry("wither", "wither/wither"), Map.entry("warden", "warden/warden"));

    private VanillaRenderers() {
    }

    /**
     * Adds a renderer for each registered vanilla entity type that has none yet (the player is drawn by
     * the player renderers): living kinds (those with default attributes) a mob renderer with a plain
     * model, the others a plain entity renderer.
     */
    static void addMissing(Map<EntityType<?>, EntityRenderer<?>> renderers, EntityRendererProvider.Context context) {
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.m_7981_(type);
            if (id == null || !"minecraft".equals(id.m_135827_()) || type == EntityType.f_20532_ || renderers.containsKey(type)) {
                continue;
            }
            renderers.put(type, create(type, id.m_135815_(), context));
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static EntityRenderer<?> create(EntityType<?> type, String id, EntityRendererProvider.Context context) {
        ResourceLocation texture = new ResourceLocation("minecraft", id.equals("item") || id.equals("falling_block")
                ? "textures/atlas/blocks.png" : "textures/entity/" + TEXTURES.getOrDefault(id, id) + ".png");
        if (!DefaultAttributes.m_22301_(type)) {
            // Non-living kinds get a renderer that draws nothing. The game has its own renderers
            // that draw item entities, arrows, falling blocks and the like.
            return new Plain<>(context, texture);
        }
        float shadow = Math.min(type.dimensions().f_20377_ * 0.5F, 4.0F);
        EntityModel<?> model;
        if (id.equals("armor_stand")) {
            // The armour stand is drawn as a humanoid figure. The game's ArmorStandRenderer uses
            // ArmorStandModel, which has the stand's own base-and-stick shape.
            model = new ArmorStandArmorModel(humanoid(0.0F, 64));
        } else if (HUMANOID.contains(id)) {
            // The enderman shares the plain 64 by 64 humanoid mesh here. The game's EndermanModel
            // has long thin limbs on a 64 by 32 texture.
            model = new HumanoidModel<>(humanoid(0.0F, 64));
        } else if (ILLAGER.contains(id)) {
            model = new IllagerModel<>(illager());
        } else {
            // Every other living kind is a single box the size of its hitbox. The game gives each
            // kind its own shaped model, such as the cow, spider or slime.
            model = new BoxModel<>(box(type.dimensions()));
        }
        Living r = new Living(context, model, shadow, texture, id.equals("giant") ? 6.0F : 1.0F);
        if (ARMOURED.contains(id)) {
            r.m_115326_(new HumanoidArmorLayer(r, new HumanoidModel<>(humanoid(0.5F, 32)), new HumanoidModel<>(humanoid(1.0F, 32))));
        }
        return r;
    }

    private static ModelPart humanoid(float grow, int texHeight) {
        return LayerDefinition.m_171565_(HumanoidModel.m_170681_(new CubeDeformation(grow), 0.0F), 64, texHeight).m_171564_();
    }

    /** The illager mesh: head, body, crossed arms, legs and the two free arms, as vanilla's IllagerModel. */
    private static ModelPart illager() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-4, -10, -4, 8, 10, 8), PartPose.f_171404_);
        root.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(16, 20).m_171481_(-4, 0, -3, 8, 12, 6), PartPose.f_171404_);
        root.m_171599_("arms", CubeListBuilder.m_171558_().m_171514_(44, 22).m_171481_(-8, -2, -2, 4, 8, 4)
                .m_171514_(40, 38).m_171481_(-4, 2, -2, 8, 4, 4), PartPose.m_171423_(0, 3, -1, -0.75F, 0, 0));
        root.m_171599_("right_leg", CubeListBuilder.m_171558_().m_171514_(0, 22).m_171481_(-2, 0, -2, 4, 12, 4), PartPose.m_171419_(-2, 12, 0));
        root.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(0, 22).m_171481_(-2, 0, -2, 4, 12, 4), PartPose.m_171419_(2, 12, 0));
        root.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(40, 46).m_171481_(-3, -2, -2, 4, 12, 4), PartPose.m_171419_(-5, 2, 0));
        root.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171514_(40, 46).m_171481_(-1, -2, -2, 4, 12, 4), PartPose.m_171419_(5, 2, 0));
        return LayerDefinition.m_171565_(mesh, 64, 64).m_171564_();
    }

    /** One body box of the kind's size, standing on the ground (model units: 16 a block, ground at y 24). */
    private static ModelPart box(EntityDimensions size) {
        float w = size.f_20377_ * 16.0F, h = size.f_20378_ * 16.0F;
        MeshDefinition mesh = new MeshDefinition();
        mesh.m_171576_().m_171599_("body", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-w / 2, 24 - h, -w / 2, w, h, w),
                PartPose.f_171404_);
        return LayerDefinition.m_171565_(mesh, 64, 64).m_171564_();
    }

    /** The plain model of a non-humanoid kind: its part tree drawn from the root. */
    static final class BoxModel<T extends Entity> extends HierarchicalModel<T> {
        private final ModelPart root;

        BoxModel(ModelPart root) {
            this.root = root;
        }

        @Override
        public ModelPart m_142109_() {
            return root;
        }

        @Override
        public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        }
    }

    /** A living kind: the mobs and the armour stand. */
    static class Living<T extends LivingEntity, M extends EntityModel<T>> extends LivingEntityRenderer<T, M> {
        private final ResourceLocation texture;
        private final float scale;

        Living(EntityRendererProvider.Context context, M model, float shadow, ResourceLocation texture, float scale) {
            super(context, model, shadow);
            this.texture = texture;
            this.scale = scale;
        }

        @Override
        public ResourceLocation m_5478_(T entity) {
            return texture;
        }

        @Override
        protected void m_7546_(T entity, PoseStack pose, float partialTick) {
            if (scale != 1.0F) pose.m_85841_(scale, scale, scale);
        }
    }

    /** A non-living kind: nothing but what the base renderer does (the name tag question). */
    static final class Plain<T extends Entity> extends EntityRenderer<T> {
        private final ResourceLocation texture;

        Plain(EntityRendererProvider.Context context, ResourceLocation texture) {
            super(context);
            this.texture = texture;
        }

        @Override
        public ResourceLocation m_5478_(T entity) {
            return texture;
        }
    }
}
