// Stand-in for Minecraft's net.minecraft.client.CameraType, written for this mod from its callers; not the real class.
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON, THIRD_PERSON_BACK, THIRD_PERSON_FRONT;

    /** isFirstPerson */
    public boolean m_90612_() {
        return this == FIRST_PERSON;
    }

    /** cycle: the next type, as F5 does. */
    public CameraType m_90614_() {
        CameraType[] all = values();
        return all[(ordinal() + 1) % all.length];
    }
}
