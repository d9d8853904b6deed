/*
 * Binds the fragment_upload_firmware layout, rooted at a FrameLayout, to its five MaterialButtons,
 * two TextViews and one ProgressBar. inflate builds the tree and passes the root to bind. bind
 * fetches each view by ID in declaration order and hands them all to the private constructor, or
 * it throws a NullPointerException naming the first missing ID. Callers use the public final
 * fields and getRoot; each field is set once, at construction.
 */
package ru.ixsatia.uavconfdetector.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ru.ixsatia.uavconfdetector.R;

public final class FragmentUploadFirmwareBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final MaterialButton btnFirmApk;

  @NonNull
  public final MaterialButton btnFirmFile;

  @NonNull
  public final MaterialButton btnFirmOnline;

  @NonNull
  public final MaterialButton btnMultiFirmFile;

  @NonNull
  public final TextView lblFirmware;

  @NonNull
  public final TextView lblUfVers;

  @NonNull
  public final ProgressBar pbOnlineCheck;

  /**
   * Private and reached only through bind, which guarantees all eight views are non-null before
   * calling it.
   */
  private FragmentUploadFirmwareBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton btnCancel, @NonNull MaterialButton btnFirmApk,
      @NonNull MaterialButton btnFirmFile, @NonNull MaterialButton btnFirmOnline,
      @NonNull MaterialButton btnMultiFirmFile, @NonNull TextView lblFirmware,
      @NonNull TextView lblUfVers, @NonNull ProgressBar pbOnlineCheck) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnFirmApk = btnFirmApk;
    this.btnFirmFile = btnFirmFile;
    this.btnFirmOnline = btnFirmOnline;
    this.btnMultiFirmFile = btnMultiFirmFile;
    this.lblFirmware = lblFirmware;
    this.lblUfVers = lblUfVers;
    this.pbOnlineCheck = pbOnlineCheck;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentUploadFirmwareBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false). Without a container, the root gets no
    // parent-generated layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentUploadFirmwareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, so inflate returns the layout root itself; parent only shapes
    // the root's layout params.
    View root = inflater.inflate(R.layout.fragment_upload_firmware, parent, false);
    // When this is true, parent must be non-null, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentUploadFirmwareBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block; id then holds the ID to report.
    int id;
    // Example: if btnFirmFile is null, id still holds R.id.btnFirmFile when the break jumps past
    // the return, so btnFirmOnline and the later lookups never run.
    missingId: {
      id = R.id.btnCancel;
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnFirmApk;
      MaterialButton btnFirmApk = ViewBindings.findChildViewById(rootView, id);
      if (btnFirmApk == null) {
        break missingId;
      }

      id = R.id.btnFirmFile;
      MaterialButton btnFirmFile = ViewBindings.findChildViewById(rootView, id);
      if (btnFirmFile == null) {
        break missingId;
      }

      id = R.id.btnFirmOnline;
      MaterialButton btnFirmOnline = ViewBindings.findChildViewById(rootView, id);
      if (btnFirmOnline == null) {
        break missingId;
      }

      id = R.id.btnMultiFirmFile;
      MaterialButton btnMultiFirmFile = ViewBindings.findChildViewById(rootView, id);
      if (btnMultiFirmFile == null) {
        break missingId;
      }

      id = R.id.lblFirmware;
      TextView lblFirmware = ViewBindings.findChildViewById(rootView, id);
      if (lblFirmware == null) {
        break missingId;
      }

      id = R.id.lblUfVers;
      TextView lblUfVers = ViewBindings.findChildViewById(rootView, id);
      if (lblUfVers == null) {
        break missingId;
      }

      id = R.id.pbOnlineCheck;
      ProgressBar pbOnlineCheck = ViewBindings.findChildViewById(rootView, id);
      if (pbOnlineCheck == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a FrameLayout. It is reached only when
      // all eight lookups succeed.
      return new FragmentUploadFirmwareBinding((FrameLayout) rootView, btnCancel, btnFirmApk,
          btnFirmFile, btnFirmOnline, btnMultiFirmFile, lblFirmware, lblUfVers, pbOnlineCheck);
    }
    // Converts the failing integer ID into its resource name, such as
    // ru.ixsatia.uavconfdetector:id/btnFirmFile, for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
