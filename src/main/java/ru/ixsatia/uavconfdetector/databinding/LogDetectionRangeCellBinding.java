/*
 * Binds the log_detection_range_cell layout, whose root is a single TextView, so callers get that
 * view typed without any lookup. Either inflate overload ends in bind, which only null-checks and
 * casts the root, because there are no child views to find.
 */
package ru.ixsatia.uavconfdetector.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import ru.ixsatia.uavconfdetector.R;

public final class LogDetectionRangeCellBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private LogDetectionRangeCellBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static LogDetectionRangeCellBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LogDetectionRangeCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build layout params from the parent without
    // adding the view; adding happens below only when asked.
    View root = inflater.inflate(R.layout.log_detection_range_cell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LogDetectionRangeCellBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new LogDetectionRangeCellBinding((TextView) rootView);
  }
}
