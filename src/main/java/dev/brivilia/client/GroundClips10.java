/*
 * Supplies named keyframe clips for the player animation library, either from the animation
 * registry or built from values written out in code. get is the public entry point. It asks the
 * registry on every call and, failing that, asks the static CACHE map, which runs build at most
 * once per name and keeps what it returns. build matches the exact name against thirteen builder
 * methods and returns null for any other name. Each builder sets a clip's timing fields and then
 * feeds it keyframes in ascending tick blocks through key, which enables one channel of one part
 * and adds an eased keyframe to it.
 */
package dev.brivilia.client;

import dev.kosmx.playerAnim.core.data.AnimationFormat;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Ease;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Built-in keyframe clips for the player animation library, assembled in code. get returns one of
 * these only when the animation registry has no clip of the same name in the brivilia
 * namespace.
 */
public final class GroundClips10 {

    /**
     * Holds one built clip per name after that name's first successful build, and entries are
     * never removed here. A name whose build returns null is never stored, because
     * HashMap.computeIfAbsent records nothing when the mapping function yields null. An unknown
     * name such as "glide" therefore goes through the registry lookup and build's switch again on
     * every call. For a known name, every later call that reaches the cache gets the same instance
     * back.
     */
    private static final Map<String, KeyframeAnimation> CACHE = new HashMap<>();

    /**
     * Private and empty, so the class is used only through its static methods and nothing creates
     * an instance.
     */
    private GroundClips10() {
    }

    /**
     * Returns the registry clip, else the cached or newly built clip, else null. A caller must be
     * ready for null: a well-formed name that neither the registry nor build knows yields null
     * rather than an exception. For a built-in name, repeated calls return one shared instance
     * until the registry supplies a clip of that name.
     */
    public static KeyframeAnimation get(String name) {
        // A clip registered under the brivilia namespace with this name takes precedence over
        // the built-in copy. The lookup runs on every call and ahead of the cache, so a clip that
        // reaches the registry later takes over even after the built-in copy was cached. The
        // cached copy then stays in the map unused. A name that isn't a valid resource path makes
        // the ResourceLocation constructor throw before either source is tried.
        var loaded = PlayerAnimationRegistry.getAnimation(new ResourceLocation("brivilia", name));
        // A non-null registry result returns at once, so on this path the cache is neither read
        // nor written and no builder runs.
        if (loaded != null) return loaded;
        // computeIfAbsent calls build only when the name has no entry yet, and the method
        // reference passes the name through unchanged, so the map key and build's switch key are
        // the same string. HashMap.computeIfAbsent throws ConcurrentModificationException if the
        // mapping function changes the map. For that reason, build and the builders must never
        // call get or touch CACHE.
        return CACHE.computeIfAbsent(name, GroundClips10::build);
    }

    /**
     * Adds one keyframe to one channel of one body part at the given tick and makes sure that
     * channel is enabled. Every builder below goes through this helper, so every keyframe in these
     * clips uses the same in-out sine ease. Example: key(b, "head", "pitch", 4, v) fetches or
     * creates the head part and adds v at tick 4 to its pitch state.
     */
    private static void key(KeyframeAnimation.AnimationBuilder b, String part, String ch, int tick, float val) {
        // Fetches the part by name, so the many calls per clip that name the same part all add to
        // one StateCollection.
        KeyframeAnimation.StateCollection sc = b.getOrCreatePart(part);
        // Matches the channel string exactly and case-sensitively: pitch, yaw and roll select the
        // rotation states, and x, y and z select the position states. "y" and "yaw" are separate
        // cases, so the leg calls that pass "y" with 12.0 write the position state, not yaw. A
        // string such as "Pitch" falls to the default branch.
        KeyframeAnimation.StateCollection.State st = switch (ch) {
            case "pitch" -> sc.pitch;
            case "yaw" -> sc.yaw;
            case "roll" -> sc.roll;
            case "x" -> sc.x;
            case "y" -> sc.y;
            case "z" -> sc.z;
            // An unknown channel throws with the channel string as the message before setEnabled
            // or addKeyFrame runs, so no keyframe is written. The part has already been fetched or
            // created by then. When this happens inside a builder, the exception leaves
            // computeIfAbsent and nothing is cached for that name.
            default -> throw new IllegalArgumentException(ch);
        };
        // Runs on every call, so later keyframes for an already enabled channel simply enable it
        // again. Channels that no builder passes to key, such as the legs' x and z, stay in
        // whatever state the builder created them in.
        st.setEnabled(true);
        // Stores the value as given, with no clamping, range check or conversion, so numbers such
        // as 12.0 for a leg's y and -3.0892 for an arm's pitch go in unchanged. Because the ease
        // is the same on every keyframe, the curve between two keyframes is the same whichever
        // neighbour's ease the library uses. With an in-out sine ease, the value halfway through a
        // segment is the mean of its two ends.
        st.addKeyFrame(tick, val, Ease.INOUTSINE);
    }

    /**
     * Package-private, so code in the same package can call it directly, skipping both the
     * registry and CACHE. Each direct call builds a new KeyframeAnimation instance. For a name
     * outside the switch it returns null rather than throwing, and get passes that null on to its
     * caller.
     */
    static KeyframeAnimation build(String name) {
        // A switch on a String compares with equals: "dive9" builds a clip, while "Dive9" or
        // "dive" returns null. A null name makes a string switch throw NullPointerException. Each
        // case name here is lowercase letters, digits and underscores, the same string the builder
        // later stores in b.name.
        return switch (name) {
            case "charge_takeoff9" -> build_charge_takeoff9();
            case "charged_launch9" -> build_charged_launch9();
            case "hero_landing9" -> build_hero_landing9();
            case "dive9" -> build_dive9();
            case "upright_flight9" -> build_upright_flight9();
            case "upright_left9" -> build_upright_left9();
            case "upright_right9" -> build_upright_right9();
            case "prone_flight12" -> build_prone_flight12();
            case "reverse_flight" -> build_reverse_flight();
            case "strafe_left" -> build_strafe_left();
            case "strafe_right" -> build_strafe_right();
            case "bank_left" -> build_bank_left();
            case "bank_right" -> build_bank_right();
            // Null marks a name that is not built in. computeIfAbsent then stores nothing, so a
            // later call asks again.
            default -> null;
        };
    }

    // charge_takeoff9
    private static KeyframeAnimation build_charge_takeoff9() {
        // Builds a clip that plays once, with keyframe blocks at ticks 0, 4, 9, 22 and 30. Blocks
        // 9, 22 and 30 carry identical values, so the pose reached at tick 9 stays fixed until
        // endTick. Each block sets 26 channels: all six of the body, three rotations each for the
        // torso, head and both arms, and three rotations plus y for each leg.
        var b = new KeyframeAnimation.AnimationBuilder(AnimationFormat.JSON_EMOTECRAFT);
        // Matches the switch key in build and the path get looks up in the registry, so the built
        // clip carries the name it was requested under.
        b.name = "charge_takeoff9";
        // The play range starts at tick 0, the tick of the first keyframe block; every builder
        // here uses 0.
        b.beginTick = 0;
        // Equals the tick of the last keyframe block, so no keyframe lies past the end of the play
        // range; every builder keeps this match.
        b.endTick = 30;
        // endTick plus 14, the same gap every builder in this class uses, for example 20 and 34,
        // 50 and 64, or 96 and 110.
        b.stopTick = 44;
        // returnTick is 0 in every builder here, the same tick as beginTick and as the first
        // keyframe block.
        b.returnTick = 0;
        // Plays once. Only this clip, charged_launch9 and hero_landing9 set false; the ten
        // builders after them all loop.
        b.isLooped = false;
        // Set true in every builder. Since key gives each keyframe the same ease, the choice of
        // which neighbouring keyframe supplies the ease makes no difference to these clips.
        b.isEasingBefore = true;
        // Starting pose: every rotation is zero except small mirrored offsets. The arms' yaws are
        // -0.0349 on the right and +0.0349 on the left, and the legs' yaws and rolls have opposite
        // signs. Body y is written as -0.0f, which as a float compares equal to 0.0f, so it starts
        // at zero like the other body channels.
        key(b, "body", "pitch", 0, 0.0f);
        key(b, "body", "yaw", 0, 0.0f);
        key(b, "body", "roll", 0, 0.0f);
        key(b, "body", "x", 0, 0.0f);
        key(b, "body", "y", 0, -0.0f);
        key(b, "body", "z", 0, 0.0f);
        key(b, "torso", "pitch", 0, 0.0f);
        key(b, "torso", "yaw", 0, 0.0f);
        key(b, "torso", "roll", 0, 0.0f);
        key(b, "head", "pitch", 0, 0.0f);
        key(b, "head", "yaw", 0, 0.0f);
        key(b, "head", "roll", 0, 0.0f);
        key(b, "rightArm", "pitch", 0, 0.0f);
        key(b, "rightArm", "yaw", 0, -0.0349065850398865f);
        key(b, "rightArm", "roll", 0, 0.0f);
        key(b, "leftArm", "pitch", 0, 0.0f);
        key(b, "leftArm", "yaw", 0, 0.0349065850398865f);
        key(b, "leftArm", "roll", 0, 0.0f);
        key(b, "rightLeg", "pitch", 0, 0.0f);
        key(b, "rightLeg", "yaw", 0, -0.0174532925199432f);
        key(b, "rightLeg", "roll", 0, -0.0349065850398865f);
        // This uses the leg's "y" position channel, which stays at 12.0 in every block of this
        // clip, so it sets a fixed leg position instead of moving the leg.
        key(b, "rightLeg", "y", 0, 12.0f);
        key(b, "leftLeg", "pitch", 0, 0.0f);
        key(b, "leftLeg", "yaw", 0, 0.0174532925199432f);
        key(b, "leftLeg", "roll", 0, 0.0349065850398865f);
        key(b, "leftLeg", "y", 0, 12.0f);
        // Every channel that changes between ticks 0 and 9 is set here to exactly one quarter of
        // its tick-9 value. For example, body y is -0.15 against -0.60, torso pitch 0.1091 against
        // 0.4363, and right leg pitch -0.2269 against -0.9076. The first four ticks cover a
        // quarter of the movement, and the next five ticks cover the rest.
        key(b, "body", "pitch", 4, 0.0f);
        key(b, "body", "yaw", 4, 0.0f);
        key(b, "body", "roll", 4, 0.0f);
        key(b, "body", "x", 4, 0.0f);
        key(b, "body", "y", 4, -0.1500f);
        key(b, "body", "z", 4, 0.0f);
        key(b, "torso", "pitch", 4, 0.109083080291748f);
        key(b, "torso", "yaw", 4, 0.0f);
        key(b, "torso", "roll", 4, 0.0f);
        key(b, "head", "pitch", 4, -0.0523598790168762f);
        key(b, "head", "yaw", 4, 0.0f);
        key(b, "head", "roll", 4, 0.0f);
        key(b, "rightArm", "pitch", 4, -0.0872664600610733f);
        key(b, "rightArm", "yaw", 4, -0.0349065850398865f);
        // One quarter of the -0.0873 this channel reaches at tick 9, in line with the rest of this
        // block. The left arm's roll has the same size with the opposite sign.
        key(b, "rightArm", "roll", 4, -0.021816617f);
        key(b, "leftArm", "pitch", 4, -0.0872664600610733f);
        key(b, "leftArm", "yaw", 4, 0.0349065850398865f);
        key(b, "leftArm", "roll", 4, 0.021816617f);
        // The legs pitch in opposite directions by equal amounts, -0.2269 right and +0.2269 left,
        // and both reach four times that at tick 9.
        key(b, "rightLeg", "pitch", 4, -0.226892799139023f);
        key(b, "rightLeg", "yaw", 4, -0.0174532925199432f);
        key(b, "rightLeg", "roll", 4, -0.0349065850398865f);
        key(b, "rightLeg", "y", 4, 12.0f);
        key(b, "leftLeg", "pitch", 4, 0.226892799139023f);
        key(b, "leftLeg", "yaw", 4, 0.0174532925199432f);
        key(b, "leftLeg", "roll", 4, 0.0349065850398865f);
        key(b, "leftLeg", "y", 4, 12.0f);
        // Full crouch: body y -0.60, torso pitch 0.4363, head pitch -0.2094, arm pitch -0.3491 and
        // leg pitch ±0.9076. Between ticks 4 and 9, body y runs from -0.15 to -0.60, so with the
        // in-out sine ease it passes the mean, -0.375, halfway through at tick 6.5.
        key(b, "body", "pitch", 9, 0.0f);
        key(b, "body", "yaw", 9, 0.0f);
        key(b, "body", "roll", 9, 0.0f);
        key(b, "body", "x", 9, 0.0f);
        key(b, "body", "y", 9, -0.60f);
        key(b, "body", "z", 9, 0.0f);
        key(b, "torso", "pitch", 9, 0.436332327127457f);
        key(b, "torso", "yaw", 9, 0.0f);
        key(b, "torso", "roll", 9, 0.0f);
        key(b, "head", "pitch", 9, -0.209439516067505f);
        key(b, "head", "yaw", 9, 0.0f);
        key(b, "head", "roll", 9, 0.0f);
        key(b, "rightArm", "pitch", 9, -0.349065840244293f);
        key(b, "rightArm", "yaw", 9, -0.0349065850398865f);
        key(b, "rightArm", "roll", 9, -0.087266460061073204f);
        key(b, "leftArm", "pitch", 9, -0.349065840244293f);
        key(b, "leftArm", "yaw", 9, 0.0349065850398865f);
        key(b, "leftArm", "roll", 9, 0.0872664600610733f);
        key(b, "rightLeg", "pitch", 9, -0.907571196556091f);
        key(b, "rightLeg", "yaw", 9, -0.0174532925199432f);
        key(b, "rightLeg", "roll", 9, -0.0349065850398865f);
        key(b, "rightLeg", "y", 9, 12.0f);
        key(b, "leftLeg", "pitch", 9, 0.907571196556091f);
        key(b, "leftLeg", "yaw", 9, 0.0174532925199432f);
        key(b, "leftLeg", "roll", 9, 0.0349065850398865f);
        key(b, "leftLeg", "y", 9, 12.0f);
        // Copies tick 9 value for value. Because tick 30 is the same as well, every channel keeps
        // the tick 9 pose from tick 9 through tick 30.
        key(b, "body", "pitch", 22, 0.0f);
        key(b, "body", "yaw", 22, 0.0f);
        key(b, "body", "roll", 22, 0.0f);
        key(b, "body", "x", 22, 0.0f);
        key(b, "body", "y", 22, -0.60f);
        key(b, "body", "z", 22, 0.0f);
        key(b, "torso", "pitch", 22, 0.436332327127457f);
        key(b, "torso", "yaw", 22, 0.0f);
        key(b, "torso", "roll", 22, 0.0f);
        key(b, "head", "pitch", 22, -0.209439516067505f);
        key(b, "head", "yaw", 22, 0.0f);
        key(b, "head", "roll", 22, 0.0f);
        key(b, "rightArm", "pitch", 22, -0.349065840244293f);
        key(b, "rightArm", "yaw", 22, -0.0349065850398865f);
        key(b, "rightArm", "roll", 22, -0.087266460061073204f);
        key(b, "leftArm", "pitch", 22, -0.349065840244293f);
        key(b, "leftArm", "yaw", 22, 0.0349065850398865f);
        key(b, "leftArm", "roll", 22, 0.0872664600610733f);
        key(b, "rightLeg", "pitch", 22, -0.907571196556091f);
        key(b, "rightLeg", "yaw", 22, -0.0174532925199432f);
        key(b, "rightLeg", "roll", 22, -0.0349065850398865f);
        key(b, "rightLeg", "y", 22, 12.0f);
        key(b, "leftLeg", "pitch", 22, 0.907571196556091f);
        key(b, "leftLeg", "yaw", 22, 0.0174532925199432f);
        key(b, "leftLeg", "roll", 22, 0.0349065850398865f);
        key(b, "leftLeg", "y", 22, 12.0f);
        // Last block, at endTick and equal to tick 9. Nothing in this builder moves the pose back
        // toward tick 0; the clip ends while still crouched.
        key(b, "body", "pitch", 30, 0.0f);
        key(b, "body", "yaw", 30, 0.0f);
        key(b, "body", "roll", 30, 0.0f);
        key(b, "body", "x", 30, 0.0f);
        key(b, "body", "y", 30, -0.60f);
        key(b, "body", "z", 30, 0.0f);
        key(b, "torso", "pitch", 30, 0.436332327127457f);
        key(b, "torso", "yaw", 30, 0.0f);
        key(b, "torso", "roll", 30, 0.0f);
        key(b, "head", "pitch", 30, -0.209439516067505f);
        key(b, "head", "yaw", 30, 0.0f);
        key(b, "head", "roll", 30, 0.0f);
        key(b, "rightArm", "pitch", 30, -0.349065840244293f);
        key(b, "rightArm", "yaw", 30, -0.0349065850398865f);
        key(b, "rightArm", "roll", 30, -0.087266460061073204f);
        key(b, "leftArm", "pitch", 30, -0.349065840244293f);
        key(b, "leftArm", "yaw", 30, 0.0349065850398865f);
        key(b, "leftArm", "roll", 30, 0.0872664600610733f);
        key(b, "rightLeg", "pitch", 30, -0.907571196556091f);
        key(b, "rightLeg", "yaw", 30, -0.0174532925199432f);
        key(b, "rightLeg", "roll", 30, -0.0349065850398865f);
        key(b, "rightLeg", "y", 30, 12.0f);
        key(b, "leftLeg", "pitch", 30, 0.907571196556091f);
        key(b, "leftLeg", "yaw", 30, 0.0174532925199432f);
        key(b, "leftLeg", "roll", 30, 0.0349065850398865f);
        key(b, "leftLeg", "y", 30, 12.0f);
        // Turns the builder into the KeyframeAnimation that build returns and computeIfAbsent
        // stores; the builder is not used after this line.
        return b.build();
    }

    // charged_launch9
    private static KeyframeAnimation build_charged_launch9() {
        // Builds a clip that plays once, with blocks at ticks 0, 2, 5, 10, 15 and 20; blocks 5 and
        // 10 are identical, which holds the pose between them. At tick 0, body y (-0.60) and torso
        // pitch (0.4363) equal the values in charge_takeoff9's last block. Head pitch, leg pitch,
        // the arms and body roll start from different values.
        var b = new KeyframeAnimation.AnimationBuilder(AnimationFormat.JSON_EMOTECRAFT);
        b.name = "charged_launch9";
        b.beginTick = 0;
        // The shortest play range in this class, 20 ticks, with stopTick 14 ticks later at 34 as
        // elsewhere.
        b.endTick = 20;
        b.stopTick = 34;
        b.returnTick = 0;
        b.isLooped = false;
        b.isEasingBefore = true;
        // Tick 0 is the only block in this clip with nonzero body roll (-0.0524) and body z
        // (0.015), and the only one with the legs' y at 10.0 instead of 12.0. By tick 2 these are
        // 0, 0 and 12.0, so all three settle within the first two ticks and keep those values
        // afterwards.
        key(b, "body", "pitch", 0, 0.0349065850398865f);
        key(b, "body", "yaw", 0, 0.0f);
        key(b, "body", "roll", 0, -0.0523598775598299f);
        key(b, "body", "x", 0, 0.0f);
        key(b, "body", "y", 0, -0.60f);
        key(b, "body", "z", 0, 0.0150f);
        key(b, "torso", "pitch", 0, 0.436332327127457f);
        key(b, "torso", "yaw", 0, 0.0f);
        key(b, "torso", "roll", 0, 0.0f);
        key(b, "head", "pitch", 0, -0.349065840244293f);
        key(b, "head", "yaw", 0, 0.0f);
        key(b, "head", "roll", 0, 0.0174532923847437f);
        // Arms start at zero pitch with small outward yaw and roll. From here to tick 2 their
        // pitch jumps to -2.2340 and each roll changes sign: right from -0.0698 to +0.1571, left
        // from +0.0698 to -0.1571.
        key(b, "rightArm", "pitch", 0, 0.0f);
        key(b, "rightArm", "yaw", 0, -0.157079640030861f);
        key(b, "rightArm", "roll", 0, -0.06981317f);
        key(b, "leftArm", "pitch", 0, 0.0f);
        key(b, "leftArm", "yaw", 0, 0.157079640030861f);
        key(b, "leftArm", "roll", 0, 0.06981317f);
        // The legs start far apart in pitch, -1.3265 on the right and 1.1170 on the left, the
        // largest leg pitches in this clip. By tick 2 they have closed to -0.4363 and 0.3840.
        key(b, "rightLeg", "pitch", 0, -1.32645022869110f);
        key(b, "rightLeg", "yaw", 0, -0.157079640030861f);
        key(b, "rightLeg", "roll", 0, -0.10471975803375f);
        // 10.0 only at tick 0; every later block writes 12.0, so over ticks 0 to 2 this channel
        // moves by 2.0 in each leg.
        key(b, "rightLeg", "y", 0, 10.0f);
        key(b, "leftLeg", "pitch", 0, 1.11701071262360f);
        key(b, "leftLeg", "yaw", 0, 0.10471975803375f);
        key(b, "leftLeg", "roll", 0, 0.0523598790168762f);
        key(b, "leftLeg", "y", 0, 10.0f);
        // In two ticks, body y rises from -0.60 to -0.10, torso pitch goes from 0.4363 to -0.1222,
        // and both arms reach -2.2340 pitch. The arms' yaw (±0.0524) and roll (±0.1571) set here
        // stay unchanged for the rest of the clip.
        key(b, "body", "pitch", 2, -0.0872664600610733f);
        key(b, "body", "yaw", 2, 0.0f);
        key(b, "body", "roll", 2, 0.0f);
        key(b, "body", "x", 2, 0.0f);
        key(b, "body", "y", 2, -0.10f);
        key(b, "body", "z", 2, 0.0f);
        key(b, "torso", "pitch", 2, -0.122173047065735f);
        key(b, "torso", "yaw", 2, 0.0f);
        key(b, "torso", "roll", 2, 0.0f);
        key(b, "head", "pitch", 2, -0.244346094131470f);
        key(b, "head", "yaw", 2, 0.0f);
        key(b, "head", "roll", 2, 0.0f);
        key(b, "rightArm", "pitch", 2, -2.23402142524719f);
        key(b, "rightArm", "yaw", 2, -0.0523598790168762f);
        key(b, "rightArm", "roll", 2, 0.157079640030861f);
        key(b, "leftArm", "pitch", 2, -2.23402142524719f);
        key(b, "leftArm", "yaw", 2, 0.0523598790168762f);
        key(b, "leftArm", "roll", 2, -0.157079640030861f);
        key(b, "rightLeg", "pitch", 2, -0.436332315206528f);
        key(b, "rightLeg", "yaw", 2, -0.0261799395084381f);
        key(b, "rightLeg", "roll", 2, -0.0349065847694874f);
        key(b, "rightLeg", "y", 2, 12.0f);
        key(b, "leftLeg", "pitch", 2, 0.383972436189651f);
        key(b, "leftLeg", "yaw", 2, 0.0261799395084381f);
        key(b, "leftLeg", "roll", 2, 0.0349065847694874f);
        key(b, "leftLeg", "y", 2, 12.0f);
        // The arms peak at -3.0892 pitch, and body y reaches 0.10, its highest value in this clip.
        // The leg pitches have crossed over: the right leg is now +0.0698 and the left -0.0524,
        // the reverse of their tick 0 signs.
        key(b, "body", "pitch", 5, -0.122173047065735f);
        key(b, "body", "yaw", 5, 0.0f);
        key(b, "body", "roll", 5, 0.0f);
        key(b, "body", "x", 5, 0.0f);
        key(b, "body", "y", 5, 0.10f);
        key(b, "body", "z", 5, 0.0f);
        key(b, "torso", "pitch", 5, -0.06981317f);
        key(b, "torso", "yaw", 5, 0.0f);
        key(b, "torso", "roll", 5, 0.0f);
        key(b, "head", "pitch", 5, -0.20943952f);
        key(b, "head", "yaw", 5, 0.0f);
        key(b, "head", "roll", 5, 0.0f);
        key(b, "rightArm", "pitch", 5, -3.08923268318176f);
        key(b, "rightArm", "yaw", 5, -0.0523598790168762f);
        key(b, "rightArm", "roll", 5, 0.157079640030861f);
        key(b, "leftArm", "pitch", 5, -3.08923268318176f);
        key(b, "leftArm", "yaw", 5, 0.0523598790168762f);
        key(b, "leftArm", "roll", 5, -0.157079640030861f);
        key(b, "rightLeg", "pitch", 5, 0.06981317f);
        key(b, "rightLeg", "yaw", 5, -0.0261799395084381f);
        key(b, "rightLeg", "roll", 5, -0.0349065847694874f);
        key(b, "rightLeg", "y", 5, 12.0f);
        key(b, "leftLeg", "pitch", 5, -0.0523598790168762f);
        key(b, "leftLeg", "yaw", 5, 0.0261799395084381f);
        key(b, "leftLeg", "roll", 5, 0.0349065847694874f);
        key(b, "leftLeg", "y", 5, 12.0f);
        // Identical to tick 5, so the raised-arm pose holds from tick 5 to tick 10.
        key(b, "body", "pitch", 10, -0.122173047065735f);
        key(b, "body", "yaw", 10, 0.0f);
        key(b, "body", "roll", 10, 0.0f);
        key(b, "body", "x", 10, 0.0f);
        key(b, "body", "y", 10, 0.10f);
        key(b, "body", "z", 10, 0.0f);
        key(b, "torso", "pitch", 10, -0.06981317f);
        key(b, "torso", "yaw", 10, 0.0f);
        key(b, "torso", "roll", 10, 0.0f);
        key(b, "head", "pitch", 10, -0.20943952f);
        key(b, "head", "yaw", 10, 0.0f);
        key(b, "head", "roll", 10, 0.0f);
        key(b, "rightArm", "pitch", 10, -3.08923268318176f);
        key(b, "rightArm", "yaw", 10, -0.0523598790168762f);
        key(b, "rightArm", "roll", 10, 0.157079640030861f);
        key(b, "leftArm", "pitch", 10, -3.08923268318176f);
        key(b, "leftArm", "yaw", 10, 0.0523598790168762f);
        key(b, "leftArm", "roll", 10, -0.157079640030861f);
        key(b, "rightLeg", "pitch", 10, 0.06981317f);
        key(b, "rightLeg", "yaw", 10, -0.0261799395084381f);
        key(b, "rightLeg", "roll", 10, -0.0349065847694874f);
        key(b, "rightLeg", "y", 10, 12.0f);
        key(b, "leftLeg", "pitch", 10, -0.0523598790168762f);
        key(b, "leftLeg", "yaw", 10, 0.0261799395084381f);
        key(b, "leftLeg", "roll", 10, 0.0349065847694874f);
        key(b, "leftLeg", "y", 10, 12.0f);
        // The arms come down to -1.6057 pitch and body y eases to 0.055. Halfway from tick 10 to
        // tick 15, arm pitch passes the mean of -3.0892 and -1.6057, about -2.3475.
        key(b, "body", "pitch", 15, -0.0523598790168762f);
        key(b, "body", "yaw", 15, 0.0f);
        key(b, "body", "roll", 15, 0.0f);
        key(b, "body", "x", 15, 0.0f);
        key(b, "body", "y", 15, 0.0550f);
        key(b, "body", "z", 15, 0.0f);
        key(b, "torso", "pitch", 15, -0.0349065847694874f);
        key(b, "torso", "yaw", 15, 0.0f);
        key(b, "torso", "roll", 15, 0.0f);
        key(b, "head", "pitch", 15, -0.0523598790168762f);
        key(b, "head", "yaw", 15, 0.0f);
        key(b, "head", "roll", 15, 0.0f);
        key(b, "rightArm", "pitch", 15, -1.60570287704416f);
        key(b, "rightArm", "yaw", 15, -0.0523598790168762f);
        key(b, "rightArm", "roll", 15, 0.157079640030861f);
        key(b, "leftArm", "pitch", 15, -1.60570287704416f);
        key(b, "leftArm", "yaw", 15, 0.0523598790168762f);
        key(b, "leftArm", "roll", 15, -0.157079640030861f);
        key(b, "rightLeg", "pitch", 15, 0.13962634f);
        key(b, "rightLeg", "yaw", 15, -0.0261799395084381f);
        key(b, "rightLeg", "roll", 15, -0.0349065847694874f);
        key(b, "rightLeg", "y", 15, 12.0f);
        key(b, "leftLeg", "pitch", 15, -0.0872664600610733f);
        key(b, "leftLeg", "yaw", 15, 0.0261799395084381f);
        key(b, "leftLeg", "roll", 15, 0.0349065847694874f);
        key(b, "leftLeg", "y", 15, 12.0f);
        // Final block: arm pitch -0.1745, body y 0.022 and body pitch -0.0349 are all small. Leg
        // pitches of 0.1745 and -0.1047 keep the opposite signs they took on at tick 5.
        key(b, "body", "pitch", 20, -0.034906585039886498f);
        key(b, "body", "yaw", 20, 0.0f);
        key(b, "body", "roll", 20, 0.0f);
        key(b, "body", "x", 20, 0.0f);
        key(b, "body", "y", 20, 0.022f);
        key(b, "body", "z", 20, 0.0f);
        key(b, "torso", "pitch", 20, -0.0349065847694874f);
        key(b, "torso", "yaw", 20, 0.0f);
        key(b, "torso", "roll", 20, 0.0f);
        key(b, "head", "pitch", 20, -0.0349065847694874f);
        key(b, "head", "yaw", 20, 0.0f);
        key(b, "head", "roll", 20, 0.0f);
        key(b, "rightArm", "pitch", 20, -0.17453292519943295f);
        key(b, "rightArm", "yaw", 20, -0.0523598790168762f);
        key(b, "rightArm", "roll", 20, 0.157079640030861f);
        key(b, "leftArm", "pitch", 20, -0.17453292519943295f);
        key(b, "leftArm", "yaw", 20, 0.0523598790168762f);
        key(b, "leftArm", "roll", 20, -0.157079640030861f);
        key(b, "rightLeg", "pitch", 20, 0.174532925199433f);
        key(b, "rightLeg", "yaw", 20, -0.0261799395084381f);
        key(b, "rightLeg", "roll", 20, -0.0349065847694874f);
        key(b, "rightLeg", "y", 20, 12.0f);
        key(b, "leftLeg", "pitch", 20, -0.10471975803375f);
        key(b, "leftLeg", "yaw", 20, 0.0261799395084381f);
        key(b, "leftLeg", "roll", 20, 0.0349065847694874f);
        key(b, "leftLeg", "y", 20, 12.0f);
        // Builder output for charged_launch9; like the others, it is built fresh each time build
        // runs for this name.
        return b.build();
    }

    // hero_landing9
    private static KeyframeAnimation build_hero_landing9() {
        // Builds a clip that plays once, with blocks at ticks 0, 2, 22, 42, 46 and 50. Blocks 2,
        // 22 and 42 are identical, so the crouched pose holds for 40 ticks. Unlike the other two
        // clips that play once, its last block returns body, torso, head, arm pitch and roll, and
        // leg pitch to zero.
        var b = new KeyframeAnimation.AnimationBuilder(AnimationFormat.JSON_EMOTECRAFT);
        b.name = "hero_landing9";
        b.beginTick = 0;
        // Ends at 50, the tick of the block where most channels have come back to zero; stopTick
        // follows at 64.
        b.endTick = 50;
        b.stopTick = 64;
        b.returnTick = 0;
        b.isLooped = false;
        b.isEasingBefore = true;
        // The crouch at 0.82 of its tick-2 strength. Body y -0.492 is 0.82 × -0.60, and torso
        // pitch 0.3292 is 0.82 × 0.4014. The same ratio holds for head pitch, both arms' pitch and
        // roll, right leg pitch, and left leg pitch and roll. The yaws and the right leg's roll
        // are the same here as at tick 2.
        key(b, "body", "pitch", 0, 0.0f);
        key(b, "body", "yaw", 0, 0.0f);
        key(b, "body", "roll", 0, 0.0f);
        key(b, "body", "x", 0, 0.0f);
        key(b, "body", "y", 0, -0.492f);
        key(b, "body", "z", 0, 0.0f);
        key(b, "torso", "pitch", 0, 0.3291691f);
        key(b, "torso", "yaw", 0, 0.0f);
        key(b, "torso", "roll", 0, 0.0f);
        key(b, "head", "pitch", 0, -0.1288053f);
        key(b, "head", "yaw", 0, 0.0f);
        key(b, "head", "roll", 0, 0.0f);
        key(b, "rightArm", "pitch", 0, -0.10018189996481f);
        key(b, "rightArm", "yaw", 0, -0.0349065850398865f);
        key(b, "rightArm", "roll", 0, -0.0715584978461266f);
        // The left arm pitches strongly positive (0.8301) while the right arm stays near zero
        // (-0.1002), so the arms are not mirrored during the crouch. The left arm's roll (-0.3435)
        // is likewise far from the right's.
        key(b, "leftArm", "pitch", 0, 0.830078601837158f);
        key(b, "leftArm", "yaw", 0, 0.0349065850398865f);
        key(b, "leftArm", "roll", 0, -0.343480795621872f);
        key(b, "rightLeg", "pitch", 0, 0.9016371f);
        key(b, "rightLeg", "yaw", 0, -0.0174532925199432f);
        key(b, "rightLeg", "roll", 0, -0.0349065850398865f);
        key(b, "rightLeg", "y", 0, 12.0f);
        key(b, "leftLeg", "pitch", 0, -1.00181901454926f);
        key(b, "leftLeg", "yaw", 0, 0.0174532925199432f);
        // The left leg's roll (-0.2433) moves with the crouch, while the right leg's roll stays at
        // -0.0349 in every block of this clip.
        key(b, "leftLeg", "roll", 0, -0.2432989f);
        key(b, "leftLeg", "y", 0, 12.0f);
        // Full crouch: body y -0.60, torso pitch 0.4014, right leg pitch 1.0996 and left leg pitch
        // -1.2217. These are the largest values these channels reach in this clip.
        key(b, "body", "pitch", 2, 0.0f);
        key(b, "body", "yaw", 2, 0.0f);
        key(b, "body", "roll", 2, 0.0f);
        key(b, "body", "x", 2, 0.0f);
        key(b, "body", "y", 2, -0.60f);
        key(b, "body", "z", 2, 0.0f);
        key(b, "torso", "pitch", 2, 0.401425719261169f);
        key(b, "torso", "yaw", 2, 0.0f);
        key(b, "torso", "roll", 2, 0.0f);
        key(b, "head", "pitch", 2, -0.157079634070396f);
        key(b, "head", "yaw", 2, 0.0f);
        key(b, "head", "roll", 2, 0.0f);
        key(b, "rightArm", "pitch", 2, -0.122173047065735f);
        key(b, "rightArm", "yaw", 2, -0.0349065850398865f);
        key(b, "rightArm", "roll", 2, -0.0872664600610733f);
        key(b, "leftArm", "pitch", 2, 1.01229095458984f);
        key(b, "leftArm", "yaw", 2, 0.0349065850398865f);
        key(b, "leftArm", "roll", 2, -0.418879032134819f);
        key(b, "rightLeg", "pitch", 2, 1.09955739974976f);
        key(b, "rightLeg", "yaw", 2, -0.0174532925199432f);
        key(b, "rightLeg", "roll", 2, -0.0349065850398865f);
        key(b, "rightLeg", "y", 2, 12.0f);
        key(b, "leftLeg", "pitch", 2, -1.22173047065735f);
        key(b, "leftLeg", "yaw", 2, 0.0174532925199432f);
        key(b, "leftLeg", "roll", 2, -0.296705961227417f);
        key(b, "leftLeg", "y", 2, 12.0f);
        // Same values as ticks 2 and 42. With three equal blocks, every channel stays constant
        // from tick 2 through tick 42.
        key(b, "body", "pitch", 22, 0.0f);
        key(b, "body", "yaw", 22, 0.0f);
        key(b, "body", "roll", 22, 0.0f);
        key(b, "body", "x", 22, 0.0f);
        key(b, "body", "y", 22, -0.60f);
        key(b, "body", "z", 22, 0.0f);
        key(b, "torso", "pitch", 22, 0.401425719261169f);
        key(b, "torso", "yaw", 22, 0.0f);
        key(b, "torso", "roll", 22, 0.0f);
        key(b, "head", "pitch", 22, -0.157079634070396f);
        key(b, "head", "yaw", 22, 0.0f);
        key(b, "head", "roll", 22, 0.0f);
        key(b, "rightArm", "pitch", 22, -0.122173047065735f);
        key(b, "rightArm", "yaw", 22, -0.0349065850398865f);
        key(b, "rightArm", "roll", 22, -0.0872664600610733f);
        key(b, "leftArm", "pitch", 22, 1.01229095458984f);
        key(b, "leftArm", "yaw", 22, 0.0349065850398865f);
        key(b, "leftArm", "roll", 22, -0.418879032134819f);
        key(b, "rightLeg", "pitch", 22, 1.09955739974976f);
        key(b, "rightLeg", "yaw", 22, -0.0174532925199432f);
        key(b, "rightLeg", "roll", 22, -0.0349065850398865f);
        key(b, "rightLeg", "y", 22, 12.0f);
        key(b, "leftLeg", "pitch", 22, -1.22173047065735f);
        key(b, "leftLeg", "yaw", 22, 0.0174532925199432f);
        key(b, "leftLeg", "roll", 22, -0.296705961227417f);
        key(b, "leftLeg", "y", 22, 12.0f);
        // Last block of the hold; the move out of the crouch runs from here over ticks 42 to 50.
        key(b, "body", "pitch", 42, 0.0f);
        key(b, "body", "yaw", 42, 0.0f);
        key(b, "body", "roll", 42, 0.0f);
        key(b, "body", "x", 42, 0.0f);
        key(b, "body", "y", 42, -0.60f);
        key(b, "body", "z", 42, 0.0f);
        key(b, "torso", "pitch", 42, 0.401425719261169f);
        key(b, "torso", "yaw", 42, 0.0f);
        key(b, "torso", "roll", 42, 0.0f);
        key(b, "head", "pitch", 42, -0.157079634070396f);
        key(b, "head", "yaw", 42, 0.0f);
        key(b, "head", "roll", 42, 0.0f);
        key(b, "rightArm", "pitch", 42, -0.122173047065735f);
        key(b, "rightArm", "yaw", 42, -0.0349065850398865f);
        key(b, "rightArm", "roll", 42, -0.0872664600610733f);
        key(b, "leftArm", "pitch", 42, 1.01229095458984f);
        key(b, "leftArm", "yaw", 42, 0.0349065850398865f);
        key(b, "leftArm", "roll", 42, -0.418879032134819f);
        key(b, "rightLeg", "pitch", 42, 1.09955739974976f);
        key(b, "rightLeg", "yaw", 42, -0.0174532925199432f);
        key(b, "rightLeg", "roll", 42, -0.0349065850398865f);
        key(b, "rightLeg", "y", 42, 12.0f);
        key(b, "leftLeg", "pitch", 42, -1.22173047065735f);
        key(b, "leftLeg", "yaw", 42, 0.0174532925199432f);
        key(b, "leftLeg", "roll", 42, -0.296705961227417f);
        key(b, "leftLeg", "y", 42, 12.0f);
        // Every channel that differs between ticks 42 and 50 is zero at tick 50, and is set here
        // to exactly half its tick-42 value. Body y -0.300 is half of -0.60, torso pitch 0.2007
        // half of 0.4014, and left leg pitch -0.6109 half of -1.2217. So the segments 42 to 46 and
        // 46 to 50 each cover half of the return.
        key(b, "body", "pitch", 46, 0.0f);
        key(b, "body", "yaw", 46, 0.0f);
        key(b, "body", "roll", 46, 0.0f);
        key(b, "body", "x", 46, 0.0f);
        key(b, "body", "y", 46, -0.300f);
        key(b, "body", "z", 46, 0.0f);
        key(b, "torso", "pitch", 46, 0.200712859630585f);
        key(b, "torso", "yaw", 46, 0.0f);
        key(b, "torso", "roll", 46, 0.0f);
        key(b, "head", "pitch", 46, -0.0785398185253143f);
        key(b, "head", "yaw", 46, 0.0f);
        key(b, "head", "roll", 46, 0.0f);
        key(b, "rightArm", "pitch", 46, -0.061086522787809296f);
        key(b, "rightArm", "yaw", 46, -0.0349065850398865f);
        key(b, "rightArm", "roll", 46, -0.0436332316696644f);
        key(b, "leftArm", "pitch", 46, 0.506145477294922f);
        key(b, "leftArm", "yaw", 46, 0.0349065850398865f);
        key(b, "leftArm", "roll", 46, -0.20943951606750397f);
        key(b, "rightLeg", "pitch", 46, 0.5497787f);
        key(b, "rightLeg", "yaw", 46, -0.0174532925199432f);
        key(b, "rightLeg", "roll", 46, -0.0349065850398865f);
        key(b, "rightLeg", "y", 46, 12.0f);
        key(b, "leftLeg", "pitch", 46, -0.61086523532867399f);
        key(b, "leftLeg", "yaw", 46, 0.0174532925199432f);
        key(b, "leftLeg", "roll", 46, -0.148352980613708f);
        key(b, "leftLeg", "y", 46, 12.0f);
        // Final block: body, torso and head are all zero, arm pitch and roll and leg pitch are
        // zero, and the yaws equal those at tick 0. The left leg's roll ends at 0.0 while the
        // right keeps -0.0349, so the legs finish without mirrored rolls.
        key(b, "body", "pitch", 50, 0.0f);
        key(b, "body", "yaw", 50, 0.0f);
        key(b, "body", "roll", 50, 0.0f);
        key(b, "body", "x", 50, 0.0f);
        // -0.0f compares equal to 0.0f, so body y ends at zero, down from -0.300 at tick 46.
        key(b, "body", "y", 50, -0.0f);
        key(b, "body", "z", 50, 0.0f);
        key(b, "torso", "pitch", 50, 0.0f);
        key(b, "torso", "yaw", 50, 0.0f);
        key(b, "torso", "roll", 50, 0.0f);
        key(b, "head", "pitch", 50, 0.0f);
        key(b, "head", "yaw", 50, 0.0f);
        key(b, "head", "roll", 50, 0.0f);
        key(b, "rightArm", "pitch", 50, 0.0f);
        key(b, "rightArm", "yaw", 50, -0.0349065850398865f);
        key(b, "rightArm", "roll", 50, 0.0f);
        key(b, "leftArm", "pitch", 50, 0.0f);
        key(b, "leftArm", "yaw", 50, 0.0349065850398865f);
        key(b, "leftArm", "roll", 50, 0.0f);
        key(b, "rightLeg", "pitch", 50, 0.0f);
        key(b, "rightLeg", "yaw", 50, -0.0174532925199432f);
        key(b, "rightLeg", "roll", 50, -0.0349065850398865f);
        key(b, "rightLeg", "y", 50, 12.0f);
        key(b, "leftLeg", "pitch", 50, 0.0f);
        key(b, "leftLeg", "yaw", 50, 0.0174532925199432f);
        key(b, "leftLeg", "roll", 50, 0.0f);
        key(b, "leftLeg", "y", 50, 12.0f);
        // Builder output for hero_landing9.
        return b.build();
    }

    // dive9
    private static KeyframeAnimation build_dive9() {
        // Looping clip with blocks every 10 ticks from 0 to 40. Blocks 0, 20 and 40 are identical.
        // Blocks 10 and 30 differ from them only in body pitch and head pitch, by +0.01745 at tick
        // 10 and -0.01745 at tick 30. Every other channel is constant, so the loop is a small
        // pitch sway on a fixed pose.
        var b = new KeyframeAnimation.AnimationBuilder(AnimationFormat.JSON_EMOTECRAFT);
        b.name = "dive9";
        b.beginTick = 0;
        b.endTick = 40;
        b.stopTick = 54;
        b.returnTick = 0;
        // The first looping clip here; each builder after this one also sets isLooped to true.
        b.isLooped = true;
        b.isEasingBefore = true;
        // Body pitch starts at -2.5831 and head pitch at -2.4086. The gap of 0.1745 between them
        // holds in every block, because both sway by the same amount at the same ticks.
        key(b, "body", "pitch", 0, -2.58308720588684f);
        key(b, "body", "yaw", 0, 0.0f);
        key(b, "body", "roll", 0, 0.0f);
        key(b, "body", "x", 0, 0.0f);
        // Body y stays 0.06 in every block, so the sway is rotation only.
        key(b, "body", "y", 0, 0.0600f);
        key(b, "body", "z", 0, 0.0f);
        key(b, "torso", "pitch", 0, -0.0349065847694874f);
        key(b, "torso", "yaw", 0, 0.0f);
        key(b, "torso", "roll", 0, 0.0f);
        key(b, "head", "pitch", 0, -2.4085543f);
        key(b, "head", "yaw", 0, 0.0f);
        key(b, "head", "roll", 0, 0.0f);
        // The arms differ in pitch (right -3.0369, left -2.8798) and roll (right +0.0524, left
        // -0.0698); none of these values change during the loop.
        key(b, "rightArm", "pitch", 0, -3.03687286376953f);
        key(b, "rightArm", "yaw", 0, -0.0523598790168762f);
        key(b, "rightArm", "roll", 0, 0.0523598790168762f);
        key(b, "leftArm", "pitch", 0, -2.87979316711425f);
        key(b, "leftArm", "yaw", 0, 0.0523598790168762f);
        key(b, "leftArm", "roll", 0, -0.06981317f);
        // Leg values here are constant through the loop. They match the tick-5 leg pitch and the
        // yaw and roll values used in charged_launch9's later blocks.
        key(b, "rightLeg", "pitch", 0, 0.0349065847694874f);
        key(b, "rightLeg", "yaw", 0, -0.0261799395084381f);
        key(b, "rightLeg", "roll", 0, -0.0349065847694874f);
        key(b, "rightLeg", "y", 0, 12.0f);
        key(b, "leftLeg", "pitch", 0, -0.0523598790168762f);
        key(b, "leftLeg", "yaw", 0, 0.0261799395084381f);
        key(b, "leftLeg", "roll", 0, 0.0349065847694874f);
        key(b, "leftLeg", "y", 0, 12.0f);
        // Sway to one side: body pitch -2.5656 and head pitch -2.3911, each 0.01745 above its
        // base.
        key(b, "body", "pitch", 10, -2.56563401222229f);
        key(b, "body", "yaw", 10, 0.0f);
        key(b, "body", "roll", 10, 0.0f);
        key(b, "body", "x", 10, 0.0f);
        key(b, "body", "y", 10, 0.0600f);
        key(b, "body", "z", 10, 0.0f);
        key(b, "torso", "pitch", 10, -0.0349065847694874f);
        key(b, "torso", "yaw", 10, 0.0f);
        key(b, "torso", "roll", 10, 0.0f);
        key(b, "head", "pitch", 10, -2.39110112190246f);
        key(b, "head", "yaw", 10, 0.0f);
        key(b, "head", "roll", 10, 0.0f);
        key(b, "rightArm", "pitch", 10, -3.03687286376953f);
        key(b, "rightArm", "yaw", 10, -0.0523598790168762f);
        key(b, "rightArm", "roll", 10, 0.0523598790168762f);
        key(b, "leftArm", "pitch", 10, -2.87979316711425f);
        key(b, "leftArm", "yaw", 10, 0.0523598790168762f);
        key(b, "leftArm", "roll", 10, -0.06981317f);
        key(b, "rightLeg", "pitch", 10, 0.0349065847694874f);
        key(b, "rightLeg", "yaw", 10, -0.0261799395084381f);
        key(b, "rightLeg", "roll", 10, -0.0349065847694874f);
        key(b, "rightLeg", "y", 10, 12.0f);
        key(b, "leftLeg", "pitch", 10, -0.0523598790168762f);
        key(b, "leftLeg", "yaw", 10, 0.0261799395084381f);
        key(b, "leftLeg", "roll", 10, 0.0349065847694874f);
        key(b, "leftLeg", "y", 10, 12.0f);
        // Copies tick 0, so the sway passes back through the starting pose at the loop's midpoint.
        key(b, "body", "pitch", 20, -2.58308720588684f);
        key(b, "body", "yaw", 20, 0.0f);
        key(b, "body", "roll", 20, 0.0f);
        key(b, "body", "x", 20, 0.0f);
        key(b, "body", "y", 20, 0.0600f);
        key(b, "body", "z", 20, 0.0f);
        key(b, "torso", "pitch", 20, -0.0349065847694874f);
        key(b, "torso", "yaw", 20, 0.0f);
        key(b, "torso", "roll", 20, 0.0f);
        key(b, "head", "pitch", 20, -2.4085543f);
        key(b, "head", "yaw", 20, 0.0f);
        key(b, "head", "roll", 20, 0.0f);
        key(b, "rightArm", "pitch", 20, -3.03687286376953f);
        key(b, "rightArm", "yaw", 20, -0.0523598790168762f);
        key(b, "rightArm", "roll", 20, 0.0523598790168762f);
        key(b, "leftArm", "pitch", 20, -2.87979316711425f);
        key(b, "leftArm", "yaw", 20, 0.0523598790168762f);
        key(b, "leftArm", "roll", 20, -0.06981317f);
        key(b, "rightLeg", "pitch", 20, 0.0349065847694874f);
        key(b, "rightLeg", "yaw", 20, -0.0261799395084381f);
        key(b, "rightLeg", "roll", 20, -0.0349065847694874f);
        key(b, "rightLeg", "y", 20, 12.0f);
        key(b, "leftLeg", "pitch", 20, -0.0523598790168762f);
        key(b, "leftLeg", "yaw", 20, 0.0261799395084381f);
        key(b, "leftLeg", "roll", 20, 0.0349065847694874f);
        key(b, "leftLeg", "y", 20, 12.0f);
        // Sway to the other side: body pitch -2.6005 and head pitch -2.4260, each 0.01745 below
        // base, mirroring tick 10.
        key(b, "body", "pitch", 30, -2.60054063796996f);
        key(b, "body", "yaw", 30, 0.0f);
        key(b, "body", "roll", 30, 0.0f);
        key(b, "body", "x", 30, 0.0f);
        key(b, "body", "y", 30, 0.0600f);
        key(b, "body", "z", 30, 0.0f);
        key(b, "torso", "pitch", 30, -0.0349065847694874f);
        key(b, "torso", "yaw", 30, 0.0f);
        key(b, "torso", "roll", 30, 0.0f);
        key(b, "head", "pitch", 30, -2.42600774765014f);
        key(b, "head", "yaw", 30, 0.0f);
        key(b, "head", "roll", 30, 0.0f);
        key(b, "rightArm", "pitch", 30, -3.03687286376953f);
        key(b, "rightArm", "yaw", 30, -0.0523598790168762f);
        key(b, "rightArm", "roll", 30, 0.0523598790168762f);
        key(b, "leftArm", "pitch", 30, -2.87979316711425f);
        key(b, "leftArm", "yaw", 30, 0.0523598790168762f);
        key(b, "leftArm", "roll", 30, -0.06981317f);
        key(b, "rightLeg", "pitch", 30, 0.0349065847694874f);
        key(b, "rightLeg", "yaw", 30, -0.0261799395084381f);
        key(b, "rightLeg", "roll", 30, -0.0349065847694874f);
        key(b, "rightLeg", "y", 30, 12.0f);
        key(b, "leftLeg", "pitch", 30, -0.0523598790168762f);
        key(b, "leftLeg", "yaw", 30, 0.0261799395084381f);
        key(b, "leftLeg", "roll", 30, 0.0349065847694874f);
        key(b, "leftLeg", "y", 30, 12.0f);
        // Equals tick 0 and sits at endTick. A loop that starts again at tick 0, which is
        // returnTick, finds the same values on both sides of the wrap.
        key(b, "body", "pitch", 40, -2.58308720588684f);
        key(b, "body", "yaw", 40, 0.0f);
        key(b, "body", "roll", 40, 0.0f);
        key(b, "body", "x", 40, 0.0f);
        key(b, "body", "y", 40, 0.0600f);
        key(b, "body", "z", 40, 0.0f);
        key(b, "torso", "pitch", 40, -0.0349065847694874f);
        key(b, "torso", "yaw", 40, 0.0f);
        key(b, "torso", "roll", 40, 0.0f);
        key(b, "head", "pitch", 40, -2.4085543f);
        key(b, "head", "yaw", 40, 0.0f);
        key(b, "head", "roll", 40, 0.0f);
        key(b, "rightArm", "pitch", 40, -3.03687286376953f);
        key(b, "rightArm", "yaw", 40, -0.0523598790168762f);
        key(b, "rightArm", "roll", 40, 0.0523598790168762f);
        key(b, "leftArm", "pitch", 40, -2.87979316711425f);
        key(b, "leftArm", "yaw", 40, 0.0523598790168762f);
        key(b, "leftArm", "roll", 40, -0.06981317f);
        key(b, "rightLeg", "pitch", 40, 0.0349065847694874f);
        key(b, "rightLeg", "yaw", 40, -0.0261799395084381f);
        key(b, "rightLeg", "roll", 40, -0.0349065847694874f);
        key(b, "rightLeg", "y", 40, 12.0f);
        key(b, "leftLeg", "pitch", 40, -0.0523598790168762f);
        key(b, "leftLeg", "yaw", 40, 0.0261799395084381f);
        key(b, "leftLeg", "roll", 40, 0.0349065847694874f);
        key(b, "leftLeg", "y", 40, 12.0f);
        return b.build();
    }

    // upright_flight9
    private static KeyframeAnimation build_upright_flight9() {
        // Looping 96-tick clip with blocks every 12 ticks. The changing channels follow one sine
        // cycle sampled in eighths: base at 0, 48 and 96, peak at 24 and trough at 72. Body y, for
        // example, has base 0.035 and amplitude 0.012, so tick 24 is 0.047, tick 72 is 0.023, and
        // ticks 12 and 36 are 0.035 + 0.012 × 0.7071 ≈ 0.04349.
        var b = new KeyframeAnimation.AnimationBuilder(AnimationFormat.JSON_EMOTECRAFT);
        b.name = "upright_flight9";
        b.beginTick = 0;
        // One full cycle spans the whole range: four 12-tick steps to the peak and back to base,
        // then four more through the trough.
        b.endTick = 96;
        b.stopTick = 110;
        b.returnTick = 0;
        b.isLooped = true;
        b.isEasingBefore = true;
        // Body pitch and head pitch carry the same value in every block, so the head follows the
        // body. Torso pitch stays at -0.0611 throughout.
        key(b, "body", "pitch", 0, -0.06981317f);
        key(b, "body", "yaw", 0, 0.0f);
        key(b, "body", "roll", 0, 0.0f);
        key(b, "body", "x", 0, 0.0f);
        key(b, "body", "y", 0, 0.0350f);
        key(b, "body", "z", 0, 0.0f);
        key(b, "torso", "pitch", 0, -0.061086522787803694f);
        key(b, "torso", "yaw", 0, 0.0f);
        key(b, "torso", "roll", 0, 0.0f);
        key(b, "head", "pitch", 0, -0.06981317f);
        key(b, "head", "yaw", 0, 0.0f);
        key(b, "head", "roll", 0, 0.0f);
        // Right arm pitch moves against body pitch. As body pitch rises toward -0.0620 at tick 24,
        // right arm pitch falls from -0.2269 to -0.2478, while left arm pitch rises from -0.1920
        // to -0.1745. The two arms swing in opposite directions.
        key(b, "rightArm", "pitch", 0, -0.226892802119255f);
        key(b, "rightArm", "yaw", 0, -0.034906585039886498f);
        key(b, "rightArm", "roll", 0, 0.157079640030861f);
        key(b, "leftArm", "pitch", 0, -0.191986218094825f);
        key(b, "leftArm", "yaw", 0, 0.034906585039886498f);
        key(b, "leftArm", "roll", 0, -0.157079640030861f);
        // Leg pitch follows the same cycle in opposite senses. The right leg goes from 0.1396 to
        // 0.1571 at tick 24 and 0.1222 at tick 72; the left leg goes from -0.0873 to -0.0977 and
        // -0.0768.
        key(b, "rightLeg", "pitch", 0, 0.13962634f);
        key(b, "rightLeg", "yaw", 0, -0.0174532923847437f);
        key(b, "rightLeg", "roll", 0, -0.034906585039886498f);
        key(b, "rightLeg", "y", 0, 12.0f);
        key(b, "leftLeg", "pitch", 0, -0.0872664600610733f);
        key(b, "leftLeg", "yaw", 0, 0.0174532923847437f);
        key(b, "leftLeg", "roll", 0, 0.034906585039886498f);
        key(b, "leftLeg", "y", 0, 12.0f);
        // An eighth of the way through the cycle, each changing channel sits about 0.7071 of its
        // amplitude from base. Body pitch has base -0.0698 and amplitude 0.00785, giving -0.0698 +
        // 0.00555 = -0.0643.
        key(b, "body", "pitch", 12, -0.06425957f);
        key(b, "body", "yaw", 12, 0.0f);
        key(b, "body", "roll", 12, 0.0f);
        key(b, "body", "x", 12, 0.0f);
        key(b, "body", "y", 12, 0.0434852796792984f);
        key(b, "body", "z", 12, 0.0f);
        key(b, "torso", "pitch", 12, -0.061086522787803694f);
        key(b, "torso", "yaw", 12, 0.0f);
        key(b, "torso", "roll", 12, 0.0f);
        key(b, "head", "pitch", 12, -0.06425957f);
        key(b, "head", "yaw", 12, 0.0f);
        key(b, "head", "roll", 12, 0.0f);
        key(b, "rightArm", "pitch", 12, -0.24170241f);
        key(b, "rightArm", "yaw", 12, -0.034906585039886498f);
        key(b, "rightArm", "roll", 12, 0.157079640030861f);
        key(b, "leftArm", "pitch", 12, -0.179644882678986f);
        key(b, "leftArm", "yaw", 12, 0.034906585039886498f);
        key(b, "leftArm", "roll", 12, -0.157079640030861f);
        key(b, "rightLeg", "pitch", 12, 0.151967689394951f);
        key(b, "rightLeg", "yaw", 12, -0.0174532923847437f);
        key(b, "rightLeg", "roll", 12, -0.034906585039886498f);
        key(b, "rightLeg", "y", 12, 12.0f);
        key(b, "leftLeg", "pitch", 12, -0.0946712642908096f);
        key(b, "leftLeg", "yaw", 12, 0.0174532923847437f);
        key(b, "leftLeg", "roll", 12, 0.034906585039886498f);
        key(b, "leftLeg", "y", 12, 12.0f);
        // Peak: body pitch -0.0620, body y 0.047, right arm pitch -0.2478, left arm pitch -0.1745.
        key(b, "body", "pitch", 24, -0.06195919f);
        key(b, "body", "yaw", 24, 0.0f);
        key(b, "body", "roll", 24, 0.0f);
        key(b, "body", "x", 24, 0.0f);
        key(b, "body", "y", 24, 0.0470f);
        key(b, "body", "z", 24, 0.0f);
        key(b, "torso", "pitch", 24, -0.061086522787803694f);
        key(b, "torso", "yaw", 24, 0.0f);
        key(b, "torso", "roll", 24, 0.0f);
        key(b, "head", "pitch", 24, -0.06195919f);
        key(b, "head", "yaw", 24, 0.0f);
        key(b, "head", "roll", 24, 0.0f);
        key(b, "rightArm", "pitch", 24, -0.247836753726006f);
        key(b, "rightArm", "yaw", 24, -0.034906585039886498f);
        key(b, "rightArm", "roll", 24, 0.157079640030861f);
        key(b, "leftArm", "pitch", 24, -0.17453292519943295f);
        key(b, "leftArm", "yaw", 24, 0.034906585039886498f);
        key(b, "leftArm", "roll", 24, -0.157079640030861f);
        key(b, "rightLeg", "pitch", 24, 0.157079634070396f);
        key(b, "rightLeg", "yaw", 24, -0.0174532923847437f);
        key(b, "rightLeg", "roll", 24, -0.034906585039886498f);
        key(b, "rightLeg", "y", 24, 12.0f);
        key(b, "leftLeg", "pitch", 24, -0.0977384373545647f);
        key(b, "leftLeg", "yaw", 24, 0.0174532923847437f);
        key(b, "leftLeg", "roll", 24, 0.034906585039886498f);
        key(b, "leftLeg", "y", 24, 12.0f);
        // Same values as tick 12, so the cycle is symmetric about the tick-24 peak.
        key(b, "body", "pitch", 36, -0.06425957f);
        key(b, "body", "yaw", 36, 0.0f);
        key(b, "body", "roll", 36, 0.0f);
        key(b, "body", "x", 36, 0.0f);
        key(b, "body", "y", 36, 0.0434852796792984f);
        key(b, "body", "z", 36, 0.0f);
        key(b, "torso", "pitch", 36, -0.061086522787803694f);
        key(b, "torso", "yaw", 36, 0.0f);
        key(b, "torso", "roll", 36, 0.0f);
        key(b, "head", "pitch", 36, -0.06425957f);
        key(b, "head", "yaw", 36, 0.0f);
        key(b, "head", "roll", 36, 0.0f);
        key(b, "rightArm", "pitch", 36, -0.24170241f);
        key(b, "rightArm", "yaw", 36, -0.034906585039886498f);
        key(b, "rightArm", "roll", 36, 0.157079640030861f);
        key(b, "leftArm", "pitch", 36, -0.179644882678986f);
        key(b, "leftArm", "yaw", 36, 0.034906585039886498f);
        key(b, "leftArm", "roll", 36, -0.157079640030861f);
        key(b, "rightLeg", "pitch", 36, 0.151967689394951f);
        key(b, "rightLeg", "yaw", 36, -0.0174532923847437f);
        key(b, "rightLeg", "roll", 36, -0.034906585039886498f);
        key(b, "rightLeg", "y", 36, 12.0f);
        key(b, "leftLeg", "pitch", 36, -0.0946712642908096f);
        key(b, "leftLeg", "yaw", 36, 0.0174532923847437f);
        key(b, "leftLeg", "roll", 36, 0.034906585039886498f);
        key(b, "leftLeg", "y", 36, 12.0f);
        // Same as tick 0, halfway through the loop: every channel is back at base before the
        // negative half begins.
        key(b, "body", "pitch", 48, -0.06981317f);
        key(b, "body", "yaw", 48, 0.0f);
        key(b, "body", "roll", 48, 0.0f);
        key(b, "body", "x", 48, 0.0f);
        key(b, "body", "y", 48, 0.0350f);
        key(b, "body", "z", 48, 0.0f);
        key(b, "torso", "pitch", 48, -0.061086522787803694f);
        key(b, "torso", "yaw", 48, 0.0f);
        key(b, "torso", "roll", 48, 0.0f);
        key(b, "head", "pitch", 48, -0.06981317f);
        key(b, "head", "yaw", 48, 0.0f);
        key(b, "head", "roll", 48, 0.0f);
        key(b, "rightArm", "pitch", 48, -0.226892802119255f);
        key(b, "rightArm", "yaw", 48, -0.034906585039886498f);
        key(b, "rightArm", "roll", 48, 0.157079640030861f);
        key(b, "leftArm", "pitch", 48, -0.191986218094825f);
        key(b, "leftArm", "yaw", 48, 0.034906585039886498f);
        key(b, "leftArm", "roll", 48, -0.157079640030861f);
        key(b, "rightLeg", "pitch", 48, 0.13962634f);
        key(b, "rightLeg", "yaw", 48, -0.0174532923847437f);
        key(b, "rightLeg", "roll", 48, -0.034906585039886498f);
        key(b, "rightLeg", "y", 48, 12.0f);
        key(b, "leftLeg", "pitch", 48, -0.0872664600610733f);
        key(b, "leftLeg", "yaw", 48, 0.0174532923847437f);
        key(b, "leftLeg", "roll", 48, 0.034906585039886498f);
        key(b, "leftLeg", "y", 48, 12.0f);
        // Mirror of tick 12 on the other side of base: body y is 0.035 - 0.00849 = 0.02651, and
        // body pitch is -0.0698 - 0.00555 = -0.0754.
        key(b, "body", "pitch", 60, -0.0753667727112769f);
        key(b, "body", "yaw", 60, 0.0f);
        key(b, "body", "roll", 60, 0.0f);
        key(b, "body", "x", 60, 0.0f);
        key(b, "body", "y", 60, 0.0265147183835506f);
        key(b, "body", "z", 60, 0.0f);
        key(b, "torso", "pitch", 60, -0.061086522787803694f);
        key(b, "torso", "yaw", 60, 0.0f);
        key(b, "torso", "roll", 60, 0.0f);
        key(b, "head", "pitch", 60, -0.0753667727112769f);
        key(b, "head", "yaw", 60, 0.0f);
        key(b, "head", "roll", 60, 0.0f);
        key(b, "rightArm", "pitch", 60, -0.21208319067955f);
        key(b, "rightArm", "yaw", 60, -0.034906585039886498f);
        key(b, "rightArm", "roll", 60, 0.157079640030861f);
        key(b, "leftArm", "pitch", 60, -0.204327553510666f);
        key(b, "leftArm", "yaw", 60, 0.034906585039886498f);
        key(b, "leftArm", "roll", 60, -0.157079640030861f);
        key(b, "rightLeg", "pitch", 60, 0.127284997701646f);
        key(b, "rightLeg", "yaw", 60, -0.0174532923847437f);
        key(b, "rightLeg", "roll", 60, -0.034906585039886498f);
        key(b, "rightLeg", "y", 60, 12.0f);
        key(b, "leftLeg", "pitch", 60, -0.079861656f);
        key(b, "leftLeg", "yaw", 60, 0.0174532923847437f);
        key(b, "leftLeg", "roll", 60, 0.034906585039886498f);
        key(b, "leftLeg", "y", 60, 12.0f);
        // Trough: body pitch -0.0777 and body y 0.023, each a full amplitude below base.
        key(b, "body", "pitch", 72, -0.0776671543717384f);
        key(b, "body", "yaw", 72, 0.0f);
        key(b, "body", "roll", 72, 0.0f);
        key(b, "body", "x", 72, 0.0f);
        key(b, "body", "y", 72, 0.0230f);
        key(b, "body", "z", 72, 0.0f);
        key(b, "torso", "pitch", 72, -0.061086522787803694f);
        key(b, "torso", "yaw", 72, 0.0f);
        key(b, "torso", "roll", 72, 0.0f);
        key(b, "head", "pitch", 72, -0.0776671543717384f);
        key(b, "head", "yaw", 72, 0.0f);
        key(b, "head", "roll", 72, 0.0f);
        key(b, "rightArm", "pitch", 72, -0.205948844552039f);
        key(b, "rightArm", "yaw", 72, -0.034906585039886498f);
        key(b, "rightArm", "roll", 72, 0.157079640030861f);
        key(b, "leftArm", "pitch", 72, -0.20943951606750397f);
        key(b, "leftArm", "yaw", 72, 0.034906585039886498f);
        key(b, "leftArm", "roll", 72, -0.157079640030861f);
        key(b, "rightLeg", "pitch", 72, 0.122173047065735f);
        key(b, "rightLeg", "yaw", 72, -0.0174532923847437f);
        key(b, "rightLeg", "roll", 72, -0.034906585039886498f);
        key(b, "rightLeg", "y", 72, 12.0f);
        key(b, "leftLeg", "pitch", 72, -0.07679449f);
        key(b, "leftLeg", "yaw", 72, 0.0174532923847437f);
        key(b, "leftLeg", "roll", 72, 0.034906585039886498f);
        key(b, "leftLeg", "y", 72, 12.0f);
        // Same values as tick 60, symmetric about the tick-72 trough.
        key(b, "body", "pitch", 84, -0.0753667727112769f);
        key(b, "body", "yaw", 84, 0.0f);
        key(b, "body", "roll", 84, 0.0f);
        key(b, "body", "x", 84, 0.0f);
        key(b, "body", "y", 84, 0.0265147183835506f);
        key(b, "body", "z", 84, 0.0f);
        key(b, "torso", "pitch", 84, -0.061086522787803694f);
        key(b, "torso", "yaw", 84, 0.0f);
        key(b, "torso", "roll", 84, 0.0f);
        key(b, "head", "pitch", 84, -0.0753667727112769f);
        key(b, "head", "yaw", 84, 0.0f);
        key(b, "head", "roll", 84, 0.0f);
        key(b, "rightArm", "pitch", 84, -0.21208319067955f);
        key(b, "rightArm", "yaw", 84, -0.034906585039886498f);
        key(b, "rightArm", "roll", 84, 0.157079640030861f);
        key(b, "leftArm", "pitch", 84, -0.204327553510666f);
        key(b, "leftArm", "yaw", 84, 0.034906585039886498f);
        key(b, "leftArm", "roll", 84, -0.157079640030861f);
        key(b, "rightLeg", "pitch", 84, 0.127284997701646f);
        key(b, "rightLeg", "yaw", 84, -0.0174532923847437f);
        key(b, "rightLeg", "roll", 84, -0.034906585039886498f);
        key(b, "rightLeg", "y", 84, 12.0f);
        key(b, "leftLeg", "pitch", 84, -0.079861656f);
        key(b, "leftLeg", "yaw", 84, 0.0174532923847437f);
        key(b, "leftLeg", "roll", 84, 0.034906585039886498f);
        key(b, "leftLeg", "y", 84, 12.0f);
        // Equals tick 0 at endTick, so the sampled cycle closes with no jump between the last
        // block and the first.
        key(b, "body", "pitch", 96, -0.06981317f);
        key(b, "body", "yaw", 96, 0.0f);
        key(b, "body", "roll", 96, 0.0f);
        key(b, "body", "x", 96, 0.0f);
        key(b, "body", "y", 96, 0.0350f);
        key(b, "body", "z", 96, 0.0f);
        key(b, "torso", "pitch", 96, -0.061086522787803694f);
        key(b, "torso", "yaw", 96, 0.0f);
        key(b, "torso", "roll", 96, 0.0f);
        key(b, "head", "pitch", 96, -0.06981317f);
        key(b, "head", "yaw", 96, 0.0f);
        key(b, "head", "roll", 96, 0.0f);
        key(b, "rightArm", "pitch", 96, -0.226892802119255f);
        key(b, "rightArm", "yaw", 96, -0.034906585039886498f);
        key(b, "rightArm", "roll", 96, 0.157079640030861f);
        key(b, "leftArm", "pitch", 96, -0.191986218094825f);
        key(b, "leftArm", "yaw", 96, 0.034906585039886498f);
        key(b, "leftArm", "roll", 96, -0.157079640030861f);
        key(b, "rightLeg", "pitch", 96, 0.13962634f);
        key(b, "rightLeg", "yaw", 96, -0.0174532923847437f);
        key(b, "rightLeg", "roll", 96, -0.034906585039886498f);
        key(b, "rightLeg", "y", 96, 12.0f);
        key(b, "leftLeg", "pitch", 96, -0.0872664600610733f);
        key(b, "leftLeg", "yaw", 96, 0.0174532923847437f);
        key(b, "leftLeg", "roll", 96, 0.034906585039886498f);
        key(b, "leftLeg", "y", 96, 12.0f);
        // Builder output for upright_flight9.
        return b.build();
    }

    // upright_left9
    private static KeyframeAnimation build_upright_left9() {
        // Same keyframes as upright_flight9 in every channel except body roll, which is 0.1396 in
        // all nine blocks instead of 0.0. The timing is also the same: 96 ticks with stopTick at
        // 110. Any change to the shared cycle has to be copied into this builder, upright_flight9
        // and upright_right9, because each holds its own copy of the values.
        var b = new KeyframeAnimation.AnimationBuilder(AnimationFormat.JSON_EMOTECRAFT);
        b.name = "upright_left9";
        b.beginTick = 0;
        b.endTick = 96;
        b.stopTick = 110;
        b.returnTick = 0;
        b.isLooped = true;
        b.isEasingBefore = true;
        key(b, "body", "pitch", 0, -0.06981317f);
        key(b, "body", "yaw", 0, 0.0f);
        // The one channel that sets this clip apart. It never changes, so it adds a constant tilt
        // under the same flight cycle.
        key(b, "body", "roll", 0, 0.13962634015549f);
        key(b, "body", "x", 0, 0.0f);
        key(b, "body", "y", 0, 0.0350f);
        key(b, "body", "z", 0, 0.0f);
        key(b, "torso", "pitch", 0, -0.061086522787803694f);
        key(b, "torso", "yaw", 0, 0.0f);
        key(b, "torso", "roll", 0, 0.0f);
        key(b, "head", "pitch", 0, -0.06981317f);
        key(b, "head", "yaw", 0, 0.0f);
        key(b, "head", "roll", 0, 0.0f);
        key(b, "rightArm", "pitch", 0, -0.226892802119255f);
        key(b, "rightArm", "yaw", 0, -0.034906585039886498f);
        key(b, "rightArm", "roll", 0, 0.157079640030861f);
        key(b, "leftArm", "pitch", 0, -0.191986218094825f);
        key(b, "leftArm", "yaw", 0, 0.034906585039886498f);
        key(b, "leftArm", "roll", 0, -0.157079640030861f);
        key(b, "rightLeg", "pitch", 0, 0.13962634f);
        key(b, "rightLeg", "yaw", 0, -0.0174532923847437f);
        key(b, "rightLeg", "roll", 0, -0.034906585039886498f);
        key(b, "rightLeg", "y", 0, 12.0f);
        key(b, "leftLeg", "pitch", 0, -0.0872664600610733f);
        key(b, "leftLeg", "yaw", 0, 0.0174532923847437f);
        key(b, "leftLeg", "roll", 0, 0.034906585039886498f);
        key(b, "leftLeg", "y", 0, 12.0f);
        // From here to tick 96, every value other than body roll repeats upright_flight9's block
        // at the same tick.
        key(b, "body", "pitch", 12, -0.06425957f);
        key(b, "body", "yaw", 12, 0.0f);
        key(b, "body", "roll", 12, 0.13962634015549f);
        key(b, "body", "x", 12, 0.0f);
        key(b, "body", "y", 12, 0.0434852796792984f);
        key(b, "body", "z", 12, 0.0f);
        key(b, "torso", "pitch", 12, -0.061086522787803694f);
        key(b, "torso", "yaw", 12, 0.0f);
        key(b, "torso", "roll", 12, 0.0f);
        key(b, "head", "pitch", 12, -0.06425957f);
        key(b, "head", "yaw", 12, 0.0f);
        key(b, "head", "roll", 12, 0.0f);
        key(b, "rightArm", "pitch", 12, -0.24170241f);
        key(b, "rightArm", "yaw", 12, -0.034906585039886498f);
        key(b, "rightArm", "roll", 12, 0.157079640030861f);
        key(b, "leftArm", "pitch", 12, -0.179644882678986f);
        key(b, "leftArm", "yaw", 12, 0.034906585039886498f);
        key(b, "leftArm", "roll", 12, -0.157079640030861f);
        key(b, "rightLeg", "pitch", 12, 0.151967689394951f);
        key(b, "rightLeg", "yaw", 12, -0.0174532923847437f);
        key(b, "rightLeg", "roll", 12, -0.034906585039886498f);
        key(b, "rightLeg", "y", 12, 12.0f);
        key(b, "leftLeg", "pitch", 12, -0.0946712642908096f);
        key(b, "leftLeg", "yaw", 12, 0.0174532923847437f);
        key(b, "leftLeg", "roll", 12, 0.034906585039886498f);
        key(b, "leftLeg", "y", 12, 12.0f);
        key(b, "body", "pitch", 24, -0.06195919f);
        key(b, "body", "yaw", 24, 0.0f);
        key(b, "body", "roll", 24, 0.13962634015549f);
        key(b, "body", "x", 24, 0.0f);
        key(b, "body", "y", 24, 0.0470f);
        key(b, "body", "z", 24, 0.0f);
        key(b, "torso", "pitch", 24, -0.061086522787803694f);
        key(b, "torso", "yaw", 24, 0.0f);
        key(b, "torso", "roll", 24, 0.0f);
        key(b, "head", "pitch", 24, -0.06195919f);
        key(b, "head", "yaw", 24, 0.0f);
        key(b, "head", "roll", 24, 0.0f);
        key(b, "rightArm", "pitch", 24, -0.247836753726006f);
        key(b, "rightArm", "yaw", 24, -0.034906585039886498f);
        key(b, "rightArm", "roll", 24, 0.157079640030861f);
        key(b, "leftArm", "pitch", 24, -0.17453292519943295f);
        key(b, "leftArm", "yaw", 24, 0.034906585039886498f);
        key(b, "leftArm", "roll", 24, -0.157079640030861f);
        key(b, "rightLeg", "pitch", 24, 0.157079634070396f);
        key(b, "rightLeg", "yaw", 24, -0.0174532923847437f);
        key(b, "rightLeg", "roll", 24, -0.034906585039886498f);
        key(b, "rightLeg", "y", 24, 12.0f);
        key(b, "leftLeg", "pitch", 24, -0.0977384373545647f);
        key(b, "leftLeg", "yaw", 24, 0.0174532923847437f);
        key(b, "leftLeg", "roll", 24, 0.034906585039886498f);
        key(b, "leftLeg", "y", 24, 12.0f);
        key(b, "body", "pitch", 36, -0.06425957f);
        key(b, "body", "yaw", 36, 0.0f);
        key(b, "body", "roll", 36, 0.13962634015549f);
        key(b, "body", "x", 36, 0.0f);
        key(b, "body", "y", 36, 0.0434852796792984f);
        key(b, "body", "z", 36, 0.0f);
        key(b, "torso", "pitch", 36, -0.061086522787803694f);
        key(b, "torso", "yaw", 36, 0.0f);
        key(b, "torso", "roll", 36, 0.0f);
        key(b, "head", "pitch", 36, -0.06425957f);
        key(b, "head", "yaw", 36, 0.0f);
        key(b, "head", "roll", 36, 0.0f);
        key(b, "rightArm", "pitch", 36, -0.24170241f);
        key(b, "rightArm", "yaw", 36, -0.034906585039886498f);
        key(b, "rightArm", "roll", 36, 0.157079640030861f);
        key(b, "leftArm", "pitch", 36, -0.179644882678986f);
        key(b, "leftArm", "yaw", 36, 0.034906585039886498f);
        key(b, "leftArm", "roll", 36, -0.157079640030861f);
        key(b, "rightLeg", "pitch", 36, 0.151967689394951f);
        key(b, "rightLeg", "yaw", 36, -0.0174532923847437f);
        key(b, "rightLeg", "roll", 36, -0.034906585039886498f);
        key(b, "rightLeg", "y", 36, 12.0f);
        key(b, "leftLeg", "pitch", 36, -0.0946712642908096f);
        key(b, "leftLeg", "yaw", 36, 0.0174532923847437f);
        key(b, "leftLeg", "roll", 36, 0.034906585039886498f);
        key(b, "leftLeg", "y", 36, 12.0f);
        key(b, "body", "pitch", 48, -0.06981317f);
        key(b, "body", "yaw", 48, 0.0f);
        key(b, "body", "roll", 48, 0.13962634015549f);
        key(b, "body", "x", 48, 0.0f);
        key(b, "body", "y", 48, 0.0350f);
        key(b, "body", "z", 48, 0.0f);
        key(b, "torso", "pitch", 48, -0.061086522787803694f);
        key(b, "torso", "yaw", 48, 0.0f);
        key(b, "torso", "roll", 48, 0.0f);
        key(b, "head", "pitch", 48, -0.06981317f);
        key(b, "head", "yaw", 48, 0.0f);
        key(b, "head", "roll", 48, 0.0f);
        key(b, "rightArm", "pitch", 48, -0.226892802119255f);
        key(b, "rightArm", "yaw", 48, -0.034906585039886498f);
        key(b, "rightArm", "roll", 48, 0.157079640030861f);
        key(b, "leftArm", "pitch", 48, -0.191986218094825f);
        key(b, "leftArm", "yaw", 48, 0.034906585039886498f);
        key(b, "leftArm", "roll", 48, -0.157079640030861f);
        key(b, "rightLeg", "pitch", 48, 0.13962634f);
        key(b, "rightLeg", "yaw", 48, -0.0174532923847437f);
        key(b, "rightLeg", "roll", 48, -0.034906585039886498f);
        key(b, "rightLeg", "y", 48, 12.0f);
        key(b, "leftLeg", "pitch", 48, -0.0872664600610733f);
        key(b, "leftLeg", "yaw", 48, 0.0174532923847437f);
        key(b, "leftLeg", "roll", 48, 0.034906585039886498f);
        key(b, "leftLeg", "y", 48, 12.0f);
        key(b, "body", "pitch", 60, -0.0753667727112769f);
        key(b, "body", "yaw", 60, 0.0f);
        key(b, "body", "roll", 60, 0.13962634015549f);
        key(b, "body", "x", 60, 0.0f);
        key(b, "body", "y", 60, 0.0265147183835506f);
        key(b, "body", "z", 60, 0.0f);
        key(b, "torso", "pitch", 60, -0.061086522787803694f);
        key(b, "torso", "yaw", 60, 0.0f);
        key(b, "torso", "roll", 60, 0.0f);
        key(b, "head", "pitch", 60, -0.0753667727112769f);
        key(b, "head", "yaw", 60, 0.0f);
        key(b, "head", "roll", 60, 0.0f);
        key(b, "rightArm", "pitch", 60, -0.21208319067955f);
        key(b, "rightArm", "yaw", 60, -0.034906585039886498f);
        key(b, "rightArm", "roll", 60, 0.157079640030861f);
        key(b, "leftArm", "pitch", 60, -0.204327553510666f);
        key(b, "leftArm", "yaw", 60, 0.034906585039886498f);
        key(b, "leftArm", "roll", 60, -0.157079640030861f);
        key(b, "rightLeg", "pitch", 60, 0.127284997701646f);
        key(b, "rightLeg", "yaw", 60, -0.0174532923847437f);
        key(b, "rightLeg", "roll", 60, -0.034906585039886498f);
        key(b, "rightLeg", "y", 60, 12.0f);
        key(b, "leftLeg", "pitch", 60, -0.079861656f);
        key(b, "leftLeg", "yaw", 60, 0.0174532923847437f);
        key(b, "leftLeg", "roll", 60, 0.034906585039886498f);
        key(b, "leftLeg", "y", 60, 12.0f);
        key(b, "body", "pitch", 72, -0.0776671543717384f);
        key(b, "body", "yaw", 72, 0.0f);
        key(b, "body", "roll", 72, 0.13962634015549f);
        key(b, "body", "x", 72, 0.0f);
        key(b, "body", "y", 72, 0.0230f);
        key(b, "body", "z", 72, 0.0f);
        key(b, "torso", "pitch", 72, -0.061086522787803694f);
        key(b, "torso", "yaw", 72, 0.0f);
        key(b, "torso", "roll", 72, 0.0f);
        key(b, "head", "pitch", 72, -0.0776671543717384f);
        key(b, "head", "yaw", 72, 0.0f);
        key(b, "head", "roll", 72, 0.0f);
        key(b, "rightArm", "pitch", 72, -0.205948844552039f);
        key(b, "rightArm", "yaw", 72, -0.034906585039886498f);
        key(b, "rightArm", "roll", 72, 0.157079640030861f);
        key(b, "leftArm", "pitch", 72, -0.20943951606750397f);
        key(b, "leftArm", "yaw", 72, 0.034906585039886498f);
        key(b, "leftArm", "roll", 72, -0.157079640030861f);
        key(b, "rightLeg", "pitch", 72, 0.122173047065735f);
        key(b, "rightLeg", "yaw", 72, -0.0174532923847437f);
        key(b, "rightLeg", "roll", 72, -0.034906585039886498f);
        key(b, "rightLeg", "y", 72, 12.0f);
        key(b, "leftLeg", "pitch", 72, -0.07679449f);
        key(b, "leftLeg", "yaw", 72, 0.0174532923847437f);
        key(b, "leftLeg", "roll", 72, 0.034906585039886498f);
        key(b, "leftLeg", "y", 72, 12.0f);
        key(b, "body", "pitch", 84, -0.0753667727112769f);
        key(b, "body", "yaw", 84, 0.0f);
        key(b, "body", "roll", 84, 0.13962634015549f);
        key(b, "body", "x", 84, 0.0f);
        key(b, "body", "y", 84, 0.0265147183835506f);
        key(b, "body", "z", 84, 0.0f);
        key(b, "torso", "pitch", 84, -0.061086522787803694f);
        key(b, "torso", "yaw", 84, 0.0f);
        key(b, "torso", "roll", 84, 0.0f);
        key(b, "head", "pitch", 84, -0.0753667727112769f);
        key(b, "head", "yaw", 84, 0.0f);
        key(b, "head", "roll", 84, 0.0f);
        key(b, "rightArm", "pitch", 84, -0.21208319067955f);
        key(b, "rightArm", "yaw", 84, -0.034906585039886498f);
        key(b, "rightArm", "roll", 84, 0.157079640030861f);
        key(b, "leftArm", "pitch", 84, -0.204327553510666f);
        key(b, "leftArm", "yaw", 84, 0.034906585039886498f);
        key(b, "leftArm", "roll", 84, -0.157079640030861f);
        key(b, "rightLeg", "pitch", 84, 0.127284997701646f);
        key(b, "rightLeg", "yaw", 84, -0.0174532923847437f);
        key(b, "rightLeg", "roll", 84, -0.034906585039886498f);
        key(b, "rightLeg", "y", 84, 12.0f);
        key(b, "leftLeg", "pitch", 84, -0.079861656f);
        key(b, "leftLeg", "yaw", 84, 0.0174532923847437f);
        key(b, "leftLeg", "roll", 84, 0.034906585039886498f);
        key(b, "leftLeg", "y", 84, 12.0f);
        key(b, "body", "pitch", 96, -0.06981317f);
        key(b, "body", "yaw", 96, 0.0f);
        // Equals tick 0, closing the loop as in upright_flight9.
        key(b, "body", "roll", 96, 0.13962634015549f);
        key(b, "body", "x", 96, 0.0f);
        key(b, "body", "y", 96, 0.0350f);
        key(b, "body", "z", 96, 0.0f);
        key(b, "torso", "pitch", 96, -0.061086522787803694f);
        key(b, "torso", "yaw", 96, 0.0f);
        key(b, "torso", "roll", 96, 0.0f);
        key(b, "head", "pitch", 96, -0.06981317f);
        key(b, "head", "yaw", 96, 0.0f);
        key(b, "head", "roll", 96, 0.0f);
        key(b, "rightArm", "pitch", 96, -0.226892802119255f);
        key(b, "rightArm", "yaw", 96, -0.034906585039886498f);
        key(b, "rightArm", "roll", 96, 0.157079640030861f);
        key(b, "leftArm", "pitch", 96, -0.191986218094825f);
        key(b, "leftArm", "yaw", 96, 0.034906585039886498f);
        key(b, "leftArm", "roll", 96, -0.157079640030861f);
        key(b, "rightLeg", "pitch", 96, 0.13962634f);
        key(b, "rightLeg", "yaw", 96, -0.0174532923847437f);
        key(b, "rightLeg", "roll", 96, -0.034906585039886498f);
        key(b, "rightLeg", "y", 96, 12.0f);
        key(b, "leftLeg", "pitch", 96, -0.0872664600610733f);
        key(b, "leftLeg", "yaw", 96, 0.0174532923847437f);
        key(b, "leftLeg", "roll", 96, 0.034906585039886498f);
        key(b, "leftLeg", "y", 96, 12.0f);
        // Builder output for upright_left9.
        return b.build();
    }

    // upright_right9
    private static KeyframeAnimation build_upright_right9() {
        // Mirror of upright_left9 in the one channel where they differ. Body roll is -0.1396 in
        // every block, the negative of upright_left9's value, and all other keyframes match
        // upright_flight9 tick for tick.
        var b = new KeyframeAnimation.AnimationBuilder(AnimationFormat.JSON_EMOTECRAFT);
        b.name = "upright_right9";
        b.beginTick = 0;
        b.endTick = 96;
        b.stopTick = 110;
        b.returnTick = 0;
        b.isLooped = true;
        b.isEasingBefore = true;
        key(b, "body", "pitch", 0, -0.06981317f);
        key(b, "body", "yaw", 0, 0.0f);
        // Constant through the loop, equal in size and opposite in sign to upright_left9's body
        // roll.
        key(b, "body", "roll", 0, -0.13962634015549f);
        key(b, "body", "x", 0, 0.0f);
        key(b, "body", "y", 0, 0.0350f);
        key(b, "body", "z", 0, 0.0f);
        key(b, "torso", "pitch", 0, -0.061086522787803694f);
        key(b, "torso", "yaw", 0, 0.0f);
        key(b, "torso", "roll", 0, 0.0f);
        key(b, "head", "pitch", 0, -0.06981317f);
        key(b, "head", "yaw", 0, 0.0f);
        key(b, "head", "roll", 0, 0.0f);
        key(b, "rightArm", "pitch", 0, -0.226892802119255f);
        key(b, "rightArm", "yaw", 0, -0.034906585039886498f);
        key(b, "rightArm", "roll", 0, 0.157079640030861f);
        key(b, "leftArm", "pitch", 0, -0.191986218094825f);
        key(b, "leftArm", "yaw", 0, 0.034906585039886498f);
        key(b, "leftArm", "roll", 0, -0.157079640030861f);
        key(b, "rightLeg", "pitch", 0, 0.13962634f);
        key(b, "rightLeg", "yaw", 0, -0.0174532923847437f);
        key(b, "rightLeg", "roll", 0, -0.034906585039886498f);
        key(b, "rightLeg", "y", 0, 12.0f);
        key(b, "leftLeg", "pitch", 0, -0.0872664600610733f);
        key(b, "leftLeg", "yaw", 0, 0.0174532923847437f);
        key(b, "leftLeg", "roll", 0, 0.034906585039886498f);
        key(b, "leftLeg", "y", 0, 12.0f);
        key(b, "body", "pitch", 12, -0.06425957f);
        key(b, "body", "yaw", 12, 0.0f);
        key(b, "body", "roll", 12, -0.13962634015549f);
        key(b, "body", "x", 12, 0.0f);
        key(b, "body", "y", 12, 0.0434852796792984f);
        key(b, "body", "z", 12, 0.0f);
        key(b, "torso", "pitch", 12, -0.061086522787803694f);
        key(b, "torso", "yaw", 12, 0.0f);
        key(b, "torso", "roll", 12, 0.0f);
        key(b, "head", "pitch", 12, -0.06425957f);
        key(b, "head", "yaw", 12, 0.0f);
        key(b, "head", "roll", 12, 0.0f);
        key(b, "rightArm", "pitch", 12, -0.24170241f);
        key(b, "rightArm", "yaw", 12, -0.034906585039886498f);
        key(b, "rightArm", "roll", 12, 0.157079640030861f);
        key(b, "leftArm", "pitch", 12, -0.179644882678986f);
        key(b, "leftArm", "yaw", 12, 0.034906585039886498f);
        key(b, "leftArm", "roll", 12, -0.157079640030861f);
        key(b, "rightLeg", "pitch", 12, 0.151967689394951f);
        key(b, "rightLeg", "yaw", 12, -0.0174532923847437f);
        key(b, "rightLeg", "roll", 12, -0.034906585039886498f);
        key(b, "rightLeg", "y", 12, 12.0f);
        key(b, "leftLeg", "pitch", 12, -0.0946712642908096f);
        key(b, "leftLeg", "yaw", 12, 0.0174532923847437f);
        key(b, "leftLeg", "roll", 12, 0.034906585039886498f);
        key(b, "leftLeg", "y", 12, 12.0f);
        key(b, "body", "pitch", 24, -0.06195919f);
        key(b, "body", "yaw", 24, 0.0f);
        key(b, "body", "roll", 24, -0.13962634015549f);
        key(b, "body", "x", 24, 0.0f);
        key(b, "body", "y", 24, 0.0470f);
        key(b, "body", "z", 24, 0.0f);
        key(b, "torso", "pitch", 24, -0.061086522787803694f);
        key(b, "torso", "yaw", 24, 0.0f);
        key(b, "torso", "roll", 24, 0.0f);
        key(b, "head", "pitch", 24, -0.06195919f);
        key(b, "head", "yaw", 24, 0.0f);
        key(b, "head", "roll", 24, 0.0f);
        key(b, "rightArm", "pitch", 24, -0.247836753726006f);
        key(b, "rightArm", "yaw", 24, -0.034906585039886498f);
        key(b, "rightArm", "roll", 24, 0.157079640030861f);
        key(b, "leftArm", "pitch", 24, -0.17453292519943295f);
        key(b, "leftArm", "yaw", 24, 0.034906585039886498f);
        key(b, "leftArm", "roll", 24, -0.157079640030861f);
        key(b, "rightLeg", "pitch", 24, 0.157079634070396f);
        key(b, "rightLeg", "yaw", 24, -0.0174532923847437f);
        key(b, "rightLeg", "roll", 24, -0.034906585039886498f);
        key(b, "rightLeg", "y", 24, 12.0f);
        key(b, "leftLeg", "pitch", 24, -0.0977384373545647f);
        key(b, "leftLeg", "yaw", 24, 0.0174532923847437f);
        key(b, "leftLeg", "roll", 24, 0.034906585039886498f);
        key(b, "leftLeg", "y", 24, 12.0f);
        key(b, "body", "pitch", 36, -0.06425957f);
        key(b, "body", "yaw", 36, 0.0f);
        key(b, "body", "roll", 36, -0.13962634015549f);
        key(b, "body", "x", 36, 0.0f);
        key(b, "body", "y", 36, 0.0434852796792984f);
        key(b, "body", "z", 36, 0.0f);
        key(b, "torso", "pitch", 36, -0.061086522787803694f);
        key(b, "torso", "yaw", 36, 0.0f);
        key(b, "torso", "roll", 36, 0.0f);
        key(b, "head", "pitch", 36, -0.06425957f);
        key(b, "head", "yaw", 36, 0.0f);
        key(b, "head", "roll", 36, 0.0f);
        key(b, "rightArm", "pitch", 36, -0.24170241f);
        key(b, "rightArm", "yaw", 36, -0.034906585039886498f);
        key(b, "rightArm", "roll", 36, 0.157079640030861f);
        key(b, "leftArm", "pitch", 36, -0.179644882678986f);
        key(b, "leftArm", "yaw", 36, 0.034906585039886498f);
        key(b, "leftArm", "roll", 36, -0.157079640030861f);
        key(b, "rightLeg", "pitch", 36, 0.151967689394951f);
        key(b, "rightLeg", "yaw", 36, -0.0174532923847437f);
        key(b, "rightLeg", "roll", 36, -0.034906585039886498f);
        key(b, "rightLeg", "y", 36, 12.0f);
        key(b, "leftLeg", "pitch", 36, -0.0946712642908096f);
        key(b, "leftLeg", "yaw", 36, 0.0174532923847437f);
        key(b, "leftLeg", "roll", 36, 0.034906585039886498f);
        key(b, "leftLeg", "y", 36, 12.0f);
        key(b, "body", "pitch", 48, -0.06981317f);
        key(b, "body", "yaw", 48, 0.0f);
        key(b, "body", "roll", 48, -0.13962634015549f);
        key(b, "body", "x", 48, 0.0f);
        key(b, "body", "y", 48, 0.0350f);
        key(b, "body", "z", 48, 0.0f);
        key(b, "torso", "pitch", 48, -0.061086522787803694f);
        key(b, "torso", "yaw", 48, 0.0f);
        key(b, "torso", "roll", 48, 0.0f);
        key(b, "head", "pitch", 48, -0.06981317f);
        key(b, "head", "yaw", 48, 0.0f);
        key(b, "head", "roll", 48, 0.0f);
        key(b, "rightArm", "pitch", 48, -0.226892802119255f);
        key(b, "rightArm", "yaw", 48, -0.034906585039886498f);
        key(b, "rightArm", "roll", 48, 0.157079640030861f);
        key(b, "leftArm", "pitch", 48, -0.191986218094825f);
        key(b, "leftArm", "yaw", 48, 0.034906585039886498f);
        key(b, "leftArm", "roll", 48, -0.157079640030861f);
        key(b, "rightLeg", "pitch", 48, 0.13962634f);
        key(b, "rightLeg", "yaw", 48, -0.0174532923847437f);
        key(b, "rightLeg", "roll", 48, -0.034906585039886498f);
        key(b, "rightLeg", "y", 48, 12.0f);
        key(b, "leftLeg", "pitch", 48, -0.0872664600610733f);
        key(b, "leftLeg", "yaw", 48, 0.0174532923847437f);
        key(b, "leftLeg", "roll", 48, 0.034906585039886498f);
        key(b, "leftLeg", "y", 48, 12.0f);
        key(b, "body", "pitch", 60, -0.0753667727112769f);
        key(b, "body", "yaw", 60, 0.0f);
        key(b, "body", "roll", 60, -0.13962634015549f);
        key(b, "body", "x", 60, 0.0f);
        key(b, "body", "y", 60, 0.0265147183835506f);
        key(b, "body", "z", 60, 0.0f);
        key(b, "torso", "pitch", 60, -0.061086522787803694f);
        key(b, "torso", "yaw", 60, 0.0f);
        key(b, "torso", "roll", 60, 0.0f);
        key(b, "head", "pitch", 60, -0.0753667727112769f);
        key(b, "head", "yaw", 60, 0.0f);
        key(b, "head", "roll", 60, 0.0f);
        key(b, "rightArm", "pitch", 60, -0.21208319067955f);
        key(b, "rightArm", "yaw", 60, -0.034906585039886498f);
        key(b, "rightArm", "roll", 60, 0.157079640030861f);
        key(b, "leftArm", "pitch", 60, -0.204327553510666f);
        key(b, "leftArm", "yaw", 60, 0.034906585039886498f);
        key(b, "leftArm", "roll", 60, -0.157079640030861f);
        key(b, "rightLeg", "pitch", 60, 0.127284997701646f);
        key(b, "rightLeg", "yaw", 60, -0.0174532923847437f);
        key(b, "rightLeg", "roll", 60, -0.034906585039886498f);
        key(b, "rightLeg", "y", 60, 12.0f);
        key(b, "leftLeg", "pitch", 60, -0.079861656f);
        key(b, "leftLeg", "yaw", 60, 0.0174532923847437f);
        key(b, "leftLeg", "roll", 60, 0.034906585039886498f);
        key(b, "leftLeg", "y", 60, 12.0f);
        key(b, "body", "pitch", 72, -0.0776671543717384f);
        key(b, "body", "yaw", 72, 0.0f);
        key(b, "body", "roll", 72, -0.13962634015549f);
        key(b, "body", "x", 72, 0.0f);
        key(b, "body", "y", 72, 0.0230f);
        key(b, "body", "z", 72, 0.0f);
        key(b, "torso", "pitch", 72, -0.061086522787803694f);
        key(b, "torso", "yaw", 72, 0.0f);
        key(b, "torso", "roll", 72, 0.0f);
        key(b, "head", "pitch", 72, -0.0776671543717384f);
        key(b, "head", "yaw", 72, 0.0f);
        key(b, "head", "roll", 72, 0.0f);
        key(b, "rightArm", "pitch", 72, -0.205948844552039f);
        key(b, "rightArm", "yaw", 72, -0.034906585039886498f);
        key(b, "rightArm", "roll", 72, 0.157079640030861f);
        key(b, "leftArm", "pitch", 72, -0.20943951606750397f);
        key(b, "leftArm", "yaw", 72, 0.034906585039886498f);
        key(b, "leftArm", "roll", 72, -0.157079640030861f);
        key(b, "rightLeg", "pitch", 72, 0.122173047065735f);
        key(b, "rightLeg", "yaw", 72, -0.0174532923847437f);
        key(b, "rightLeg", "roll", 72, -0.034906585039886498f);
        key(b, "rightLeg", "y", 72, 12.0f);
        key(b, "leftLeg", "pitch", 72, -0.07679449f);
        key(b, "leftLeg", "yaw", 72, 0.0174532923847437f);
        key(b, "leftLeg", "roll", 72, 0.034906585039886498f);
        key(b, "leftLeg", "y", 72, 12.0f);
        key(b, "body", "pitch", 84, -0.0753667727112769f);
        key(b, "body", "yaw", 84, 0.0f);
        key(b, "body", "roll", 84, -0.13962634015549f);
        key(b, "body", "x", 84, 0.0f);
        key(b, "body", "y", 84, 0.0265147183835506f);
        key(b, "body", "z", 84, 0.0f);
        key(b, "torso", "pitch", 84, -0.061086522787803694f);
        key(b, "torso", "yaw", 84, 0.0f);
        key(b, "torso", "roll", 84, 0.0f);
        key(b, "head", "pitch", 84, -0.0753667727112769f);
        key(b, "head", "yaw", 84, 0.0f);
        key(b, "head", "roll", 84, 0.0f);
        key(b, "rightArm", "pitch", 84, -0.21208319067955f);
        key(b, "rightArm", "yaw", 84, -0.034906585039886498f);
        key(b, "rightArm", "roll", 84, 0.157079640030861f);
        key(b, "leftArm", "pitch", 84, -0.204327553510666f);
        key(b, "leftArm", "yaw", 84, 0.034906585039886498f);
        key(b, "leftArm", "roll", 84, -0.157079640030861f);
        key(b, "rightLeg", "pitch", 84, 0.127284997701646f);
        key(b, "rightLeg", "yaw", 84, -0.0174532923847437f);
        key(b, "rightLeg", "roll", 84, -0.034906585039886498f);
        key(b, "rightLeg", "y", 84, 12.0f);
        key(b, "leftLeg", "pitch", 84, -0.079861656f);
        key(b, "leftLeg", "yaw", 84, 0.0174532923847437f);
        key(b, "leftLeg", "roll", 84, 0.034906585039886498f);
        key(b, "leftLeg", "y", 84, 12.0f);
        // Equals tick 0; the three upright clips share this 96-tick closing block apart from body
        // roll.
        key(b, "body", "pitch", 96, -0.06981317f);
        key(b, "body", "yaw", 96, 0.0f);
        key(b, "body", "roll", 96, -0.13962634015549f);
        key(b, "body", "x", 96, 0.0f);
        key(b, "body", "y", 96, 0.0350f);
        key(b, "body", "z", 96, 0.0f);
        key(b, "torso", "pitch", 96, -0.061086522787803694f);
        key(b, "torso", "yaw", 96, 0.0f);
        key(b, "torso", "roll", 96, 0.0f);
        key(b, "head", "pitch", 96, -0.06981317f);
        key(b, "head", "yaw", 96, 0.0f);
        key(b, "head", "roll", 96, 0.0f);
        key(b, "rightArm", "pitch", 96, -0.226892802119255f);
        key(b, "rightArm", "yaw", 96, -0.034906585039886498f);
        key(b, "rightArm", "roll", 96, 0.157079640030861f);
        key(b, "leftArm", "pitch", 96, -0.191986218094825f);
        key(b, "leftArm", "yaw", 96, 0.034906585039886498f);
        key(b, "leftArm", "roll", 96, -0.157079640030861f);
        key(b, "rightLeg", "pitch", 96, 0.13962634f);
        key(b, "rightLeg", "yaw", 96, -0.0174532923847437f);
        key(b, "rightLeg", "roll", 96, -0.034906585039886498f);
        key(b, "rightLeg", "y", 96, 12.0f);
        key(b, "leftLeg", "pitch", 96, -0.0872664600610733f);
        key(b, "leftLeg", "yaw", 96, 0.0174532923847437f);
        key(b, "leftLeg", "roll", 96, 0.034906585039886498f);
        key(b, "leftLeg", "y", 96, 12.0f);
        // Builder output for upright_right9.
        return b.build();
    }

    // prone_flight12
    private static KeyframeAnimation build_prone_flight12() {
        // Looping 64-tick clip with blocks every 16 ticks. Blocks 0, 32 and 64 are identical, and
        // 16 and 48 swing to opposite sides of that base. Body and head pitch go from -1.4312 to
        // -1.4399 at tick 16 and -1.4224 at tick 48, a step of 0.00873 either way. Body y goes
        // from 0.16 to 0.166 and 0.154.
        var b = new KeyframeAnimation.AnimationBuilder(AnimationFormat.JSON_EMOTECRAFT);
        b.name = "prone_flight12";
        b.beginTick = 0;
        // Four 16-tick segments: out to one side, back, out to the other side, back.
        b.endTick = 64;
        b.stopTick = 78;
        b.returnTick = 0;
        b.isLooped = true;
        b.isEasingBefore = true;
        key(b, "body", "pitch", 0, -1.43116998672485f);
        key(b, "body", "yaw", 0, 0.0f);
        key(b, "body", "roll", 0, 0.0f);
        key(b, "body", "x", 0, 0.0f);
        key(b, "body", "y", 0, 0.16f);
        key(b, "body", "z", 0, 0.0f);
        // Torso pitch stays at -0.0175 in every block, the smallest torso offset among the looping
        // clips.
        key(b, "torso", "pitch", 0, -0.017453292519943295f);
        key(b, "torso", "yaw", 0, 0.0f);
        key(b, "torso", "roll", 0, 0.0f);
        // Head pitch equals body pitch in every block, as in the upright clips.
        key(b, "head", "pitch", 0, -1.43116998672485f);
        key(b, "head", "yaw", 0, 0.0f);
        key(b, "head", "roll", 0, 0.0f);
        // Both arms pitch near -3 (right -3.0543, left -2.9845) and move by the same 0.00873 step
        // in the same direction as the body. The difference between arm pitch and body pitch
        // therefore stays constant through the loop.
        key(b, "rightArm", "pitch", 0, -3.05432629585266f);
        key(b, "rightArm", "yaw", 0, -0.034906585039886498f);
        key(b, "rightArm", "roll", 0, 0.0523598790168762f);
        key(b, "leftArm", "pitch", 0, -2.98451304435729f);
        key(b, "leftArm", "yaw", 0, 0.034906585039886498f);
        key(b, "leftArm", "roll", 0, -0.0523598790168762f);
        // Right leg pitch moves twice as far as the left, 0.01745 versus 0.00873, and in the
        // opposite direction. At tick 16 the right leg rises to 0.0349 while the left falls to
        // -0.0436.
        key(b, "rightLeg", "pitch", 0, 0.0174532925199432f);
        key(b, "rightLeg", "yaw", 0, -0.0174532923847437f);
        key(b, "rightLeg", "roll", 0, -0.034906585039886498f);
        key(b, "rightLeg", "y", 0, 12.0f);
        key(b, "leftLeg", "pitch", 0, -0.0349065850398865f);
        key(b, "leftLeg", "yaw", 0, 0.0174532923847437f);
        key(b, "leftLeg", "roll", 0, 0.034906585039886498f);
        key(b, "leftLeg", "y", 0, 12.0f);
        // One side of the swing: body and head pitch -1.4399, body y 0.166, both arms 0.00873
        // lower.
        key(b, "body", "pitch", 16, -1.43989658355712f);
        key(b, "body", "yaw", 16, 0.0f);
        key(b, "body", "roll", 16, 0.0f);
        key(b, "body", "x", 16, 0.0f);
        key(b, "body", "y", 16, 0.1660f);
        key(b, "body", "z", 16, 0.0f);
        key(b, "torso", "pitch", 16, -0.017453292519943295f);
        key(b, "torso", "yaw", 16, 0.0f);
        key(b, "torso", "roll", 16, 0.0f);
        key(b, "head", "pitch", 16, -1.43989658355712f);
        key(b, "head", "yaw", 16, 0.0f);
        key(b, "head", "roll", 16, 0.0f);
        key(b, "rightArm", "pitch", 16, -3.06305289268493f);
        key(b, "rightArm", "yaw", 16, -0.034906585039886498f);
        key(b, "rightArm", "roll", 16, 0.0523598790168762f);
        key(b, "leftArm", "pitch", 16, -2.99323964118957f);
        key(b, "leftArm", "yaw", 16, 0.034906585039886498f);
        key(b, "leftArm", "roll", 16, -0.0523598790168762f);
        key(b, "rightLeg", "pitch", 16, 0.0349065847694874f);
        key(b, "rightLeg", "yaw", 16, -0.0174532923847437f);
        key(b, "rightLeg", "roll", 16, -0.034906585039886498f);
        key(b, "rightLeg", "y", 16, 12.0f);
        key(b, "leftLeg", "pitch", 16, -0.0436332309246063f);
        key(b, "leftLeg", "yaw", 16, 0.0174532923847437f);
        key(b, "leftLeg", "roll", 16, 0.034906585039886498f);
        key(b, "leftLeg", "y", 16, 12.0f);
        // Same as tick 0, splitting the loop into two 32-tick halves.
        key(b, "body", "pitch", 32, -1.43116998672485f);
        key(b, "body", "yaw", 32, 0.0f);
        key(b, "body", "roll", 32, 0.0f);
        key(b, "body", "x", 32, 0.0f);
        key(b, "body", "y", 32, 0.16f);
        key(b, "body", "z", 32, 0.0f);
        key(b, "torso", "pitch", 32, -0.017453292519943295f);
        key(b, "torso", "yaw", 32, 0.0f);
        key(b, "torso", "roll", 32, 0.0f);
        key(b, "head", "pitch", 32, -1.43116998672485f);
        key(b, "head", "yaw", 32, 0.0f);
        key(b, "head", "roll", 32, 0.0f);
        key(b, "rightArm", "pitch", 32, -3.05432629585266f);
        key(b, "rightArm", "yaw", 32, -0.034906585039886498f);
        key(b, "rightArm", "roll", 32, 0.0523598790168762f);
        key(b, "leftArm", "pitch", 32, -2.98451304435729f);
        key(b, "leftArm", "yaw", 32, 0.034906585039886498f);
        key(b, "leftArm", "roll", 32, -0.0523598790168762f);
        key(b, "rightLeg", "pitch", 32, 0.0174532925199432f);
        key(b, "rightLeg", "yaw", 32, -0.0174532923847437f);
        key(b, "rightLeg", "roll", 32, -0.034906585039886498f);
        key(b, "rightLeg", "y", 32, 12.0f);
        key(b, "leftLeg", "pitch", 32, -0.0349065850398865f);
        key(b, "leftLeg", "yaw", 32, 0.0174532923847437f);
        key(b, "leftLeg", "roll", 32, 0.034906585039886498f);
        key(b, "leftLeg", "y", 32, 12.0f);
        // The opposite side from tick 16: body pitch -1.4224, body y 0.154, right leg pitch
        // exactly 0.0, left leg pitch -0.0262.
        key(b, "body", "pitch", 48, -1.42244339942932f);
        key(b, "body", "yaw", 48, 0.0f);
        key(b, "body", "roll", 48, 0.0f);
        key(b, "body", "x", 48, 0.0f);
        key(b, "body", "y", 48, 0.1540f);
        key(b, "body", "z", 48, 0.0f);
        key(b, "torso", "pitch", 48, -0.017453292519943295f);
        key(b, "torso", "yaw", 48, 0.0f);
        key(b, "torso", "roll", 48, 0.0f);
        key(b, "head", "pitch", 48, -1.42244339942932f);
        key(b, "head", "yaw", 48, 0.0f);
        key(b, "head", "roll", 48, 0.0f);
        key(b, "rightArm", "pitch", 48, -3.04559946060180f);
        key(b, "rightArm", "yaw", 48, -0.034906585039886498f);
        key(b, "rightArm", "roll", 48, 0.0523598790168762f);
        key(b, "leftArm", "pitch", 48, -2.9757864f);
        key(b, "leftArm", "yaw", 48, 0.034906585039886498f);
        key(b, "leftArm", "roll", 48, -0.0523598790168762f);
        key(b, "rightLeg", "pitch", 48, 0.0f);
        key(b, "rightLeg", "yaw", 48, -0.0174532923847437f);
        key(b, "rightLeg", "roll", 48, -0.034906585039886498f);
        key(b, "rightLeg", "y", 48, 12.0f);
        key(b, "leftLeg", "pitch", 48, -0.026179938602447496f);
        key(b, "leftLeg", "yaw", 48, 0.0174532923847437f);
        key(b, "leftLeg", "roll", 48, 0.034906585039886498f);
        key(b, "leftLeg", "y", 48, 12.0f);
        // Equals tick 0 at endTick, so the loop wraps with no jump.
        key(b, "body", "pitch", 64, -1.43116998672485f);
        key(b, "body", "yaw", 64, 0.0f);
        key(b, "body", "roll", 64, 0.0f);
        key(b, "body", "x", 64, 0.0f);
        key(b, "body", "y", 64, 0.16f);
        key(b, "body", "z", 64, 0.0f);
        key(b, "torso", "pitch", 64, -0.017453292519943295f);
        key(b, "torso", "yaw", 64, 0.0f);
        key(b, "torso", "roll", 64, 0.0f);
        key(b, "head", "pitch", 64, -1.43116998672485f);
        key(b, "head", "yaw", 64, 0.0f);
        key(b, "head", "roll", 64, 0.0f);
        key(b, "rightArm", "pitch", 64, -3.05432629585266f);
        key(b, "rightArm", "yaw", 64, -0.034906585039886498f);
        key(b, "rightArm", "roll", 64, 0.0523598790168762f);
        key(b, "leftArm", "pitch", 64, -2.98451304435729f);
        key(b, "leftArm", "yaw", 64, 0.034906585039886498f);
        key(b, "leftArm", "roll", 64, -0.0523598790168762f);
        key(b, "rightLeg", "pitch", 64, 0.0174532925199432f);
        key(b, "rightLeg", "yaw", 64, -0.0174532923847437f);
        key(b, "rightLeg", "roll", 64, -0.034906585039886498f);
        key(b, "rightLeg", "y", 64, 12.0f);
        key(b, "leftLeg", "pitch", 64, -0.0349065850398865f);
        key(b, "leftLeg", "yaw", 64, 0.0174532923847437f);
        key(b, "leftLeg", "roll", 64, 0.034906585039886498f);
        key(b, "leftLeg", "y", 64, 12.0f);
        // Builder output for prone_flight12.
        return b.build();
    }

    // reverse_flight
    private static KeyframeAnimation build_reverse_flight() {
        // Looping 80-tick clip with blocks every 10 ticks, sampling one sine cycle as
        // upright_flight9 does: base at 0, 40 and 80, peak at 20, trough at 60. No y channel is
        // written for either leg, so key never enables leg position in this clip. Body pitch is
        // positive (0.2094), while the upright clips use negative values.
        var b = new KeyframeAnimation.AnimationBuilder(AnimationFormat.JSON_EMOTECRAFT);
        b.name = "reverse_flight";
        b.beginTick = 0;
        b.endTick = 80;
        b.stopTick = 94;
        b.returnTick = 0;
        b.isLooped = true;
        b.isEasingBefore = true;
        // Body pitch and head pitch are equal in every block. Body roll follows the same cycle,
        // base -0.0148 with amplitude 0.0052, so tick 10 is about -0.0148 + 0.0037 = -0.0111.
        key(b, "body", "pitch", 0, 0.209439516067505f);
        key(b, "body", "yaw", 0, 0.0f);
        key(b, "body", "roll", 0, -0.014835299f);
        key(b, "body", "x", 0, 0.0f);
        // Body y has base 0.026 and amplitude 0.009. Tick 10 is 0.026 + 0.009 × 0.7071 ≈ 0.03236,
        // tick 20 is 0.035, and tick 60 is 0.017.
        key(b, "body", "y", 0, 0.0260f);
        key(b, "body", "z", 0, 0.0f);
        // Torso pitch, yaw and roll keep these values in every block, giving a fixed offset that
        // the cycle does not move.
        key(b, "torso", "pitch", 0, -0.061086522787803694f);
        key(b, "torso", "yaw", 0, -0.034906585039886498f);
        key(b, "torso", "roll", 0, 0.015707962f);
        key(b, "head", "pitch", 0, 0.209439516067505f);
        key(b, "head", "yaw", 0, 0.0f);
        key(b, "head", "roll", 0, 0.0f);
        // Arm pitch moves in opposite senses on the two sides. At the tick-20 peak the right arm
        // goes from -0.2967 to -0.2810 and the left from -0.1745 to -0.1868. The rolls (+0.1833
        // right, -0.2094 left) stay fixed.
        key(b, "rightArm", "pitch", 0, -0.29670596122741705f);
        key(b, "rightArm", "yaw", 0, -0.0523598790168762f);
        key(b, "rightArm", "roll", 0, 0.18325957655906597f);
        key(b, "leftArm", "pitch", 0, -0.174532920122147f);
        key(b, "leftArm", "yaw", 0, 0.0523598790168762f);
        key(b, "leftArm", "roll", 0, -0.20943952f);
        // The right leg is pitched far back (-0.5760) and the left slightly forward (0.0873). Both
        // follow the cycle in opposite senses, reaching -0.5986 and 0.0977 at tick 20.
        key(b, "rightLeg", "pitch", 0, -0.575958669185638f);
        key(b, "rightLeg", "yaw", 0, -0.0523598790168762f);
        key(b, "rightLeg", "roll", 0, -0.0610865242779254f);
        key(b, "leftLeg", "pitch", 0, 0.0872664600610733f);
        key(b, "leftLeg", "yaw", 0, 0.0261799395084381f);
        key(b, "leftLeg", "roll", 0, 0.04363323003053665f);
        // An eighth of the cycle: body pitch 0.2094 + 0.0080 = 0.2175, body y 0.03236.
        key(b, "body", "pitch", 10, 0.217461380362510f);
        key(b, "body", "yaw", 10, 0.0f);
        key(b, "body", "roll", 10, -0.0111328959465026f);
        key(b, "body", "x", 10, 0.0f);
        key(b, "body", "y", 10, 0.032363962f);
        key(b, "body", "z", 10, 0.0f);
        key(b, "torso", "pitch", 10, -0.061086522787803694f);
        key(b, "torso", "yaw", 10, -0.034906585039886498f);
        key(b, "torso", "roll", 10, 0.015707962f);
        key(b, "head", "pitch", 10, 0.217461380362510f);
        key(b, "head", "yaw", 10, 0.0f);
        key(b, "head", "roll", 10, 0.0f);
        key(b, "rightArm", "pitch", 10, -0.28559875488281203f);
        key(b, "rightArm", "yaw", 10, -0.0523598790168762f);
        key(b, "rightArm", "roll", 10, 0.18325957655906597f);
        key(b, "leftArm", "pitch", 10, -0.183171868324279f);
        key(b, "leftArm", "yaw", 10, 0.0523598790168762f);
        key(b, "leftArm", "roll", 10, -0.20943952f);
        key(b, "rightLeg", "pitch", 10, -0.592002391815185f);
        key(b, "rightLeg", "yaw", 10, -0.0523598790168762f);
        key(b, "rightLeg", "roll", 10, -0.0610865242779254f);
        key(b, "leftLeg", "pitch", 10, 0.094671264290809706f);
        key(b, "leftLeg", "yaw", 10, 0.0261799395084381f);
        key(b, "leftLeg", "roll", 10, 0.04363323003053665f);
        // Peak: body pitch 0.2208, body roll -0.0096, body y 0.035.
        key(b, "body", "pitch", 20, 0.220784139633179f);
        key(b, "body", "yaw", 20, 0.0f);
        key(b, "body", "roll", 20, -0.00959931127727032f);
        key(b, "body", "x", 20, 0.0f);
        key(b, "body", "y", 20, 0.0350f);
        key(b, "body", "z", 20, 0.0f);
        key(b, "torso", "pitch", 20, -0.061086522787803694f);
        key(b, "torso", "yaw", 20, -0.034906585039886498f);
        key(b, "torso", "roll", 20, 0.015707962f);
        key(b, "head", "pitch", 20, 0.220784139633179f);
        key(b, "head", "yaw", 20, 0.0f);
        key(b, "head", "roll", 20, 0.0f);
        key(b, "rightArm", "pitch", 20, -0.28099802136421384f);
        key(b, "rightArm", "yaw", 20, -0.0523598790168762f);
        key(b, "rightArm", "roll", 20, 0.18325957655906597f);
        key(b, "leftArm", "pitch", 20, -0.18675023317337003f);
        key(b, "leftArm", "yaw", 20, 0.0523598790168762f);
        key(b, "leftArm", "roll", 20, -0.20943952f);
        key(b, "rightLeg", "pitch", 20, -0.598647952079773f);
        key(b, "rightLeg", "yaw", 20, -0.0523598790168762f);
        key(b, "rightLeg", "roll", 20, -0.0610865242779254f);
        key(b, "leftLeg", "pitch", 20, 0.09773844f);
        key(b, "leftLeg", "yaw", 20, 0.0261799395084381f);
        key(b, "leftLeg", "roll", 20, 0.04363323003053665f);
        // Same values as tick 10, symmetric about the tick-20 peak.
        key(b, "body", "pitch", 30, 0.217461380362510f);
        key(b, "body", "yaw", 30, 0.0f);
        key(b, "body", "roll", 30, -0.0111328959465026f);
        key(b, "body", "x", 30, 0.0f);
        key(b, "body", "y", 30, 0.032363962f);
        key(b, "body", "z", 30, 0.0f);
        key(b, "torso", "pitch", 30, -0.061086522787803694f);
        key(b, "torso", "yaw", 30, -0.034906585039886498f);
        key(b, "torso", "roll", 30, 0.015707962f);
        key(b, "head", "pitch", 30, 0.217461380362510f);
        key(b, "head", "yaw", 30, 0.0f);
        key(b, "head", "roll", 30, 0.0f);
        key(b, "rightArm", "pitch", 30, -0.28559875488281203f);
        key(b, "rightArm", "yaw", 30, -0.0523598790168762f);
        key(b, "rightArm", "roll", 30, 0.18325957655906597f);
        key(b, "leftArm", "pitch", 30, -0.183171868324279f);
        key(b, "leftArm", "yaw", 30, 0.0523598790168762f);
        key(b, "leftArm", "roll", 30, -0.20943952f);
        key(b, "rightLeg", "pitch", 30, -0.592002391815185f);
        key(b, "rightLeg", "yaw", 30, -0.0523598790168762f);
        key(b, "rightLeg", "roll", 30, -0.0610865242779254f);
        key(b, "leftLeg", "pitch", 30, 0.094671264290809706f);
        key(b, "leftLeg", "yaw", 30, 0.0261799395084381f);
        key(b, "leftLeg", "roll", 30, 0.04363323003053665f);
        // Same as tick 0, halfway through the loop.
        key(b, "body", "pitch", 40, 0.209439516067505f);
        key(b, "body", "yaw", 40, 0.0f);
        key(b, "body", "roll", 40, -0.014835299f);
        key(b, "body", "x", 40, 0.0f);
        key(b, "body", "y", 40, 0.0260f);
        key(b, "body", "z", 40, 0.0f);
        key(b, "torso", "pitch", 40, -0.061086522787803694f);
        key(b, "torso", "yaw", 40, -0.034906585039886498f);
        key(b, "torso", "roll", 40, 0.015707962f);
        key(b, "head", "pitch", 40, 0.209439516067505f);
        key(b, "head", "yaw", 40, 0.0f);
        key(b, "head", "roll", 40, 0.0f);
        key(b, "rightArm", "pitch", 40, -0.29670596122741705f);
        key(b, "rightArm", "yaw", 40, -0.0523598790168762f);
        key(b, "rightArm", "roll", 40, 0.18325957655906597f);
        key(b, "leftArm", "pitch", 40, -0.174532920122147f);
        key(b, "leftArm", "yaw", 40, 0.0523598790168762f);
        key(b, "leftArm", "roll", 40, -0.20943952f);
        key(b, "rightLeg", "pitch", 40, -0.575958669185638f);
        key(b, "rightLeg", "yaw", 40, -0.0523598790168762f);
        key(b, "rightLeg", "roll", 40, -0.0610865242779254f);
        key(b, "leftLeg", "pitch", 40, 0.0872664600610733f);
        key(b, "leftLeg", "yaw", 40, 0.0261799395084381f);
        key(b, "leftLeg", "roll", 40, 0.04363323003053665f);
        // Mirror of tick 10 on the other side of base: body pitch 0.2094 - 0.0080 = 0.2014, body y
        // 0.026 - 0.00636 = 0.01964.
        key(b, "body", "pitch", 50, 0.2014176440238951f);
        key(b, "body", "yaw", 50, 0.0f);
        key(b, "body", "roll", 50, -0.018537700176239002f);
        key(b, "body", "x", 50, 0.0f);
        key(b, "body", "y", 50, 0.019636039f);
        key(b, "body", "z", 50, 0.0f);
        key(b, "torso", "pitch", 50, -0.061086522787803694f);
        key(b, "torso", "yaw", 50, -0.034906585039886498f);
        key(b, "torso", "roll", 50, 0.015707962f);
        key(b, "head", "pitch", 50, 0.2014176440238951f);
        key(b, "head", "yaw", 50, 0.0f);
        key(b, "head", "roll", 50, 0.0f);
        key(b, "rightArm", "pitch", 50, -0.30781316757202104f);
        key(b, "rightArm", "yaw", 50, -0.0523598790168762f);
        key(b, "rightArm", "roll", 50, 0.18325957655906597f);
        key(b, "leftArm", "pitch", 50, -0.16589399f);
        key(b, "leftArm", "yaw", 50, 0.0523598790168762f);
        key(b, "leftArm", "roll", 50, -0.20943952f);
        key(b, "rightLeg", "pitch", 50, -0.559914886951445f);
        key(b, "rightLeg", "yaw", 50, -0.0523598790168762f);
        key(b, "rightLeg", "roll", 50, -0.0610865242779254f);
        key(b, "leftLeg", "pitch", 50, 0.079861656f);
        key(b, "leftLeg", "yaw", 50, 0.0261799395084381f);
        key(b, "leftLeg", "roll", 50, 0.04363323003053665f);
        // Trough: body pitch 0.1981, body roll -0.0201, body y 0.017.
        key(b, "body", "pitch", 60, 0.198094874620438f);
        key(b, "body", "yaw", 60, 0.0f);
        key(b, "body", "roll", 60, -0.0200712867826223f);
        key(b, "body", "x", 60, 0.0f);
        key(b, "body", "y", 60, 0.0170f);
        key(b, "body", "z", 60, 0.0f);
        key(b, "torso", "pitch", 60, -0.061086522787803694f);
        key(b, "torso", "yaw", 60, -0.034906585039886498f);
        key(b, "torso", "roll", 60, 0.015707962f);
        key(b, "head", "pitch", 60, 0.198094874620438f);
        key(b, "head", "yaw", 60, 0.0f);
        key(b, "head", "roll", 60, 0.0f);
        key(b, "rightArm", "pitch", 60, -0.31241393089294404f);
        key(b, "rightArm", "yaw", 60, -0.0523598790168762f);
        key(b, "rightArm", "roll", 60, 0.18325957655906597f);
        key(b, "leftArm", "pitch", 60, -0.16231562197208404f);
        key(b, "leftArm", "yaw", 60, 0.0523598790168762f);
        key(b, "leftArm", "roll", 60, -0.20943952f);
        key(b, "rightLeg", "pitch", 60, -0.5532694f);
        key(b, "rightLeg", "yaw", 60, -0.0523598790168762f);
        key(b, "rightLeg", "roll", 60, -0.0610865242779254f);
        key(b, "leftLeg", "pitch", 60, 0.07679449f);
        key(b, "leftLeg", "yaw", 60, 0.0261799395084381f);
        key(b, "leftLeg", "roll", 60, 0.04363323003053665f);
        // Same values as tick 50, symmetric about the trough.
        key(b, "body", "pitch", 70, 0.2014176440238951f);
        key(b, "body", "yaw", 70, 0.0f);
        key(b, "body", "roll", 70, -0.018537700176239002f);
        key(b, "body", "x", 70, 0.0f);
        key(b, "body", "y", 70, 0.019636039f);
        key(b, "body", "z", 70, 0.0f);
        key(b, "torso", "pitch", 70, -0.061086522787803694f);
        key(b, "torso", "yaw", 70, -0.034906585039886498f);
        key(b, "torso", "roll", 70, 0.015707962f);
        key(b, "head", "pitch", 70, 0.2014176440238951f);
        key(b, "head", "yaw", 70, 0.0f);
        key(b, "head", "roll", 70, 0.0f);
        key(b, "rightArm", "pitch", 70, -0.30781316757202104f);
        key(b, "rightArm", "yaw", 70, -0.0523598790168762f);
        key(b, "rightArm", "roll", 70, 0.18325957655906597f);
        key(b, "leftArm", "pitch", 70, -0.16589399f);
        key(b, "leftArm", "yaw", 70, 0.0523598790168762f);
        key(b, "leftArm", "roll", 70, -0.20943952f);
        key(b, "rightLeg", "pitch", 70, -0.559914886951445f);
        key(b, "rightLeg", "yaw", 70, -0.0523598790168762f);
        key(b, "rightLeg", "roll", 70, -0.0610865242779254f);
        key(b, "leftLeg", "pitch", 70, 0.079861656f);
        key(b, "leftLeg", "yaw", 70, 0.0261799395084381f);
        key(b, "leftLeg", "roll", 70, 0.04363323003053665f);
        // Equals tick 0 at endTick, closing the cycle.
        key(b, "body", "pitch", 80, 0.209439516067505f);
        key(b, "body", "yaw", 80, 0.0f);
        key(b, "body", "roll", 80, -0.014835299f);
        key(b, "body", "x", 80, 0.0f);
        key(b, "body", "y", 80, 0.0260f);
        key(b, "body", "z", 80, 0.0f);
        key(b, "torso", "pitch", 80, -0.061086522787803694f);
        key(b, "torso", "yaw", 80, -0.034906585039886498f);
        key(b, "torso", "roll", 80, 0.015707962f);
        key(b, "head", "pitch", 80, 0.209439516067505f);
        key(b, "head", "yaw", 80, 0.0f);
        key(b, "head", "roll", 80, 0.0f);
        key(b, "rightArm", "pitch", 80, -0.29670596122741705f);
        key(b, "rightArm", "yaw", 80, -0.0523598790168762f);
        key(b, "rightArm", "roll", 80, 0.18325957655906597f);
        key(b, "leftArm", "pitch", 80, -0.174532920122147f);
        key(b, "leftArm", "yaw", 80, 0.0523598790168762f);
        key(b, "leftArm", "roll", 80, -0.20943952f);
        key(b, "rightLeg", "pitch", 80, -0.575958669185638f);
        key(b, "rightLeg", "yaw", 80, -0.0523598790168762f);
        key(b, "rightLeg", "roll", 80, -0.0610865242779254f);
        key(b, "leftLeg", "pitch", 80, 0.0872664600610733f);
        key(b, "leftLeg", "yaw", 80, 0.0261799395084381f);
        key(b, "leftLeg", "roll", 80, 0.04363323003053665f);
        // Builder output for reverse_flight.
        return b.build();
    }

    // strafe_left
    private static KeyframeAnimation build_strafe_left() {
        // Looping 48-tick clip with blocks every 12 ticks; blocks 0, 24 and 48 are identical, and
        // 12 and 36 swing to opposite sides. Only body roll, body y, left arm pitch and left leg
        // pitch change. At tick 12, body roll rises by 0.0122, body y by 0.010 and left arm pitch
        // by 0.0175, while left leg pitch falls by 0.0262. Tick 36 applies the same steps with the
        // opposite sign. No leg y is written.
        var b = new KeyframeAnimation.AnimationBuilder(AnimationFormat.JSON_EMOTECRAFT);
        b.name = "strafe_left";
        b.beginTick = 0;
        b.endTick = 48;
        b.stopTick = 62;
        b.returnTick = 0;
        b.isLooped = true;
        b.isEasingBefore = true;
        key(b, "body", "pitch", 0, -0.06981317007977301f);
        key(b, "body", "yaw", 0, 0.0f);
        // Base body roll of 0.2967, the largest constant tilt among the upright-pitched clips. It
        // swings to 0.3089 at tick 12 and 0.2845 at tick 36.
        key(b, "body", "roll", 0, 0.2967059612274171f);
        key(b, "body", "x", 0, 0.0f);
        key(b, "body", "y", 0, 0.0330f);
        key(b, "body", "z", 0, 0.0f);
        // Torso yaw -0.0698 and roll 0.0436 stay fixed, as does the head's roll of -0.0524, which
        // is opposite in sign to the body's roll.
        key(b, "torso", "pitch", 0, -0.034906585039886498f);
        key(b, "torso", "yaw", 0, -0.06981317007977301f);
        key(b, "torso", "roll", 0, 0.0436332304775715f);
        key(b, "head", "pitch", 0, -0.06981317007977301f);
        key(b, "head", "yaw", 0, 0.0f);
        key(b, "head", "roll", 0, -0.0523598790168762f);
        // The arms are set asymmetrically: right arm pitch -0.1396 and roll 0.2967, left arm pitch
        // -0.3142 and roll -0.4363. Of these, only the left arm's pitch changes during the loop.
        key(b, "rightArm", "pitch", 0, -0.13962634015954601f);
        key(b, "rightArm", "yaw", 0, -0.122173048555851f);
        key(b, "rightArm", "roll", 0, 0.2967059612274171f);
        key(b, "leftArm", "pitch", 0, -0.314159274101257f);
        key(b, "leftArm", "yaw", 0, 0.0872664600610733f);
        key(b, "leftArm", "roll", 0, -0.436332315206528f);
        // The right leg stays at 0.1396 pitch throughout, while the left leg's pitch of -0.4014 is
        // the one that moves.
        key(b, "rightLeg", "pitch", 0, 0.13962634f);
        key(b, "rightLeg", "yaw", 0, -0.034906585039886498f);
        key(b, "rightLeg", "roll", 0, 0.0523598790168762f);
        key(b, "leftLeg", "pitch", 0, -0.401425719261169f);
        key(b, "leftLeg", "yaw", 0, 0.0698131695389748f);
        key(b, "leftLeg", "roll", 0, -0.0872664600610733f);
        // Body roll 0.3089, body y 0.043, left arm pitch -0.2967, left leg pitch -0.4276.
        key(b, "body", "pitch", 12, -0.06981317007977301f);
        key(b, "body", "yaw", 12, 0.0f);
        key(b, "body", "roll", 12, 0.308923274278641f);
        key(b, "body", "x", 12, 0.0f);
        key(b, "body", "y", 12, 0.0430f);
        key(b, "body", "z", 12, 0.0f);
        key(b, "torso", "pitch", 12, -0.034906585039886498f);
        key(b, "torso", "yaw", 12, -0.06981317007977301f);
        key(b, "torso", "roll", 12, 0.0436332304775715f);
        key(b, "head", "pitch", 12, -0.06981317007977301f);
        key(b, "head", "yaw", 12, 0.0f);
        key(b, "head", "roll", 12, -0.0523598790168762f);
        key(b, "rightArm", "pitch", 12, -0.13962634015954601f);
        key(b, "rightArm", "yaw", 12, -0.122173048555851f);
        key(b, "rightArm", "roll", 12, 0.2967059612274171f);
        key(b, "leftArm", "pitch", 12, -0.296705961227417f);
        key(b, "leftArm", "yaw", 12, 0.0872664600610733f);
        key(b, "leftArm", "roll", 12, -0.436332315206528f);
        key(b, "rightLeg", "pitch", 12, 0.13962634f);
        key(b, "rightLeg", "yaw", 12, -0.034906585039886498f);
        key(b, "rightLeg", "roll", 12, 0.0523598790168762f);
        key(b, "leftLeg", "pitch", 12, -0.427605658769608f);
        key(b, "leftLeg", "yaw", 12, 0.0698131695389748f);
        key(b, "leftLeg", "roll", 12, -0.0872664600610733f);
        // Same as tick 0, splitting the loop into two 24-tick halves.
        key(b, "body", "pitch", 24, -0.06981317007977301f);
        key(b, "body", "yaw", 24, 0.0f);
        key(b, "body", "roll", 24, 0.2967059612274171f);
        key(b, "body", "x", 24, 0.0f);
        key(b, "body", "y", 24, 0.0330f);
        key(b, "body", "z", 24, 0.0f);
        key(b, "torso", "pitch", 24, -0.034906585039886498f);
        key(b, "torso", "yaw", 24, -0.06981317007977301f);
        key(b, "torso", "roll", 24, 0.0436332304775715f);
        key(b, "head", "pitch", 24, -0.06981317007977301f);
        key(b, "head", "yaw", 24, 0.0f);
        key(b, "head", "roll", 24, -0.0523598790168762f);
        key(b, "rightArm", "pitch", 24, -0.13962634015954601f);
        key(b, "rightArm", "yaw", 24, -0.122173048555851f);
        key(b, "rightArm", "roll", 24, 0.2967059612274171f);
        key(b, "leftArm", "pitch", 24, -0.314159274101257f);
        key(b, "leftArm", "yaw", 24, 0.0872664600610733f);
        key(b, "leftArm", "roll", 24, -0.436332315206528f);
        key(b, "rightLeg", "pitch", 24, 0.13962634f);
        key(b, "rightLeg", "yaw", 24, -0.034906585039886498f);
        key(b, "rightLeg", "roll", 24, 0.0523598790168762f);
        key(b, "leftLeg", "pitch", 24, -0.401425719261169f);
        key(b, "leftLeg", "yaw", 24, 0.0698131695389748f);
        key(b, "leftLeg", "roll", 24, -0.0872664600610733f);
        // Opposite side from tick 12: body roll 0.2845, body y 0.023, left arm pitch -0.3316, left
        // leg pitch -0.3752.
        key(b, "body", "pitch", 36, -0.06981317007977301f);
        key(b, "body", "yaw", 36, 0.0f);
        key(b, "body", "roll", 36, 0.2844886779785147f);
        key(b, "body", "x", 36, 0.0f);
        key(b, "body", "y", 36, 0.0230f);
        key(b, "body", "z", 36, 0.0f);
        key(b, "torso", "pitch", 36, -0.034906585039886498f);
        key(b, "torso", "yaw", 36, -0.06981317007977301f);
        key(b, "torso", "roll", 36, 0.0436332304775715f);
        key(b, "head", "pitch", 36, -0.06981317007977301f);
        key(b, "head", "yaw", 36, 0.0f);
        key(b, "head", "roll", 36, -0.0523598790168762f);
        key(b, "rightArm", "pitch", 36, -0.13962634015954601f);
        key(b, "rightArm", "yaw", 36, -0.122173048555851f);
        key(b, "rightArm", "roll", 36, 0.2967059612274171f);
        key(b, "leftArm", "pitch", 36, -0.331612557172775f);
        key(b, "leftArm", "yaw", 36, 0.0872664600610733f);
        key(b, "leftArm", "roll", 36, -0.436332315206528f);
        key(b, "rightLeg", "pitch", 36, 0.13962634f);
        key(b, "rightLeg", "yaw", 36, -0.034906585039886498f);
        key(b, "rightLeg", "roll", 36, 0.0523598790168762f);
        key(b, "leftLeg", "pitch", 36, -0.375245779752731f);
        key(b, "leftLeg", "yaw", 36, 0.0698131695389748f);
        key(b, "leftLeg", "roll", 36, -0.0872664600610733f);
        // Equals tick 0 at endTick.
        key(b, "body", "pitch", 48, -0.06981317007977301f);
        key(b, "body", "yaw", 48, 0.0f);
        key(b, "body", "roll", 48, 0.2967059612274171f);
        key(b, "body", "x", 48, 0.0f);
        key(b, "body", "y", 48, 0.0330f);
        key(b, "body", "z", 48, 0.0f);
        key(b, "torso", "pitch", 48, -0.034906585039886498f);
        key(b, "torso", "yaw", 48, -0.06981317007977301f);
        key(b, "torso", "roll", 48, 0.0436332304775715f);
        key(b, "head", "pitch", 48, -0.06981317007977301f);
        key(b, "head", "yaw", 48, 0.0f);
        key(b, "head", "roll", 48, -0.0523598790168762f);
        key(b, "rightArm", "pitch", 48, -0.13962634015954601f);
        key(b, "rightArm", "yaw", 48, -0.122173048555851f);
        key(b, "rightArm", "roll", 48, 0.2967059612274171f);
        key(b, "leftArm", "pitch", 48, -0.314159274101257f);
        key(b, "leftArm", "yaw", 48, 0.0872664600610733f);
        key(b, "leftArm", "roll", 48, -0.436332315206528f);
        key(b, "rightLeg", "pitch", 48, 0.13962634f);
        key(b, "rightLeg", "yaw", 48, -0.034906585039886498f);
        key(b, "rightLeg", "roll", 48, 0.0523598790168762f);
        key(b, "leftLeg", "pitch", 48, -0.401425719261169f);
        key(b, "leftLeg", "yaw", 48, 0.0698131695389748f);
        key(b, "leftLeg", "roll", 48, -0.0872664600610733f);
        // Builder output for strafe_left.
        return b.build();
    }

    // strafe_right
    private static KeyframeAnimation build_strafe_right() {
        // Mirror of strafe_left. Body roll, torso yaw and roll, and head roll have the opposite
        // sign. The arms and legs trade values, each right limb taking strafe_left's left-limb
        // values with yaw and roll negated. The moving channels are therefore right arm pitch and
        // right leg pitch, and the timing stays 48 ticks.
        var b = new KeyframeAnimation.AnimationBuilder(AnimationFormat.JSON_EMOTECRAFT);
        b.name = "strafe_right";
        b.beginTick = 0;
        b.endTick = 48;
        b.stopTick = 62;
        b.returnTick = 0;
        b.isLooped = true;
        b.isEasingBefore = true;
        key(b, "body", "pitch", 0, -0.06981317007977301f);
        key(b, "body", "yaw", 0, 0.0f);
        // The negative of strafe_left's body roll; it swings to -0.3089 at tick 12 and -0.2845 at
        // tick 36.
        key(b, "body", "roll", 0, -0.2967059612274171f);
        key(b, "body", "x", 0, 0.0f);
        key(b, "body", "y", 0, 0.0330f);
        key(b, "body", "z", 0, 0.0f);
        key(b, "torso", "pitch", 0, -0.034906585039886498f);
        key(b, "torso", "yaw", 0, 0.0698131695389748f);
        key(b, "torso", "roll", 0, -0.0436332304775715f);
        key(b, "head", "pitch", 0, -0.06981317007977301f);
        key(b, "head", "yaw", 0, 0.0f);
        key(b, "head", "roll", 0, 0.0523598790168762f);
        // strafe_left's left-arm values moved to the right arm, with yaw and roll sign-flipped.
        // Pitch keeps its sign, since the mirror negates only yaw and roll.
        key(b, "rightArm", "pitch", 0, -0.314159274101257f);
        key(b, "rightArm", "yaw", 0, -0.0872664600610733f);
        key(b, "rightArm", "roll", 0, 0.436332315206528f);
        key(b, "leftArm", "pitch", 0, -0.13962634f);
        key(b, "leftArm", "yaw", 0, 0.122173048555851f);
        key(b, "leftArm", "roll", 0, -0.2967059612274171f);
        // The right leg now carries the moving pitch (-0.4014 base), and the left leg holds 0.1396
        // as strafe_left's right leg did.
        key(b, "rightLeg", "pitch", 0, -0.401425719261169f);
        key(b, "rightLeg", "yaw", 0, -0.0698131695389748f);
        key(b, "rightLeg", "roll", 0, 0.0872664600610733f);
        key(b, "leftLeg", "pitch", 0, 0.13962634f);
        key(b, "leftLeg", "yaw", 0, 0.034906585039886498f);
        key(b, "leftLeg", "roll", 0, -0.0523598790168762f);
        // Mirror of strafe_left's tick 12: body roll -0.3089, right arm pitch -0.2967, right leg
        // pitch -0.4276.
        key(b, "body", "pitch", 12, -0.06981317007977301f);
        key(b, "body", "yaw", 12, 0.0f);
        key(b, "body", "roll", 12, -0.308923274278641f);
        key(b, "body", "x", 12, 0.0f);
        key(b, "body", "y", 12, 0.0430f);
        key(b, "body", "z", 12, 0.0f);
        key(b, "torso", "pitch", 12, -0.034906585039886498f);
        key(b, "torso", "yaw", 12, 0.0698131695389748f);
        key(b, "torso", "roll", 12, -0.0436332304775715f);
        key(b, "head", "pitch", 12, -0.06981317007977301f);
        key(b, "head", "yaw", 12, 0.0f);
        key(b, "head", "roll", 12, 0.0523598790168762f);
        key(b, "rightArm", "pitch", 12, -0.296705961227417f);
        key(b, "rightArm", "yaw", 12, -0.0872664600610733f);
        key(b, "rightArm", "roll", 12, 0.436332315206528f);
        key(b, "leftArm", "pitch", 12, -0.13962634f);
        key(b, "leftArm", "yaw", 12, 0.122173048555851f);
        key(b, "leftArm", "roll", 12, -0.296705961227417f);
        key(b, "rightLeg", "pitch", 12, -0.427605658769608f);
        key(b, "rightLeg", "yaw", 12, -0.0698131695389748f);
        key(b, "rightLeg", "roll", 12, 0.0872664600610733f);
        key(b, "leftLeg", "pitch", 12, 0.13962634f);
        key(b, "leftLeg", "yaw", 12, 0.034906585039886498f);
        key(b, "leftLeg", "roll", 12, -0.0523598790168762f);
        key(b, "body", "pitch", 24, -0.06981317007977301f);
        key(b, "body", "yaw", 24, 0.0f);
        key(b, "body", "roll", 24, -0.2967059612274171f);
        key(b, "body", "x", 24, 0.0f);
        key(b, "body", "y", 24, 0.0330f);
        key(b, "body", "z", 24, 0.0f);
        key(b, "torso", "pitch", 24, -0.034906585039886498f);
        key(b, "torso", "yaw", 24, 0.0698131695389748f);
        key(b, "torso", "roll", 24, -0.0436332304775715f);
        key(b, "head", "pitch", 24, -0.06981317007977301f);
        key(b, "head", "yaw", 24, 0.0f);
        key(b, "head", "roll", 24, 0.0523598790168762f);
        key(b, "rightArm", "pitch", 24, -0.314159274101257f);
        key(b, "rightArm", "yaw", 24, -0.0872664600610733f);
        key(b, "rightArm", "roll", 24, 0.436332315206528f);
        key(b, "leftArm", "pitch", 24, -0.13962634f);
        key(b, "leftArm", "yaw", 24, 0.122173048555851f);
        key(b, "leftArm", "roll", 24, -0.296705961227417f);
        key(b, "rightLeg", "pitch", 24, -0.401425719261169f);
        key(b, "rightLeg", "yaw", 24, -0.0698131695389748f);
        key(b, "rightLeg", "roll", 24, 0.0872664600610733f);
        key(b, "leftLeg", "pitch", 24, 0.13962634f);
        key(b, "leftLeg", "yaw", 24, 0.034906585039886498f);
        key(b, "leftLeg", "roll", 24, -0.0523598790168762f);
        // Mirror of strafe_left's tick 36: body roll -0.2845, right arm pitch -0.3316, right leg
        // pitch -0.3752.
        key(b, "body", "pitch", 36, -0.06981317007977301f);
        key(b, "body", "yaw", 36, 0.0f);
        key(b, "body", "roll", 36, -0.2844886779785147f);
        key(b, "body", "x", 36, 0.0f);
        key(b, "body", "y", 36, 0.0230f);
        key(b, "body", "z", 36, 0.0f);
        key(b, "torso", "pitch", 36, -0.034906585039886498f);
        key(b, "torso", "yaw", 36, 0.0698131695389748f);
        key(b, "torso", "roll", 36, -0.0436332304775715f);
        key(b, "head", "pitch", 36, -0.06981317007977301f);
        key(b, "head", "yaw", 36, 0.0f);
        key(b, "head", "roll", 36, 0.0523598790168762f);
        key(b, "rightArm", "pitch", 36, -0.331612557172775f);
        key(b, "rightArm", "yaw", 36, -0.0872664600610733f);
        key(b, "rightArm", "roll", 36, 0.436332315206528f);
        key(b, "leftArm", "pitch", 36, -0.13962634f);
        key(b, "leftArm", "yaw", 36, 0.122173048555851f);
        key(b, "leftArm", "roll", 36, -0.296705961227417f);
        key(b, "rightLeg", "pitch", 36, -0.375245779752731f);
        key(b, "rightLeg", "yaw", 36, -0.0698131695389748f);
        key(b, "rightLeg", "roll", 36, 0.0872664600610733f);
        key(b, "leftLeg", "pitch", 36, 0.13962634f);
        key(b, "leftLeg", "yaw", 36, 0.034906585039886498f);
        key(b, "leftLeg", "roll", 36, -0.0523598790168762f);
        // Equals tick 0 at endTick.
        key(b, "body", "pitch", 48, -0.06981317007977301f);
        key(b, "body", "yaw", 48, 0.0f);
        key(b, "body", "roll", 48, -0.2967059612274171f);
        key(b, "body", "x", 48, 0.0f);
        key(b, "body", "y", 48, 0.0330f);
        key(b, "body", "z", 48, 0.0f);
        key(b, "torso", "pitch", 48, -0.034906585039886498f);
        key(b, "torso", "yaw", 48, 0.0698131695389748f);
        key(b, "torso", "roll", 48, -0.0436332304775715f);
        key(b, "head", "pitch", 48, -0.06981317007977301f);
        key(b, "head", "yaw", 48, 0.0f);
        key(b, "head", "roll", 48, 0.0523598790168762f);
        key(b, "rightArm", "pitch", 48, -0.314159274101257f);
        key(b, "rightArm", "yaw", 48, -0.0872664600610733f);
        key(b, "rightArm", "roll", 48, 0.436332315206528f);
        key(b, "leftArm", "pitch", 48, -0.13962634f);
        key(b, "leftArm", "yaw", 48, 0.122173048555851f);
        key(b, "leftArm", "roll", 48, -0.296705961227417f);
        key(b, "rightLeg", "pitch", 48, -0.401425719261169f);
        key(b, "rightLeg", "yaw", 48, -0.0698131695389748f);
        key(b, "rightLeg", "roll", 48, 0.0872664600610733f);
        key(b, "leftLeg", "pitch", 48, 0.13962634f);
        key(b, "leftLeg", "yaw", 48, 0.034906585039886498f);
        key(b, "leftLeg", "roll", 48, -0.0523598790168762f);
        // Builder output for strafe_right.
        return b.build();
    }

    // bank_left
    private static KeyframeAnimation build_bank_left() {
        // Looping 72-tick clip with blocks every 18 ticks; 0, 36 and 72 are identical, and 18 and
        // 54 swing to either side. At tick 18, body pitch drops by 0.0122, body roll rises by
        // 0.0113, body y rises by 0.007, left arm pitch rises by 0.0122 and right leg pitch rises
        // by 0.0175. Tick 54 reverses each step, and no leg y is written.
        var b = new KeyframeAnimation.AnimationBuilder(AnimationFormat.JSON_EMOTECRAFT);
        b.name = "bank_left";
        b.beginTick = 0;
        b.endTick = 72;
        b.stopTick = 86;
        b.returnTick = 0;
        b.isLooped = true;
        b.isEasingBefore = true;
        key(b, "body", "pitch", 0, -1.27409040927886f);
        // Body yaw of -0.0873 and body x and z of zero hold in every block; only body pitch, roll
        // and y move.
        key(b, "body", "yaw", 0, -0.087266460061073204f);
        key(b, "body", "roll", 0, 0.471238911151886f);
        key(b, "body", "x", 0, 0.0f);
        key(b, "body", "y", 0, 0.1450f);
        key(b, "body", "z", 0, 0.0f);
        key(b, "torso", "pitch", 0, -0.034906585039886498f);
        key(b, "torso", "yaw", 0, -0.04363323003053665f);
        key(b, "torso", "roll", 0, 0.061086522787802894f);
        // Head pitch equals body pitch in every block, while head yaw 0.0524 and roll -0.0698 stay
        // fixed.
        key(b, "head", "pitch", 0, -1.2740904092788696f);
        key(b, "head", "yaw", 0, 0.0523598790168762f);
        key(b, "head", "roll", 0, -0.0698131695389748f);
        // The right arm stays constant, while the left arm is raised to about -3.0194 pitch. Left
        // arm pitch moves by the same amount as body pitch in the opposite direction, so their sum
        // stays -4.2935 in every block: -1.2741 + -3.0194 at tick 0, and -1.2863 + -3.0072 at tick
        // 18.
        key(b, "rightArm", "pitch", 0, -0.314159274101257f);
        key(b, "rightArm", "yaw", 0, -0.157079633879661f);
        key(b, "rightArm", "roll", 0, 0.314159274101257f);
        key(b, "leftArm", "pitch", 0, -3.01941966819763f);
        key(b, "leftArm", "yaw", 0, 0.0523598790168762f);
        key(b, "leftArm", "roll", 0, -0.10471976f);
        // The right leg's pitch of 0.1047 is the only leg value that moves. The left leg holds
        // -0.0873 pitch in every block.
        key(b, "rightLeg", "pitch", 0, 0.10471976f);
        key(b, "rightLeg", "yaw", 0, -0.0523598790168762f);
        key(b, "rightLeg", "roll", 0, 0.0872664600610733f);
        key(b, "leftLeg", "pitch", 0, -0.0872664600610733f);
        key(b, "leftLeg", "yaw", 0, 0.034906585039886498f);
        key(b, "leftLeg", "roll", 0, -0.0698131695389748f);
        // One side of the swing: body pitch -1.2863, roll 0.4826, y 0.152, left arm pitch -3.0072,
        // right leg pitch 0.1222.
        key(b, "body", "pitch", 18, -1.28630769252777f);
        key(b, "body", "yaw", 18, -0.087266460061073204f);
        key(b, "body", "roll", 18, 0.482583552598953f);
        key(b, "body", "x", 18, 0.0f);
        key(b, "body", "y", 18, 0.1520f);
        key(b, "body", "z", 18, 0.0f);
        key(b, "torso", "pitch", 18, -0.034906585039886498f);
        key(b, "torso", "yaw", 18, -0.04363323003053665f);
        key(b, "torso", "roll", 18, 0.061086522787802894f);
        key(b, "head", "pitch", 18, -1.2863076925277701f);
        key(b, "head", "yaw", 18, 0.0523598790168762f);
        key(b, "head", "roll", 18, -0.0698131695389748f);
        key(b, "rightArm", "pitch", 18, -0.314159274101257f);
        key(b, "rightArm", "yaw", 18, -0.157079633879661f);
        key(b, "rightArm", "roll", 18, 0.314159274101257f);
        key(b, "leftArm", "pitch", 18, -3.00720238685608f);
        key(b, "leftArm", "yaw", 18, 0.0523598790168762f);
        key(b, "leftArm", "roll", 18, -0.10471976f);
        key(b, "rightLeg", "pitch", 18, 0.122173047065735f);
        key(b, "rightLeg", "yaw", 18, -0.0523598790168762f);
        key(b, "rightLeg", "roll", 18, 0.0872664600610733f);
        key(b, "leftLeg", "pitch", 18, -0.0872664600610733f);
        key(b, "leftLeg", "yaw", 18, 0.034906585039886498f);
        key(b, "leftLeg", "roll", 18, -0.0698131695389748f);
        // Same as tick 0, splitting the loop into two 36-tick halves.
        key(b, "body", "pitch", 36, -1.27409040927886f);
        key(b, "body", "yaw", 36, -0.087266460061073204f);
        key(b, "body", "roll", 36, 0.471238911151886f);
        key(b, "body", "x", 36, 0.0f);
        key(b, "body", "y", 36, 0.1450f);
        key(b, "body", "z", 36, 0.0f);
        key(b, "torso", "pitch", 36, -0.034906585039886498f);
        key(b, "torso", "yaw", 36, -0.04363323003053665f);
        key(b, "torso", "roll", 36, 0.061086522787802894f);
        key(b, "head", "pitch", 36, -1.2740904092788696f);
        key(b, "head", "yaw", 36, 0.0523598790168762f);
        key(b, "head", "roll", 36, -0.0698131695389748f);
        key(b, "rightArm", "pitch", 36, -0.314159274101257f);
        key(b, "rightArm", "yaw", 36, -0.157079633879661f);
        key(b, "rightArm", "roll", 36, 0.314159274101257f);
        key(b, "leftArm", "pitch", 36, -3.01941966819763f);
        key(b, "leftArm", "yaw", 36, 0.0523598790168762f);
        key(b, "leftArm", "roll", 36, -0.10471976f);
        key(b, "rightLeg", "pitch", 36, 0.10471976f);
        key(b, "rightLeg", "yaw", 36, -0.0523598790168762f);
        key(b, "rightLeg", "roll", 36, 0.0872664600610733f);
        key(b, "leftLeg", "pitch", 36, -0.0872664600610733f);
        key(b, "leftLeg", "yaw", 36, 0.034906585039886498f);
        key(b, "leftLeg", "roll", 36, -0.0698131695389748f);
        // Opposite side: body pitch -1.2619, roll 0.4599, y 0.138, left arm pitch -3.0316, right
        // leg pitch 0.0873.
        key(b, "body", "pitch", 54, -1.26187300682068f);
        key(b, "body", "yaw", 54, -0.087266460061073204f);
        key(b, "body", "roll", 54, 0.459894269704819f);
        key(b, "body", "x", 54, 0.0f);
        key(b, "body", "y", 54, 0.1380f);
        key(b, "body", "z", 54, 0.0f);
        key(b, "torso", "pitch", 54, -0.034906585039886498f);
        key(b, "torso", "yaw", 54, -0.04363323003053665f);
        key(b, "torso", "roll", 54, 0.061086522787802894f);
        key(b, "head", "pitch", 54, -1.2618730068206698f);
        key(b, "head", "yaw", 54, 0.0523598790168762f);
        key(b, "head", "roll", 54, -0.0698131695389748f);
        key(b, "rightArm", "pitch", 54, -0.314159274101257f);
        key(b, "rightArm", "yaw", 54, -0.157079633879661f);
        key(b, "rightArm", "roll", 54, 0.314159274101257f);
        key(b, "leftArm", "pitch", 54, -3.03163695335388f);
        key(b, "leftArm", "yaw", 54, 0.0523598790168762f);
        key(b, "leftArm", "roll", 54, -0.10471976f);
        key(b, "rightLeg", "pitch", 54, 0.0872664600610733f);
        key(b, "rightLeg", "yaw", 54, -0.0523598790168762f);
        key(b, "rightLeg", "roll", 54, 0.0872664600610733f);
        key(b, "leftLeg", "pitch", 54, -0.0872664600610733f);
        key(b, "leftLeg", "yaw", 54, 0.034906585039886498f);
        key(b, "leftLeg", "roll", 54, -0.0698131695389748f);
        // Equals tick 0 at endTick.
        key(b, "body", "pitch", 72, -1.27409040927886f);
        key(b, "body", "yaw", 72, -0.087266460061073204f);
        key(b, "body", "roll", 72, 0.471238911151886f);
        key(b, "body", "x", 72, 0.0f);
        key(b, "body", "y", 72, 0.1450f);
        key(b, "body", "z", 72, 0.0f);
        key(b, "torso", "pitch", 72, -0.034906585039886498f);
        key(b, "torso", "yaw", 72, -0.04363323003053665f);
        key(b, "torso", "roll", 72, 0.061086522787802894f);
        key(b, "head", "pitch", 72, -1.2740904092788696f);
        key(b, "head", "yaw", 72, 0.0523598790168762f);
        key(b, "head", "roll", 72, -0.0698131695389748f);
        key(b, "rightArm", "pitch", 72, -0.314159274101257f);
        key(b, "rightArm", "yaw", 72, -0.157079633879661f);
        key(b, "rightArm", "roll", 72, 0.314159274101257f);
        key(b, "leftArm", "pitch", 72, -3.01941966819763f);
        key(b, "leftArm", "yaw", 72, 0.0523598790168762f);
        key(b, "leftArm", "roll", 72, -0.10471976f);
        key(b, "rightLeg", "pitch", 72, 0.10471976f);
        key(b, "rightLeg", "yaw", 72, -0.0523598790168762f);
        key(b, "rightLeg", "roll", 72, 0.0872664600610733f);
        key(b, "leftLeg", "pitch", 72, -0.0872664600610733f);
        key(b, "leftLeg", "yaw", 72, 0.034906585039886498f);
        key(b, "leftLeg", "roll", 72, -0.0698131695389748f);
        // Builder output for bank_left.
        return b.build();
    }

    // bank_right
    private static KeyframeAnimation build_bank_right() {
        // Mirror of bank_left. Body yaw and roll, torso yaw and roll, and head yaw and roll have
        // the opposite sign, and the arms and legs trade values. The right arm is the raised one
        // and the left leg carries the moving pitch. Body pitch, body y and the 72-tick timing are
        // unchanged.
        var b = new KeyframeAnimation.AnimationBuilder(AnimationFormat.JSON_EMOTECRAFT);
        b.name = "bank_right";
        b.beginTick = 0;
        b.endTick = 72;
        b.stopTick = 86;
        b.returnTick = 0;
        b.isLooped = true;
        b.isEasingBefore = true;
        key(b, "body", "pitch", 0, -1.27409040927886f);
        key(b, "body", "yaw", 0, 0.087266460061073204f);
        // The negative of bank_left's body roll; it swings to -0.4826 at tick 18 and -0.4599 at
        // tick 54, with body yaw fixed at +0.0873.
        key(b, "body", "roll", 0, -0.471238911151886f);
        key(b, "body", "x", 0, 0.0f);
        key(b, "body", "y", 0, 0.1450f);
        key(b, "body", "z", 0, 0.0f);
        key(b, "torso", "pitch", 0, -0.034906585039886498f);
        key(b, "torso", "yaw", 0, 0.04363323003053665f);
        key(b, "torso", "roll", 0, -0.061086522787802894f);
        key(b, "head", "pitch", 0, -1.2740904092788696f);
        key(b, "head", "yaw", 0, -0.0523598790168762f);
        key(b, "head", "roll", 0, 0.0698131695389748f);
        // The raised arm is on the right here. As in bank_left, its pitch and the body's pitch
        // change by equal and opposite amounts, so their sum stays -4.2935.
        key(b, "rightArm", "pitch", 0, -3.01941966819763f);
        key(b, "rightArm", "yaw", 0, -0.0523598790168762f);
        key(b, "rightArm", "roll", 0, 0.10471976f);
        key(b, "leftArm", "pitch", 0, -0.314159274101257f);
        key(b, "leftArm", "yaw", 0, 0.157079633879661f);
        key(b, "leftArm", "roll", 0, -0.314159274101257f);
        // The right leg now holds fixed values, while the left leg's 0.1047 pitch is the one that
        // moves.
        key(b, "rightLeg", "pitch", 0, -0.0872664600610733f);
        key(b, "rightLeg", "yaw", 0, -0.034906585039886498f);
        key(b, "rightLeg", "roll", 0, 0.0698131695389748f);
        key(b, "leftLeg", "pitch", 0, 0.10471976f);
        key(b, "leftLeg", "yaw", 0, 0.0523598790168762f);
        key(b, "leftLeg", "roll", 0, -0.0872664600610733f);
        // Mirror of bank_left's tick 18: body roll -0.4826, right arm pitch -3.0072, left leg
        // pitch 0.1222.
        key(b, "body", "pitch", 18, -1.28630769252777f);
        key(b, "body", "yaw", 18, 0.087266460061073204f);
        key(b, "body", "roll", 18, -0.482583552598953f);
        key(b, "body", "x", 18, 0.0f);
        key(b, "body", "y", 18, 0.1520f);
        key(b, "body", "z", 18, 0.0f);
        key(b, "torso", "pitch", 18, -0.034906585039886498f);
        key(b, "torso", "yaw", 18, 0.04363323003053665f);
        key(b, "torso", "roll", 18, -0.061086522787802894f);
        key(b, "head", "pitch", 18, -1.2863076925277701f);
        key(b, "head", "yaw", 18, -0.0523598790168762f);
        key(b, "head", "roll", 18, 0.0698131695389748f);
        key(b, "rightArm", "pitch", 18, -3.00720238685608f);
        key(b, "rightArm", "yaw", 18, -0.0523598790168762f);
        key(b, "rightArm", "roll", 18, 0.10471976f);
        key(b, "leftArm", "pitch", 18, -0.314159274101257f);
        key(b, "leftArm", "yaw", 18, 0.157079633879661f);
        key(b, "leftArm", "roll", 18, -0.314159274101257f);
        key(b, "rightLeg", "pitch", 18, -0.0872664600610733f);
        key(b, "rightLeg", "yaw", 18, -0.034906585039886498f);
        key(b, "rightLeg", "roll", 18, 0.0698131695389748f);
        key(b, "leftLeg", "pitch", 18, 0.122173047065735f);
        key(b, "leftLeg", "yaw", 18, 0.0523598790168762f);
        key(b, "leftLeg", "roll", 18, -0.0872664600610733f);
        key(b, "body", "pitch", 36, -1.27409040927886f);
        key(b, "body", "yaw", 36, 0.087266460061073204f);
        key(b, "body", "roll", 36, -0.471238911151886f);
        key(b, "body", "x", 36, 0.0f);
        key(b, "body", "y", 36, 0.1450f);
        key(b, "body", "z", 36, 0.0f);
        key(b, "torso", "pitch", 36, -0.034906585039886498f);
        key(b, "torso", "yaw", 36, 0.04363323003053665f);
        key(b, "torso", "roll", 36, -0.061086522787802894f);
        key(b, "head", "pitch", 36, -1.2740904092788696f);
        key(b, "head", "yaw", 36, -0.0523598790168762f);
        key(b, "head", "roll", 36, 0.0698131695389748f);
        key(b, "rightArm", "pitch", 36, -3.01941966819763f);
        key(b, "rightArm", "yaw", 36, -0.0523598790168762f);
        key(b, "rightArm", "roll", 36, 0.10471976f);
        key(b, "leftArm", "pitch", 36, -0.314159274101257f);
        key(b, "leftArm", "yaw", 36, 0.157079633879661f);
        key(b, "leftArm", "roll", 36, -0.314159274101257f);
        key(b, "rightLeg", "pitch", 36, -0.0872664600610733f);
        key(b, "rightLeg", "yaw", 36, -0.034906585039886498f);
        key(b, "rightLeg", "roll", 36, 0.0698131695389748f);
        key(b, "leftLeg", "pitch", 36, 0.10471976f);
        key(b, "leftLeg", "yaw", 36, 0.0523598790168762f);
        key(b, "leftLeg", "roll", 36, -0.0872664600610733f);
        // Mirror of bank_left's tick 54: body roll -0.4599, right arm pitch -3.0316, left leg
        // pitch 0.0873.
        key(b, "body", "pitch", 54, -1.26187300682068f);
        key(b, "body", "yaw", 54, 0.087266460061073204f);
        key(b, "body", "roll", 54, -0.459894269704819f);
        key(b, "body", "x", 54, 0.0f);
        key(b, "body", "y", 54, 0.1380f);
        key(b, "body", "z", 54, 0.0f);
        key(b, "torso", "pitch", 54, -0.034906585039886498f);
        key(b, "torso", "yaw", 54, 0.04363323003053665f);
        key(b, "torso", "roll", 54, -0.061086522787802894f);
        key(b, "head", "pitch", 54, -1.2618730068206698f);
        key(b, "head", "yaw", 54, -0.0523598790168762f);
        key(b, "head", "roll", 54, 0.0698131695389748f);
        key(b, "rightArm", "pitch", 54, -3.03163695335388f);
        key(b, "rightArm", "yaw", 54, -0.0523598790168762f);
        key(b, "rightArm", "roll", 54, 0.10471976f);
        key(b, "leftArm", "pitch", 54, -0.314159274101257f);
        key(b, "leftArm", "yaw", 54, 0.157079633879661f);
        key(b, "leftArm", "roll", 54, -0.314159274101257f);
        key(b, "rightLeg", "pitch", 54, -0.0872664600610733f);
        key(b, "rightLeg", "yaw", 54, -0.034906585039886498f);
        key(b, "rightLeg", "roll", 54, 0.0698131695389748f);
        key(b, "leftLeg", "pitch", 54, 0.0872664600610733f);
        key(b, "leftLeg", "yaw", 54, 0.0523598790168762f);
        key(b, "leftLeg", "roll", 54, -0.0872664600610733f);
        // Equals tick 0 at endTick, closing the loop.
        key(b, "body", "pitch", 72, -1.27409040927886f);
        key(b, "body", "yaw", 72, 0.087266460061073204f);
        key(b, "body", "roll", 72, -0.471238911151886f);
        key(b, "body", "x", 72, 0.0f);
        key(b, "body", "y", 72, 0.1450f);
        key(b, "body", "z", 72, 0.0f);
        key(b, "torso", "pitch", 72, -0.034906585039886498f);
        key(b, "torso", "yaw", 72, 0.04363323003053665f);
        key(b, "torso", "roll", 72, -0.061086522787802894f);
        key(b, "head", "pitch", 72, -1.2740904092788696f);
        key(b, "head", "yaw", 72, -0.0523598790168762f);
        key(b, "head", "roll", 72, 0.0698131695389748f);
        key(b, "rightArm", "pitch", 72, -3.01941966819763f);
        key(b, "rightArm", "yaw", 72, -0.0523598790168762f);
        key(b, "rightArm", "roll", 72, 0.10471976f);
        key(b, "leftArm", "pitch", 72, -0.314159274101257f);
        key(b, "leftArm", "yaw", 72, 0.157079633879661f);
        key(b, "leftArm", "roll", 72, -0.314159274101257f);
        key(b, "rightLeg", "pitch", 72, -0.0872664600610733f);
        key(b, "rightLeg", "yaw", 72, -0.034906585039886498f);
        key(b, "rightLeg", "roll", 72, 0.0698131695389748f);
        key(b, "leftLeg", "pitch", 72, 0.10471976f);
        key(b, "leftLeg", "yaw", 72, 0.0523598790168762f);
        key(b, "leftLeg", "roll", 72, -0.0872664600610733f);
        // Builder output for bank_right, the last of the thirteen names build recognizes.
        return b.build();
    }
}
