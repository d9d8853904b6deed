/*
 * Binds plain_text_preference, a RelativeLayout root with three TextViews, to typed fields. bind
 * finds the app-defined plain_text_preference_text_view first, then the platform
 * android.R.id.summary and android.R.id.title views, and throws with the name of the first ID it
 * cannot find. The title and summary IDs come from the platform R class rather than the app's, so
 * the layout must use those framework IDs for bind to succeed.
 */
package ru.ixsatia.uavconfdetector.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.ixsatia.uavconfdetector.R;

public final class PlainTextPreferenceBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView plainTextPreferenceTextView;

  @NonNull
  public final TextView summary;

  @NonNull
  public final TextView title;

  private PlainTextPreferenceBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView plainTextPreferenceTextView, @NonNull TextView summary,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.plainTextPreferenceTextView = plainTextPreferenceTextView;
    this.summary = summary;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlainTextPreferenceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlainTextPreferenceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A parent, when given, shapes the layout params only. The view is added afterwards on
    // request, and then parent must be non-null.
    View root = inflater.inflate(R.layout.plain_text_preference, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlainTextPreferenceBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.plain_text_preference_text_view;
      TextView plainTextPreferenceTextView = ViewBindings.findChildViewById(rootView, id);
      if (plainTextPreferenceTextView == null) {
        break missingId;
      }

      // This is a platform ID, not the app's R.id, so getResourceName reports it under the android
      // package if it is missing.
      id = android.R.id.summary;
      TextView summary = ViewBindings.findChildViewById(rootView, id);
      if (summary == null) {
        break missingId;
      }

      id = android.R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast requires the layout's root to stay a RelativeLayout; otherwise it throws
      // ClassCastException.
      return new PlainTextPreferenceBinding((RelativeLayout) rootView, plainTextPreferenceTextView,
          summary, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
