/*
 * Binds the fragment_ext_mem layout: a FrameLayout root with three MaterialButtons, exposed as
 * btnExtMemAsset, btnExtMemFile and btnExtMemNetwork. inflate inflates the layout and calls bind,
 * which looks up the buttons in that order. bind stops at the first missing one and throws with
 * its resource name; otherwise it returns a binding whose fields are all set.
 */
package ru.ixsatia.uavconfdetector.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ru.ixsatia.uavconfdetector.R;

public final class FragmentExtMemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnExtMemAsset;

  @NonNull
  public final MaterialButton btnExtMemFile;

  @NonNull
  public final MaterialButton btnExtMemNetwork;

  /**
   * Private, so bind is the only way in, and all three buttons are already known to be non-null
   * here.
   */
  private FragmentExtMemBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton btnExtMemAsset, @NonNull MaterialButton btnExtMemFile,
      @NonNull MaterialButton btnExtMemNetwork) {
    this.rootView = rootView;
    this.btnExtMemAsset = btnExtMemAsset;
    this.btnExtMemFile = btnExtMemFile;
    this.btnExtMemNetwork = btnExtMemNetwork;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentExtMemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentExtMemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching and added by addView below, so bind always gets the layout's
    // FrameLayout root and not the parent.
    View root = inflater.inflate(R.layout.fragment_ext_mem, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentExtMemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Each lookup sets id first, so a break reports the button that failed. For example, if only
      // btnExtMemNetwork is missing, the first two lookups pass and the message ends in
      // btnExtMemNetwork.
      id = R.id.btnExtMemAsset;
      MaterialButton btnExtMemAsset = ViewBindings.findChildViewById(rootView, id);
      if (btnExtMemAsset == null) {
        break missingId;
      }

      id = R.id.btnExtMemFile;
      MaterialButton btnExtMemFile = ViewBindings.findChildViewById(rootView, id);
      if (btnExtMemFile == null) {
        break missingId;
      }

      id = R.id.btnExtMemNetwork;
      MaterialButton btnExtMemNetwork = ViewBindings.findChildViewById(rootView, id);
      if (btnExtMemNetwork == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a FrameLayout. It runs only after all
      // three buttons have been found.
      return new FragmentExtMemBinding((FrameLayout) rootView, btnExtMemAsset, btnExtMemFile,
          btnExtMemNetwork);
    }
    // The message gives the full resource name, for example
    // "ru.ixsatia.uavconfdetector:id/btnExtMemFile".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
