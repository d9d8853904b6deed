/*
 * Binds the fragment_split layout, whose root is a ConstraintLayout, to five typed child views:
 * two MaterialCardViews, a LinearLayout, and the app's AndroidBarChartPlotter and
 * AndroidMatrixPlotter views. inflate creates the tree and always finishes in bind. bind either
 * returns a binding with every field set or throws, naming the first ID it could not find.
 */
package ru.ixsatia.uavconfdetector.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import ru.ixsatia.uavconfdetector.R;
import ru.ixsatia.uavconfdetector.views.AndroidBarChartPlotter;
import ru.ixsatia.uavconfdetector.views.AndroidMatrixPlotter;

public final class FragmentSplitBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout maxSignals;

  /**
   * Typed as the app's own plotter class, so bind throws ClassCastException if the layout holds a
   * different view class under this ID.
   */
  @NonNull
  public final AndroidBarChartPlotter splitSpectre;

  @NonNull
  public final MaterialCardView splitSpectreCard;

  /**
   * Like splitSpectre, this custom type must match the layout exactly or the assignment in bind
   * fails.
   */
  @NonNull
  public final AndroidMatrixPlotter splitWaterfall;

  @NonNull
  public final MaterialCardView splitWaterfallCard;

  private FragmentSplitBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout maxSignals, @NonNull AndroidBarChartPlotter splitSpectre,
      @NonNull MaterialCardView splitSpectreCard, @NonNull AndroidMatrixPlotter splitWaterfall,
      @NonNull MaterialCardView splitWaterfallCard) {
    this.rootView = rootView;
    this.maxSignals = maxSignals;
    this.splitSpectre = splitSpectre;
    this.splitSpectreCard = splitSpectreCard;
    this.splitWaterfall = splitWaterfall;
    this.splitWaterfallCard = splitWaterfallCard;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSplitBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSplitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is forced to false so the result is the layout root, not parent. parent still
    // supplies the layout params.
    View root = inflater.inflate(R.layout.fragment_split, parent, false);
    // Needs a non-null parent when true, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSplitBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block; id then holds the ID to report.
    int id;
    // The lookup order is maxSignals, splitSpectre, splitSpectreCard, splitWaterfall, then
    // splitWaterfallCard. The first null leaves id on that view; for example, a missing
    // splitSpectreCard is reported even if splitWaterfall is also absent.
    missingId: {
      id = R.id.maxSignals;
      LinearLayout maxSignals = ViewBindings.findChildViewById(rootView, id);
      if (maxSignals == null) {
        break missingId;
      }

      id = R.id.splitSpectre;
      AndroidBarChartPlotter splitSpectre = ViewBindings.findChildViewById(rootView, id);
      if (splitSpectre == null) {
        break missingId;
      }

      id = R.id.splitSpectreCard;
      MaterialCardView splitSpectreCard = ViewBindings.findChildViewById(rootView, id);
      if (splitSpectreCard == null) {
        break missingId;
      }

      id = R.id.splitWaterfall;
      AndroidMatrixPlotter splitWaterfall = ViewBindings.findChildViewById(rootView, id);
      if (splitWaterfall == null) {
        break missingId;
      }

      id = R.id.splitWaterfallCard;
      MaterialCardView splitWaterfallCard = ViewBindings.findChildViewById(rootView, id);
      if (splitWaterfallCard == null) {
        break missingId;
      }

      // The cast of the root to ConstraintLayout happens last. A root of another class throws
      // ClassCastException here, but only after all five lookups pass.
      return new FragmentSplitBinding((ConstraintLayout) rootView, maxSignals, splitSpectre,
          splitSpectreCard, splitWaterfall, splitWaterfallCard);
    }
    // getResourceName gives a package:type/entry string, so the exception message carries a
    // readable ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
