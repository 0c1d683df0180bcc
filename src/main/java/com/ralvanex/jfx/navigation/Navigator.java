package com.ralvanex.jfx.navigation;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.enterprise.context.ApplicationScoped;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * used to allow views and controllers to define if the currently displayed view
 * allows for navigating to a different one or not.
 *
 * @see NavigationConfirmation
 */
@ApplicationScoped
public class Navigator implements Serializable {

    private static final Logger log = LoggerFactory.getLogger(Navigator.class);
    /**
     * A HashSet, so registering an equal confirmation twice keeps one entry, and a single
     * unregister removes it.
     */
    private Set<NavigationConfirmation> confirmations = new HashSet<NavigationConfirmation>();

    /**
     * Used so that an interested component can register with the navigator to express it's opinion about navigating away from the view.
     *
     * @param confirmation The confirmation to register.
     */
    public void registerConfirmation(NavigationConfirmation confirmation) {
        // A null confirmation is rejected here, so canNavigate never meets a null element.
        Validate.notNull(confirmation);
        confirmations.add(confirmation);
    }

    /**
     * Used so that an interested component can unRegister with the navigator to express it's opinion about navigating away from the view.
     *
     * @param confirmation the confirmation to unregister.
     */
    public void unregisterConfirmation(NavigationConfirmation confirmation) {
        Validate.notNull(confirmation);
        // Removing a confirmation that was never registered does nothing.
        confirmations.remove(confirmation);
    }

    /**
     * Returns {@code true} if navigation can proceed (all regitsered confirmations evaluated to true.) or {@code false}
     * if not navigation away.
     *
     * @return {@code true} if navigation can proceed (all regitsered confirmations evaluated to true.) or {@code false}
     * if not navigation away.
     */
    public boolean canNavigate() {
        // Stops at the first confirmation that returns false, so any later ones are not asked.
        // HashSet order is unspecified, so which confirmations get evaluated can vary between
        // calls.
        for (NavigationConfirmation confirmation : confirmations) {
            if (!confirmation.canNavigateAway()) {
                return false;
            }
        }

        // With no confirmations registered, navigation is always allowed.
        return true;
    }
}
