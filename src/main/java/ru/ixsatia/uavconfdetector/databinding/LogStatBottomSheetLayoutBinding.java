/*
 * Binds log_stat_bottom_sheet_layout, a LinearLayout root holding a MaterialButton, a ViewPager2
 * and a TabLayout, to typed fields. bind looks up the three children in that order and constructs
 * the binding only if every one is found; otherwise it throws with the name of the first absent
 * ID. The fields are final and non-null, so code using the binding can wire the pager and tabs
 * without null checks.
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
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;

import ru.ixsatia.uavconfdetector.R;

public final class LogStatBottomSheetLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnLogTabCsvExport;

  @NonNull
  public final ViewPager2 logStatPagerView;

  @NonNull
  public final TabLayout logTabLayout;

  private LogStatBottomSheetLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnLogTabCsvExport, @NonNull ViewPager2 logStatPagerView,
      @NonNull TabLayout logTabLayout) {
    this.rootView = rootView;
    this.btnLogTabCsvExport = btnLogTabCsvExport;
    this.logStatPagerView = logStatPagerView;
    this.logTabLayout = logTabLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LogStatBottomSheetLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LogStatBottomSheetLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only lends layout params. Attaching happens below on request, and a null parent
    // with attachToParent true throws at addView.
    View root = inflater.inflate(R.layout.log_stat_bottom_sheet_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LogStatBottomSheetLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup breaks out with id still set to that view's ID. For example, a layout
    // lacking logTabLayout reaches the throw with id equal to R.id.logTabLayout after the other
    // two were found.
    missingId: {
      id = R.id.btnLogTabCsvExport;
      MaterialButton btnLogTabCsvExport = ViewBindings.findChildViewById(rootView, id);
      if (btnLogTabCsvExport == null) {
        break missingId;
      }

      id = R.id.logStatPagerView;
      ViewPager2 logStatPagerView = ViewBindings.findChildViewById(rootView, id);
      if (logStatPagerView == null) {
        break missingId;
      }

      id = R.id.logTabLayout;
      TabLayout logTabLayout = ViewBindings.findChildViewById(rootView, id);
      if (logTabLayout == null) {
        break missingId;
      }

      // Casting the root to LinearLayout fails with ClassCastException if the layout's root
      // changes type.
      return new LogStatBottomSheetLayoutBinding((LinearLayout) rootView, btnLogTabCsvExport,
          logStatPagerView, logTabLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
