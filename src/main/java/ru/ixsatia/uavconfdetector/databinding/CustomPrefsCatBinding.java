/*
 * Binds the custom_prefs_cat layout, a LinearLayout root holding a TextView that is exposed as
 * title. inflate builds the layout and passes its root to bind. bind finds the text view by the
 * platform id android.R.id.title rather than an app-defined id, and throws with the resource name
 * if it is absent.
 */
package ru.ixsatia.uavconfdetector.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.ixsatia.uavconfdetector.R;

public final class CustomPrefsCatBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView title;

  private CustomPrefsCatBinding(@NonNull LinearLayout rootView, @NonNull TextView title) {
    this.rootView = rootView;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomPrefsCatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomPrefsCatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so that bind receives this layout's LinearLayout root and not the
    // parent. Attaching is done afterwards by addView.
    View root = inflater.inflate(R.layout.custom_prefs_cat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomPrefsCatBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Because this is the platform id, the layout must give its title view that exact id. An app
      // id with the same name would not match.
      id = android.R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the inflated root is not a LinearLayout. It
      // runs only after the title lookup has succeeded.
      return new CustomPrefsCatBinding((LinearLayout) rootView, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
