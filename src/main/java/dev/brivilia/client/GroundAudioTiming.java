/*
 * Helpers for GroundAudio20: the charge gate, gain and pitch curves for charge and dive, and a
 * landing state machine that reports each landing once.
 */
package dev.brivilia.client;

final class GroundAudioTiming {
    static final int CHARGE_TICKS = 22;

    private GroundAudioTiming() {
    }

    /** Remote players always pass; the local player needs a non-negative serial. */
    static boolean confirmedCharge(boolean local, int serial) {
        return !local || serial >= 0;
    }

    private static float clamp(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    /** Smoothstep gain from 0.12 to 0.42 over CHARGE_TICKS. */
    static float chargeGain(int chargeAge) {
        // Age 11 gives progress 0.5, smoothstep 0.5 and gain 0.27; any age of 22 or more gives
        // 0.42.
        float progress = clamp((float) chargeAge / CHARGE_TICKS);
        return 0.12F + 0.30F * (progress * progress * (3.0F - 2.0F * progress));
    }

    /** 0 at a downward speed of 0.08, rising linearly to 1 at 2.58. */
    private static float diveProgress(double verticalVelocity) {
        // A vertical velocity of -1.33 gives (1.33 - 0.08) / 2.5 = 0.5.
        return clamp((float) ((-verticalVelocity - 0.08) / 2.5));
    }

    static float diveGain(double verticalVelocity) {
        // Ranges from 0.22 to 0.67; the pitch below ranges from 0.86 to 1.18.
        return 0.22F + 0.45F * diveProgress(verticalVelocity);
    }

    static float divePitch(double verticalVelocity) {
        return 0.86F + 0.32F * diveProgress(verticalVelocity);
    }

    /** Arms while diving unsupported and reports one landing when support is reached. */
    static final class LandingContact {
        private boolean armed;
        private boolean latched;
        private int quietTicks;
        private int lastDiveSerial = Integer.MIN_VALUE;
        private int lastLandingSerial = Integer.MIN_VALUE;

        boolean latched() {
            return latched;
        }

        /**
         * Phases 1 and 2 reset everything; phase 4 arms while falling unsupported; other phases
         * below 3 disarm and clear the latch after 8 quiet ticks.
         */
        boolean update(int phase, int age, int serial, boolean supported, boolean falling) {
            if (phase == 1 || phase == 2) {
                armed = false;
                latched = false;
                quietTicks = 0;
                return false;
            } else if (phase == 4) {
                quietTicks = 0;
                if (!supported && falling) {
                    if (serial != lastDiveSerial) {
                        // A new dive serial clears the latch unless it is latched and the serial
                        // is no newer than the last landing.
                        if (!latched || serial > lastLandingSerial) latched = false;
                        lastDiveSerial = serial;
                    }
                    if (!latched) armed = true;
                }
            } else if (phase != 3) {
                armed = false;
                if (++quietTicks >= 8) latched = false;
                return false;
            } else {
                quietTicks = 0;
            }

            // An armed dive that reaches support is reported once and latched.
            if (supported && armed && !latched) {
                armed = false;
                latched = true;
                lastLandingSerial = serial;
                return true;
            }
            // Without an armed dive, the landing phase itself counts when support comes within its
            // first 8 ticks, once per serial.
            if (phase == 3 && supported && !latched && age <= 8 && serial != lastLandingSerial) {
                latched = true;
                lastLandingSerial = serial;
                return true;
            }
            // Keeps the serial current so the same landing phase cannot fire twice.
            if (phase == 3 && latched) lastLandingSerial = serial;
            return false;
        }
    }
}
