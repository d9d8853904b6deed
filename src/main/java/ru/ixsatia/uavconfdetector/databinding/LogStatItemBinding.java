/*
 * Binds log_stat_item, a LinearLayout root that contains a TextView and a nested LinearLayout, to
 * typed fields. bind takes the root itself as logDetectionItemLayout, then finds logStatRangeName
 * and logStatRow among its children, throwing with the missing ID's name if either is absent.
 * getRoot and logDetectionItemLayout therefore return the same view.
 */
package ru.ixsatia.uavconfdetector.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.ixsatia.uavconfdetector.R;

public final class LogStatItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same object as rootView; bind assigns it from the root rather than from a child lookup.
   */
  @NonNull
  public final LinearLayout logDetectionItemLayout;

  @NonNull
  public final TextView logStatRangeName;

  @NonNull
  public final LinearLayout logStatRow;

  private LogStatItemBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout logDetectionItemLayout, @NonNull TextView logStatRangeName,
      @NonNull LinearLayout logStatRow) {
    this.rootView = rootView;
    this.logDetectionItemLayout = logDetectionItemLayout;
    this.logStatRangeName = logStatRangeName;
    this.logStatRow = logStatRow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LogStatItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LogStatItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.log_stat_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LogStatItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // logDetectionItemLayout is the root itself, taken by cast because findChildViewById
      // searches only below the view it is given and would never return the root. id is left unset
      // here since this step has no lookup that can fail.
      LinearLayout logDetectionItemLayout = (LinearLayout) rootView;

      id = R.id.logStatRangeName;
      TextView logStatRangeName = ViewBindings.findChildViewById(rootView, id);
      if (logStatRangeName == null) {
        break missingId;
      }

      id = R.id.logStatRow;
      LinearLayout logStatRow = ViewBindings.findChildViewById(rootView, id);
      if (logStatRow == null) {
        break missingId;
      }

      return new LogStatItemBinding((LinearLayout) rootView, logDetectionItemLayout, logStatRangeName,
          logStatRow);
    }
    // Reached only by a break, when id holds the ID of logStatRangeName or logStatRow, whichever
    // lookup failed first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
