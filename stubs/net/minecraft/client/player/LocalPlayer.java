// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer, written for this mod from its callers; not the real class.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import dev.kosmx.playerAnim.impl.IAnimatedPlayer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.level.GameType;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * The player this client controls: it reads the movement keys each tick and moves itself (the server
 * takes the result, see ClientPacketListener).
 */
public class LocalPlayer extends AbstractClientPlayer implements IAnimatedPlayer {
    /** Sneaking walks at this fraction of speed. */
    private static final float SNEAK_FACTOR = 0.3F;

    private final Minecraft minecraft;
    /** connection */
    public final ClientPacketListener f_108617_;
    /** input */
    public Input f_108618_ = new Input();
    /** Ticks left in which a second jump press toggles flying. */
    private int jumpTriggerTime;
    /** Jumped this tick (the server jumps its player too). */
    private boolean jumped;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, GameProfile profile) {
        super(level, profile);
        this.minecraft = minecraft;
        this.f_108617_ = connection;
    }

    /** The client simulates its own player. */
    @Override
    public boolean m_6109_() {
        return true;
    }

    /** Creative mode, as the client's game mode knows it. */
    @Override
    public boolean m_7500_() {
        return minecraft.f_91072_.localMode() == GameType.CREATIVE;
    }

    @Override
    public boolean m_5833_() {
        return minecraft.f_91072_.localMode() == GameType.SPECTATOR;
    }

    /** displayClientMessage: to the chat, or to the action bar. */
    public void m_5661_(Component message, boolean actionBar) {
        if (actionBar) minecraft.f_91065_.m_93063_(message, false);
        else minecraft.f_91065_.m_93076_().addMessage(message);
    }

    /**
     * aiStep: the movement keys into the input (MovementInputUpdateEvent may change it), sneak and
     * sprint from the keys, a double jump toggling flight when allowed, up/down while flying, then the
     * shared movement.
     */
    @Override
    public void m_8107_() {
        if (jumpTriggerTime > 0) jumpTriggerTime--;
        boolean wasJumping = f_108618_.f_108572_;
        boolean sneaking = minecraft.f_91066_.f_92090_.m_90857_() && !m_150110_().f_35935_;
        f_108618_.tick(minecraft.f_91066_, sneaking, SNEAK_FACTOR);
        MinecraftForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, f_108618_));
        m_20260_(f_108618_.f_108573_);

        boolean canSprint = !m_6047_() && (m_36324_().m_38702_() > 6 || m_150110_().f_35936_);
        if (!m_20142_() && f_108618_.f_108567_ > 0.8F && canSprint && minecraft.f_91066_.f_92091_.m_90857_()) {
            m_6858_(true);
        }
        if (m_20142_() && (f_108618_.f_108567_ <= 1.0E-5F || !canSprint || f_19862_ && !f_185931_)) {
            m_6858_(false);
        }

        Abilities abilities = m_150110_();
        // A spectator always flies: no double jump toggles it and landing does not end it.
        if (abilities.f_35936_ && !m_5833_() && f_108618_.f_108572_ && !wasJumping) {
            if (jumpTriggerTime == 0) {
                jumpTriggerTime = 7;
            } else {
                abilities.f_35935_ = !abilities.f_35935_;
                m_6885_();
                jumpTriggerTime = 0;
            }
        }
        if (abilities.f_35935_) {
            int dir = (f_108618_.f_108573_ ? -1 : 0) + (f_108618_.f_108572_ ? 1 : 0);
            if (dir != 0) m_20256_(m_20184_().m_82520_(0.0, dir * abilities.m_35942_() * 3.0F, 0.0));
        }
        super.m_8107_();
        if (m_20096_() && abilities.f_35935_ && !m_5833_()) {
            abilities.f_35935_ = false;
            m_6885_();
        }
    }

    /** jumpableVehicle: a mount the jump key charges (a horse the player rides), or null. */
    public Entity m_245714_() {
        return m_20202_() instanceof AbstractHorse horse ? horse : null;
    }

    @Override
    public void m_6135_() {
        super.m_6135_();
        jumped = true;
    }

    /** Whether the player jumped since the last call. */
    public boolean takeJumped() {
        boolean j = jumped;
        jumped = false;
        return j;
    }

    /** serverAiStep: the input drives the walk. */
    @Override
    protected void m_6140_() {
        xxa = f_108618_.f_108566_;
        zza = f_108618_.f_108567_;
        m_6862_(f_108618_.f_108572_);
    }
}
