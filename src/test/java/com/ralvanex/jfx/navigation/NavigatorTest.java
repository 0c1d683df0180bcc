/*
 * Checks how Navigator answers canNavigate from the NavigationConfirmation objects registered on
 * it, including duplicates and null.
 */
package com.ralvanex.jfx.navigation;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NavigatorTest
{
    @Test
    void canNavigateOnlyWhileNoRegisteredConfirmationRefuses()
    {
        Navigator navigator = new Navigator();
        assertTrue(navigator.canNavigate());

        // This one instance is kept so that it can be unregistered; the two accepting
        // confirmations around it show that a single refusal decides.
        NavigationConfirmation refusing = () -> false;
        navigator.registerConfirmation(() -> true);
        navigator.registerConfirmation(refusing);
        navigator.registerConfirmation(() -> true);
        assertFalse(navigator.canNavigate());

        navigator.unregisterConfirmation(refusing);
        assertTrue(navigator.canNavigate());
    }

    @Test
    void anEqualConfirmationIsKeptOnce()
    {
        Navigator navigator = new Navigator();
        NavigationConfirmation refusing = () -> false;
        navigator.registerConfirmation(refusing);
        // Registering the same instance twice and unregistering once must leave nothing refusing.
        navigator.registerConfirmation(refusing);
        navigator.unregisterConfirmation(refusing);
        assertTrue(navigator.canNavigate());
    }

    @Test
    void aNullConfirmationIsRefused()
    {
        assertThrows(NullPointerException.class, () -> new Navigator().registerConfirmation(null));
    }
}
