/*
 * Binds the log_detection_header_cell layout, whose single root TextView is the whole binding.
 * bind only checks for null and casts, and getRoot hands that TextView back.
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

public final class LogDetectionHeaderCellBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private LogDetectionHeaderCellBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static LogDetectionHeaderCellBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LogDetectionHeaderCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.log_detection_header_cell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LogDetectionHeaderCellBinding bind(@NonNull View rootView) {
    // With no IDs to resolve, null is the only failure bind reports itself; the message names the
    // argument, not a view ID.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Any root that is not a TextView makes this cast throw ClassCastException.
    return new LogDetectionHeaderCellBinding((TextView) rootView);
  }
}
