/*
 * Gives typed access to the two views of the fragment_log_viewer layout, a help button and an
 * AndroidMatrixPlotter, beneath a LinearLayout root. inflate passes the inflated root to bind,
 * which checks both views and either returns an instance with non-null fields or throws naming the
 * first missing id.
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

import com.google.android.material.button.MaterialButton;

import ru.ixsatia.uavconfdetector.R;
import ru.ixsatia.uavconfdetector.views.AndroidMatrixPlotter;

public final class FragmentLogViewerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton logViewerHelpButton;

  @NonNull
  public final AndroidMatrixPlotter matrixPlotter;

  /**
   * Private so that only bind, after its null checks, can create an instance.
   */
  private FragmentLogViewerBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton logViewerHelpButton, @NonNull AndroidMatrixPlotter matrixPlotter) {
    this.rootView = rootView;
    this.logViewerHelpButton = logViewerHelpButton;
    this.matrixPlotter = matrixPlotter;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLogViewerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent only supplies layout parameters during inflation; attaching happens afterwards
   * through addView, and that call needs a non-null parent.
   */
  @NonNull
  public static FragmentLogViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_log_viewer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLogViewerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.logViewerHelpButton;
      MaterialButton logViewerHelpButton = ViewBindings.findChildViewById(rootView, id);
      if (logViewerHelpButton == null) {
        break missingId;
      }

      id = R.id.matrixPlotter;
      // The variable's type is the app's own plotter class, so a view with this id but of another
      // class fails here with ClassCastException.
      AndroidMatrixPlotter matrixPlotter = ViewBindings.findChildViewById(rootView, id);
      if (matrixPlotter == null) {
        break missingId;
      }

      // The cast requires the layout's top view to be a LinearLayout, unlike the FrameLayout roots
      // of the other bindings.
      return new FragmentLogViewerBinding((LinearLayout) rootView, logViewerHelpButton,
          matrixPlotter);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
