// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener, written for this mod from its callers; not the real class.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.GameLog;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * The client's end of the connection. What the server's packets would carry is taken straight from the
 * server's level once per client tick ({@link #receive}): every server entity gets a client twin of the
 * same class and id, with its position, rotation, motion, attributes, health, hurt events, synched data,
 * equipment and effects
 * (the server's player starts tracking it: PlayerEvent.StartTracking).
 * The own player moves itself: {@link #receiveOwn} gives it what the server changed (before its tick),
 * {@link #sendPosition} hands the result to the server player as the movement packets would.
 */
public class ClientPacketListener {
    private final Minecraft minecraft;
    private final Connection connection = new Connection();
    private Level serverLevel;
    private ServerPlayer serverPlayer;

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Joins the client to the server's level as the given server player. */
    public void join(Level serverLevel, ServerPlayer serverPlayer) {
        this.serverLevel = serverLevel;
        this.serverPlayer = serverPlayer;
    }

    public ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    /** getConnection */
    public Connection m_104910_() {
        return connection;
    }

    /** send: the server handles the packet. */
    @SuppressWarnings("unchecked")
    public void m_104955_(Packet<?> packet) {
        if (serverPlayer == null) return;
        ((Packet<ServerGamePacketListener>) packet).m_5797_(serverPlayer.f_8906_);
    }

    /**
     * handleSystemChat: a message from the server (chat, or the action bar when overlay);
     * ClientChatReceivedEvent.System may change or cancel it.
     */
    public void systemChat(Component message, boolean overlay) {
        ClientChatReceivedEvent.System event = new ClientChatReceivedEvent.System(message, overlay);
        if (MinecraftForge.EVENT_BUS.post(event) || event.getMessage() == null) return;
        if (overlay) minecraft.f_91065_.m_93063_(event.getMessage(), false);
        else minecraft.f_91065_.m_93076_().addMessage(event.getMessage());
    }

    /** The client's view of the server's entities, brought up to date (after a server tick). */
    public void receive() {
        ClientLevel level = minecraft.f_91073_;
        LocalPlayer player = minecraft.f_91074_;
        if (level == null || serverLevel == null) return;
        Map<Integer, Entity> live = new HashMap<>();
        for (Entity e : serverLevel.entityList()) live.put(e.m_19879_(), e);

        for (Entity twin : new ArrayList<>(level.entityList())) {
            if (twin == player) continue;
            Entity e = live.get(twin.m_19879_());
            if (e == null || e.m_6095_() != twin.m_6095_() && !(twin instanceof RemotePlayer)) {
                twin.m_142687_(e == null || e.removalReason() == null ? Entity.RemovalReason.DISCARDED : e.removalReason());
                level.removeEntity(twin);
            }
        }
        for (Entity e : live.values()) {
            if (player != null && e.m_19879_() == player.m_19879_()) continue;
            Entity twin = level.m_6815_(e.m_19879_());
            if (twin == null) {
                twin = makeTwin(level, e);
                if (twin == null) continue;
                copy(e, twin);
                twin.setOldPosAndRot();
                level.m_7967_(twin);
                if (serverPlayer != null) MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(serverPlayer, e));
            } else {
                copy(e, twin);
            }
        }
    }

    /** What the server sent about the own player (before the client tick moves it). */
    public void receiveOwn() {
        LocalPlayer player = minecraft.f_91074_;
        if (player != null && serverPlayer != null) pullOwn(serverPlayer, player);
    }

    private Entity makeTwin(ClientLevel level, Entity e) {
        Entity twin;
        try {
            twin = e instanceof Player p ? new RemotePlayer(level, p.m_36316_()) : e.m_6095_().m_20615_(level);
        } catch (RuntimeException | LinkageError ex) {
            GameLog.error("client: no twin for " + e, ex);
            return null;
        }
        if (twin == null) return null;
        twin.setId(e.m_19879_());
        twin.setUUID(e.m_20148_());
        return twin;
    }

    /** What the tracking packets carry for another entity. */
    private static void copy(Entity from, Entity to) {
        to.m_6034_(from.m_20185_(), from.m_20186_(), from.m_20189_());
        to.m_146922_(from.m_146908_());
        to.m_146926_(from.m_146909_());
        to.m_5616_(from.m_6080_());
        to.m_20256_(from.m_20184_());
        to.m_6853_(from.m_20096_());
        to.entityData().assignFrom(from.entityData());
        if (from instanceof LivingEntity lf && to instanceof LivingEntity lt) {
            lt.m_5618_(lf.f_20883_);
            copyAttributes(lf, lt);
            lt.m_21153_(lf.m_21223_());
            if (lt.damageEvents != lf.damageEvents) {
                lt.damageEvents = lf.damageEvents;
                lt.m_269138_(lf.lastDamageEventSource);
            }
            copyEquipment(lf, lt);
            copyEffects(lf, lt);
        }
    }

    /** The attribute packets: each attribute's base value and modifiers. */
    private static void copyAttributes(LivingEntity from, LivingEntity to) {
        for (ResourceLocation id : BuiltInRegistries.ATTRIBUTE.m_6566_()) {
            Attribute attribute = BuiltInRegistries.ATTRIBUTE.m_7745_(id);
            AttributeInstance a = from.m_21051_(attribute), b = to.m_21051_(attribute);
            if (a == null || b == null) continue;
            if (b.m_22115_() != a.m_22115_()) b.m_22100_(a.m_22115_());
            Set<UUID> keep = new HashSet<>();
            for (AttributeModifier m : a.getModifiers()) {
                keep.add(m.getId());
                AttributeModifier old = b.m_22111_(m.getId());
                if (old == m) continue;
                if (old != null) b.m_22120_(m.getId());
                b.m_22118_(m);
            }
            for (AttributeModifier m : b.getModifiers()) if (!keep.contains(m.getId())) b.m_22120_(m.getId());
        }
    }

    private static void copyEquipment(LivingEntity from, LivingEntity to) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (to.m_6844_(slot) != from.m_6844_(slot)) to.m_8061_(slot, from.m_6844_(slot).m_41777_());
        }
    }

    private static void copyEffects(LivingEntity from, LivingEntity to) {
        Map<MobEffect, MobEffectInstance> mine = to.m_21221_();
        mine.keySet().removeIf(effect -> !from.m_21221_().containsKey(effect));
        for (MobEffectInstance inst : from.m_21220_()) mine.put(inst.m_19544_(), new MobEffectInstance(inst.m_19544_(), inst.m_19557_(), inst.m_19564_(),
                inst.m_19571_(), inst.m_19572_(), inst.m_19575_()));
    }

    /**
     * What the server tells the own player: health, game mode, abilities, effects, synched data, equipment and
     * inventory, experience level, and
     * a motion the server set (knockback, a push: the motion packet follows hurtMarked).
     */
    private void pullOwn(Entity from, LocalPlayer to) {
        if (!(from instanceof Player sp)) return;
        if (sp instanceof ServerPlayer own) minecraft.f_91072_.setLocalMode(own.f_8941_.m_9290_());
        copyAttributes(sp, to);
        to.m_21153_(sp.m_21223_());
        to.entityData().assignFrom(sp.entityData());
        Abilities a = sp.m_150110_(), b = to.m_150110_();
        b.f_35934_ = a.f_35934_;
        b.f_35935_ = a.f_35935_;
        b.f_35936_ = a.f_35936_;
        b.f_35937_ = a.f_35937_;
        b.f_35938_ = a.f_35938_;
        b.m_35943_(a.m_35942_());
        b.m_35948_(a.m_35947_());
        copyEquipment(sp, to);
        var items = sp.m_150109_().f_35974_;
        var mine = to.m_150109_().f_35974_;
        for (int i = 0; i < items.size() && i < mine.size(); i++) {
            if (!same(items.get(i), mine.get(i))) mine.set(i, items.get(i).m_41777_());
        }
        to.m_150109_().selected = sp.m_150109_().selected;
        to.f_36078_ = sp.f_36078_;
        copyEffects(sp, to);
        if (sp.f_19864_) {
            sp.f_19864_ = false;
            to.m_20256_(sp.m_20184_());
        }
        to.m_6858_(sp.m_20142_());
    }

    /** The same item, count and tag (the inventory packets only carry changes). */
    private static boolean same(ItemStack a, ItemStack b) {
        return a.m_41720_() == b.m_41720_() && a.m_41613_() == b.m_41613_()
                && java.util.Objects.equals(a.m_41783_(), b.m_41783_());
    }

    /**
     * After the client tick: the own player's movement as the move packets carry it (position, rotation,
     * motion, on ground; the server does the fall bookkeeping from it, and jumps too when the client
     * jumped), and the flight it toggled itself (the abilities packet).
     */
    public void sendPosition(boolean flyingBefore) {
        LocalPlayer p = minecraft.f_91074_;
        if (p == null || serverPlayer == null) return;
        if (p.takeJumped()) serverPlayer.m_6135_();
        double dy = p.m_20186_() - serverPlayer.m_20186_();
        serverPlayer.m_6034_(p.m_20185_(), p.m_20186_(), p.m_20189_());
        serverPlayer.m_146922_(p.m_146908_());
        serverPlayer.m_146926_(p.m_146909_());
        serverPlayer.m_5616_(p.m_6080_());
        serverPlayer.m_5618_(p.f_20883_);
        serverPlayer.m_20256_(p.m_20184_());
        serverPlayer.m_6853_(p.m_20096_());
        serverPlayer.checkFall(dy, p.m_20096_());
        serverPlayer.m_6858_(p.m_20142_());
        serverPlayer.m_20260_(p.m_6144_());
        if (p.m_150110_().f_35935_ != flyingBefore && serverPlayer.m_150110_().f_35936_) {
            serverPlayer.m_150110_().f_35935_ = p.m_150110_().f_35935_;
        }
    }
}
