// Stand-in for Minecraft's net.minecraft.commands.arguments.selector.EntitySelector, written for this mod from its callers; not the real class.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * A parsed selector: @s (the source), @p (nearest player), @r (a random player), @a (all players),
 * @e (all entities) with options limit, sort (nearest, furthest, random, arbitrary), type (id, or !id)
 * and distance (a, ..b, a.., a..b); or a player name; or an entity UUID.
 */
public class EntitySelector {
    private final String kind;
    private final String name;
    private final UUID uuid;
    private int limit = Integer.MAX_VALUE;
    private String sort = "arbitrary";
    private final List<Predicate<Entity>> filters = new ArrayList<>();
    private double minDistance = -1;
    private double maxDistance = -1;

    private EntitySelector(String kind, String name, UUID uuid) {
        this.kind = kind;
        this.name = name;
        this.uuid = uuid;
    }

    public static EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead()) throw CommandSyntaxException.create("Missing selector type", reader);
            char k = reader.read();
            EntitySelector s = new EntitySelector(String.valueOf(k), null, null);
            switch (k) {
                case 's' -> s.limit = 1;
                case 'p' -> { s.limit = 1; s.sort = "nearest"; }
                case 'r' -> { s.limit = 1; s.sort = "random"; }
                case 'a', 'e' -> { }
                default -> {
                    reader.setCursor(reader.getCursor() - 2);
                    throw CommandSyntaxException.create("Unknown selector type '@" + k + "'", reader);
                }
            }
            if (reader.canRead() && reader.peek() == '[') s.options(reader);
            return s;
        }
        int start = reader.getCursor();
        String word = reader.readUnquotedString();
        if (word.isEmpty()) throw CommandSyntaxException.create("Invalid name or UUID", reader);
        try {
            EntitySelector s = new EntitySelector("uuid", null, UUID.fromString(word));
            s.limit = 1;
            return s;
        } catch (IllegalArgumentException notUuid) {
            if (word.length() > 16) {
                reader.setCursor(start);
                throw CommandSyntaxException.create("Invalid name or UUID", reader);
            }
            EntitySelector s = new EntitySelector("name", word, null);
            s.limit = 1;
            return s;
        }
    }

    private void options(StringReader reader) throws CommandSyntaxException {
        reader.skip();
        while (reader.canRead() && reader.peek() != ']') {
            int start = reader.getCursor();
            String key = readUntil(reader, '=');
            if (!reader.canRead()) throw CommandSyntaxException.create("Expected value for option '" + key + "'", reader);
            reader.skip();
            String value = readUntil(reader, ',');
            switch (key) {
                case "limit" -> {
                    try {
                        limit = Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        reader.setCursor(start);
                        throw CommandSyntaxException.create("Invalid integer '" + value + "'", reader);
                    }
                    if (limit < 1) {
                        reader.setCursor(start);
                        throw CommandSyntaxException.create("Limit must be at least 1", reader);
                    }
                }
                case "sort" -> {
                    if (!List.of("nearest", "furthest", "random", "arbitrary").contains(value)) {
                        reader.setCursor(start);
                        throw CommandSyntaxException.create("Invalid or unknown sort type '" + value + "'", reader);
                    }
                    sort = value;
                }
                case "type" -> {
                    boolean not = value.startsWith("!");
                    ResourceLocation id = new ResourceLocation(not ? value.substring(1) : value);
                    if (!BuiltInRegistries.ENTITY_TYPE.m_6566_().contains(id)) {
                        reader.setCursor(start);
                        throw CommandSyntaxException.create("Unknown entity type '" + id + "'", reader);
                    }
                    filters.add(e -> id.equals(BuiltInRegistries.ENTITY_TYPE.m_7981_(e.m_6095_())) != not);
                }
                case "distance" -> {
                    int dots = value.indexOf("..");
                    try {
                        if (dots < 0) {
                            minDistance = maxDistance = Double.parseDouble(value);
                        } else {
                            if (dots > 0) minDistance = Double.parseDouble(value.substring(0, dots));
                            if (dots + 2 < value.length()) maxDistance = Double.parseDouble(value.substring(dots + 2));
                        }
                    } catch (NumberFormatException e) {
                        reader.setCursor(start);
                        throw CommandSyntaxException.create("Invalid range '" + value + "'", reader);
                    }
                }
                // Any key other than limit, sort, type and distance ends the parse with an error.
                // Options the game accepts, such as tag, name, x or gamemode, are rejected here.
                default -> {
                    reader.setCursor(start);
                    throw CommandSyntaxException.create("Unknown option '" + key + "'", reader);
                }
            }
            if (reader.canRead() && reader.peek() == ',') reader.skip();
        }
        if (!reader.canRead()) throw CommandSyntaxException.create("Expected end of options", reader);
        reader.skip();
    }

    private static String readUntil(StringReader reader, char end) {
        StringBuilder b = new StringBuilder();
        while (reader.canRead() && reader.peek() != end && reader.peek() != ']') b.append(reader.read());
        return b.toString().trim();
    }

    /** How many entities this selector can give at most. */
    public int maxResults() {
        return limit;
    }

    /** findEntities: every matching entity, sorted, at most limit. */
    public List<Entity> findEntities(CommandSourceStack source) {
        Vec3 from = source.m_81371_();
        List<Entity> found = new ArrayList<>();
        switch (kind) {
            case "s" -> {
                if (source.m_81373_() != null) found.add(source.m_81373_());
            }
            // Only the source's level is searched. The game looks a UUID up in every loaded level.
            case "uuid" -> {
                Entity e = source.m_81372_().m_8791_(uuid);
                if (e != null) found.add(e);
            }
            case "name" -> {
                for (ServerPlayer p : source.m_81377_().m_6846_().m_11314_()) {
                    if (p.m_36316_().getName().equalsIgnoreCase(name)) found.add(p);
                }
            }
            // Only entities in the source's level are listed. The game's @e, with no distance or
            // position option, searches every level.
            case "e" -> {
                for (Entity e : source.m_81372_().m_8583_()) if (e.m_6084_()) found.add(e);
            }
            // Players come only from the source's level here. The game's @a, with no distance or
            // position option, takes players from every level.
            default -> found.addAll(source.m_81372_().m_6907_());
        }
        found.removeIf(e -> !filters.stream().allMatch(f -> f.test(e)));
        found.removeIf(e -> {
            double d = Math.sqrt(e.m_20238_(from));
            return minDistance >= 0 && d < minDistance || maxDistance >= 0 && d > maxDistance;
        });
        switch (sort) {
            case "nearest" -> found.sort(Comparator.comparingDouble(e -> e.m_20238_(from)));
            case "furthest" -> found.sort(Comparator.comparingDouble((Entity e) -> e.m_20238_(from)).reversed());
            case "random" -> Collections.shuffle(found, new Random(source.m_81372_().m_213780_().m_188505_()));
            default -> { }
        }
        return found.size() > limit ? new ArrayList<>(found.subList(0, limit)) : found;
    }

    /** findSingleEntity. */
    public Entity m_121139_(CommandSourceStack source) throws CommandSyntaxException {
        List<Entity> found = findEntities(source);
        if (found.isEmpty()) throw new CommandSyntaxException("No entity was found");
        if (found.size() > 1) throw new CommandSyntaxException("Only one entity is allowed, but the provided selector allows more than one");
        return found.get(0);
    }

    @Override
    public String toString() {
        return "EntitySelector[" + kind + (name != null ? " " + name : "") + (uuid != null ? " " + uuid : "") + "]";
    }
}
