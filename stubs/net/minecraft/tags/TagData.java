// Part of the stand-in game, no host class: tag contents, read from data/<ns>/tags/<registry>/*.json on the
// classpath beside the vanilla tags the mod names (plain sets). An absent tag is empty.
package net.minecraft.tags;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ClasspathPack;

public final class TagData {
    /**
     * Vanilla tag contents come from these fixed sets, not from the game's own tag files as in
     * Minecraft, so a vanilla tag not listed here holds only what the classpath files give it.
     */
    private static final Map<String, Set<String>> VANILLA = Map.ofEntries(
            Map.entry("block|minecraft:ice", Set.of("ice", "packed_ice", "blue_ice", "frosted_ice")),
            Map.entry("block|minecraft:snow", Set.of("snow", "snow_block", "powder_snow")),
            Map.entry("block|minecraft:leaves", Set.of("oak_leaves", "spruce_leaves", "birch_leaves", "jungle_leaves",
                    "acacia_leaves", "dark_oak_leaves", "mangrove_leaves", "cherry_leaves", "azalea_leaves",
                    "flowering_azalea_leaves")),
            Map.entry("block|minecraft:fences", Set.of("oak_fence", "spruce_fence", "birch_fence", "jungle_fence",
                    "acacia_fence", "dark_oak_fence", "mangrove_fence", "cherry_fence", "crimson_fence",
                    "warped_fence", "nether_brick_fence")),
            Map.entry("block|minecraft:walls", Set.of("cobblestone_wall", "mossy_cobblestone_wall", "stone_brick_wall",
                    "brick_wall", "sandstone_wall", "andesite_wall", "diorite_wall", "granite_wall", "deepslate_brick_wall")),
            Map.entry("block|minecraft:flowers", Set.of("dandelion", "poppy", "blue_orchid", "allium", "azure_bluet",
                    "red_tulip", "orange_tulip", "white_tulip", "pink_tulip", "oxeye_daisy", "cornflower",
                    "lily_of_the_valley", "wither_rose", "sunflower", "lilac", "rose_bush", "peony")),
            Map.entry("block|minecraft:saplings", Set.of("oak_sapling", "spruce_sapling", "birch_sapling",
                    "jungle_sapling", "acacia_sapling", "dark_oak_sapling", "cherry_sapling", "azalea",
                    "flowering_azalea", "mangrove_propagule")),
            Map.entry("block|minecraft:crops", Set.of("wheat", "carrots", "potatoes", "beetroots", "melon_stem",
                    "pumpkin_stem", "torchflower_crop", "pitcher_crop")),
            Map.entry("block|minecraft:wither_immune", Set.of("barrier", "bedrock", "end_portal", "end_portal_frame",
                    "end_gateway", "command_block", "repeating_command_block", "chain_command_block",
                    "structure_block", "jigsaw", "moving_piston", "light", "reinforced_deepslate")),
            Map.entry("block|minecraft:dirt", Set.of("dirt", "grass_block", "podzol", "coarse_dirt", "mycelium",
                    "rooted_dirt", "moss_block", "mud", "muddy_mangrove_roots")),
            Map.entry("fluid|minecraft:water", Set.of("water", "flowing_water")),
            Map.entry("fluid|minecraft:lava", Set.of("lava", "flowing_lava")),
            Map.entry("entity_type|forge:bosses", Set.of("ender_dragon", "wither")),
            Map.entry("damage_type|minecraft:is_fire", Set.of("in_fire", "on_fire", "lava", "hot_floor",
                    "unattributed_fireball", "fireball")),
            Map.entry("damage_type|minecraft:is_explosion", Set.of("fireworks", "explosion", "player_explosion",
                    "bad_respawn_point")),
            Map.entry("damage_type|minecraft:is_projectile", Set.of("arrow", "trident", "mob_projectile",
                    "unattributed_fireball", "fireball", "wither_skull", "thrown")),
            Map.entry("damage_type|minecraft:bypasses_armor", Set.of("on_fire", "in_wall", "cramming", "drown",
                    "fly_into_wall", "generic", "wither", "dragon_breath", "starve", "fall", "freeze", "stalagmite",
                    "magic", "indirect_magic", "out_of_world", "generic_kill", "sonic_boom", "outside_border")),
            Map.entry("damage_type|minecraft:bypasses_invulnerability", Set.of("out_of_world", "generic_kill")),
            Map.entry("damage_type|minecraft:bypasses_effects", Set.of("starve")),
            Map.entry("damage_type|minecraft:bypasses_resistance", Set.of("out_of_world", "generic_kill")),
            Map.entry("damage_type|minecraft:bypasses_enchantments", Set.of("sonic_boom")));

    /**
     * Each registry-and-tag pair is built once and kept for the whole run, unlike Minecraft, which
     * rebuilds tags on every data reload, so later changes to the files are not seen.
     */
    private static final Map<String, Set<ResourceLocation>> CACHE = new ConcurrentHashMap<>();

    private TagData() {
    }

    /** Whether the entry with the given id is in the tag. */
    public static boolean contains(TagKey<?> tag, ResourceLocation id) {
        return id != null && contents(tag.f_203867_().m_135782_().m_135815_(), tag.f_203868_()).contains(id);
    }

    /** The ids in a tag of the named registry ("block", "item", "entity_type", "damage_type", ...). */
    public static Set<ResourceLocation> contents(String registry, ResourceLocation tag) {
        String key = registry + "|" + tag;
        Set<ResourceLocation> done = CACHE.get(key);
        if (done != null) return done;
        Set<ResourceLocation> out = new LinkedHashSet<>();
        collect(registry, tag, out, new HashSet<>());
        CACHE.put(key, out);
        return out;
    }

    private static void collect(String registry, ResourceLocation tag, Set<ResourceLocation> out, Set<ResourceLocation> seen) {
        if (!seen.add(tag)) return;
        for (String id : VANILLA.getOrDefault(registry + "|" + tag, Set.of())) out.add(new ResourceLocation("minecraft", id));
        String path = "data/" + tag.m_135827_() + "/tags/" + folder(registry) + "/" + tag.m_135815_() + ".json";
        for (URL url : ClasspathPack.all(path)) {
            JsonObject json;
            try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                json = JsonParser.parseReader(r).getAsJsonObject();
            } catch (Exception e) {
                throw new IllegalStateException("bad tag file " + url, e);
            }
            if (json.has("replace") && json.get("replace").getAsBoolean()) out.clear();
            JsonArray values = json.has("values") ? json.getAsJsonArray("values") : new JsonArray();
            for (JsonElement v : values) {
                // An object entry is read only for its "id". "required" is ignored and no id is
                // checked against its registry, whereas Minecraft drops a missing optional entry
                // and does not load a tag that has a missing required one.
                String s = v.isJsonObject() ? v.getAsJsonObject().get("id").getAsString() : v.getAsString();
                if (s.startsWith("#")) collect(registry, new ResourceLocation(s.substring(1)), out, seen);
                else out.add(new ResourceLocation(s));
            }
        }
    }

    /** The folder of a registry's tags under data/<ns>/tags/. */
    private static String folder(String registry) {
        return switch (registry) {
            case "block", "item", "entity_type", "fluid", "game_event" -> registry + "s";
            default -> registry;
        };
    }
}
