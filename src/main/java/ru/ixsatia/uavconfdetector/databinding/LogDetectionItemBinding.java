/*
 * Binds the log_detection_item layout, a LinearLayout root containing a LinearLayout with the ID
 * logDetectionRow. bind looks up only that row. The logDetectionItemLayout field is the root
 * itself, so it and getRoot return the same object.
 */
package ru.ixsatia.uavconfdetector.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.ixsatia.uavconfdetector.R;

public final class LogDetectionItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The same instance as rootView, not found by ID.
   */
  @NonNull
  public final LinearLayout logDetectionItemLayout;

  @NonNull
  public final LinearLayout logDetectionRow;

  private LogDetectionItemBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout logDetectionItemLayout, @NonNull LinearLayout logDetectionRow) {
    this.rootView = rootView;
    this.logDetectionItemLayout = logDetectionItemLayout;
    this.logDetectionRow = logDetectionRow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LogDetectionItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LogDetectionItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is forced to false so the inflated root, not parent, is what bind receives.
    View root = inflater.inflate(R.layout.log_detection_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LogDetectionItemBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block; id then holds the ID to report.
    int id;
    missingId: {
      // Taken from the root by a cast, not by a lookup, so it can never take the missing-view path
      // and id is not set for it. A root that is not a LinearLayout throws ClassCastException
      // here, before the row is searched.
      LinearLayout logDetectionItemLayout = (LinearLayout) rootView;

      // This is the only lookup, so its ID is the one reported whenever the break is taken.
      id = R.id.logDetectionRow;
      LinearLayout logDetectionRow = ViewBindings.findChildViewById(rootView, id);
      if (logDetectionRow == null) {
        break missingId;
      }

      return new LogDetectionItemBinding((LinearLayout) rootView, logDetectionItemLayout,
          logDetectionRow);
    }
    // The message carries the resource name of logDetectionRow, since no other ID can reach this
    // point.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
