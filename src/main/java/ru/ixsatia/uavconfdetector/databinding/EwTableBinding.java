/*
 * Binds the ew_table layout, a MaterialCardView root with a TableLayout somewhere below it. bind
 * uses the card itself as emptyLayout, so that field and getRoot return one object. It then finds
 * the table by empty_table_layout and throws with the resource name if the table is missing.
 */
package ru.ixsatia.uavconfdetector.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import ru.ixsatia.uavconfdetector.R;

public final class EwTableBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialCardView emptyLayout;

  @NonNull
  public final TableLayout emptyTableLayout;

  private EwTableBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView emptyLayout, @NonNull TableLayout emptyTableLayout) {
    this.rootView = rootView;
    this.emptyLayout = emptyLayout;
    this.emptyTableLayout = emptyTableLayout;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static EwTableBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EwTableBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.ew_table, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EwTableBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Taken from the root rather than searched for, because the child lookup never matches the
      // root. A failure here is a ClassCastException, not a break, so id being still unset at this
      // point is never observed.
      MaterialCardView emptyLayout = (MaterialCardView) rootView;

      id = R.id.empty_table_layout;
      // Returns null if no descendant has this id, and that null leads to the exception below.
      TableLayout emptyTableLayout = ViewBindings.findChildViewById(rootView, id);
      if (emptyTableLayout == null) {
        break missingId;
      }

      return new EwTableBinding((MaterialCardView) rootView, emptyLayout, emptyTableLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
