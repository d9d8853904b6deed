/*
 * Binds the log_detection_layout tree to ten typed fields: four LinearLayouts, three TextViews, a
 * RecyclerView, the custom NestedScrollableHost, and the root ConstraintLayout. The root is also
 * exposed as logDetectionItemLayout. inflate produces the tree and always ends in bind. bind
 * performs nine ID lookups in field order and either builds the binding or throws for the first
 * missing ID, so callers never see a partly filled instance.
 */
package ru.ixsatia.uavconfdetector.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.ixsatia.uavconfdetector.R;
import ru.ixsatia.uavconfdetector.views.NestedScrollableHost;

public final class LogDetectionLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout logDetectionBottomLayout;

  @NonNull
  public final LinearLayout logDetectionBottomShadow;

  @NonNull
  public final LinearLayout logDetectionHeaderLayout;

  @NonNull
  public final LinearLayout logDetectionHeaderRow;

  /**
   * Not a separate child: bind assigns the root here, so this is the same object getRoot returns.
   */
  @NonNull
  public final ConstraintLayout logDetectionItemLayout;

  @NonNull
  public final TextView logDetectionRangeHeader;

  @NonNull
  public final RecyclerView logDetectionRecycleView;

  /**
   * Typed as the custom NestedScrollableHost class. A different view class under this ID makes
   * bind throw ClassCastException.
   */
  @NonNull
  public final NestedScrollableHost logDetectionRecycleViewNestedScrollable;

  @NonNull
  public final TextView scaleDetectionHint;

  @NonNull
  public final TextView totalDetections;

  /**
   * Private. bind is the only caller, and it passes the root twice, as rootView and as
   * logDetectionItemLayout.
   */
  private LogDetectionLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout logDetectionBottomLayout,
      @NonNull LinearLayout logDetectionBottomShadow,
      @NonNull LinearLayout logDetectionHeaderLayout, @NonNull LinearLayout logDetectionHeaderRow,
      @NonNull ConstraintLayout logDetectionItemLayout,
      @NonNull TextView logDetectionRangeHeader, @NonNull RecyclerView logDetectionRecycleView,
      @NonNull NestedScrollableHost logDetectionRecycleViewNestedScrollable,
      @NonNull TextView scaleDetectionHint, @NonNull TextView totalDetections) {
    this.rootView = rootView;
    this.logDetectionBottomLayout = logDetectionBottomLayout;
    this.logDetectionBottomShadow = logDetectionBottomShadow;
    this.logDetectionHeaderLayout = logDetectionHeaderLayout;
    this.logDetectionHeaderRow = logDetectionHeaderRow;
    this.logDetectionItemLayout = logDetectionItemLayout;
    this.logDetectionRangeHeader = logDetectionRangeHeader;
    this.logDetectionRecycleView = logDetectionRecycleView;
    this.logDetectionRecycleViewNestedScrollable = logDetectionRecycleViewNestedScrollable;
    this.scaleDetectionHint = scaleDetectionHint;
    this.totalDetections = totalDetections;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LogDetectionLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LogDetectionLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is forced to false so the returned View is the ConstraintLayout root, not parent.
    // parent only supplies layout params.
    View root = inflater.inflate(R.layout.log_detection_layout, parent, false);
    // A true value requires a non-null parent, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LogDetectionLayoutBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block; id then holds the ID to report.
    int id;
    // Example: if logDetectionHeaderRow is missing, the first three lookups succeed and id is left
    // at R.id.logDetectionHeaderRow. The remaining lookups and the root cast below are then
    // skipped.
    missingId: {
      id = R.id.logDetectionBottomLayout;
      LinearLayout logDetectionBottomLayout = ViewBindings.findChildViewById(rootView, id);
      if (logDetectionBottomLayout == null) {
        break missingId;
      }

      id = R.id.logDetectionBottomShadow;
      LinearLayout logDetectionBottomShadow = ViewBindings.findChildViewById(rootView, id);
      if (logDetectionBottomShadow == null) {
        break missingId;
      }

      id = R.id.logDetectionHeaderLayout;
      LinearLayout logDetectionHeaderLayout = ViewBindings.findChildViewById(rootView, id);
      if (logDetectionHeaderLayout == null) {
        break missingId;
      }

      id = R.id.logDetectionHeaderRow;
      LinearLayout logDetectionHeaderRow = ViewBindings.findChildViewById(rootView, id);
      if (logDetectionHeaderRow == null) {
        break missingId;
      }

      // This root cast sits between the lookups and sets no id. If the root is not a
      // ConstraintLayout, it throws ClassCastException rather than the missing-view
      // NullPointerException, and only after the four earlier lookups have passed.
      ConstraintLayout logDetectionItemLayout = (ConstraintLayout) rootView;

      id = R.id.logDetectionRangeHeader;
      TextView logDetectionRangeHeader = ViewBindings.findChildViewById(rootView, id);
      if (logDetectionRangeHeader == null) {
        break missingId;
      }

      id = R.id.logDetectionRecycleView;
      RecyclerView logDetectionRecycleView = ViewBindings.findChildViewById(rootView, id);
      if (logDetectionRecycleView == null) {
        break missingId;
      }

      id = R.id.logDetectionRecycleViewNestedScrollable;
      // findChildViewById returns null here whether the ID is absent or the root has no children,
      // and both cases take the missing-view path.
      NestedScrollableHost logDetectionRecycleViewNestedScrollable = ViewBindings.findChildViewById(rootView, id);
      if (logDetectionRecycleViewNestedScrollable == null) {
        break missingId;
      }

      id = R.id.scaleDetectionHint;
      TextView scaleDetectionHint = ViewBindings.findChildViewById(rootView, id);
      if (scaleDetectionHint == null) {
        break missingId;
      }

      id = R.id.totalDetections;
      TextView totalDetections = ViewBindings.findChildViewById(rootView, id);
      if (totalDetections == null) {
        break missingId;
      }

      // The root is cast again for rootView. The earlier cast for logDetectionItemLayout has
      // already shown that it succeeds.
      return new LogDetectionLayoutBinding((ConstraintLayout) rootView, logDetectionBottomLayout,
          logDetectionBottomShadow, logDetectionHeaderLayout, logDetectionHeaderRow,
          logDetectionItemLayout, logDetectionRangeHeader, logDetectionRecycleView,
          logDetectionRecycleViewNestedScrollable, scaleDetectionHint, totalDetections);
    }
    // Builds a package:type/entry name, such as ru.ixsatia.uavconfdetector:id/totalDetections, so
    // the exception names the first view that could not be found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
