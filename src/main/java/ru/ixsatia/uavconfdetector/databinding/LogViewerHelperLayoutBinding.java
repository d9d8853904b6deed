/*
 * Binds log_viewer_helper_layout, a LinearLayout root with four MaterialButtons, to typed public
 * fields. Both inflate overloads pass the inflated tree to bind, which finds btnDoubleTapHelp,
 * btnSingleTapHelp, btnZoomInHelp and btnZoomOutHelp by ID in that order. The binding is built
 * only when all four are found; a missing button aborts with a NullPointerException naming the
 * first absent ID.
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

public final class LogViewerHelperLayoutBinding implements ViewBinding {
  /**
   * Private, typed as LinearLayout to match the cast in bind, and reached through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnDoubleTapHelp;

  @NonNull
  public final MaterialButton btnSingleTapHelp;

  @NonNull
  public final MaterialButton btnZoomInHelp;

  @NonNull
  public final MaterialButton btnZoomOutHelp;

  private LogViewerHelperLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnDoubleTapHelp, @NonNull MaterialButton btnSingleTapHelp,
      @NonNull MaterialButton btnZoomInHelp, @NonNull MaterialButton btnZoomOutHelp) {
    this.rootView = rootView;
    this.btnDoubleTapHelp = btnDoubleTapHelp;
    this.btnSingleTapHelp = btnSingleTapHelp;
    this.btnZoomInHelp = btnZoomInHelp;
    this.btnZoomOutHelp = btnZoomOutHelp;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LogViewerHelperLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LogViewerHelperLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only provides layout params at inflation. Adding to it is a separate step below,
    // taken only when attachToParent is true, and it requires a non-null parent.
    View root = inflater.inflate(R.layout.log_viewer_helper_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LogViewerHelperLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookup order decides which ID is reported. With both btnZoomInHelp and btnZoomOutHelp
    // missing, the break happens at btnZoomInHelp and the message names only that one.
    missingId: {
      id = R.id.btnDoubleTapHelp;
      MaterialButton btnDoubleTapHelp = ViewBindings.findChildViewById(rootView, id);
      if (btnDoubleTapHelp == null) {
        break missingId;
      }

      id = R.id.btnSingleTapHelp;
      MaterialButton btnSingleTapHelp = ViewBindings.findChildViewById(rootView, id);
      if (btnSingleTapHelp == null) {
        break missingId;
      }

      id = R.id.btnZoomInHelp;
      MaterialButton btnZoomInHelp = ViewBindings.findChildViewById(rootView, id);
      if (btnZoomInHelp == null) {
        break missingId;
      }

      id = R.id.btnZoomOutHelp;
      MaterialButton btnZoomOutHelp = ViewBindings.findChildViewById(rootView, id);
      if (btnZoomOutHelp == null) {
        break missingId;
      }

      // Reached only when all four buttons were found, so every field passed in is non-null.
      return new LogViewerHelperLayoutBinding((LinearLayout) rootView, btnDoubleTapHelp,
          btnSingleTapHelp, btnZoomInHelp, btnZoomOutHelp);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
