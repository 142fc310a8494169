// Part of the stand-in game, no host class: the entries of the game's own en_us language file
// (assets/minecraft/lang/en_us.json) for the vanilla keys the mod and the stand-in show.
package net.minecraft.network.chat.contents;

import java.util.HashMap;
import java.util.Map;

final class VanillaLanguage {
    private VanillaLanguage() {
    }

    /** Key -> en_us text, as the game ships them. */
    static Map<String, String> entries() {
        // A small subset of the game's file: any other vanilla key has no entry, so
        // TranslatableContents.text returns the bare key where the game shows English text.
        Map<String, String> m = new HashMap<>();
        // screens and widgets
        m.put("gui.done", "Done");
        m.put("gui.cancel", "Cancel");
        m.put("gui.back", "Back");
        m.put("gui.yes", "Yes");
        m.put("gui.no", "No");
        m.put("options.on", "ON");
        m.put("options.off", "OFF");
        m.put("options.generic_value", "%s: %s");
        m.put("chat_screen.title", "Chat screen");
        m.put("container.crafting", "Crafting");
        m.put("itemGroup.combat", "Combat");
        // the entity kinds the stand-in registers (EntityType, VanillaTypes)
        String[][] entities = {
                {"player", "Player"}, {"armor_stand", "Armor Stand"}, {"item", "Item"}, {"falling_block", "Falling Block"},
                {"experience_orb", "Experience Orb"}, {"zombie", "Zombie"}, {"drowned", "Drowned"},
                {"zombified_piglin", "Zombified Piglin"}, {"giant", "Giant"}, {"skeleton", "Skeleton"}, {"creeper", "Creeper"},
                {"spider", "Spider"}, {"cave_spider", "Cave Spider"}, {"enderman", "Enderman"}, {"endermite", "Endermite"},
                {"silverfish", "Silverfish"}, {"blaze", "Blaze"}, {"witch", "Witch"}, {"guardian", "Guardian"},
                {"elder_guardian", "Elder Guardian"}, {"vindicator", "Vindicator"}, {"ravager", "Ravager"}, {"zoglin", "Zoglin"},
                {"piglin", "Piglin"}, {"warden", "Warden"}, {"wither", "Wither"}, {"slime", "Slime"}, {"magma_cube", "Magma Cube"},
                {"phantom", "Phantom"}, {"shulker", "Shulker"}, {"ender_dragon", "Ender Dragon"}, {"hoglin", "Hoglin"},
                {"strider", "Strider"}, {"cow", "Cow"}, {"pig", "Pig"}, {"sheep", "Sheep"}, {"chicken", "Chicken"}, {"cat", "Cat"},
                {"ocelot", "Ocelot"}, {"fox", "Fox"}, {"wolf", "Wolf"}, {"panda", "Panda"}, {"polar_bear", "Polar Bear"},
                {"goat", "Goat"}, {"sniffer", "Sniffer"}, {"camel", "Camel"}, {"llama", "Llama"},
                {"skeleton_horse", "Skeleton Horse"}, {"zombie_horse", "Zombie Horse"}, {"iron_golem", "Iron Golem"},
                {"snow_golem", "Snow Golem"}, {"villager", "Villager"}};
        for (String[] e : entities) m.put("entity.minecraft." + e[0], e[1]);
        // death messages of the vanilla damage types (DamageTypes): "<msgId>" and "<msgId>.player"
        String[][] deaths = {
                {"player", "%1$s was slain by %2$s", null},
                {"mob", "%1$s was slain by %2$s", null},
                {"onFire", "%1$s burned to death", "%1$s was burned to a crisp whilst fighting %2$s"},
                {"outOfWorld", "%1$s fell out of the world", "%1$s didn't want to live in the same world as %2$s"},
                {"lightningBolt", "%1$s was struck by lightning", "%1$s was struck by lightning whilst fighting %2$s"},
                {"sonic_boom", "%1$s was obliterated by a sonically-charged shriek",
                        "%1$s was obliterated by a sonically-charged shriek whilst trying to escape %2$s"},
                {"lava", "%1$s tried to swim in lava", "%1$s tried to swim in lava to escape %2$s"},
                {"drown", "%1$s drowned", "%1$s drowned whilst trying to escape %2$s"},
                {"starve", "%1$s starved to death", "%1$s starved to death whilst fighting %2$s"},
                {"fall", "%1$s hit the ground too hard", "%1$s hit the ground too hard whilst trying to escape %2$s"},
                {"generic", "%1$s died", "%1$s died because of %2$s"},
                {"genericKill", "%1$s was killed", "%1$s was killed whilst fighting %2$s"},
                {"magic", "%1$s was killed by magic", "%1$s was killed by magic whilst trying to escape %2$s"},
                {"freeze", "%1$s froze to death", "%1$s was frozen to death by %2$s"},
                {"explosion", "%1$s blew up", "%1$s was blown up by %2$s"}};
        for (String[] d : deaths) {
            m.put("death.attack." + d[0], d[1]);
            // player and mob get no .player entry, as in the game, which has .item variants for
            // them instead; those are not listed here.
            if (d[2] != null) m.put("death.attack." + d[0] + ".player", d[2]);
        }
        return m;
    }
}
