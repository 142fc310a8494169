/*
 * Maps each sound key to a pair of playable sound ids: a variant id and, where one exists, an
 * original id. Each variant id is the key with "ironsnd.v." put in front, and each non-null
 * original id is the key with "ironsnd.og." put in front. No key appears twice, so a lookup that
 * scans rows for a matching first column finds at most one row. All data is held in one static
 * array, and the class cannot be instantiated.
 */
package dev.brivilia.ironman43.sound.client;

/**
 * Sound alias table for the suit.
 *
 * <p>Each row: {@code { key, variant, original }}: the sound key, its variant
 * sound id, and the original sound id, or {@code null} where a key has no
 * original id.
 */
public final class IronSoundTable43 {

    /**
     * Every row has exactly three entries, and the first column is the lookup key. The prefix is
     * prepended to the whole key rather than swapped for the key's own prefix. For example,
     * "ironman43.shield_hit" gives "ironsnd.v.ironman43.shield_hit" and
     * "ironsnd.og.ironman43.shield_hit". Keys that already begin with "ironsnd.p.", such as
     * "ironsnd.p.armor_shot", become "ironsnd.v.ironsnd.p.armor_shot". All of the "ironsnd.p."
     * rows, and several suit rows such as "ironman43.shield_loop", have null in the third column.
     * Code that reads the original id must therefore expect null and fall back, for instance to
     * the variant id. A new row keeps this shape only if both ids follow the same prefix rule.
     */
    public static final String[][] ALIASES = {
            // ---- REPULSORS ----
            {"ironman43.repulsor_charge",       "ironsnd.v.ironman43.repulsor_charge",       "ironsnd.og.ironman43.repulsor_charge"},
            {"ironman43.repulsor_fire",         "ironsnd.v.ironman43.repulsor_fire",         "ironsnd.og.ironman43.repulsor_fire"},
            {"ironman43.repulsor_beam",         "ironsnd.v.ironman43.repulsor_beam",         "ironsnd.og.ironman43.repulsor_beam"},
            {"ironman43.repulsor_powerdown",    "ironsnd.v.ironman43.repulsor_powerdown",    null},
            {"ironman43.repulsor_impact",       "ironsnd.v.ironman43.repulsor_impact",       null},
            // ---- SHIELD ----
            {"ironman43.shield_form",           "ironsnd.v.ironman43.shield_form",           "ironsnd.og.ironman43.shield_form"},
            {"ironman43.shield_loop",           "ironsnd.v.ironman43.shield_loop",           null},
            {"ironman43.shield_hit",            "ironsnd.v.ironman43.shield_hit",            "ironsnd.og.ironman43.shield_hit"},
            {"ironman43.shield_drop",           "ironsnd.v.ironman43.shield_drop",           "ironsnd.og.ironman43.shield_drop"},

            // ---- BLADE ----
            {"ironman43w.blade_form",           "ironsnd.v.ironman43w.blade_form",           "ironsnd.og.ironman43w.blade_form"},
            {"ironman43w.blade_shing",          "ironsnd.v.ironman43w.blade_shing",          null},
            {"ironman43w.blade_retract",        "ironsnd.v.ironman43w.blade_retract",        "ironsnd.og.ironman43w.blade_retract"},
            {"ironman43w.slash_hit",            "ironsnd.v.ironman43w.slash_hit",            null},

            // ---- ARRAY / BARRAGE / RAM / MALLET / MISSILE ----
            {"ironman43w.array_deploy",         "ironsnd.v.ironman43w.array_deploy",         null},
            {"ironman43w.array_retract",        "ironsnd.v.ironman43w.array_retract",        null},
            {"ironman43w.barrage_charge",       "ironsnd.v.ironman43w.barrage_charge",       null},
            {"ironman43w.barrage_loop",         "ironsnd.v.ironman43w.barrage_loop",         null},
            {"ironman43w.barrage_impact",       "ironsnd.v.ironman43w.barrage_impact",       null},
            {"ironman43w.barrage_end",          "ironsnd.v.ironman43w.barrage_end",          null},
            {"ironman43w.ram_hit",              "ironsnd.v.ironman43w.ram_hit",              null},
            {"ironman43w.mallet_hit",           "ironsnd.v.ironman43w.mallet_hit",           null},
            {"ironman43w.missile_open",         "ironsnd.v.ironman43w.missile_open",         null},
            {"ironman43w.missile_shoot",        "ironsnd.v.ironman43w.missile_shoot",        null},

            // ---- FLIGHT ----
            {"ironman43.flight_thruster",       "ironsnd.v.ironman43.flight_thruster",       null},
            {"ironman43.flight_booster",        "ironsnd.v.ironman43.flight_booster",        "ironsnd.og.ironman43.flight_booster"},
            {"ironman43.flight_takeoff",        "ironsnd.v.ironman43.flight_takeoff",        "ironsnd.og.ironman43.flight_takeoff"},
            {"ironman43.flight_boost_kick",     "ironsnd.v.ironman43.flight_boost_kick",     "ironsnd.og.ironman43.flight_boost_kick"},
            {"ironman43.flight_brake",          "ironsnd.v.ironman43.flight_brake",          null},
            {"ironman43.flight_land_hard",      "ironsnd.v.ironman43.flight_land_hard",      "ironsnd.og.ironman43.flight_land_hard"},
            {"ironman43.flight_land_soft",      "ironsnd.v.ironman43.flight_land_soft",      null},
            {"ironman43.flight_sonic_boom",     "ironsnd.v.ironman43.flight_sonic_boom",     null},

            // ---- FLIGHT BOOSTER ----
            {"ironman43.flight_booster_fuse",   "ironsnd.v.ironman43.flight_booster_fuse",   "ironsnd.og.ironman43.flight_booster_fuse"},
            {"ironman43.flight_booster_ignite", "ironsnd.v.ironman43.flight_booster_ignite", "ironsnd.og.ironman43.flight_booster_ignite"},
            {"ironman43.flight_booster_dissolve","ironsnd.v.ironman43.flight_booster_dissolve","ironsnd.og.ironman43.flight_booster_dissolve"},

            // ---- UNI-BEAM ----
            {"ironman43.unibeam_charge",        "ironsnd.v.ironman43.unibeam_charge",        "ironsnd.og.ironman43.unibeam_charge"},
            {"ironman43.unibeam_fire",          "ironsnd.v.ironman43.unibeam_fire",          "ironsnd.og.ironman43.unibeam_fire"},
            {"ironman43.unibeam_beam",          "ironsnd.v.ironman43.unibeam_beam",          "ironsnd.og.ironman43.unibeam_beam"},
            {"ironman43.unibeam_tail",          "ironsnd.v.ironman43.unibeam_tail",          "ironsnd.og.ironman43.unibeam_tail"},

            // ---- C3 ----
            {"ironman43c.form",                 "ironsnd.v.ironman43c.form",                 "ironsnd.og.ironman43c.form"},
            {"ironman43c.dissolve",             "ironsnd.v.ironman43c.dissolve",             "ironsnd.og.ironman43c.dissolve"},

            // ---- CLAW ----
            {"ironman43c.charge",               "ironsnd.v.ironman43c.charge",               "ironsnd.og.ironman43c.charge"},
            {"ironman43c.claw_form",            "ironsnd.v.ironman43c.claw_form",            null},
            {"ironman43c.claw_melt",            "ironsnd.v.ironman43c.claw_melt",            null},
            {"ironman43c.claw_charge",          "ironsnd.v.ironman43c.claw_charge",          null},
            {"ironman43c.claw_shot",            "ironsnd.v.ironman43c.claw_shot",            null},
            {"ironman43c.shoot",                "ironsnd.v.ironman43c.shoot",                null},
            {"ironman43c.beam",                 "ironsnd.v.ironman43c.beam",                 null},
            {"ironman43c.beam_end",             "ironsnd.v.ironman43c.beam_end",             null},
            {"ironman43c.impact",               "ironsnd.v.ironman43c.impact",               null},

            // ---- LASER ----
            {"ironman43.laser_form",            "ironsnd.v.ironman43.laser_form",            null},
            {"ironman43.laser_beam",            "ironsnd.v.ironman43.laser_beam",            null},
            {"ironman43.laser_end",             "ironsnd.v.ironman43.laser_end",             null},

            // ---- NANOTECH ----
            {"ironman43.nano_tap",              "ironsnd.v.ironman43.nano_tap",              null},
            {"ironman43.nano_deploy",           "ironsnd.v.ironman43.nano_deploy",           "ironsnd.og.ironman43.nano_deploy"},
            {"ironman43.nano_complete",         "ironsnd.v.ironman43.nano_complete",         null},
            {"ironman43.nano_retract",          "ironsnd.v.ironman43.nano_retract",          "ironsnd.og.ironman43.nano_retract"},
            {"ironman43.nano_mask_open",        "ironsnd.v.ironman43.nano_mask_open",        "ironsnd.og.ironman43.nano_mask_open"},
            {"ironman43.nano_mask_close",       "ironsnd.v.ironman43.nano_mask_close",       "ironsnd.og.ironman43.nano_mask_close"},

            // ---- SUIT ----
            {"ironman43.suit_step",             "ironsnd.v.ironman43.suit_step",             null},

            // ---- PERIPHERAL SOUNDS ----
            {"ironsnd.p.armor_shot",            "ironsnd.v.ironsnd.p.armor_shot",            null},
            {"ironsnd.p.armor_blunt",           "ironsnd.v.ironsnd.p.armor_blunt",           null},
            {"ironsnd.p.armor_through",         "ironsnd.v.ironsnd.p.armor_through",         null},
            {"ironsnd.p.part_lost",             "ironsnd.v.ironsnd.p.part_lost",             null},
            {"ironsnd.p.part_critical",         "ironsnd.v.ironsnd.p.part_critical",         null},
            {"ironsnd.p.skill_refused",         "ironsnd.v.ironsnd.p.skill_refused",         null},
            {"ironsnd.p.nanite_transfer",       "ironsnd.v.ironsnd.p.nanite_transfer",       null},
            {"ironsnd.p.part_restored",         "ironsnd.v.ironsnd.p.part_restored",         null},
            {"ironsnd.p.auto_toggle",           "ironsnd.v.ironsnd.p.auto_toggle",           null},
            {"ironsnd.p.thruster_stall",        "ironsnd.v.ironsnd.p.thruster_stall",        null},
            {"ironsnd.p.thruster_sputter",      "ironsnd.v.ironsnd.p.thruster_sputter",      null},
            {"ironsnd.p.stall_landing",         "ironsnd.v.ironsnd.p.stall_landing",         null},
            {"ironsnd.p.flare_launch",          "ironsnd.v.ironsnd.p.flare_launch",          null},
            {"ironsnd.p.flare_burst",           "ironsnd.v.ironsnd.p.flare_burst",           null},
            {"ironsnd.p.missile_lock",          "ironsnd.v.ironsnd.p.missile_lock",          null},
            {"ironsnd.p.low_energy",            "ironsnd.v.ironsnd.p.low_energy",            null},
    };

    /**
     * The private constructor, together with the final class, keeps this a holder of static data
     * that is never instantiated.
     */
    private IronSoundTable43() {}
}
