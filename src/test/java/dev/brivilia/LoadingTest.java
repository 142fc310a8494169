package dev.brivilia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LoadingTest extends GameCase {
    @Test
    void modLoadsAndTicks() {
        assertTrue(in("tick 20").startsWith("ticked 20"));
        assertTrue(in("status").contains("player Dev"));
    }
}
