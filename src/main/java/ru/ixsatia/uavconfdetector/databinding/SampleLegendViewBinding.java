/*
 * Binds sample_legend_view, a FrameLayout root with no child views exposed, so callers receive it
 * typed through getRoot. Both inflate overloads reach bind, which performs no lookups and only
 * guards against null before casting.
 */
package ru.ixsatia.uavconfdetector.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import ru.ixsatia.uavconfdetector.R;

public final class SampleLegendViewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private SampleLegendViewBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SampleLegendViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SampleLegendViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.sample_legend_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SampleLegendViewBinding bind(@NonNull View rootView) {
    // The check is explicit because @NonNull does not stop a null at run time. The cast below then
    // throws ClassCastException for any root that is not a FrameLayout.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new SampleLegendViewBinding((FrameLayout) rootView);
  }
}
