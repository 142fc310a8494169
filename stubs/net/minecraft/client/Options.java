// Stand-in for Minecraft's net.minecraft.client.Options, written for this mod from its callers; not the real class.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.client.settings.KeyConflictContext;
import org.lwjgl.glfw.GLFW;

/** The game options: the vanilla key mappings, the camera type and the plain settings the mod reads. */
public class Options {
    /**
     * Key mappings and settings live only in memory and start at their defaults. The constructor
     * creates the nine hotbar keys and gathers every mapping into f_92059_, which addMapping grows
     * by one slot per mapping not already present.
     */
    private static final String MOVEMENT = "key.categories.movement";
    private static final String GAMEPLAY = "key.categories.gameplay";
    private static final String INVENTORY = "key.categories.inventory";
    private static final String MULTIPLAYER = "key.categories.multiplayer";
    private static final String MISC = "key.categories.misc";

    public final KeyMapping keyUp = new KeyMapping("key.forward", GLFW.GLFW_KEY_W, MOVEMENT);
    public final KeyMapping f_92086_ = new KeyMapping("key.left", GLFW.GLFW_KEY_A, MOVEMENT);
    public final KeyMapping keyDown = new KeyMapping("key.back", GLFW.GLFW_KEY_S, MOVEMENT);
    public final KeyMapping f_92088_ = new KeyMapping("key.right", GLFW.GLFW_KEY_D, MOVEMENT);
    public final KeyMapping f_92089_ = new KeyMapping("key.jump", GLFW.GLFW_KEY_SPACE, MOVEMENT);
    public final KeyMapping f_92090_ = new KeyMapping("key.sneak", GLFW.GLFW_KEY_LEFT_SHIFT, MOVEMENT);
    public final KeyMapping f_92091_ = new KeyMapping("key.sprint", GLFW.GLFW_KEY_LEFT_CONTROL, MOVEMENT);
    public final KeyMapping f_92092_ = new KeyMapping("key.inventory", GLFW.GLFW_KEY_E, INVENTORY);
    public final KeyMapping f_92093_ = new KeyMapping("key.swapOffhand", GLFW.GLFW_KEY_F, INVENTORY);
    public final KeyMapping f_92094_ = new KeyMapping("key.drop", GLFW.GLFW_KEY_Q, INVENTORY);
    public final KeyMapping f_92095_ = new KeyMapping("key.use", KeyConflictContext.UNIVERSAL, InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_RIGHT, GAMEPLAY);
    public final KeyMapping f_92096_ = new KeyMapping("key.attack", KeyConflictContext.UNIVERSAL, InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_LEFT, GAMEPLAY);
    public final KeyMapping f_92097_ = new KeyMapping("key.pickItem", KeyConflictContext.UNIVERSAL, InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_MIDDLE, GAMEPLAY);
    public final KeyMapping f_92098_ = new KeyMapping("key.chat", GLFW.GLFW_KEY_T, MULTIPLAYER);
    public final KeyMapping f_92099_ = new KeyMapping("key.playerlist", GLFW.GLFW_KEY_TAB, MULTIPLAYER);
    public final KeyMapping f_92100_ = new KeyMapping("key.command", GLFW.GLFW_KEY_SLASH, MULTIPLAYER);
    public final KeyMapping f_92101_ = new KeyMapping("key.socialInteractions", GLFW.GLFW_KEY_P, MULTIPLAYER);
    public final KeyMapping f_92102_ = new KeyMapping("key.screenshot", GLFW.GLFW_KEY_F2, MISC);
    public final KeyMapping f_92103_ = new KeyMapping("key.togglePerspective", GLFW.GLFW_KEY_F5, MISC);
    public final KeyMapping f_92105_ = new KeyMapping("key.fullscreen", GLFW.GLFW_KEY_F11, MISC);
    public final KeyMapping f_92055_ = new KeyMapping("key.spectatorOutlines", -1, MISC);
    /** The nine hotbar slot keys. */
    public final KeyMapping[] f_92056_ = new KeyMapping[9];
    /** Every key mapping: the vanilla ones, then those the mods register. */
    public KeyMapping[] f_92059_;

    /** hideGui (F1) */
    public boolean f_92062_;
    /** The debug screen (F3) is shown. */
    public boolean f_92063_;
    public String f_92075_ = "en_us";

    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>(ParticleStatus.ALL);
    private final OptionInstance<AttackIndicatorStatus> attackIndicator = new OptionInstance<>(AttackIndicatorStatus.CROSSHAIR);
    private final OptionInstance<Double> gamma = new OptionInstance<>(0.5D);
    private final OptionInstance<Double> screenEffectScale = new OptionInstance<>(1.0D);
    private final OptionInstance<Boolean> entityShadows = new OptionInstance<>(true);

    /**
     * The game's Options reads options.txt when it is built; this stub reads no file, so every
     * mapping and setting keeps its default.
     */
    public Options() {
        for (int i = 0; i < 9; i++) f_92056_[i] = new KeyMapping("key.hotbar." + (i + 1), GLFW.GLFW_KEY_1 + i, INVENTORY);
        // The game's own list also holds the smooth-camera, save-hotbar, load-hotbar and
        // advancements mappings and starts with attack and use; this stub's list lacks those four
        // and is ordered differently.
        List<KeyMapping> all = new ArrayList<>(List.of(keyUp, f_92086_, keyDown, f_92088_, f_92089_, f_92090_, f_92091_,
                f_92092_, f_92093_, f_92094_, f_92095_, f_92096_, f_92097_, f_92098_, f_92099_, f_92100_, f_92101_,
                f_92102_, f_92103_, f_92105_, f_92055_));
        all.addAll(Arrays.asList(f_92056_));
        f_92059_ = all.toArray(new KeyMapping[0]);
    }

    /** Adds a mod's key mapping (RegisterKeyMappingsEvent.register). */
    public void addMapping(KeyMapping mapping) {
        for (KeyMapping k : f_92059_) if (k == mapping) return;
        KeyMapping[] grown = Arrays.copyOf(f_92059_, f_92059_.length + 1);
        grown[f_92059_.length] = mapping;
        f_92059_ = grown;
    }

    /** getCameraType */
    public CameraType m_92176_() {
        return cameraType;
    }

    /** setCameraType */
    public void m_92157_(CameraType type) {
        this.cameraType = type;
    }

    /** getSoundSourceVolume: every volume slider stays at full in the stand-in. */
    public float m_92147_(SoundSource source) {
        return 1.0F;
    }

    /** save: the stand-in keeps options in memory only, so there is nothing to write. */
    public void m_92169_() {
    }

    /** fov, in degrees */
    public OptionInstance<Integer> m_231837_() {
        return fov;
    }

    public OptionInstance<ParticleStatus> m_231929_() {
        return particles;
    }

    public OptionInstance<AttackIndicatorStatus> m_232120_() {
        return attackIndicator;
    }

    public OptionInstance<Double> m_231927_() {
        return gamma;
    }

    public OptionInstance<Double> m_231924_() {
        return screenEffectScale;
    }

    public OptionInstance<Boolean> m_231818_() {
        return entityShadows;
    }
}
