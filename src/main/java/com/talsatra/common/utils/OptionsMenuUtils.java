/*
 * Adjusts options-menu item visibility from a ticket and the current user's state held by
 * FBStateManager.
 */
package com.talsatra.common.utils;

import android.view.Menu;
import android.view.MenuItem;

import com.talsatra.common.communication.ticketServerInterface.responses.Ticket;
import com.talsatra.common.managers.FBStateManager;

public class OptionsMenuUtils {

    private static final String TAG = "OptionsMenuUtils";

    /**
     * Only ever hides the item and never makes it visible, so otherwise the menu's existing
     * visibility stands.
     */
    public static void toggleMenuItemVisibilityForReassign(Menu menu, final int menuResId, Ticket ticket) {
        MenuItem menuItem = menu.findItem(menuResId);

        // Hide the reassign item for restricted users and for memo tickets
        if (menuItem != null && (FBStateManager.getInstance().isRestrictedUser() || ticket.isMemo())) {
            menuItem.setVisible(false);
        }
    }

    public static void toggleMenuItemVisibilityForStreaming(Ticket ticketToStream, MenuItem... menuItems) {
        for (MenuItem menuItem : menuItems) {
            if (menuItem != null) {
                // Null entries are skipped, and every non-null item gets the same streaming result
                // for the ticket.
                menuItem.setVisible(TicketUtils.isActiveForStreaming(ticketToStream));
            }
        }
    }
}
