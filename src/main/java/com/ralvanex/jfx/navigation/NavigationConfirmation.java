package com.ralvanex.jfx.navigation;

/**
 * Implemented by views and controllers that want a say in whether the currently displayed view may be left.
 *
 * @see Navigator
 */
public interface NavigationConfirmation
{
    /**
     * Tells if the view may be left now.
     *
     * @return true if navigating away is allowed
     */
    public boolean canNavigateAway();
}
