/*
 * Binds log_stat_layout, a ConstraintLayout root holding two LinearLayouts, a TextView and a
 * RecyclerView, to typed fields. bind looks up logStatHeaderLayout, logStatHeaderRow,
 * logStatRangeHeader and logStatRecyclerView in that order, and uses the root itself as
 * logStatLayout. Construction happens only after every lookup succeeds; the first missing ID ends
 * bind with a NullPointerException naming it.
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

public final class LogStatLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout logStatHeaderLayout;

  @NonNull
  public final LinearLayout logStatHeaderRow;

  /**
   * Refers to the same ConstraintLayout as rootView and getRoot.
   */
  @NonNull
  public final ConstraintLayout logStatLayout;

  @NonNull
  public final TextView logStatRangeHeader;

  @NonNull
  public final RecyclerView logStatRecyclerView;

  private LogStatLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout logStatHeaderLayout, @NonNull LinearLayout logStatHeaderRow,
      @NonNull ConstraintLayout logStatLayout, @NonNull TextView logStatRangeHeader,
      @NonNull RecyclerView logStatRecyclerView) {
    this.rootView = rootView;
    this.logStatHeaderLayout = logStatHeaderLayout;
    this.logStatHeaderRow = logStatHeaderRow;
    this.logStatLayout = logStatLayout;
    this.logStatRangeHeader = logStatRangeHeader;
    this.logStatRecyclerView = logStatRecyclerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LogStatLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LogStatLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving parent here only sets layout params. The view is attached below when asked, which
    // requires parent to be non-null.
    View root = inflater.inflate(R.layout.log_stat_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LogStatLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id tracks the lookup in progress. If logStatRecyclerView is absent, the break leaves id at
    // R.id.logStatRecyclerView and the three views found before it are discarded.
    missingId: {
      id = R.id.logStatHeaderLayout;
      LinearLayout logStatHeaderLayout = ViewBindings.findChildViewById(rootView, id);
      if (logStatHeaderLayout == null) {
        break missingId;
      }

      id = R.id.logStatHeaderRow;
      LinearLayout logStatHeaderRow = ViewBindings.findChildViewById(rootView, id);
      if (logStatHeaderRow == null) {
        break missingId;
      }

      // Taken from the root by cast, because findChildViewById only searches below the given view.
      // This step cannot fail on absence, though a root that is not a ConstraintLayout throws
      // ClassCastException here.
      ConstraintLayout logStatLayout = (ConstraintLayout) rootView;

      id = R.id.logStatRangeHeader;
      TextView logStatRangeHeader = ViewBindings.findChildViewById(rootView, id);
      if (logStatRangeHeader == null) {
        break missingId;
      }

      id = R.id.logStatRecyclerView;
      RecyclerView logStatRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (logStatRecyclerView == null) {
        break missingId;
      }

      return new LogStatLayoutBinding((ConstraintLayout) rootView, logStatHeaderLayout, logStatHeaderRow,
          logStatLayout, logStatRangeHeader, logStatRecyclerView);
    }
    // The message carries the full resource name of the ID, so the failing view can be traced in
    // the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
