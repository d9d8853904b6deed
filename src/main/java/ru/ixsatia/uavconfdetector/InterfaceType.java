/*
 * Lists two serial link types, each tying a display name and a drawable icon to an implementation
 * class and an attempt count, all held as plain data. createPopupMenu turns the constants into a
 * popup menu in declaration order. getByName maps a stored enum name back to its constant.
 */
package ru.ixsatia.uavconfdetector;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import java.util.function.Consumer;

public enum InterfaceType {
    USB("USB", R.drawable.usb, UsbInterface.class, 3),
    BLUETOOTH("Bluetooth", R.drawable.bluetooth, BtInterface.class, 1);

    String viewName;
    int icon;
    Class<? extends SerialInterface> clazz;
    int attempts;

    InterfaceType(String viewName, int icon, Class clazz, int attempts) {
        this.viewName = viewName;
        this.icon = icon;
        this.clazz = clazz;
        this.attempts = attempts;
    }

    public String getViewName() {
        return viewName;
    }

    public int getIcon() {
        return icon;
    }

    public Class<? extends SerialInterface> getClazz() {
        return clazz;
    }

    public int getAttempts() {
        return attempts;
    }

    /**
     * Builds the menu but does not show it; the caller must call show(). Each title is tinted with
     * the main_back color over its full length. A null onClick still lets items be clicked, with
     * no effect.
     */
    public static PopupMenu createPopupMenu(final Context context, final View view, final Consumer<InterfaceType> onClick) {
        final var popupMenu = new PopupMenu(context, view);
        var i = 0;
        for (final InterfaceType interfaceType : InterfaceType.values()) {
            // The item id and order both equal the loop index, which matches the ordinal, so a
            // clicked item's id identifies its constant.
            final var item = popupMenu.getMenu().add(Menu.NONE, i, i, interfaceType.viewName);
            final SpannableString s = new SpannableString(interfaceType.viewName);
            s.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.main_back, null)),
                    0, s.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            item.setTitle(s);
            item.setIcon(interfaceType.icon);
            item.setOnMenuItemClickListener(menuItem -> {
                if (onClick != null) {
                    onClick.accept(interfaceType);
                }
                // Returning true marks the click as handled.
                return true;
            });
            i++;
        }
        return popupMenu;
    }

    /**
     * Compares with name(), not viewName, so "BLUETOOTH" matches but "Bluetooth" returns null. A
     * null or unknown name also returns null.
     */
    public static InterfaceType getByName(String name) {
        for (InterfaceType type : InterfaceType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
