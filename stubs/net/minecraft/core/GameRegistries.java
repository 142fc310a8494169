// Part of the stand-in game, no host class: the one RegistryAccess of the game (server and client share it):
// the built-in registries plus the data-driven damage types.
package net.minecraft.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ClasspathPack;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;

public final class GameRegistries implements RegistryAccess {
    private static volatile GameRegistries instance;

    /** Vanilla message ids that are not the camel-cased path. */
    private static final Map<String, String> MSG_IDS = Map.of(
            "player_attack", "player", "mob_attack", "mob", "mob_attack_no_aggro", "mob",
            "mob_projectile", "mob", "player_explosion", "explosion.player", "sonic_boom", "sonic_boom");

    private final MappedRegistry<DamageType> damageTypes = new MappedRegistry<>(Registries.f_268580_);

    private GameRegistries() {
        // Vanilla damage types: every key DamageTypes declares.
        for (Field f : DamageTypes.class.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) || f.getType() != ResourceKey.class) continue;
            try {
                f.setAccessible(true);
                @SuppressWarnings("unchecked")
                ResourceKey<DamageType> key = (ResourceKey<DamageType>) f.get(null);
                String path = key.m_135782_().m_135815_();
                // Every vanilla type gets a fixed exhaustion of 0.1 here, whereas Minecraft's own
                // damage type definitions give some types, such as starve, 0.0.
                damageTypes.register(key, new DamageType(MSG_IDS.getOrDefault(path, camel(path)), 0.1F));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        // Data-driven damage types from data/<ns>/damage_type/*.json (the mod's replace vanilla ones of the same id).
        for (String path : ClasspathPack.list("data/", ".json")) {
            String[] parts = path.split("/", 4);
            if (parts.length != 4 || !parts[2].equals("damage_type")) continue;
            ResourceLocation id = new ResourceLocation(parts[1], parts[3].substring(0, parts[3].length() - 5));
            try (InputStream in = ClasspathPack.open(path); Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(r).getAsJsonObject();
                // Only message_id and exhaustion are read, and a missing exhaustion becomes 0.0;
                // Minecraft's damage type codec requires exhaustion and also reads scaling,
                // effects and death message type.
                damageTypes.register(ResourceKey.m_135785_(Registries.f_268580_, id),
                        new DamageType(json.get("message_id").getAsString(),
                                json.has("exhaustion") ? json.get("exhaustion").getAsFloat() : 0.0F));
            } catch (Exception e) {
                throw new IllegalStateException("bad damage type file " + path, e);
            }
        }
    }

    private static String camel(String path) {
        StringBuilder b = new StringBuilder();
        boolean up = false;
        for (char c : path.toCharArray()) {
            if (c == '_') {
                up = true;
            } else {
                b.append(up ? Character.toUpperCase(c) : c);
                up = false;
            }
        }
        return b.toString();
    }

    /** The game's registry access. */
    public static GameRegistries get() {
        GameRegistries g = instance;
        if (g == null) {
            synchronized (GameRegistries.class) {
                if (instance == null) instance = new GameRegistries();
                g = instance;
            }
        }
        return g;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E> Optional<Registry<E>> m_6632_(ResourceKey<? extends Registry<? extends E>> key) {
        if (key.equals(Registries.f_268580_)) return Optional.of((Registry<E>) (Registry<?>) damageTypes);
        return Optional.ofNullable((Registry<E>) BuiltInRegistries.byKey((ResourceKey) key));
    }
}
