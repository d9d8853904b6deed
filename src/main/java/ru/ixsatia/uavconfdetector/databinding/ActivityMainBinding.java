/*
 * Wraps the activity_main layout in one object. Its public final fields point at the layout's
 * buttons, switches, legends, pager and layout groups, so callers reach each view without doing
 * their own lookups. Either inflate overload inflates the layout and hands the root to bind. bind
 * looks up each required view beneath the root in a fixed order and throws, naming the first id it
 * cannot find. Only when every lookup succeeds does bind call the private constructor. After that
 * the object just holds the references, and nothing in it is reassigned.
 */
package ru.ixsatia.uavconfdetector.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.button.MaterialButton;

import ru.ixsatia.uavconfdetector.R;
import ru.ixsatia.uavconfdetector.views.LegendView;
import ru.ixsatia.uavconfdetector.views.PagerDotsIndicatorView;
import ru.ixsatia.uavconfdetector.views.SigTypeSwitchPanel;
import ru.ixsatia.uavconfdetector.views.UavSwitch;

/**
 * Each field is set once in the constructor and never reassigned. Every field is non-null, because
 * bind only constructs the object after each lookup has returned a view.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot. It is the same object as rootLayout, because bind
   * passes the root view for both.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ConstraintLayout bottomTools;

  @NonNull
  public final MaterialButton btnAiPrior;

  @NonNull
  public final MaterialButton btnCharge;

  @NonNull
  public final MaterialButton btnConfig;

  @NonNull
  public final MaterialButton btnConnect;

  @NonNull
  public final MaterialButton btnHelp;

  @NonNull
  public final LinearLayout btnLayout;

  @NonNull
  public final MaterialButton btnLock;

  @NonNull
  public final MaterialButton btnMask;

  @NonNull
  public final MaterialButton btnResetDefault;

  @NonNull
  public final MaterialButton btnScreenShare;

  @NonNull
  public final MaterialButton btnSens;

  @NonNull
  public final ConstraintLayout buttonLayout;

  @NonNull
  public final SigTypeSwitchPanel controlSwitchesLayout;

  /**
   * Typed as plain View, so bind accepts a view of any class with the drag_handle id.
   */
  @NonNull
  public final View dragHandle;

  @NonNull
  public final View dragPadding;

  @NonNull
  public final ConstraintLayout graphLayout;

  /**
   * Required like every other field: a layout without this container makes bind throw instead of
   * leaving the field null.
   */
  @NonNull
  public final FragmentContainerView helpContainerView;

  @NonNull
  public final LinearLayout indLayout;

  @NonNull
  public final LinearLayout ledLevel;

  @NonNull
  public final LegendView legDig;

  @NonNull
  public final LegendView legFPV;

  @NonNull
  public final LegendView legWiFi;

  @NonNull
  public final ConstraintLayout legendLayout;

  @NonNull
  public final ViewPager2 mainPlotsPager;

  @NonNull
  public final PagerDotsIndicatorView mainPlotsPagerIndicator;

  @NonNull
  public final LinearLayout plotsLayout;

  @NonNull
  public final LinearLayout rangesLinLayout;

  /**
   * Not found by id. bind fills it by casting the root view itself, so this field and getRoot
   * always refer to one object.
   */
  @NonNull
  public final CoordinatorLayout rootLayout;

  @NonNull
  public final UavSwitch swSound;

  @NonNull
  public final UavSwitch swUav;

  @NonNull
  public final UavSwitch swVibro;

  @NonNull
  public final UavSwitch swWiFi;

  @NonNull
  public final ConstraintLayout topButtonsLayout;

  /**
   * Only bind calls this, and only after all lookups have succeeded. It performs no checks of its
   * own and simply stores the references.
   */
  private ActivityMainBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ConstraintLayout bottomTools, @NonNull MaterialButton btnAiPrior,
      @NonNull MaterialButton btnCharge, @NonNull MaterialButton btnConfig,
      @NonNull MaterialButton btnConnect, @NonNull MaterialButton btnHelp,
      @NonNull LinearLayout btnLayout, @NonNull MaterialButton btnLock,
      @NonNull MaterialButton btnMask, @NonNull MaterialButton btnResetDefault,
      @NonNull MaterialButton btnScreenShare, @NonNull MaterialButton btnSens,
      @NonNull ConstraintLayout buttonLayout, @NonNull SigTypeSwitchPanel controlSwitchesLayout,
      @NonNull View dragHandle, @NonNull View dragPadding, @NonNull ConstraintLayout graphLayout,
      @NonNull FragmentContainerView helpContainerView, @NonNull LinearLayout indLayout,
      @NonNull LinearLayout ledLevel, @NonNull LegendView legDig, @NonNull LegendView legFPV,
      @NonNull LegendView legWiFi, @NonNull ConstraintLayout legendLayout,
      @NonNull ViewPager2 mainPlotsPager,
      @NonNull PagerDotsIndicatorView mainPlotsPagerIndicator, @NonNull LinearLayout plotsLayout,
      @NonNull LinearLayout rangesLinLayout, @NonNull CoordinatorLayout rootLayout,
      @NonNull UavSwitch swSound, @NonNull UavSwitch swUav, @NonNull UavSwitch swVibro,
      @NonNull UavSwitch swWiFi, @NonNull ConstraintLayout topButtonsLayout) {
    this.rootView = rootView;
    this.bottomTools = bottomTools;
    this.btnAiPrior = btnAiPrior;
    this.btnCharge = btnCharge;
    this.btnConfig = btnConfig;
    this.btnConnect = btnConnect;
    this.btnHelp = btnHelp;
    this.btnLayout = btnLayout;
    this.btnLock = btnLock;
    this.btnMask = btnMask;
    this.btnResetDefault = btnResetDefault;
    this.btnScreenShare = btnScreenShare;
    this.btnSens = btnSens;
    this.buttonLayout = buttonLayout;
    this.controlSwitchesLayout = controlSwitchesLayout;
    this.dragHandle = dragHandle;
    this.dragPadding = dragPadding;
    this.graphLayout = graphLayout;
    this.helpContainerView = helpContainerView;
    this.indLayout = indLayout;
    this.ledLevel = ledLevel;
    this.legDig = legDig;
    this.legFPV = legFPV;
    this.legWiFi = legWiFi;
    this.legendLayout = legendLayout;
    this.mainPlotsPager = mainPlotsPager;
    this.mainPlotsPagerIndicator = mainPlotsPagerIndicator;
    this.plotsLayout = plotsLayout;
    this.rangesLinLayout = rangesLinLayout;
    this.rootLayout = rootLayout;
    this.swSound = swSound;
    this.swUav = swUav;
    this.swVibro = swVibro;
    this.swWiFi = swWiFi;
    this.topButtonsLayout = topButtonsLayout;
  }

  /**
   * Part of the ViewBinding contract. It returns the view that bind was given, already cast to
   * CoordinatorLayout.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the root's layout attributes are not resolved
    // against any container.
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false. With attachToParent true, addView is
   * called on parent directly.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root. Attaching is
    // left to the lines below because inflating with attach set would return the parent instead,
    // and bind must receive this layout's own root.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so after a break it names exactly the view that was
    // missing.
    int id;
    // The labeled block gives every failed lookup a single exit to the exception below, and only a
    // full pass returns a binding. Lookups run in the listed order, so when several views are
    // missing only the first is reported. For example, with bottom_tools present but btnAiPrior
    // absent, the message names btnAiPrior.
    missingId: {
      id = R.id.bottom_tools;
      // findChildViewById searches the root's descendants, not the root itself, and returns null
      // when nothing matches. The variable's declared type decides the cast, so a view with this
      // id but another class fails with ClassCastException rather than yielding null.
      ConstraintLayout bottomTools = ViewBindings.findChildViewById(rootView, id);
      if (bottomTools == null) {
        break missingId;
      }

      id = R.id.btnAiPrior;
      MaterialButton btnAiPrior = ViewBindings.findChildViewById(rootView, id);
      if (btnAiPrior == null) {
        break missingId;
      }

      id = R.id.btnCharge;
      MaterialButton btnCharge = ViewBindings.findChildViewById(rootView, id);
      if (btnCharge == null) {
        break missingId;
      }

      id = R.id.btnConfig;
      MaterialButton btnConfig = ViewBindings.findChildViewById(rootView, id);
      if (btnConfig == null) {
        break missingId;
      }

      id = R.id.btnConnect;
      MaterialButton btnConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnConnect == null) {
        break missingId;
      }

      id = R.id.btnHelp;
      MaterialButton btnHelp = ViewBindings.findChildViewById(rootView, id);
      if (btnHelp == null) {
        break missingId;
      }

      id = R.id.btnLayout;
      LinearLayout btnLayout = ViewBindings.findChildViewById(rootView, id);
      if (btnLayout == null) {
        break missingId;
      }

      id = R.id.btnLock;
      MaterialButton btnLock = ViewBindings.findChildViewById(rootView, id);
      if (btnLock == null) {
        break missingId;
      }

      id = R.id.btnMask;
      MaterialButton btnMask = ViewBindings.findChildViewById(rootView, id);
      if (btnMask == null) {
        break missingId;
      }

      id = R.id.btnResetDefault;
      MaterialButton btnResetDefault = ViewBindings.findChildViewById(rootView, id);
      if (btnResetDefault == null) {
        break missingId;
      }

      id = R.id.btnScreenShare;
      MaterialButton btnScreenShare = ViewBindings.findChildViewById(rootView, id);
      if (btnScreenShare == null) {
        break missingId;
      }

      id = R.id.btnSens;
      MaterialButton btnSens = ViewBindings.findChildViewById(rootView, id);
      if (btnSens == null) {
        break missingId;
      }

      id = R.id.buttonLayout;
      ConstraintLayout buttonLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonLayout == null) {
        break missingId;
      }

      id = R.id.controlSwitchesLayout;
      SigTypeSwitchPanel controlSwitchesLayout = ViewBindings.findChildViewById(rootView, id);
      if (controlSwitchesLayout == null) {
        break missingId;
      }

      id = R.id.drag_handle;
      View dragHandle = ViewBindings.findChildViewById(rootView, id);
      if (dragHandle == null) {
        break missingId;
      }

      id = R.id.drag_padding;
      View dragPadding = ViewBindings.findChildViewById(rootView, id);
      if (dragPadding == null) {
        break missingId;
      }

      id = R.id.graphLayout;
      ConstraintLayout graphLayout = ViewBindings.findChildViewById(rootView, id);
      if (graphLayout == null) {
        break missingId;
      }

      id = R.id.helpContainerView;
      FragmentContainerView helpContainerView = ViewBindings.findChildViewById(rootView, id);
      if (helpContainerView == null) {
        break missingId;
      }

      id = R.id.indLayout;
      LinearLayout indLayout = ViewBindings.findChildViewById(rootView, id);
      if (indLayout == null) {
        break missingId;
      }

      id = R.id.ledLevel;
      LinearLayout ledLevel = ViewBindings.findChildViewById(rootView, id);
      if (ledLevel == null) {
        break missingId;
      }

      id = R.id.legDig;
      LegendView legDig = ViewBindings.findChildViewById(rootView, id);
      if (legDig == null) {
        break missingId;
      }

      id = R.id.legFPV;
      LegendView legFPV = ViewBindings.findChildViewById(rootView, id);
      if (legFPV == null) {
        break missingId;
      }

      id = R.id.legWiFi;
      LegendView legWiFi = ViewBindings.findChildViewById(rootView, id);
      if (legWiFi == null) {
        break missingId;
      }

      id = R.id.legendLayout;
      ConstraintLayout legendLayout = ViewBindings.findChildViewById(rootView, id);
      if (legendLayout == null) {
        break missingId;
      }

      id = R.id.mainPlotsPager;
      ViewPager2 mainPlotsPager = ViewBindings.findChildViewById(rootView, id);
      if (mainPlotsPager == null) {
        break missingId;
      }

      id = R.id.mainPlotsPagerIndicator;
      PagerDotsIndicatorView mainPlotsPagerIndicator = ViewBindings.findChildViewById(rootView, id);
      if (mainPlotsPagerIndicator == null) {
        break missingId;
      }

      id = R.id.plotsLayout;
      LinearLayout plotsLayout = ViewBindings.findChildViewById(rootView, id);
      if (plotsLayout == null) {
        break missingId;
      }

      id = R.id.rangesLinLayout;
      LinearLayout rangesLinLayout = ViewBindings.findChildViewById(rootView, id);
      if (rangesLinLayout == null) {
        break missingId;
      }

      // The root is taken directly instead of looked up, since the child search never checks the
      // root itself. The cast throws ClassCastException if the layout's root is not a
      // CoordinatorLayout. id is not updated here because no break can follow.
      CoordinatorLayout rootLayout = (CoordinatorLayout) rootView;

      id = R.id.swSound;
      UavSwitch swSound = ViewBindings.findChildViewById(rootView, id);
      if (swSound == null) {
        break missingId;
      }

      id = R.id.swUav;
      UavSwitch swUav = ViewBindings.findChildViewById(rootView, id);
      if (swUav == null) {
        break missingId;
      }

      id = R.id.swVibro;
      UavSwitch swVibro = ViewBindings.findChildViewById(rootView, id);
      if (swVibro == null) {
        break missingId;
      }

      id = R.id.swWiFi;
      UavSwitch swWiFi = ViewBindings.findChildViewById(rootView, id);
      if (swWiFi == null) {
        break missingId;
      }

      // Last lookup. Getting past it means every required view was found.
      id = R.id.topButtonsLayout;
      ConstraintLayout topButtonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (topButtonsLayout == null) {
        break missingId;
      }

      // The root is cast once more for the private rootView field, so the same object is passed in
      // two argument positions.
      return new ActivityMainBinding((CoordinatorLayout) rootView, bottomTools, btnAiPrior,
          btnCharge, btnConfig, btnConnect, btnHelp, btnLayout, btnLock, btnMask, btnResetDefault,
          btnScreenShare, btnSens, buttonLayout, controlSwitchesLayout, dragHandle, dragPadding,
          graphLayout, helpContainerView, indLayout, ledLevel, legDig, legFPV, legWiFi,
          legendLayout, mainPlotsPager, mainPlotsPagerIndicator, plotsLayout, rangesLinLayout,
          rootLayout, swSound, swUav, swVibro, swWiFi, topButtonsLayout);
    }
    // Uses the package:type/entry form, for example "ru.ixsatia.uavconfdetector:id/btnLock".
    String missingId = rootView.getResources().getResourceName(id);
    // A layout lacking any required view therefore fails here, at bind time, rather than later
    // when a field would be used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
