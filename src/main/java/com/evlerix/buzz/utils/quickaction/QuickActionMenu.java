/*
 * Builds the popup once in the constructor: a vertical LinearLayout inside a focusable
 * PopupWindow. Each addActionItem appends a TextView whose click listener captures its id when it
 * is added, so ids follow insertion order and never change. show can be called repeatedly on the
 * same popup and items.
 */
package com.evlerix.buzz.utils.quickaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A small popup under an anchor view listing its items' titles. Items are numbered from 1 in the
 * order they are added; touching one hands its number to actionListener and closes the popup.
 */
public final class QuickActionMenu {
    /**
     * Must be set before any item is touched, because the click handler calls it directly.
     */
    public QuickActionListener actionListener;
    private final Context context;
    private final LinearLayout itemList;
    private final PopupWindow popup;

    public interface QuickActionListener {
        void onItemClick(int actionId);
    }

    public QuickActionMenu(Context context) {
        this.context = context;
        itemList = new LinearLayout(context);
        itemList.setOrientation(LinearLayout.VERTICAL);
        // The final true makes the popup focusable, so it takes key input and touches outside it
        // can close it.
        popup = new PopupWindow(itemList, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // The background drawable is what lets older platform versions dismiss the popup on an
        // outside touch or the back key.
        popup.setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
    }

    public void addActionItem(MenuItem item) {
        // The child count before adding gives 1 for the first item and 2 for the second. Children
        // are never removed here, so ids stay unique.
        final int actionId = itemList.getChildCount() + 1;
        TextView title = new TextView(context);
        title.setText(item.title);
        title.setTextColor(Color.WHITE);
        // These are raw pixels, not density-independent units.
        title.setPadding(24, 16, 24, 16);
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup closes before the listener runs, so it is already gone even if the
                // listener throws.
                popup.dismiss();
                actionListener.onItemClick(actionId);
            }
        });
        itemList.addView(title);
    }

    public void show(View anchor) {
        // Drops below the anchor's bottom-left corner, or shows above it when there is no room
        // below.
        popup.showAsDropDown(anchor);
    }
}
