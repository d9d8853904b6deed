/*
 * Gives typed access to the buttons, the action panel and the RecyclerView of the
 * fragment_log_list layout. inflate inflates the layout and passes its root to bind; bind finds
 * the eight child views in order and builds an instance only when all are present, otherwise it
 * throws naming the first missing id. The public fields are final and non-null for the life of the
 * instance.
 */
package ru.ixsatia.uavconfdetector.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ru.ixsatia.uavconfdetector.R;

public final class FragmentLogListBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton clearDeviceLog;

  @NonNull
  public final MaterialButton logAllSelect;

  /**
   * The only list view here; the binding only exposes it, and it needs an adapter and layout
   * manager set elsewhere before it shows anything.
   */
  @NonNull
  public final RecyclerView logFileRecyclerList;

  @NonNull
  public final MaterialButton logFromDevice;

  @NonNull
  public final LinearLayout logListActionPanel;

  @NonNull
  public final MaterialButton logSave;

  @NonNull
  public final MaterialButton logSelectedClear;

  @NonNull
  public final MaterialButton menuMore;

  /**
   * Private so instances come only from bind; six parameters share the type MaterialButton, so the
   * argument order must match the call in bind or buttons would be swapped without a compile
   * error.
   */
  private FragmentLogListBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton clearDeviceLog, @NonNull MaterialButton logAllSelect,
      @NonNull RecyclerView logFileRecyclerList, @NonNull MaterialButton logFromDevice,
      @NonNull LinearLayout logListActionPanel, @NonNull MaterialButton logSave,
      @NonNull MaterialButton logSelectedClear, @NonNull MaterialButton menuMore) {
    this.rootView = rootView;
    this.clearDeviceLog = clearDeviceLog;
    this.logAllSelect = logAllSelect;
    this.logFileRecyclerList = logFileRecyclerList;
    this.logFromDevice = logFromDevice;
    this.logListActionPanel = logListActionPanel;
    this.logSave = logSave;
    this.logSelectedClear = logSelectedClear;
    this.menuMore = menuMore;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLogListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Attaches with addView after inflating so the returned root is the layout's own FrameLayout,
   * not the parent; parent must be non-null when attachToParent is true.
   */
  @NonNull
  public static FragmentLogListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_log_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLogListBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.clearDeviceLog;
      MaterialButton clearDeviceLog = ViewBindings.findChildViewById(rootView, id);
      if (clearDeviceLog == null) {
        break missingId;
      }

      id = R.id.logAllSelect;
      MaterialButton logAllSelect = ViewBindings.findChildViewById(rootView, id);
      if (logAllSelect == null) {
        break missingId;
      }

      id = R.id.logFileRecyclerList;
      RecyclerView logFileRecyclerList = ViewBindings.findChildViewById(rootView, id);
      if (logFileRecyclerList == null) {
        break missingId;
      }

      id = R.id.logFromDevice;
      MaterialButton logFromDevice = ViewBindings.findChildViewById(rootView, id);
      if (logFromDevice == null) {
        break missingId;
      }

      // The layout id is log_list_action_panel while the field is logListActionPanel, so an error
      // for this view shows the underscored name.
      id = R.id.log_list_action_panel;
      LinearLayout logListActionPanel = ViewBindings.findChildViewById(rootView, id);
      if (logListActionPanel == null) {
        break missingId;
      }

      id = R.id.logSave;
      MaterialButton logSave = ViewBindings.findChildViewById(rootView, id);
      if (logSave == null) {
        break missingId;
      }

      id = R.id.logSelectedClear;
      MaterialButton logSelectedClear = ViewBindings.findChildViewById(rootView, id);
      if (logSelectedClear == null) {
        break missingId;
      }

      id = R.id.menuMore;
      MaterialButton menuMore = ViewBindings.findChildViewById(rootView, id);
      if (menuMore == null) {
        break missingId;
      }

      // Reached only when all eight lookups succeeded; the cast throws ClassCastException if the
      // layout's top view is not a FrameLayout.
      return new FragmentLogListBinding((FrameLayout) rootView, clearDeviceLog, logAllSelect,
          logFileRecyclerList, logFromDevice, logListActionPanel, logSave, logSelectedClear,
          menuMore);
    }
    // Resolves the numeric id to its full resource name so the exception message names the missing
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
