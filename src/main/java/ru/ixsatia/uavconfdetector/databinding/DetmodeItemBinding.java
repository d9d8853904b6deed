/*
 * Binds the detmode_item layout, whose root is itself the single TextView, so detmodeItem and
 * getRoot return the same object. bind does no id lookup at all: it only checks the root for null
 * and casts it.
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

public final class DetmodeItemBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView detmodeItem;

  private DetmodeItemBinding(@NonNull TextView rootView, @NonNull TextView detmodeItem) {
    this.rootView = rootView;
    this.detmodeItem = detmodeItem;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static DetmodeItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DetmodeItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.detmode_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DetmodeItemBinding bind(@NonNull View rootView) {
    // Without this check, a null root would pass both casts silently, since casting null succeeds,
    // and the result would be a binding with null fields.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the inflated root is not a TextView.
    TextView detmodeItem = (TextView) rootView;

    return new DetmodeItemBinding((TextView) rootView, detmodeItem);
  }
}
