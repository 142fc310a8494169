/*
 * Reads, on each HUD pass, the live state of the suit's modules and writes it into a fixed array
 * of eighteen Pod objects, one per trigger key. Module classes are resolved by reflection in
 * look(), which runs once and is triggered by read() or titanPresent(). Any handle that fails to
 * resolve stays null, and the helpers turn nulls and thrown errors into null or a default, so a
 * missing module yields OFF rather than an exception. read() mutates the shared static PODS array
 * in place and returns that same array. describe() flattens the pods into one text line.
 */
package dev.brivilia.ironman43.hud;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * HUD weapon-pod states, one pod per trigger key.  Suit modules are looked up by reflection; a pod whose
 * module is absent reads OFF.
 */
final class IronHudPods43 {
    /**
     * State codes double as indices into STATES, so describe() prints STATES[state]; a state
     * outside 0 to 4 would throw there.
     */
    static final int OFF = 0, READY = 1, ACTIVE = 2, WARN = 3, TAKEN = 4;
    static final String[] STATES = {"off", "ready", "active", "warn", "taken"};
    /**
     * These indices must match the order of PODS (R is 0, MALLET is 9, TITAN is 17), since read()
     * and describe() address pods by these positions.
     */
    static final int R = 0, Z = 1, V = 2, H = 3, X = 4, G = 5, B = 6, C = 7, J = 8, MALLET = 9, N = 10, U = 11,
            K = 12, I = 13, ROLL = 14, THRUST = 15, WINGS = 16, TITAN = 17;

    /**
     * Pods are reused across frames; read() overwrites the fields it manages, while fields it does
     * not touch for a given pod keep their earlier values.
     */
    static final class Pod {
        String key, name;
        int state;
        /** Fill level from 0 to 1, or -1 for none. */
        float bar = -1;
        /** Badge text; null for none. */
        String tag;
        /**
         * Set together with the COOL and BOOST badges, so those tags are drawn as warnings.
         */
        boolean tagWarn;
        boolean swap;
        /** Key is shown with a SHIFT prefix. */
        boolean shift;
        /** Hands used by the repulsors: -1 LEFT, 1 RIGHT, 2 BOTH. */
        int hands = 2;
        Pod(String key, String name) { this.key = key; this.name = name; }
        /**
         * Returns this so the call can be chained inside the PODS initializer.
         */
        Pod shift() { shift = true; return this; }
    }

    /** R Z V H X G B C J J N U K I A/D CTRL G M */
    static final Pod[] PODS = {
            new Pod("R", "REPULSORS"), new Pod("Z", "HOLO SHIELD"), new Pod("V", "ENERGY BLADE"),
            new Pod("H", "LIGHTNING REFOCUSER"), new Pod("X", "LASERS"), new Pod("G", "FLIGHT"),
            new Pod("B", "BOTH HANDS"), new Pod("C", "UNIBEAM"), new Pod("J", "BATTERING RAMS"),
            new Pod("J", "POWER MALLET").shift(), new Pod("N", "KATAR"), new Pod("U", "MICRO-MISSILES"),
            new Pod("K", "SUIT UP"), new Pod("I", "FACEPLATE"), new Pod("A/D", "BARREL ROLL"),
            new Pod("CTRL", "FOOT THRUSTER"), new Pod("G", "WINGS").shift(), new Pod("M", "TITAN COMBO")
    };
    /**
     * Written near the end of read() from fl[0]; the local of the same name in the missile block
     * shadows it.
     */
    static boolean flying;

    /**
     * Package prefixes joined with simple class names in look(); nested classes use the binary
     * form with '$', as in MissilesClient43$Salvo.
     */
    private static final String SK = "dev.brivilia.ironman43.skill.client.";
    private static final String WK = "dev.brivilia.ironman43.weapons.";
    private static final String CK = "dev.brivilia.ironman43.cannon.";
    private static final String LK = "dev.brivilia.ironman43.laser.";
    private static final String UK = "dev.brivilia.ironman43.unibeam.client.";
    private static final String NK = "dev.brivilia.ironman43.";
    /**
     * Set before any lookup, so resolution is tried only once; a module that fails here stays
     * absent for the rest of the session.
     */
    private static boolean looked;

    /**
     * Handles resolved through field() are public and are read with a null target as statics;
     * handles from declared() are read from per-player objects or private statics.
     */
    private static Field repHeat, repOver, repTwo, repLeft, repShot;
    private static Field repBeamStart, repBeamEnd, repBeamOn;
    private static Method repGet, repTime, shieldActive;
    private static Field wepBlade, wepRam, wepMallet, wepKatar, wepAnchor, wepArray, wepBarrage, wepHeat, wepCool;
    private static Method wepGet, wepTime;
    private static Method heavy, weapon, canGet, canTime, laserPose;
    private static Field canOn, canFire, canHeat, canCool;
    private static Method uniGet, uniOn, uniTime;
    private static Field uniCool, misSalvos, misCaster, misStart, misClosed;
    // Missile cooldown in ticks, replaced by IronManMissiles43.COOLDOWN_T when that field is found
    private static int misCooldown = 100;
    private static Method suitBusy, maskBusy, meleeName, flaresLeft;
    private static Field rollStarted, wingsOn;
    private static Method titanActive, titanCool;
    /**
     * lastRolls at MIN_VALUE means no baseline has been taken yet, and rollAt at 0 means no roll
     * change has been seen.
     */
    private static long lastRolls = Long.MIN_VALUE, rollAt;

    private IronHudPods43() {}

    private static void look() {
        if (looked) return;
        looked = true;
        repHeat = field(SK + "RepulsorClient43", "localHeat");
        repOver = field(SK + "RepulsorClient43", "localOver");
        repTwo = field(SK + "RepulsorClient43", "localTwo");
        repLeft = field(SK + "RepulsorClient43", "localLeft");
        repShot = field(SK + "RepulsorClient43", "lastShotTime");
        repBeamStart = field(SK + "RepulsorClient43", "lastBeamStart");
        repBeamEnd = field(SK + "RepulsorClient43", "lastBeamEnd");
        repGet = IronHud43.method(SK + "RepulsorVis43", "get", int.class);
        repTime = IronHud43.method(SK + "RepulsorVis43", "time", float.class);
        shieldActive = IronHud43.method(SK + "RepulsorVis43", "shieldActive", double.class);
        // beamOn is a non-public instance field, read later off the per-player object that repGet
        // returns.
        repBeamOn = declared(SK + "RepulsorVis43", "beamOn");
        wepGet = IronHud43.method(WK + "client.WeaponsVis43", "get", int.class);
        wepTime = IronHud43.method(WK + "client.WeaponsVis43", "time", float.class);
        wepBlade = field(WK + "client.WeaponsVis43", "blade");
        wepRam = field(WK + "client.WeaponsVis43", "ram");
        wepMallet = field(WK + "client.WeaponsVis43", "mallet");
        wepKatar = field(WK + "client.WeaponsVis43", "katar");
        wepAnchor = field(WK + "client.WeaponsVis43", "anchor");
        wepArray = field(WK + "client.WeaponsVis43", "array");
        wepBarrage = field(WK + "client.WeaponsVis43", "barrage");
        wepHeat = field(WK + "client.WeaponsClient43", "localHeat");
        wepCool = field(WK + "client.WeaponsClient43", "localCoolUntil");
        heavy = IronHud43.method(CK + "IronManCannon43", "heavySelected", Player.class);
        weapon = IronHud43.method(CK + "IronManCannon43", "heavyWeapon", Player.class);
        canGet = IronHud43.method(CK + "client.CannonVis43", "get", int.class);
        canTime = IronHud43.method(CK + "client.CannonVis43", "time", float.class);
        canOn = field(CK + "client.CannonVis43", "on");
        canFire = field(CK + "client.CannonVis43", "fire");
        canHeat = field(CK + "client.CannonClient43", "localHeat");
        canCool = field(CK + "client.CannonClient43", "localCoolUntil");
        laserPose = IronHud43.method(LK + "IronManLaser43", "holdsSkillPose", Player.class);
        uniGet = IronHud43.method(UK + "UniVis43", "get", int.class);
        uniOn = IronHud43.method(UK + "UniVis43", "on");
        uniTime = IronHud43.method(UK + "UniVis43", "time", float.class);
        uniCool = field(UK + "UniClient43", "localCoolUntil");
        misSalvos = declared(WK + "client.MissilesClient43", "SALVOS");
        misCaster = declared(WK + "client.MissilesClient43$Salvo", "caster");
        misStart = declared(WK + "client.MissilesClient43$Salvo", "start");
        misClosed = declared(WK + "client.MissilesClient43$Salvo", "closed");
        Field cd = field(WK + "IronManMissiles43", "COOLDOWN_T");
        // COOLDOWN_T is read as a static; if it is absent or not a Number, misCooldown keeps 100.
        if (cd != null && get(cd, null) instanceof Number n) misCooldown = n.intValue();
        suitBusy = IronHud43.method(NK + "NanoSuit43", "busy", ItemStack.class, long.class);
        meleeName = IronHud43.method(WK + "client.MeleeKeys43", "selectedName");
        flaresLeft = IronHud43.method(NK + "flight.client.IronFlares43", "cooldownLeft");
        rollStarted = field(NK + "flight.client.IronRoll43", "started");
        wingsOn = field(NK + "flight.client.IronFlightVis43", "lastWingsOn");
        titanActive = IronHud43.method(NK + "titan.client.TitanClient43", "active", Player.class);
        titanCool = IronHud43.method(NK + "titan.client.TitanClient43", "cooldownLeft", Player.class);
        maskBusy = IronHud43.method(NK + "NanoMask43", "busy", ItemStack.class, long.class);
    }

    /**
     * getField finds only public fields, including inherited ones; any failure, such as a missing
     * class, yields null.
     */
    private static Field field(String cls, String name) {
        try { return Class.forName(cls).getField(name); }
        catch (Throwable t) { return null; }
    }

    /**
     * getDeclaredField sees only fields declared on that exact class, including private ones;
     * setAccessible opens them, and a refusal also ends in null.
     */
    private static Field declared(String cls, String name) {
        try {
            Field f = Class.forName(cls).getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (Throwable t) { return null; }
    }

    /**
     * A null handle yields null instead of throwing, which is what lets every caller run with the
     * module absent.
     */
    private static Object get(Field f, Object o) {
        try { return f == null ? null : f.get(o); } catch (Throwable t) { return null; }
    }

    /**
     * Anything other than a Boolean true reads false, so a missing field means "not on".
     */
    private static boolean bool(Field f, Object o) {
        return get(f, o) instanceof Boolean b && b;
    }

    /**
     * Callers pass -1e9 as a "never happened" default and later test values against -1e8, so a
     * missing timestamp can never look recent.
     */
    private static double num(Field f, Object o, double def) {
        return get(f, o) instanceof Number n ? n.doubleValue() : def;
    }

    /**
     * Invokes with a null receiver, so only static methods work here; a primitive argument such as
     * partial is boxed into the varargs array.
     */
    private static Object call(Method m, Object... args) {
        try { return m == null ? null : m.invoke(null, args); } catch (Throwable t) { return null; }
    }

    /**
     * Missing clocks read 0, which keeps cooldown comparisons against -1e9 defaults false.
     */
    private static double clock(Method m, float partial) {
        return call(m, partial) instanceof Number n ? n.doubleValue() : 0;
    }

    /**
     * fl may be null; when it is non-null, only slots 0, 1 and 3 are read. The per-player objects
     * wv and cv are fetched once and shared by several pods.
     */
    static Pod[] read(LocalPlayer p, float partial, float[] fl) {
        look();
        int id = p.m_19879_();
        long gameTime = p.m_9236_().m_46467_();
        Object wv = call(wepGet, id);
        Object cv = call(canGet, id);
        // A deployed heavy weapon (refocuser array or barrage, or fin cannon on or firing) both
        // marks R as TAKEN and drives H to ACTIVE.
        boolean arrayOut = bool(wepArray, wv) || num(wepBarrage, wv, 0) != 0;
        boolean finOut = bool(canOn, cv) || num(canFire, cv, 0) != 0;
        Object hv = call(heavy, p);
        // Calling equals on the literal keeps a null result from the reflective call false.
        boolean fin = "FIN".equals(hv);
        boolean claw = "CLAW".equals(call(weapon, p));

        // R — repulsor heat and firing state; TAKEN while a heavy weapon is out
        Pod r = PODS[0];
        r.tag = null; r.tagWarn = false;
        if (repHeat == null) {
            r.state = OFF;
            r.bar = -1;
        } else {
            double now = clock(repTime, partial);
            // localHeat is on a 0 to 100 scale and is divided down; for example, 45 becomes a bar
            // of 0.45, and anything at or below 1 hides the bar.
            float heat = (float) num(repHeat, null, 0) / 100f;
            double shot = num(repShot, null, -1e9);
            double bs = num(repBeamStart, null, -1e9), be = num(repBeamEnd, null, -1e9);
            Object rv = call(repGet, id);
            // The per-player beamOn flag wins when available. Otherwise a recorded beam start
            // whose end is not later counts as firing: start 200 and end 150 is on, start 200 and
            // end 200 is also on, and start 150 and end 200 is off.
            boolean beam = repBeamOn != null && rv != null ? bool(repBeamOn, rv) : bs > -1e8 && bs >= be;
            // A shot counts for 10 clock units after it was fired; the now - shot >= 0 test
            // ignores stamps ahead of the clock.
            boolean firing = beam || (shot > -1e8 && now - shot >= 0 && now - shot < 10);
            // Precedence is TAKEN, then WARN (overheated), then ACTIVE, then READY.
            r.state = arrayOut || finOut ? TAKEN : bool(repOver, null) ? WARN : firing ? ACTIVE : READY;
            r.bar = heat > 0.01f ? Math.min(1f, heat) : -1;
        }

        // B — which hands the repulsors use
        Pod b = PODS[6];
        // If repTwo is missing, hands falls back to 2 (both); otherwise, when the two-hand flag is
        // off, localLeft picks -1 and anything else picks 1.
        b.hands = repTwo == null || bool(repTwo, null) ? 2 : bool(repLeft, null) ? -1 : 1;
        b.state = repTwo == null ? OFF : READY;
        // The B pod's name and tag both follow the hand choice, so its fixed "BOTH HANDS" label is
        // replaced every frame.
        b.name = handsName(b.hands);
        b.tag = b.hands == 2 ? "BOTH" : b.hands < 0 ? "LEFT" : "RIGHT";

        // C — unibeam
        Pod c = PODS[7];
        c.tag = null; c.tagWarn = false;
        if (uniGet == null || uniOn == null) c.state = OFF;
        else {
            Object uv = call(uniGet, id);
            // uniOn is an instance method called on the per-player object; a null result counts as
            // off.
            boolean on = uv != null && Boolean.TRUE.equals(callOn(uniOn, uv));
            // Cooling means the cool-until stamp is still ahead of the unibeam clock; a missing
            // stamp reads -1e9 and never cools.
            boolean cool = num(uniCool, null, -1e9) > clock(uniTime, partial);
            c.state = on ? ACTIVE : cool ? WARN : READY;
            if (c.state == WARN) { c.tag = "COOL"; c.tagWarn = true; }
        }

        // Z — holo shield up
        Pod z = PODS[1];
        if (shieldActive == null) z.state = OFF;
        else {
            // The repulsor object is fetched again because shieldActive is an instance method on
            // it and takes the repulsor clock as a double.
            Object rv = call(repGet, id);
            z.state = rv != null && Boolean.TRUE.equals(callOn(shieldActive, rv, clock(repTime, partial)))
                    ? ACTIVE : READY;
        }

        // V / J / SHIFT J / N — melee weapons; V is named after whichever one is out
        boolean out = bool(wepBlade, wv);
        boolean ram = bool(wepRam, wv), mallet = bool(wepMallet, wv), katar = bool(wepKatar, wv);
        Pod v = PODS[2];
        v.state = wepBlade == null ? OFF : out ? ACTIVE : READY;
        // When a weapon is out, its name is chosen in the order ram, mallet, katar, then blade;
        // when none is out, the name comes from MeleeKeys43 if that returns a String.
        v.name = out ? (ram ? "BATTERING RAMS" : mallet ? "POWER MALLET" : katar ? "KATAR" : "ENERGY BLADE")
                : call(meleeName) instanceof String sn ? sn : "ENERGY BLADE";
        // The same anchor flag badges V as CLAMPS and J as ANCHOR.
        v.tag = bool(wepAnchor, wv) ? "CLAMPS" : null; v.tagWarn = false;
        Pod j = PODS[8];
        j.state = wepRam == null ? OFF : out && ram ? ACTIVE : READY;
        j.tag = bool(wepAnchor, wv) ? "ANCHOR" : null; j.tagWarn = false;
        Pod mp = PODS[9];
        mp.state = wepMallet == null ? OFF : out && mallet ? ACTIVE : READY;
        Pod np = PODS[10];
        np.state = wepKatar == null ? OFF : out && katar ? ACTIVE : READY;

        // While flying, idle melee and shield pods read TAKEN
        if (p.m_150110_().f_35935_) {
            // Only READY pods change; ACTIVE and OFF stay as they are, and Z may still be
            // rewritten by the flare block below.
            for (Pod q : new Pod[]{v, j, mp, np, z}) if (q.state == READY) q.state = TAKEN;
        }

        // H — heavy weapon: fin cannon when selected, lightning refocuser otherwise
        Pod hp = PODS[3];
        hp.swap = false;
        hp.tag = null; hp.tagWarn = false; hp.bar = -1;
        // If FIN is selected but the cannon module lacks its "on" field, control falls through to
        // the refocuser branch whenever wepArray resolved.
        if (fin && canOn != null) {
            hp.name = claw ? "CLAW BLASTERS" : "CLUSTER CANNON";
            boolean cool = num(canCool, null, -1e9) > clock(canTime, partial);
            // Cannon heat is used unscaled, unlike the repulsor's 0 to 100 value, so the bar
            // treats it as already lying between 0 and 1; the refocuser heat below is handled the
            // same way.
            float heat = (float) num(canHeat, null, 0);
            hp.state = cool ? WARN : finOut ? ACTIVE : READY;
            hp.bar = heat > 0.01f ? Math.min(1f, heat) : -1;
        } else if (wepArray != null) {
            hp.name = "LIGHTNING REFOCUSER";
            boolean cool = num(wepCool, null, -1e9) > clock(wepTime, partial);
            float heat = (float) num(wepHeat, null, 0);
            hp.state = cool ? WARN : arrayOut ? ACTIVE : READY;
            hp.bar = heat > 0.01f ? Math.min(1f, heat) : -1;
        } else {
            // Module for the selected weapon is missing
            hp.name = fin ? (claw ? "CLAW BLASTERS" : "CLUSTER CANNON") : "LIGHTNING REFOCUSER";
            hp.state = OFF;
        }
        // Placed after the branches so both heavy weapons share the COOL badge.
        if (hp.state == WARN) { hp.tag = "COOL"; hp.tagWarn = true; }

        // U — micro-missiles: ACTIVE while an own salvo is still open, COOL during the cooldown after it
        Pod u = PODS[11];
        u.tag = null; u.tagWarn = false;
        if (misSalvos == null || misCaster == null) u.state = OFF;
        else {
            boolean flying = false;
            double last = -1e9;
            try {
                if (get(misSalvos, null) instanceof List<?> l) for (Object sv : l) {
                    if ((int) num(misCaster, sv, -1) == id) {
                        // Tracks the latest start among this player's salvos and whether any of
                        // them is still open; a salvo whose closed flag cannot be read counts as
                        // open.
                        last = Math.max(last, num(misStart, sv, -1e9));
                        flying |= !bool(misClosed, sv);
                    }
                }
            } catch (Throwable ignored) {}
            // Timed on gameTime rather than a module clock: with misCooldown 100 and last 1000,
            // tick 1050 shows COOL and tick 1100 shows READY.
            boolean cool = !flying && last > -1e8 && gameTime - last >= 0 && gameTime - last < misCooldown;
            u.state = flying ? ACTIVE : cool ? WARN : READY;
            if (cool) { u.tag = "COOL"; u.tagWarn = true; }
        }

        // X — lasers
        Pod x = PODS[4];
        x.state = laserPose == null ? OFF
                : Boolean.TRUE.equals(call(laserPose, p)) ? ACTIVE : READY;

        // G — flight: fl[0] flying, fl[1] boost, fl[3] fast
        Pod g = PODS[5];
        g.tag = null; g.tagWarn = false;
        if (fl == null) {
            // With no flight data, the pod shows READY only when IronHud43 reports a flight
            // method.
            g.state = IronHud43.flightMethod() ? READY : OFF;
        } else if (fl[0] > 0.5f) {
            g.state = ACTIVE;
            // BOOST takes priority over FAST, and only BOOST is drawn as a warning.
            if (fl[1] > 0.5f) { g.tag = "BOOST"; g.tagWarn = true; }
            else if (fl[3] > 0.5f) g.tag = "FAST";
        } else g.state = READY;

        // K — suit assembly, read from the chest stack
        ItemStack housing = p.m_6844_(EquipmentSlot.CHEST);
        Pod k = PODS[12];
        k.state = suitBusy == null ? OFF
                : Boolean.TRUE.equals(call(suitBusy, housing, gameTime)) ? ACTIVE : READY;
        // These tags are fixed, so describe() prints them even while the pod is OFF.
        k.tag = "MK85";

        // I — faceplate
        Pod ip = PODS[13];
        ip.state = maskBusy == null ? OFF
                : Boolean.TRUE.equals(call(maskBusy, housing, gameTime)) ? ACTIVE : READY;
        ip.tag = "SEALED";

        // Z becomes the decoy-flare dispenser while flying off the ground
        z.name = "HOLO SHIELD";
        // The name is reset to HOLO SHIELD every frame, so the flare label lasts only while
        // airborne; in that case this replaces the state set earlier by the shield and flying
        // checks.
        if (p.m_150110_().f_35935_ && !p.m_20096_()) {
            z.name = "DECOY FLARES";
            float left = call(flaresLeft) instanceof Number n ? n.floatValue() : 0f;
            // A missing cooldown method reads OFF; any remaining cooldown reads WARN with a COOL
            // badge.
            z.state = flaresLeft == null ? OFF : left > 0 ? WARN : READY;
            z.tag = left > 0 ? "COOL" : null;
            z.tagWarn = left > 0;
        } else {
            z.tag = null; z.tagWarn = false;
        }

        // Barrel roll blinks ACTIVE for 0.6 s after the roll counter changes
        flying = fl != null && fl[0] > 0.5f;
        long rolls = (long) num(rollStarted, null, -1);
        // The first read only records a baseline, so an existing roll count does not blink at
        // start-up. Afterwards, any change to the count restarts the window: a change seen at time
        // t keeps ACTIVE until t plus 600,000,000 ns.
        if (lastRolls == Long.MIN_VALUE) lastRolls = rolls;
        else if (rolls != lastRolls) {
            lastRolls = rolls;
            rollAt = System.nanoTime();
        }
        PODS[14].state = rollStarted == null ? OFF
                : rollAt != 0 && System.nanoTime() - rollAt < 600_000_000L ? ACTIVE : READY;
        PODS[14].tag = "DOUBLE";
        PODS[15].tag = "DOUBLE";
        // The foot thruster follows the same boost slot, fl[1], that badges G.
        PODS[15].state = fl == null ? (IronHud43.flightMethod() ? READY : OFF)
                : fl[1] > 0.5f ? ACTIVE : READY;
        PODS[16].state = wingsOn == null ? OFF : bool(wingsOn, null) ? ACTIVE : READY;

        // M — titan combo: ACTIVE while running, COOL during its cooldown
        Pod tc = PODS[17];
        tc.tag = null; tc.tagWarn = false;
        if (titanActive == null) tc.state = OFF;
        else {
            // A missing or non-numeric cooldown reads as 0, so the pod falls back to READY when
            // the combo is not running.
            float left = call(titanCool, p) instanceof Number n ? n.floatValue() : 0f;
            tc.state = Boolean.TRUE.equals(call(titanActive, p)) ? ACTIVE : left > 0 ? WARN : READY;
            if (tc.state == WARN) { tc.tag = "COOL"; tc.tagWarn = true; }
        }

        return PODS;
    }

    /** Whether the titan module is loaded. */
    static boolean titanPresent() {
        // Runs the lookup itself, so this works even before the first read().
        look();
        return titanActive != null;
    }

    static String handsName(int hands) {
        // Same mapping as B's tag, with -1 meaning left and any other value besides 2 meaning
        // right.
        return hands == 2 ? "BOTH HANDS" : hands < 0 ? "LEFT HAND" : "RIGHT HAND";
    }

    private static Object callOn(Method m, Object target, Object... args) {
        // Instance invoke; a null method throws inside the try and so also returns null.
        try { return m.invoke(target, args); } catch (Throwable t) { return null; }
    }

    /** Compact text summary of the pods, space-separated "KEY:state[:tag]" entries. */
    static String describe(Pod[] pods) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < pods.length; i++) {
            // Pods 8 to 10 are left out; M only appears when the titan module is present
            Pod q = pods[i];
            // The titan check re-enters look(), which returns at once after the first resolution.
            if (i == 8 || i == 9 || i == 10 || (i == 17 && !titanPresent())) continue;
            if (b.length() > 0) b.append(' ');
            // The SHIFT prefix is joined straight to the key, so the wings pod prints as "SHIFTG:"
            // followed by its state.
            b.append(q.shift ? "SHIFT" : "").append(q.key).append(':');
            // H, V and Z change their name, so it is included
            if (q.key.equals("H") || q.key.equals("V") || q.key.equals("Z")) b.append(q.name).append(':');
            b.append(STATES[q.state]);
            // Example output entries are "R:active", "H:LIGHTNING REFOCUSER:warn:COOL" and
            // "K:ready:MK85".
            if (q.tag != null) b.append(':').append(q.tag);
        }
        return b.toString();
    }
}
