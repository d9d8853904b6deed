/*
 * Binds the input_dialog layout, a LinearLayout root holding one required EditText. The binding
 * exposes that EditText through a public field and the root through getRoot.
 */
package ru.ixsatia.uavconfdetector.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.ixsatia.uavconfdetector.R;

public final class InputDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText inputDialogEdittext;

  private InputDialogBinding(@NonNull LinearLayout rootView,
      @NonNull EditText inputDialogEdittext) {
    this.rootView = rootView;
    this.inputDialogEdittext = inputDialogEdittext;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InputDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InputDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is forced to false so the returned View is the layout root; the layout is added to
    // parent below only if asked.
    View root = inflater.inflate(R.layout.input_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InputDialogBinding bind(@NonNull View rootView) {
    // With a single required view there is no labelled block. The null check throws at once and
    // names the ID through getResourceName.
    int id = R.id.input_dialog_edittext;
    EditText inputDialogEdittext = ViewBindings.findChildViewById(rootView, id);
    if (inputDialogEdittext == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(
              rootView.getResources().getResourceName(id)));
    }

    // Throws ClassCastException if the inflated root is not a LinearLayout.
    return new InputDialogBinding((LinearLayout) rootView, inputDialogEdittext);
  }
}
