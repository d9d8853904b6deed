/*
 * Wraps the fragment_sound_test layout so a fragment can reach its controls through typed fields
 * instead of repeated ID lookups. inflate builds the view tree from R.layout.fragment_sound_test
 * and always ends by handing its root to bind. bind looks up eleven child views by ID and passes
 * them, with the root, to the private constructor. Callers then use the public final fields and
 * getRoot. bind either returns a binding with every field filled or throws, so no caller ever sees
 * a field left null.
 */
package ru.ixsatia.uavconfdetector.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ru.ixsatia.uavconfdetector.R;
import ru.ixsatia.uavconfdetector.views.LegendView;

public final class FragmentSoundTestBinding implements ViewBinding {
  /**
   * Kept private and typed as FrameLayout because bind casts the inflated root to that class;
   * getRoot is the only way out.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton stBtnOverflow;

  @NonNull
  public final MaterialButton stBtnReb;

  /**
   * Typed as the custom LegendView, as are stLblFpv and stLblWifi. If the layout puts a view of
   * another class under one of these IDs, the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final LegendView stLblDig;

  @NonNull
  public final TextView stLblDistDig;

  @NonNull
  public final TextView stLblDistFpv;

  @NonNull
  public final TextView stLblDistWifi;

  @NonNull
  public final LegendView stLblFpv;

  @NonNull
  public final LegendView stLblWifi;

  @NonNull
  public final SeekBar stSeekBarDig;

  @NonNull
  public final SeekBar stSeekBarFpv;

  @NonNull
  public final SeekBar stSeekBarWifi;

  private FragmentSoundTestBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton stBtnOverflow, @NonNull MaterialButton stBtnReb,
      @NonNull LegendView stLblDig, @NonNull TextView stLblDistDig, @NonNull TextView stLblDistFpv,
      @NonNull TextView stLblDistWifi, @NonNull LegendView stLblFpv, @NonNull LegendView stLblWifi,
      @NonNull SeekBar stSeekBarDig, @NonNull SeekBar stSeekBarFpv,
      @NonNull SeekBar stSeekBarWifi) {
    this.rootView = rootView;
    this.stBtnOverflow = stBtnOverflow;
    this.stBtnReb = stBtnReb;
    this.stLblDig = stLblDig;
    this.stLblDistDig = stLblDistDig;
    this.stLblDistFpv = stLblDistFpv;
    this.stLblDistWifi = stLblDistWifi;
    this.stLblFpv = stLblFpv;
    this.stLblWifi = stLblWifi;
    this.stSeekBarDig = stSeekBarDig;
    this.stSeekBarFpv = stSeekBarFpv;
    this.stSeekBarWifi = stSeekBarWifi;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSoundTestBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false). With no container, no parent layout params are
    // generated for the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSoundTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always passed as false, even when the caller asks to attach. That way parent only
    // supplies layout params and the returned View is the layout's own root rather than parent.
    // Attaching is then done by hand just below.
    View root = inflater.inflate(R.layout.fragment_sound_test, parent, false);
    // parent must be non-null whenever attachToParent is true, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSoundTestBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block; id then holds the ID to report.
    int id;
    // Checks run in field order and stop at the first view that is missing. For example, if both
    // stBtnReb and stLblDig are absent, id is left at R.id.stBtnReb and only that one is reported;
    // the lookups after it never run.
    missingId: {
      id = R.id.stBtnOverflow;
      MaterialButton stBtnOverflow = ViewBindings.findChildViewById(rootView, id);
      if (stBtnOverflow == null) {
        break missingId;
      }

      id = R.id.stBtnReb;
      MaterialButton stBtnReb = ViewBindings.findChildViewById(rootView, id);
      if (stBtnReb == null) {
        break missingId;
      }

      id = R.id.stLblDig;
      LegendView stLblDig = ViewBindings.findChildViewById(rootView, id);
      if (stLblDig == null) {
        break missingId;
      }

      id = R.id.stLblDistDig;
      TextView stLblDistDig = ViewBindings.findChildViewById(rootView, id);
      if (stLblDistDig == null) {
        break missingId;
      }

      id = R.id.stLblDistFpv;
      TextView stLblDistFpv = ViewBindings.findChildViewById(rootView, id);
      if (stLblDistFpv == null) {
        break missingId;
      }

      id = R.id.stLblDistWifi;
      TextView stLblDistWifi = ViewBindings.findChildViewById(rootView, id);
      if (stLblDistWifi == null) {
        break missingId;
      }

      id = R.id.stLblFpv;
      LegendView stLblFpv = ViewBindings.findChildViewById(rootView, id);
      if (stLblFpv == null) {
        break missingId;
      }

      id = R.id.stLblWifi;
      LegendView stLblWifi = ViewBindings.findChildViewById(rootView, id);
      if (stLblWifi == null) {
        break missingId;
      }

      id = R.id.stSeekBarDig;
      SeekBar stSeekBarDig = ViewBindings.findChildViewById(rootView, id);
      if (stSeekBarDig == null) {
        break missingId;
      }

      id = R.id.stSeekBarFpv;
      SeekBar stSeekBarFpv = ViewBindings.findChildViewById(rootView, id);
      if (stSeekBarFpv == null) {
        break missingId;
      }

      id = R.id.stSeekBarWifi;
      SeekBar stSeekBarWifi = ViewBindings.findChildViewById(rootView, id);
      if (stSeekBarWifi == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a FrameLayout. It runs only
      // after all eleven lookups have succeeded.
      return new FragmentSoundTestBinding((FrameLayout) rootView, stBtnOverflow, stBtnReb, stLblDig,
          stLblDistDig, stLblDistFpv, stLblDistWifi, stLblFpv, stLblWifi, stSeekBarDig,
          stSeekBarFpv, stSeekBarWifi);
    }
    // Turns the numeric ID into its package:type/entry name, such as
    // ru.ixsatia.uavconfdetector:id/stBtnReb, so the message names the view rather than a bare
    // integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
