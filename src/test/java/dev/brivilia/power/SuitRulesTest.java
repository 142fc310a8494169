/*
 * Checks the suit's passive rules on a suited player who is reset to the origin before every test.
 * The suit's attribute bonuses are read from the modifiers named "Superman solar power". Other
 * tests cover movement and jumping, fall and melee damage, effect and fire handling, the client's
 * fire overlay and night sight, and the FROZEN effect from the cold key. Two tests register
 * lowest-priority Forge listeners that also receive cancelled events, to see what reached the
 * target. Tests that strip the suit leave it off and rely on the next setup to put it back.
 */
package dev.brivilia.power;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivilia.BriviLia;
import dev.brivilia.GameCase;
import dev.brivilia.client.NightSight42;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** P16 passive suit rules and P17 the FROZEN effect. */
class SuitRulesTest extends GameCase {
    private static ServerPlayer player() {
        return game.serverPlayer();
    }

    private static LivingEntity spawn(String what, double x, double z) {
        return (LivingEntity) spawn(what + " " + x + " 64 " + z);
    }

    /**
     * Sums only the suit's own modifiers on the attribute, so base values and other sources are
     * left out; the sum is 0 when none match.
     */
    private static double suitBonus(net.minecraft.world.entity.ai.attributes.Attribute attribute) {
        return player().m_21051_(attribute).getModifiers().stream()
                .filter(m -> m.getName().equals("Superman solar power")).mapToDouble(m -> m.m_22218_()).sum();
    }

    @BeforeEach
    void suited() {
        if (!PowerEvents.hasSuit(player())) in("cmd superman suit");
        in("tp 0.5 64 0.5", "look 0 0", "tick 5");
        log();
    }

    @Test
    void suitGivesSpeedArmourHealthAndStrength() {
        ServerPlayer p = player();
        // 0.1 is the plain walking value; holding forward and sprint must raise it to 0.14,
        // written as 0.1 * 1.4.
        assertEquals(0.1, p.m_21133_(Attributes.f_22279_), 1e-6, "plain walking pace");
        in("hold key.forward", "hold key.sprint", "tick 3");
        assertEquals(0.1 * 1.4, p.m_21133_(Attributes.f_22279_), 1e-6, "sprinting x1.4");
        in("release key.forward", "release key.sprint", "tick 3");
        assertEquals(12.0, suitBonus(Attributes.f_22284_), 1e-6, "armour +12");
        assertEquals(5.0, suitBonus(Attributes.f_22285_), 1e-6, "toughness +5");
        assertEquals(0.6, suitBonus(Attributes.f_22278_), 1e-6, "knockback resistance +0.6");
        assertEquals(50.0F, p.m_21233_(), "max health +30");
        assertEquals(15.0, p.m_21133_(Attributes.f_22281_), 1e-6, "bare hand +14");
        assertEquals(17, p.m_36324_().m_38702_(), "food locked at 17");

        // Tracks the highest y over 20 ticks after one jump press; a peak above 66.5 means more
        // than 2.5 blocks above the start at 64.
        in("press key.jump");
        double top = 0;
        for (int i = 0; i < 20; i++) {
            in("tick 1");
            top = Math.max(top, p.m_20186_());
        }
        assertTrue(top > 66.5, "higher jump: " + top);
    }

    @Test
    void noFallDamageAndMeleeBounces() {
        float health = player().m_21223_();
        // A drop from 120 to 64 is 56 blocks, which would cost 53 points of fall damage, more than
        // the 50 max health, so any loss would show.
        in("tp 0.5 120 0.5", "tick 80");
        assertEquals(64.0, player().m_20186_(), 0.01);
        assertTrue(player().m_21223_() >= health, "no fall damage");

        LivingEntity zombie = spawn("zombie", 2.0, 0.5);
        // A one-element array lets the lambda set the flag; registering with receive-cancelled
        // true means a swing the suit cancels is still counted.
        boolean[] swung = new boolean[1];
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, LivingAttackEvent.class,
                e -> swung[0] |= e.getEntity() == player() && e.getSource().m_7639_() == zombie);
        // Health is read again after the fall so that only the zombie's hits are measured over the
        // next 100 ticks.
        health = player().m_21223_();
        in("tick 100");
        assertTrue(swung[0], "the zombie swung at the player");
        assertTrue(player().m_21223_() >= health, "a zombie's melee bounces off the suit: " + health + " -> " + player().m_21223_());
        zombie.m_146870_();
    }

    @Test
    void bigBlowTakesOnlyASmallShareAndWoundsHeal() {
        float health = player().m_21223_();
        LivingEntity warden = spawn("warden", 2.0, 0.5);
        // Ticks one at a time until the first damage lands or 60 ticks pass, then removes the
        // warden at once so it cannot hit a second time.
        for (int i = 0; i < 60 && player().m_21223_() >= health; i++) in("tick 1");
        warden.m_146870_();
        float hurt = player().m_21223_();
        assertTrue(hurt < health, "a big blow (30) gets through");
        // A 30-point blow at a 5% share costs exactly 1.5 health.
        assertEquals(30.0F * 0.05F, health - hurt, 1e-4F, "but only its 5% share");
        in("tick 60");
        // After 60 ticks without damage, exactly the 1.5 lost comes back.
        assertEquals(hurt + 1.5F, player().m_21223_(), 1e-4F, "heals 1.5 after 60 quiet ticks");
    }

    @Test
    void effectsAreDeniedAndFireGoesOut() {
        // The command's result line ends in "returned 0" when the effect was not applied and
        // "returned 1" when it was.
        assertTrue(in("cmd effect give @s minecraft:slowness 10").endsWith("returned 0"), "slowness refused");
        player().m_20254_(5);
        in("tick 2");
        assertEquals(0, player().m_20094_(), "fire put out");
        assertTrue(player().m_21220_().isEmpty());
        // Emptying every equipment slot removes the suit; two ticks let the server notice before
        // the effect is tried again.
        for (EquipmentSlot slot : EquipmentSlot.values()) player().m_8061_(slot, ItemStack.f_41583_);
        in("tick 2");
        assertTrue(in("cmd effect give @s minecraft:slowness 10").endsWith("returned 1"), "without the suit it lands");
        assertTrue(player().m_21023_(MobEffects.f_19597_));
        // Clears the slowness so it does not carry into later tests.
        in("cmd effect clear");
    }

    @Test
    void suitHidesTheFireOverlay() {
        // The lava is placed in the block the player stands in at the origin, so the player starts
        // burning.
        in("block 0 64 0 lava", "tick 3");
        assertFalse(in("render").contains("screen overlay fire"), "suited: no burning overlay");
        for (EquipmentSlot slot : EquipmentSlot.values()) player().m_8061_(slot, ItemStack.f_41583_);
        in("tick 3");
        assertTrue(in("render").contains("screen overlay fire"), "unsuited in lava: the burning overlay");
        in("block 0 64 0 air", "tick 1");
        player().m_20095_();
    }

    @Test
    void nightSightInTheDark() {
        in("tick 5");
        assertFalse(NightSight42.on, "daylight needs no sight");
        // Stone three blocks above the player cuts the sky light; 25 ticks give the sight time to
        // fade fully in to level 1.
        in("block 0 67 0 stone", "tick 25");
        assertTrue(NightSight42.on, "dark under a roof");
        assertEquals(1.0F, NightSight42.lastLevel, 1e-4F, "faded fully in");
        in("block 0 67 0 air", "tick 25");
        assertFalse(NightSight42.on);
    }

    @Test
    void frozenPinsAndHurtsItsVictim() {
        // Slot 0 records that a knockback event reached the zombie, and slot 1 records whether it
        // arrived already cancelled.
        boolean[] knockback = new boolean[2];
        LivingEntity zombie = spawn("zombie", 0.5, 4.5);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, LivingKnockBackEvent.class, e -> {
            if (e.getEntity() == zombie) { knockback[0] = true; knockback[1] = e.isCanceled(); }
        });
        // Pitch 15 aims the cold breath down at the zombie 4 blocks ahead; 10 ticks of holding
        // apply FROZEN.
        in("look 0 15", "hold key.brivilia.cold", "tick 10", "release key.brivilia.cold", "tick 3");
        assertTrue(zombie.m_21023_(BriviLia.FROZEN.get()), "frozen by the cold breath");
        assertEquals(0.0, zombie.m_21133_(Attributes.f_22279_), 1e-9, "no speed");
        var at = zombie.m_20182_();
        float health = zombie.m_21223_();
        in("tick 40");
        // The position must stay within 1e-3 of where it was over 40 ticks, while at least one of
        // the once-a-second hurts lands.
        assertEquals(0.0, zombie.m_20182_().m_82554_(at), 1e-3, "pinned in place");
        assertTrue(zombie.m_21223_() < health, "hurt once a second: " + health + " -> " + zombie.m_21223_());
        // Moving to z 3.0 and looking further down puts the zombie in punching reach for the
        // knockback check.
        in("tp 0.5 64 3.0", "look 0 30", "click left", "tick 2");
        assertTrue(knockback[0] && knockback[1], "knockback cancelled");
        assertEquals(0.0, zombie.m_20182_().m_82554_(at), 1e-3, "still pinned after a hit");
        zombie.m_146870_();
    }
}
