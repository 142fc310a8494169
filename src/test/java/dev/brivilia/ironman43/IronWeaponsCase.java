package dev.brivilia.ironman43;

import dev.brivilia.GameCase;
import dev.brivilia.power.Energy26;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.BeforeEach;

/** The Iron Man weapon tests: each test starts alone on the ground at the origin, looking +Z, with a fresh housing. */
public abstract class IronWeaponsCase extends GameCase {
    protected static ServerLevel level() {
        return game.server().m_129783_();
    }

    protected static ServerPlayer p() {
        return game.serverPlayer();
    }

    @BeforeEach
    void alone() {
        clearEntities();
        p().m_21153_(p().m_21233_());
        p().m_150110_().f_35935_ = false;                        // on foot, with no flight left over
        p().m_150110_().f_35936_ = false;
        p().m_6885_();
        Energy26.setEnergy(p(), 100f);
        in("tp 0.5 64 0.5", "look 0 0", "wear brivilia:ironman_mk85_housing", "tick 2");
        log();
    }

    /** The fresh housing deployed at once. */
    protected static void suitUp() {
        in("cmd ironman deploy on instant", "tick 5");
        log();
    }

    protected static LivingEntity mob(String what) {
        return (LivingEntity) spawn(what);
    }
}
