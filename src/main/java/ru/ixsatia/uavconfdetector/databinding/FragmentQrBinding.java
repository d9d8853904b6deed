/*
 * Gives typed access to the single DecoratedBarcodeView, from the ZXing embedded library, in the
 * fragment_qr layout. inflate passes the inflated root to bind, which returns an instance only if
 * that view is found beneath a FrameLayout root and throws otherwise.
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

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import ru.ixsatia.uavconfdetector.R;

public final class FragmentQrBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final DecoratedBarcodeView qrScanner;

  private FragmentQrBinding(@NonNull FrameLayout rootView,
      @NonNull DecoratedBarcodeView qrScanner) {
    this.rootView = rootView;
    this.qrScanner = qrScanner;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentQrBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates without attaching and adds the root to parent afterwards, so the FrameLayout root is
   * what bind receives; attachToParent true needs a non-null parent.
   */
  @NonNull
  public static FragmentQrBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_qr, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentQrBinding bind(@NonNull View rootView) {
    // With a single required view there is nothing further to look up, so the null check throws
    // directly instead of breaking out of a labeled block.
    int id = R.id.qrScanner;
    DecoratedBarcodeView qrScanner = ViewBindings.findChildViewById(rootView, id);
    if (qrScanner == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The cast throws ClassCastException if the layout's top view is not a FrameLayout.
    return new FragmentQrBinding((FrameLayout) rootView, qrScanner);
  }
}
