/*
 * Binds the log_file_layout tree, a ConstraintLayout root with three MaterialButtons, four
 * TextViews and a CheckBox, to typed public fields. Both inflate overloads end in bind, which
 * looks up each child by ID in a fixed order and builds the binding only when all eight are
 * present. The first absent ID stops the search and is reported by resource name in a
 * NullPointerException, so a layout edit that drops or renames one of these IDs fails at bind time
 * rather than later at use.
 */
package ru.ixsatia.uavconfdetector.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ru.ixsatia.uavconfdetector.R;

public final class LogFileLayoutBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot; its type is ConstraintLayout, as the cast in bind
   * demands.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton imgShare;

  @NonNull
  public final MaterialButton logDelete;

  @NonNull
  public final TextView logFileName;

  @NonNull
  public final TextView logFileSize;

  @NonNull
  public final TextView logLabelFileName;

  @NonNull
  public final TextView logLabelFileSize;

  @NonNull
  public final CheckBox logSelected;

  @NonNull
  public final MaterialButton logShare;

  /**
   * Private so instances come only from bind, after every view has been found non-null.
   */
  private LogFileLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton imgShare, @NonNull MaterialButton logDelete,
      @NonNull TextView logFileName, @NonNull TextView logFileSize,
      @NonNull TextView logLabelFileName, @NonNull TextView logLabelFileSize,
      @NonNull CheckBox logSelected, @NonNull MaterialButton logShare) {
    this.rootView = rootView;
    this.imgShare = imgShare;
    this.logDelete = logDelete;
    this.logFileName = logFileName;
    this.logFileSize = logFileSize;
    this.logLabelFileName = logLabelFileName;
    this.logLabelFileSize = logLabelFileSize;
    this.logSelected = logSelected;
    this.logShare = logShare;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LogFileLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LogFileLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When a parent is given it only supplies layout params here. The view is added below when
    // attachToParent is true, and that case needs a non-null parent or addView throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.log_file_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LogFileLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id always holds the ID last tried, so a break reports exactly the missing view. For example,
    // if logFileSize is absent, id equals R.id.logFileSize when control leaves the block, and the
    // imgShare, logDelete and logFileName already found are dropped.
    missingId: {
      id = R.id.imgShare;
      MaterialButton imgShare = ViewBindings.findChildViewById(rootView, id);
      if (imgShare == null) {
        break missingId;
      }

      id = R.id.logDelete;
      MaterialButton logDelete = ViewBindings.findChildViewById(rootView, id);
      if (logDelete == null) {
        break missingId;
      }

      id = R.id.logFileName;
      TextView logFileName = ViewBindings.findChildViewById(rootView, id);
      if (logFileName == null) {
        break missingId;
      }

      id = R.id.logFileSize;
      TextView logFileSize = ViewBindings.findChildViewById(rootView, id);
      if (logFileSize == null) {
        break missingId;
      }

      id = R.id.log_label_file_name;
      TextView logLabelFileName = ViewBindings.findChildViewById(rootView, id);
      if (logLabelFileName == null) {
        break missingId;
      }

      id = R.id.log_label_file_size;
      TextView logLabelFileSize = ViewBindings.findChildViewById(rootView, id);
      if (logLabelFileSize == null) {
        break missingId;
      }

      id = R.id.logSelected;
      CheckBox logSelected = ViewBindings.findChildViewById(rootView, id);
      if (logSelected == null) {
        break missingId;
      }

      id = R.id.logShare;
      MaterialButton logShare = ViewBindings.findChildViewById(rootView, id);
      if (logShare == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a ConstraintLayout.
      return new LogFileLayoutBinding((ConstraintLayout) rootView, imgShare, logDelete, logFileName,
          logFileSize, logLabelFileName, logLabelFileSize, logSelected, logShare);
    }
    // getResourceName turns the numeric ID into its full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
