/*
 * Adapter showing every DetMode constant as a selectable list item, each inflated from the
 * detmode_item layout.
 */
package ru.ixsatia.uavconfdetector;

import android.content.Context;
import android.widget.ArrayAdapter;

import ru.ixsatia.uavconfdetpojo.DetMode;

public class DetModeAdapter extends ArrayAdapter<DetMode> {
    public DetModeAdapter(Context context) {
        // values() returns the constants in declaration order, so list positions follow the enum's
        // order.
        super(context, R.layout.detmode_item, DetMode.values());
    }
}
