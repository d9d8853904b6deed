/*
 * Holds typed references to the views of the fragment_feedback layout, so callers can reach each
 * view without looking it up again. Both inflate overloads build the view tree and pass its root
 * to bind. bind looks up each of the 27 child views by resource ID and stops at the first one that
 * is absent. Only when every lookup succeeds does bind call the private constructor, so every
 * public field is non-null on any instance that exists. The root is kept as a FrameLayout and
 * returned by getRoot, and no field changes after construction.
 */
package ru.ixsatia.uavconfdetector.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.ixsatia.uavconfdetector.R;
import ru.ixsatia.uavconfdetector.views.AudioVisualizerView;

/**
 * Implements ViewBinding so generic code can get the root through getRoot; all state is final and
 * set once in the constructor.
 */
public final class FragmentFeedbackBinding implements ViewBinding {
    /**
     * Root of the bound tree, kept private and exposed only through getRoot. bind casts the view
     * it receives to FrameLayout, so a root of any other type fails with ClassCastException before
     * this field is ever set.
     */
    @NonNull
    private final FrameLayout rootView;

    /**
     * Each public field below is assigned once by the constructor, from a lookup in bind that was
     * already checked against null, so callers can use it without null checks. The declared type
     * must match the view class in the layout, or the typed lookup in bind fails.
     */
    @NonNull
    public final MaterialButton btnVoiceDelete;

    @NonNull
    public final MaterialButton btnVoicePlayPause;

    @NonNull
    public final MaterialButton btnVoiceRecord;

    @NonNull
    public final TextView emptyTextView;

    @NonNull
    public final MaterialButton feedbackBtnSend;

    @NonNull
    public final ProgressBar recorderProgressBar;

    @NonNull
    public final TextView recorderProgressCounter;

    @NonNull
    public final LinearLayout recycleViewLayout;

    @NonNull
    public final TextInputEditText reportMessage;

    @NonNull
    public final TextInputLayout reportMessageLayout;

    /**
     * The stage and total groups each pair a ProgressBar with two TextViews. Nothing in this class
     * ties their values together, so callers set each view on its own.
     */
    @NonNull
    public final ProgressBar stageCollectPb;

    @NonNull
    public final TextView stageProgressPercent;

    @NonNull
    public final TextView stageProgressTitle;

    @NonNull
    public final ProgressBar totalCollectPb;

    @NonNull
    public final TextView totalProgressPercent;

    @NonNull
    public final TextView totalProgressTitle;

    @NonNull
    public final TextView tvVoiceCurrentTime;

    @NonNull
    public final TextView tvVoiceDuration;

    @NonNull
    public final RecyclerView voiceFileRecycleView;

    @NonNull
    public final CardView voiceInformerCard;

    @NonNull
    public final TextView voiceMessageInformerHint;

    @NonNull
    public final ConstraintLayout voiceMessageInformerLayout;

    @NonNull
    public final RelativeLayout voiceMessageLayout;

    /**
     * This is the only field whose type comes from the app's own views package. The layout must
     * declare this class or a subclass at this ID for the typed lookup in bind to succeed.
     */
    @NonNull
    public final AudioVisualizerView voiceMessageVisualizer;

    @NonNull
    public final ProgressBar voiceProgressBar;

    @NonNull
    public final CardView voiceRecorderCard;

    @NonNull
    public final SeekBar voiceSeekBar;

    /**
     * Private, so instances come only from bind, which guarantees every argument is non-null.
     * Argument order must match the call in bind. Many parameters share a type (nine TextViews,
     * four MaterialButtons, four ProgressBars), so swapping two of them would still compile but
     * would bind a field to the wrong view.
     */
    private FragmentFeedbackBinding(@NonNull FrameLayout rootView, @NonNull MaterialButton btnVoiceDelete,
            @NonNull MaterialButton btnVoicePlayPause, @NonNull MaterialButton btnVoiceRecord,
            @NonNull TextView emptyTextView, @NonNull MaterialButton feedbackBtnSend,
            @NonNull ProgressBar recorderProgressBar, @NonNull TextView recorderProgressCounter,
            @NonNull LinearLayout recycleViewLayout, @NonNull TextInputEditText reportMessage,
            @NonNull TextInputLayout reportMessageLayout, @NonNull ProgressBar stageCollectPb,
            @NonNull TextView stageProgressPercent, @NonNull TextView stageProgressTitle,
            @NonNull ProgressBar totalCollectPb, @NonNull TextView totalProgressPercent,
            @NonNull TextView totalProgressTitle, @NonNull TextView tvVoiceCurrentTime,
            @NonNull TextView tvVoiceDuration, @NonNull RecyclerView voiceFileRecycleView,
            @NonNull CardView voiceInformerCard, @NonNull TextView voiceMessageInformerHint,
            @NonNull ConstraintLayout voiceMessageInformerLayout, @NonNull RelativeLayout voiceMessageLayout,
            @NonNull AudioVisualizerView voiceMessageVisualizer, @NonNull ProgressBar voiceProgressBar,
            @NonNull CardView voiceRecorderCard, @NonNull SeekBar voiceSeekBar) {
        // Plain copies with no checks of their own; the non-null guarantee comes entirely from
        // bind.
        this.rootView = rootView;
        this.btnVoiceDelete = btnVoiceDelete;
        this.btnVoicePlayPause = btnVoicePlayPause;
        this.btnVoiceRecord = btnVoiceRecord;
        this.emptyTextView = emptyTextView;
        this.feedbackBtnSend = feedbackBtnSend;
        this.recorderProgressBar = recorderProgressBar;
        this.recorderProgressCounter = recorderProgressCounter;
        this.recycleViewLayout = recycleViewLayout;
        this.reportMessage = reportMessage;
        this.reportMessageLayout = reportMessageLayout;
        this.stageCollectPb = stageCollectPb;
        this.stageProgressPercent = stageProgressPercent;
        this.stageProgressTitle = stageProgressTitle;
        this.totalCollectPb = totalCollectPb;
        this.totalProgressPercent = totalProgressPercent;
        this.totalProgressTitle = totalProgressTitle;
        this.tvVoiceCurrentTime = tvVoiceCurrentTime;
        this.tvVoiceDuration = tvVoiceDuration;
        this.voiceFileRecycleView = voiceFileRecycleView;
        this.voiceInformerCard = voiceInformerCard;
        this.voiceMessageInformerHint = voiceMessageInformerHint;
        this.voiceMessageInformerLayout = voiceMessageInformerLayout;
        this.voiceMessageLayout = voiceMessageLayout;
        this.voiceMessageVisualizer = voiceMessageVisualizer;
        this.voiceProgressBar = voiceProgressBar;
        this.voiceRecorderCard = voiceRecorderCard;
        this.voiceSeekBar = voiceSeekBar;
    }

    /**
     * Returns the same FrameLayout on every call: the top of the tree that bind searched.
     */
    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Shorthand for the three-argument overload with no parent and no attachment. The root
     * therefore gets no layout parameters from a parent, and the caller must add it to a container
     * itself.
     */
    @NonNull
    public static FragmentFeedbackBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentFeedbackBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Always passes false for attachment, so the inflater uses parent only to build layout
        // parameters for the root. Attaching is done separately below because inflate with
        // attachment returns the parent rather than the layout root, and bind needs the layout
        // root.
        View root = inflater.inflate(R.layout.fragment_feedback, parent, false);
        // parent must be non-null whenever attachToParent is true; with a null parent the addView
        // call throws NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        // Binding runs after attachment, so if a view is missing, the exception is thrown while
        // the root is already added to the parent.
        return bind(root);
    }

    /**
     * Works on any already-inflated view, not only one produced by inflate; it neither inflates
     * nor attaches anything.
     */
    @NonNull
    public static FragmentFeedbackBinding bind(@NonNull View rootView) {
        // Declared outside the labeled block so that its last value survives a break and
        // identifies the view that was not found.
        int id;
        // The labeled block gives failure a single exit: every break jumps to the error code after
        // the block, while success leaves through the return inside it. Lookups run in field
        // declaration order, so only the first absent ID is reported. For example, if both
        // voiceInformerCard and voiceSeekBar were missing, the message would name
        // voiceInformerCard.
        missingId: {
            // Setting id before each lookup lets the shared error path report the right name. A
            // lookup added without this assignment would be reported under the previous ID.
            id = R.id.btnVoiceDelete;
            // The result is cast to the local's type on assignment, so a view with this ID but an
            // unrelated class throws ClassCastException here instead of reaching the null check.
            MaterialButton btnVoiceDelete = ViewBindings.findChildViewById(rootView, id);
            if (btnVoiceDelete == null) {
                break missingId;
            }

            id = R.id.btnVoicePlayPause;
            MaterialButton btnVoicePlayPause = ViewBindings.findChildViewById(rootView, id);
            if (btnVoicePlayPause == null) {
                break missingId;
            }

            id = R.id.btnVoiceRecord;
            MaterialButton btnVoiceRecord = ViewBindings.findChildViewById(rootView, id);
            if (btnVoiceRecord == null) {
                break missingId;
            }

            id = R.id.emptyTextView;
            TextView emptyTextView = ViewBindings.findChildViewById(rootView, id);
            if (emptyTextView == null) {
                break missingId;
            }

            id = R.id.feedbackBtnSend;
            MaterialButton feedbackBtnSend = ViewBindings.findChildViewById(rootView, id);
            if (feedbackBtnSend == null) {
                break missingId;
            }

            id = R.id.recorderProgressBar;
            ProgressBar recorderProgressBar = ViewBindings.findChildViewById(rootView, id);
            if (recorderProgressBar == null) {
                break missingId;
            }

            id = R.id.recorderProgressCounter;
            TextView recorderProgressCounter = ViewBindings.findChildViewById(rootView, id);
            if (recorderProgressCounter == null) {
                break missingId;
            }

            // Checked like every other lookup, even though this is only a container; its absence
            // aborts the whole binding.
            id = R.id.recycleViewLayout;
            LinearLayout recycleViewLayout = ViewBindings.findChildViewById(rootView, id);
            if (recycleViewLayout == null) {
                break missingId;
            }

            id = R.id.reportMessage;
            TextInputEditText reportMessage = ViewBindings.findChildViewById(rootView, id);
            if (reportMessage == null) {
                break missingId;
            }

            id = R.id.reportMessageLayout;
            TextInputLayout reportMessageLayout = ViewBindings.findChildViewById(rootView, id);
            if (reportMessageLayout == null) {
                break missingId;
            }

            id = R.id.stageCollectPb;
            ProgressBar stageCollectPb = ViewBindings.findChildViewById(rootView, id);
            if (stageCollectPb == null) {
                break missingId;
            }

            id = R.id.stageProgressPercent;
            TextView stageProgressPercent = ViewBindings.findChildViewById(rootView, id);
            if (stageProgressPercent == null) {
                break missingId;
            }

            id = R.id.stageProgressTitle;
            TextView stageProgressTitle = ViewBindings.findChildViewById(rootView, id);
            if (stageProgressTitle == null) {
                break missingId;
            }

            id = R.id.totalCollectPb;
            ProgressBar totalCollectPb = ViewBindings.findChildViewById(rootView, id);
            if (totalCollectPb == null) {
                break missingId;
            }

            id = R.id.totalProgressPercent;
            TextView totalProgressPercent = ViewBindings.findChildViewById(rootView, id);
            if (totalProgressPercent == null) {
                break missingId;
            }

            id = R.id.totalProgressTitle;
            TextView totalProgressTitle = ViewBindings.findChildViewById(rootView, id);
            if (totalProgressTitle == null) {
                break missingId;
            }

            id = R.id.tvVoiceCurrentTime;
            TextView tvVoiceCurrentTime = ViewBindings.findChildViewById(rootView, id);
            if (tvVoiceCurrentTime == null) {
                break missingId;
            }

            id = R.id.tvVoiceDuration;
            TextView tvVoiceDuration = ViewBindings.findChildViewById(rootView, id);
            if (tvVoiceDuration == null) {
                break missingId;
            }

            // Only the RecyclerView itself is bound here; setting its adapter and layout manager
            // is left to the caller.
            id = R.id.voiceFileRecycleView;
            RecyclerView voiceFileRecycleView = ViewBindings.findChildViewById(rootView, id);
            if (voiceFileRecycleView == null) {
                break missingId;
            }

            id = R.id.voiceInformerCard;
            CardView voiceInformerCard = ViewBindings.findChildViewById(rootView, id);
            if (voiceInformerCard == null) {
                break missingId;
            }

            id = R.id.voiceMessageInformerHint;
            TextView voiceMessageInformerHint = ViewBindings.findChildViewById(rootView, id);
            if (voiceMessageInformerHint == null) {
                break missingId;
            }

            id = R.id.voiceMessageInformerLayout;
            ConstraintLayout voiceMessageInformerLayout = ViewBindings.findChildViewById(rootView, id);
            if (voiceMessageInformerLayout == null) {
                break missingId;
            }

            id = R.id.voiceMessageLayout;
            RelativeLayout voiceMessageLayout = ViewBindings.findChildViewById(rootView, id);
            if (voiceMessageLayout == null) {
                break missingId;
            }

            // The custom view must already have been constructed during inflation, so errors from
            // its own constructor surface in inflate, not at this lookup.
            id = R.id.voiceMessageVisualizer;
            AudioVisualizerView voiceMessageVisualizer = ViewBindings.findChildViewById(rootView, id);
            if (voiceMessageVisualizer == null) {
                break missingId;
            }

            id = R.id.voiceProgressBar;
            ProgressBar voiceProgressBar = ViewBindings.findChildViewById(rootView, id);
            if (voiceProgressBar == null) {
                break missingId;
            }

            id = R.id.voiceRecorderCard;
            CardView voiceRecorderCard = ViewBindings.findChildViewById(rootView, id);
            if (voiceRecorderCard == null) {
                break missingId;
            }

            // The last lookup. Once it passes, all 27 locals are non-null and the return below
            // runs.
            id = R.id.voiceSeekBar;
            SeekBar voiceSeekBar = ViewBindings.findChildViewById(rootView, id);
            if (voiceSeekBar == null) {
                break missingId;
            }

            // rootView has not been cast until this point, so a root that is not a FrameLayout
            // passes every lookup and fails only here, with ClassCastException.
            return new FragmentFeedbackBinding((FrameLayout) rootView, btnVoiceDelete, btnVoicePlayPause,
                    btnVoiceRecord, emptyTextView, feedbackBtnSend, recorderProgressBar, recorderProgressCounter,
                    recycleViewLayout, reportMessage, reportMessageLayout, stageCollectPb, stageProgressPercent,
                    stageProgressTitle, totalCollectPb, totalProgressPercent, totalProgressTitle, tvVoiceCurrentTime,
                    tvVoiceDuration, voiceFileRecycleView, voiceInformerCard, voiceMessageInformerHint,
                    voiceMessageInformerLayout, voiceMessageLayout, voiceMessageVisualizer, voiceProgressBar,
                    voiceRecorderCard, voiceSeekBar);
        }
        // Reached only through a break. getResourceName turns the numeric ID held in id into a
        // full name of the form package:id/entry.
        String missingId = rootView.getResources().getResourceName(id);
        // No binding is created on this path. For example, a missing voiceSeekBar gives the
        // message "Missing required view with ID: ru.ixsatia.uavconfdetector:id/voiceSeekBar".
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
