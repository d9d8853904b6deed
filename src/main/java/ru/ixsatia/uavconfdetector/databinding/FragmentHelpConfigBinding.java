/*
 * Gives typed access to the views of the fragment_help_config layout, so callers do not look each
 * one up by id. A caller gets an instance from inflate, which inflates the layout and passes its
 * root to bind, or from bind alone for a view tree that already exists. bind looks up all 33 child
 * views in a fixed order and calls the private constructor only when every lookup succeeds, so
 * every public field of a returned instance is non-null. The fields are final, so an instance
 * keeps pointing at one view tree; inflating again gives a new tree and a new instance.
 */
package ru.ixsatia.uavconfdetector.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ru.ixsatia.uavconfdetector.R;

/**
 * Implements ViewBinding, whose contract is getRoot; the public fields give direct access to the
 * views beneath that root.
 */
public final class FragmentHelpConfigBinding implements ViewBinding {
  /**
   * Holds the view bind was given, after bind has cast it to FrameLayout; a root of any other type
   * fails at that cast and never reaches this field.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnConnectSetting;

  @NonNull
  public final MaterialButton btnFeedback;

  @NonNull
  public final MaterialButton btnLogList;

  @NonNull
  public final MaterialButton btnPdfManual;

  @NonNull
  public final MaterialButton btnSoundTest;

  @NonNull
  public final MaterialButton btnUpdateApk;

  @NonNull
  public final MaterialButton btnUpdateFirm;

  @NonNull
  public final MaterialButton btnWriteExtMem;

  @NonNull
  public final TextView fineFreqKey;

  @NonNull
  public final TextView fineFreqValue;

  @NonNull
  public final TextView indLedKey;

  @NonNull
  public final TextView indLedLvlKey;

  @NonNull
  public final TextView indLedLvlValue;

  @NonNull
  public final TextView indLedValue;

  @NonNull
  public final TextView indSndKey;

  @NonNull
  public final TextView indSndLvlKey;

  @NonNull
  public final TextView indSndLvlValue;

  @NonNull
  public final TextView indSndValue;

  @NonNull
  public final TextView indVibroKey;

  @NonNull
  public final TextView indVibroValue;

  @NonNull
  public final TextView lblNewHw;

  @NonNull
  public final TextView lblSerial;

  @NonNull
  public final TextView lblVers;

  @NonNull
  public final TextView lblVersApk;

  @NonNull
  public final TextView modeKey;

  @NonNull
  public final TextView modeValue;

  @NonNull
  public final TextView rangesKey;

  @NonNull
  public final TextView rangesValue;

  @NonNull
  public final TextView scanlogStateKey;

  @NonNull
  public final TextView scanlogStateValue;

  /**
   * The only container field; it is found by its own id beneath the root, so it is a child of the
   * root and not the root itself.
   */
  @NonNull
  public final TableLayout tableParamsLayout;

  @NonNull
  public final TextView wifiDetKey;

  @NonNull
  public final TextView wifiDetValue;

  /**
   * Private so that instances come only from bind, which has already null-checked every argument.
   * Most parameters share the type TextView, so a change in argument order here or in the call in
   * bind would still compile but would wire fields to the wrong views; both lists must be kept in
   * the same order.
   */
  private FragmentHelpConfigBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton btnConnectSetting, @NonNull MaterialButton btnFeedback,
      @NonNull MaterialButton btnLogList, @NonNull MaterialButton btnPdfManual,
      @NonNull MaterialButton btnSoundTest, @NonNull MaterialButton btnUpdateApk,
      @NonNull MaterialButton btnUpdateFirm, @NonNull MaterialButton btnWriteExtMem,
      @NonNull TextView fineFreqKey, @NonNull TextView fineFreqValue, @NonNull TextView indLedKey,
      @NonNull TextView indLedLvlKey, @NonNull TextView indLedLvlValue,
      @NonNull TextView indLedValue, @NonNull TextView indSndKey, @NonNull TextView indSndLvlKey,
      @NonNull TextView indSndLvlValue, @NonNull TextView indSndValue,
      @NonNull TextView indVibroKey, @NonNull TextView indVibroValue, @NonNull TextView lblNewHw,
      @NonNull TextView lblSerial, @NonNull TextView lblVers, @NonNull TextView lblVersApk,
      @NonNull TextView modeKey, @NonNull TextView modeValue, @NonNull TextView rangesKey,
      @NonNull TextView rangesValue, @NonNull TextView scanlogStateKey,
      @NonNull TextView scanlogStateValue, @NonNull TableLayout tableParamsLayout,
      @NonNull TextView wifiDetKey, @NonNull TextView wifiDetValue) {
    this.rootView = rootView;
    this.btnConnectSetting = btnConnectSetting;
    this.btnFeedback = btnFeedback;
    this.btnLogList = btnLogList;
    this.btnPdfManual = btnPdfManual;
    this.btnSoundTest = btnSoundTest;
    this.btnUpdateApk = btnUpdateApk;
    this.btnUpdateFirm = btnUpdateFirm;
    this.btnWriteExtMem = btnWriteExtMem;
    this.fineFreqKey = fineFreqKey;
    this.fineFreqValue = fineFreqValue;
    this.indLedKey = indLedKey;
    this.indLedLvlKey = indLedLvlKey;
    this.indLedLvlValue = indLedLvlValue;
    this.indLedValue = indLedValue;
    this.indSndKey = indSndKey;
    this.indSndLvlKey = indSndLvlKey;
    this.indSndLvlValue = indSndLvlValue;
    this.indSndValue = indSndValue;
    this.indVibroKey = indVibroKey;
    this.indVibroValue = indVibroValue;
    this.lblNewHw = lblNewHw;
    this.lblSerial = lblSerial;
    this.lblVers = lblVers;
    this.lblVersApk = lblVersApk;
    this.modeKey = modeKey;
    this.modeValue = modeValue;
    this.rangesKey = rangesKey;
    this.rangesValue = rangesValue;
    this.scanlogStateKey = scanlogStateKey;
    this.scanlogStateValue = scanlogStateValue;
    this.tableParamsLayout = tableParamsLayout;
    this.wifiDetKey = wifiDetKey;
    this.wifiDetValue = wifiDetValue;
  }

  /**
   * Returns exactly the view bind received, typed as FrameLayout so callers need no cast when they
   * use it as the layout's top view.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout_ attributes have no parent to be resolved
   * against and the root is attached nowhere; the caller must add it to a hierarchy itself.
   */
  @NonNull
  public static FragmentHelpConfigBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent is handed to the inflater only so the root's layout_ attributes are resolved
   * against it. Attaching is done afterwards with addView, because inflating with attach set to
   * true would return the parent instead of the layout's own root, and bind needs that root. When
   * attachToParent is true, parent must be non-null or addView throws NullPointerException.
   */
  @NonNull
  public static FragmentHelpConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_help_config, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attaching, so if a view is missing the exception comes after the root
    // has already been added to parent.
    return bind(root);
  }

  /**
   * Accepts any view tree whose root is a FrameLayout holding all the required ids, not only a
   * tree made by inflate. Example: if btnConnectSetting and btnFeedback are found but btnLogList
   * is not, the block is left with id equal to R.id.btnLogList, so the exception names that view
   * and none of the later ids are looked up.
   */
  @NonNull
  public static FragmentHelpConfigBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btnConnectSetting;
      // findChildViewById searches the views beneath rootView and returns the match typed as this
      // variable. A view with this id but a different class fails here with ClassCastException,
      // not at the null check below.
      MaterialButton btnConnectSetting = ViewBindings.findChildViewById(rootView, id);
      if (btnConnectSetting == null) {
        break missingId;
      }

      id = R.id.btnFeedback;
      MaterialButton btnFeedback = ViewBindings.findChildViewById(rootView, id);
      if (btnFeedback == null) {
        break missingId;
      }

      id = R.id.btnLogList;
      MaterialButton btnLogList = ViewBindings.findChildViewById(rootView, id);
      if (btnLogList == null) {
        break missingId;
      }

      id = R.id.btnPdfManual;
      MaterialButton btnPdfManual = ViewBindings.findChildViewById(rootView, id);
      if (btnPdfManual == null) {
        break missingId;
      }

      id = R.id.btnSoundTest;
      MaterialButton btnSoundTest = ViewBindings.findChildViewById(rootView, id);
      if (btnSoundTest == null) {
        break missingId;
      }

      id = R.id.btnUpdateApk;
      MaterialButton btnUpdateApk = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdateApk == null) {
        break missingId;
      }

      id = R.id.btnUpdateFirm;
      MaterialButton btnUpdateFirm = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdateFirm == null) {
        break missingId;
      }

      // Every lookup follows the same set-id, find, check pattern; the order only decides which id
      // is reported when several are missing, since all of them are required.
      id = R.id.btnWriteExtMem;
      MaterialButton btnWriteExtMem = ViewBindings.findChildViewById(rootView, id);
      if (btnWriteExtMem == null) {
        break missingId;
      }

      id = R.id.fineFreqKey;
      TextView fineFreqKey = ViewBindings.findChildViewById(rootView, id);
      if (fineFreqKey == null) {
        break missingId;
      }

      id = R.id.fineFreqValue;
      TextView fineFreqValue = ViewBindings.findChildViewById(rootView, id);
      if (fineFreqValue == null) {
        break missingId;
      }

      id = R.id.indLedKey;
      TextView indLedKey = ViewBindings.findChildViewById(rootView, id);
      if (indLedKey == null) {
        break missingId;
      }

      id = R.id.indLedLvlKey;
      TextView indLedLvlKey = ViewBindings.findChildViewById(rootView, id);
      if (indLedLvlKey == null) {
        break missingId;
      }

      id = R.id.indLedLvlValue;
      TextView indLedLvlValue = ViewBindings.findChildViewById(rootView, id);
      if (indLedLvlValue == null) {
        break missingId;
      }

      id = R.id.indLedValue;
      TextView indLedValue = ViewBindings.findChildViewById(rootView, id);
      if (indLedValue == null) {
        break missingId;
      }

      id = R.id.indSndKey;
      TextView indSndKey = ViewBindings.findChildViewById(rootView, id);
      if (indSndKey == null) {
        break missingId;
      }

      id = R.id.indSndLvlKey;
      TextView indSndLvlKey = ViewBindings.findChildViewById(rootView, id);
      if (indSndLvlKey == null) {
        break missingId;
      }

      id = R.id.indSndLvlValue;
      TextView indSndLvlValue = ViewBindings.findChildViewById(rootView, id);
      if (indSndLvlValue == null) {
        break missingId;
      }

      id = R.id.indSndValue;
      TextView indSndValue = ViewBindings.findChildViewById(rootView, id);
      if (indSndValue == null) {
        break missingId;
      }

      id = R.id.indVibroKey;
      TextView indVibroKey = ViewBindings.findChildViewById(rootView, id);
      if (indVibroKey == null) {
        break missingId;
      }

      id = R.id.indVibroValue;
      TextView indVibroValue = ViewBindings.findChildViewById(rootView, id);
      if (indVibroValue == null) {
        break missingId;
      }

      id = R.id.lblNewHw;
      TextView lblNewHw = ViewBindings.findChildViewById(rootView, id);
      if (lblNewHw == null) {
        break missingId;
      }

      id = R.id.lblSerial;
      TextView lblSerial = ViewBindings.findChildViewById(rootView, id);
      if (lblSerial == null) {
        break missingId;
      }

      id = R.id.lblVers;
      TextView lblVers = ViewBindings.findChildViewById(rootView, id);
      if (lblVers == null) {
        break missingId;
      }

      id = R.id.lblVersApk;
      TextView lblVersApk = ViewBindings.findChildViewById(rootView, id);
      if (lblVersApk == null) {
        break missingId;
      }

      id = R.id.modeKey;
      TextView modeKey = ViewBindings.findChildViewById(rootView, id);
      if (modeKey == null) {
        break missingId;
      }

      id = R.id.modeValue;
      TextView modeValue = ViewBindings.findChildViewById(rootView, id);
      if (modeValue == null) {
        break missingId;
      }

      id = R.id.rangesKey;
      TextView rangesKey = ViewBindings.findChildViewById(rootView, id);
      if (rangesKey == null) {
        break missingId;
      }

      id = R.id.rangesValue;
      TextView rangesValue = ViewBindings.findChildViewById(rootView, id);
      if (rangesValue == null) {
        break missingId;
      }

      id = R.id.scanlogStateKey;
      TextView scanlogStateKey = ViewBindings.findChildViewById(rootView, id);
      if (scanlogStateKey == null) {
        break missingId;
      }

      id = R.id.scanlogStateValue;
      TextView scanlogStateValue = ViewBindings.findChildViewById(rootView, id);
      if (scanlogStateValue == null) {
        break missingId;
      }

      // A missing or mistyped table fails the same way as the text and button views; nothing in
      // the binding treats it as optional.
      id = R.id.tableParamsLayout;
      TableLayout tableParamsLayout = ViewBindings.findChildViewById(rootView, id);
      if (tableParamsLayout == null) {
        break missingId;
      }

      id = R.id.wifiDetKey;
      TextView wifiDetKey = ViewBindings.findChildViewById(rootView, id);
      if (wifiDetKey == null) {
        break missingId;
      }

      id = R.id.wifiDetValue;
      TextView wifiDetValue = ViewBindings.findChildViewById(rootView, id);
      if (wifiDetValue == null) {
        break missingId;
      }

      // Reached only when all 33 lookups returned non-null. The cast assumes the layout's top view
      // is a FrameLayout and throws ClassCastException for any other root.
      return new FragmentHelpConfigBinding((FrameLayout) rootView, btnConnectSetting, btnFeedback,
          btnLogList, btnPdfManual, btnSoundTest, btnUpdateApk, btnUpdateFirm, btnWriteExtMem,
          fineFreqKey, fineFreqValue, indLedKey, indLedLvlKey, indLedLvlValue, indLedValue,
          indSndKey, indSndLvlKey, indSndLvlValue, indSndValue, indVibroKey, indVibroValue,
          lblNewHw, lblSerial, lblVers, lblVersApk, modeKey, modeValue, rangesKey, rangesValue,
          scanlogStateKey, scanlogStateValue, tableParamsLayout, wifiDetKey, wifiDetValue);
    }
    // getResourceName turns the numeric id into its full package:type/name form, so a missing
    // wifiDetValue, for example, is reported by a name ending in id/wifiDetValue instead of a bare
    // number.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, so a caller never receives a binding with some fields
    // unset.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
