/*
 * Carries only a title, which QuickActionMenu shows as the item's text.
 */
package com.evlerix.buzz.utils.quickaction;

/**
 * One entry of a QuickActionMenu.
 */
public final class MenuItem {
    final String title;

    public MenuItem(String title) {
        this.title = title;
    }
}
