/*
 * Builds an AlertDialog that lists the items through an ArrayAdapter on a one-line list row. Each
 * row shows its item's text, and with the icon style it also shows that item's icon on the left.
 * Tapping a row passes its index to the callback, and cancelling goes to cancelListener.
 */
package com.welbelix.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * An action sheet: a titled list of items, each with its icon, that calls back with the index of
 * the item picked.
 */
public class MMAlert {

    public enum ActionSheetStyle {
        ACTIONSHEET_STYLE_ICON
    }

    public interface OnAlertSelectId {
        void onClick(int whichButton);
    }

    public static class ItemType {
        public String item;
        public int iconId;
    }

    public static ItemType newItemType() {
        return new ItemType();
    }

    public static AlertDialog showAlert(Context context, String title, ActionSheetStyle style, final ItemType[] items,
                                        DialogInterface.OnCancelListener cancelListener, final OnAlertSelectId callback) {
        // By default the adapter would show each ItemType's toString, so getView replaces the text
        // with item.
        ArrayAdapter<ItemType> adapter = new ArrayAdapter<ItemType>(context, android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setText(items[position].item);
                if (style == ActionSheetStyle.ACTIONSHEET_STYLE_ICON) {
                    // The icon goes on the left side only, and the zeros leave the other sides
                    // empty; an iconId of 0 shows no icon.
                    view.setCompoundDrawablesWithIntrinsicBounds(items[position].iconId, 0, 0, 0);
                }
                return view;
            }
        };
        // show() returns the dialog already on screen, so the caller can dismiss it later.
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the position in items: tapping the second item passes 1.
                        callback.onClick(which);
                    }
                })
                .setOnCancelListener(cancelListener)
                .show();
    }
}
