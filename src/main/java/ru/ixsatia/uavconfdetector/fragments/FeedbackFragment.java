/*
 * Drives a feedback screen that collects a diagnostic report from the connected detector, takes a
 * typed message and an optional voice note, and hands the files to a share intent aimed at
 * Telegram. On view creation a background thread fetches a statistics manifest and the detector
 * config, builds an AsyncReportCollectExecutor and posts it through collectorReady. The observer
 * on collectorReady binds the executor's LiveData progress, completion and error streams to the
 * progress views and then starts the tasks. The tasks run one after another on a thread pool while
 * a separate writer thread drains their results into a zip file. Voice playback is a small state
 * machine held in playerState, whose transitions are applied on the UI thread by
 * changePlayerState. Sending needs a non-blank message and a collection that finished without
 * being cancelled.
 */
package ru.ixsatia.uavconfdetector.fragments;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.SocketTimeoutException;
import java.security.DigestException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.thisptr.jackson.jq.BuiltinFunctionLoader;
import net.thisptr.jackson.jq.JsonQuery;
import net.thisptr.jackson.jq.Scope;
import net.thisptr.jackson.jq.Version;
import net.thisptr.jackson.jq.Versions;
import net.thisptr.jackson.jq.exception.JsonQueryException;
import net.thisptr.jackson.jq.module.loaders.BuiltinModuleLoader;

import ru.ixsatia.uavconfdetector.BtInterface;
import ru.ixsatia.uavconfdetector.FirmwareDownloader;
import ru.ixsatia.uavconfdetector.MainActivity;
import ru.ixsatia.uavconfdetector.R;
import ru.ixsatia.uavconfdetector.SerialInterface;
import ru.ixsatia.uavconfdetector.utils.AudioRecordWrapper;
import ru.ixsatia.uavconfdetector.utils.Base64Decoder;
import ru.ixsatia.uavconfdetector.utils.ChunkAccumulator;
import ru.ixsatia.uavconfdetector.utils.CooleyTukey2FFT;
import ru.ixsatia.uavconfdetector.utils.DetStatisticsRequestReaders;
import ru.ixsatia.uavconfdetector.utils.ScanResultLogger;
import ru.ixsatia.uavconfdetector.views.AudioVisualizerView;
import ru.ixsatia.uavconfdetpojo.DetMode;
import ru.ixsatia.uavconfdetpojo.DetStatisticsRequest;
import ru.ixsatia.uavconfdetpojo.FreqScanResult;
import ru.ixsatia.uavconfdetpojo.msg.AiDataMsg;
import ru.ixsatia.uavconfdetpojo.msg.ConfigMsg;
import ru.ixsatia.uavconfdetpojo.msg.FailMsg;
import ru.ixsatia.uavconfdetpojo.msg.Msg;
import ru.ixsatia.uavconfdetpojo.msg.MsgType;
import ru.ixsatia.uavconfdetpojo.msg.OkMsg;
import ru.ixsatia.uavconfdetpojo.msg.Proto;
import ru.ixsatia.uavconfdetpojo.msg.ScanMsg;
import ru.ixsatia.uavconfdetpojo.msg.ScanResultMsg;
import ru.ixsatia.uavconfdetpojo.msg.SdrDataMsg;
import ru.ixsatia.uavconfdetpojo.msg.SdrModeMsg;
import ru.ixsatia.uavenc.DetectorEncryptor;

@SuppressWarnings({"java:S1854"})
public class FeedbackFragment extends Fragment {

    // Log tag used by the fragment and most nested classes; AsyncReportCollectExecutor declares
    // its own TAG that hides this one inside it.
    private static final String TAG = "UAV24.Feedback";

    // One helper per fragment; its send and view intents are fields, and each share overwrites the
    // stream extra and type before launching.
    private final TelegramShareHelper shareHelper = new TelegramShareHelper();
    private static final String MANIFEST_KEY = "report_manifest";
    // Key that readTelegramBotUrl passes to FirmwareDownloader.getOnlineUrl; the share flow only
    // opens its confirmation dialog when that lookup returns a non-null value.
    private static final String REPORT_BOT_KEY = "report_bot";
    private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd_H-mm-ss", Locale.US);
    private static final int PERMISSION_REQUEST_CODE = (int) System.currentTimeMillis();

    // View references are bound once in initViews and used from UI-thread callbacks; they are null
    // until onCreateView has run.
    private TextInputEditText reportMessage;
    private TextInputLayout reportMessageLayout;
    private Button sendButton;

    private Button voiceButton;

    private TextView emptyTextView;
    private TextView voiceMessageInformerHintTextView;

    private RelativeLayout voiceMessageLayout;
    private ConstraintLayout voiceMessageInformerLayout;

    // Receives FFT bar amplitudes while recording and a zeroed array when recording information is
    // hidden.
    private AudioVisualizerView audioVisualizerView;
    // Set by startAudioRecording and cleared by stopAudioRecording, so a null value means no
    // recording is running.
    private AudioRecordWrapper recorder;
    // Kept after recording stops so getAudioRecord can still return the file for playback and
    // sharing; replaced when the next recording starts.
    private AudioRecordWrapper.AudioFileWriter audioWriter;
    // Created only inside the player's onReady callback, so it is null until the first recording
    // has been prepared for playback.
    private VoiceMessageViewHolder voiceMessageViewHolder;
    private AudioPlayer audioPlayer;
    private AudioPermissionHelper audioPermissionHelper;

    private ProgressBar totalProgressBar;
    private ProgressBar stageProgressBar;
    private ProgressBar recorderProgressBar;
    private TextView recorderProgressCounter;
    private TextView totalProgressBarTitle;
    private TextView stageProgressBarTitle;
    private TextView totalProgressPercent;
    private TextView stageProgressPercent;
    // Runs the manifest and config reads; cancelCollect interrupts it when the user leaves before
    // the collector is ready.
    private Thread prepareCollectorThread;
    // Every operation returns the next state, which the caller passes to changePlayerState;
    // returning the same instance means the action has no effect in that state.
    private interface VoicePlayerAction {
        VoicePlayerState play();

        VoicePlayerState stop();

        VoicePlayerState close();

        VoicePlayerState pause();

        VoicePlayerState seekTo(int pos);
    }

    /**
     * Длительности ожидания сообщений (мс) на этапах сбора.
     */
    private static SeriesHelper scanDuration = new SeriesHelper();
    // Static, so the samples outlive a single fragment; startCollector clears all three series
    // before each run and the report-ready observer logs their averages in milliseconds.
    private static SeriesHelper aiDuration = new SeriesHelper();
    private static SeriesHelper sdrDuration = new SeriesHelper();
    // Assigned on the prepare thread and read on the UI thread; destroyCollector resets it to null
    // before a new collector is built.
    private AsyncReportCollectExecutor reportCollectExecutor;
    private DetStatisticsRequest statReq;

    /**
     * Состояние проигрывателя голосового сообщения, хранится в {@link #playerState}
     */
    private abstract class VoicePlayerState implements VoicePlayerAction {
        /**
         * Used only to label log lines in changePlayerState.
         */
        protected final VoicePlayerStateType type;

        public VoicePlayerState(VoicePlayerStateType type) {
            this.type = type;
        }

        public VoicePlayerStateType getType() {
            return type;
        }

        /**
         * audioPlayer.play toggles between start and pause; an IOException is logged and shown as
         * a toast, and the false result keeps the caller in its current state.
         */
        protected final boolean startPlay() {
            try {
                audioPlayer.play();
                return true;
            } catch (IOException e) {
                Log.e(TAG, "Audio Player - Play/Pause error", e);
                MainActivity.toast(getString(R.string.error_play_voice));
                return false;
            }
        }

        /**
         * Stops the player, then deletes the recorded file, so the returned Closed state hides a
         * player that no longer has a source.
         */
        protected final VoicePlayerState genericClose() {
            genericStop();
            getAudioRecord().ifPresent(File::delete);
            return new VoiceClosedState();
        }

        /**
         * Stays in the current state when playback could not start, so the view does not show a
         * pause icon for silent audio.
         */
        protected final VoicePlayerState genericPlay() {
            if (startPlay()) {
                return new VoicePlayingState();
            }

            return this;
        }

        /**
         * Shared by Playing and Paused; Stopped inherits the no-op stop because its player is
         * already stopped.
         */
        protected final VoicePlayerState genericStop() {
            audioPlayer.stop();
            return new VoiceStoppedState();
        }

        /**
         * Default transitions all return this; each subclass overrides only the actions valid for
         * it, so for example stop in the Closed state keeps Closed.
         */
        @Override
        public VoicePlayerState play() {
            return this;
        }

        @Override
        public VoicePlayerState stop() {
            return this;
        }

        @Override
        public VoicePlayerState close() {
            return this;
        }

        @Override
        public VoicePlayerState pause() {
            return this;
        }

        @Override
        public VoicePlayerState seekTo(int pos) {
            return this;
        }

        /**
         * Called by changePlayerState on the UI thread before the new state is stored; an
         * exception here makes changePlayerState keep or restore an earlier state.
         */
        public abstract void prepareStateView() throws Exception;
    }

    // Labels each state in log lines; behaviour is carried by the state classes, not by this
    // value.
    private enum VoicePlayerStateType {
        START,
        PLAYING,
        STOPPED,
        CLOSED,
        OPENED,
        PAUSED
    }

    // Entered when a recording stops; its view step builds the player, and play starts playback
    // from here.
    private class VoiceOpenedState extends VoicePlayerState {
        public VoiceOpenedState() {
            super(VoicePlayerStateType.OPENED);
        }

        @Override
        public VoicePlayerState play() {
            return genericPlay();
        }

        @Override
        public VoicePlayerState close() {
            // Deletes the recording without calling the player, unlike genericClose in Playing and
            // Paused.
            getAudioRecord().ifPresent(File::delete);
            return new VoiceClosedState();
        }

        @Override
        public void prepareStateView() throws IOException {
            // With no audio writer yet, the thrown FileNotFoundException makes changePlayerState
            // fall back to the previous state.
            File audioRecord = getAudioRecord().orElseThrow(() -> new FileNotFoundException("Not found file on stop audio recording"));
            hideRecordingInformation();
            showVoiceMessagePlayerView(audioRecord);
        }
    }

    // Terminal state for the voice note: no action leaves it, and the next recording starts from
    // here.
    private class VoiceClosedState extends VoicePlayerState {
        public VoiceClosedState() {
            super(VoicePlayerStateType.CLOSED);
        }

        @Override
        public void prepareStateView() {
            hideVoiceMessagePlayerView();
        }
    }

    // Reached from Opened, Paused or Stopped through genericPlay once the player has started.
    private class VoicePlayingState extends VoicePlayerState {

        public VoicePlayingState() {
            super(VoicePlayerStateType.PLAYING);
        }

        @Override
        public VoicePlayerState play() {
            // The single play/pause button calls play in every state, so in Playing it acts as
            // pause.
            return pause();
        }

        @Override
        public VoicePlayerState seekTo(int pos) {
            audioPlayer.seekTo(pos);
            return this;
        }

        @Override
        public void prepareStateView() {
            // Runs on the UI thread; the seek bar is enabled here the first time playback starts.
            voiceMessageViewHolder.setPlayButtonState(true);
            if (!voiceMessageViewHolder.voiceSeekBar.isEnabled()) {
                voiceMessageViewHolder.voiceSeekBar.setEnabled(true);
            }
        }

        @Override
        public VoicePlayerState close() {
            return genericClose();
        }

        @Override
        public VoicePlayerState stop() {
            return genericStop();
        }

        @Override
        public VoicePlayerState pause() {
            // Keeps the position the player holds, so a later play from Paused resumes there.
            audioPlayer.pause();
            return new VoicePausedState();
        }
    }

    private class VoicePausedState extends VoicePlayerState {
        public VoicePausedState() {
            super(VoicePlayerStateType.PAUSED);
        }

        @Override
        public VoicePlayerState play() {
            return genericPlay();
        }

        @Override
        public VoicePlayerState stop() {
            return genericStop();
        }

        @Override
        public VoicePlayerState close() {
            return genericClose();
        }

        /**
         * Seeking while paused stays paused; the next play resumes from the new position.
         */
        @Override
        public VoicePlayerState seekTo(int pos) {
            audioPlayer.seekTo(pos);
            return this;
        }

        @Override
        public void prepareStateView() {
            voiceMessageViewHolder.setPlayButtonState(false);
        }
    }

    // Entered from genericStop and from the player's stop listener when playback completes.
    private class VoiceStoppedState extends VoicePlayerState {

        public VoiceStoppedState() {
            super(VoicePlayerStateType.STOPPED);
        }

        @Override
        public void prepareStateView() {
            voiceMessageViewHolder.setPlayButtonState(false);
        }

        @Override
        public VoicePlayerState play() {
            return genericPlay();
        }

        @Override
        public VoicePlayerState seekTo(int pos) {
            // Seeking from Stopped moves to Paused, whose play and further seeks are accepted.
            audioPlayer.seekTo(pos);
            return new VoicePausedState();
        }

        @Override
        public VoicePlayerState close() {
            // Stopped needs no stop call before deleting the recording, so close here skips
            // genericClose.
            getAudioRecord().ifPresent(File::delete);
            return new VoiceClosedState();
        }
    }

    // Binds the voice player controls found in the fragment's root view and forwards clicks and
    // seek gestures to callbacks along with the current AudioInfo.
    private static class VoiceMessageViewHolder {
        private final View view;
        private MaterialButton playPauseButton;
        private Button deleteButton;
        private TextView currentTimeTextView;
        private TextView durationTextView;
        private SeekBar voiceSeekBar;
        private AudioInfo audioInfo;
        private Consumer<AudioInfo> onPlayPauseClick;
        private Consumer<AudioInfo> onDeleteClick;
        private BiConsumer<AudioInfo, Integer> onSeekChanged;
        private Consumer<AudioInfo> onStartSeekChange;

        /**
         * init must run before initListeners because the listeners attach to the views it looks
         * up; obtain then fills them from audioInfo.
         */
        public VoiceMessageViewHolder(View view, AudioInfo audioInfo) {
            Objects.requireNonNull(view, "view must be not null");
            Objects.requireNonNull(audioInfo, "audioInfo must be not null");
            this.view = view;
            init(view);
            initListeners();
            obtain(audioInfo);
        }

        private void init(View view) {
            playPauseButton = view.findViewById(R.id.btnVoicePlayPause);
            deleteButton = view.findViewById(R.id.btnVoiceDelete);
            currentTimeTextView = view.findViewById(R.id.tvVoiceCurrentTime);
            durationTextView = view.findViewById(R.id.tvVoiceDuration);
            voiceSeekBar = view.findViewById(R.id.voiceSeekBar);
        }

        /**
         * Each listener checks its callback for null because the setters are called after the
         * constructor has attached the listeners.
         */
        private void initListeners() {
            playPauseButton.setOnClickListener(v -> {
                if (onPlayPauseClick != null) {
                    onPlayPauseClick.accept(audioInfo);
                }
            });

            deleteButton.setOnClickListener(v -> {
                if (onDeleteClick != null) {
                    onDeleteClick.accept(audioInfo);
                }
            });

            voiceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Seek progress is in milliseconds, since the bar's max is the player
                    // duration, so it is divided by 1000 for formatTime; 75000 becomes 75 and
                    // shows as 01:15.
                    MainActivity.get().runOnUiThread(() -> currentTimeTextView.setText(AudioInfo.formatTime(progress / 1000)));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // The fragment wires this to pause, so periodic position updates do not pull
                    // the thumb back during a drag.
                    if (onStartSeekChange != null) {
                        onStartSeekChange.accept(audioInfo);
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Passes the final thumb position in milliseconds, which the fragment hands to
                    // the current state's seekTo.
                    if (onSeekChanged != null) {
                        onSeekChanged.accept(audioInfo, seekBar.getProgress());
                    }
                }
            });
        }

        /**
         * View updates are posted to the UI thread; the bar's max is the duration in milliseconds
         * and the current-time text starts at 0.
         */
        private void obtain(AudioInfo audioInfo) {
            Objects.requireNonNull(audioInfo, "voiceMessage must be not null");
            this.audioInfo = audioInfo;
            MainActivity.get().runOnUiThread(() -> {
                durationTextView.setText(audioInfo.formattedDuration());
                currentTimeTextView.setText("0");
                setPlayButtonState(audioInfo.isPlaying());
                voiceSeekBar.setMax(audioInfo.getDuration());
                voiceSeekBar.setProgress(audioInfo.getCurrentPos());
            });
        }

        public void setOnPlayPauseClick(Consumer<AudioInfo> onPlayPauseClick) {
            this.onPlayPauseClick = onPlayPauseClick;
        }

        public void setOnDeleteClick(Consumer<AudioInfo> onDeleteClick) {
            this.onDeleteClick = onDeleteClick;
        }

        public void setOnSeekChanged(BiConsumer<AudioInfo, Integer> onSeekChanged) {
            this.onSeekChanged = onSeekChanged;
        }

        public void setOnStartSeekChange(Consumer<AudioInfo> onStartSeekChange) {
            this.onStartSeekChange = onStartSeekChange;
        }

        /**
         * Swaps between the platform pause and play icons; callers run it on the UI thread,
         * through changePlayerState or obtain.
         */
        public void setPlayButtonState(boolean isPlaying) {
            if (isPlaying) {
                playPauseButton.setIcon(AppCompatResources.getDrawable(view.getContext(), android.R.drawable.ic_media_pause));
            } else {
                playPauseButton.setIcon(AppCompatResources.getDrawable(view.getContext(), android.R.drawable.ic_media_play));
            }
        }

        /**
         * pps here is the animation length in milliseconds; setupAudioPlayer passes 1000 / 10 =
         * 100, the same interval as the player's position ticks, so the bar glides between
         * updates.
         */
        public void updateProgress(int pps) {
            MainActivity.get().runOnUiThread(() ->
                    animateProgressBar(voiceSeekBar, new LinearInterpolator(), pps, audioInfo.getCurrentPos())
            );
        }
    }

    // Recording limit handed to the recorder and the max of the recorder progress bar, both
    // counted in seconds.
    private static final int MAX_VOICE_DURATION_SEC = 180;
    // Recordings of this many seconds or fewer are deleted, so a 1-second take is discarded with a
    // toast.
    private static final int MIN_VOICE_DURATION_SEC = 1;

    // Current player state; replaced only inside changePlayerState, on the UI thread, after the
    // new state's view has been applied.
    private VoicePlayerState playerState = new VoiceClosedState();
    // Carries the prepared executor from the prepare thread to the UI; destroyCollector sets null,
    // which the observer ignores.
    private final MutableLiveData<AsyncReportCollectExecutor> collectorReady = new MutableLiveData<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up here so onViewCreated can attach listeners and start the collector
        // against them.
        View view = inflater.inflate(R.layout.fragment_feedback, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "Feedback Fragment - onViewCreated");
        // The permission helper is created here, before onStart, as the Activity Result API
        // requires for registerForActivityResult; then send is disabled and the UI locked while
        // the report is collected.
        initConfirmationCancelCallback();
        initPermissions();
        setupListeners();
        clearProgressState();
        setSafeState(true);
        prepareAndStartCollector();
    }

    private void initPermissions() {
        this.audioPermissionHelper =  new AudioPermissionHelper(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "Feedback Fragment - Stop");
    }

    @Override
    public void onResume() {
        super.onResume();
        initConfirmationCancelCallback();
    }

    @Override
    public void onDestroy() {
        // cancelCollect can throw IllegalStateException from the executor when executeAll never
        // ran; that case is only logged so the rest of the cleanup still runs.
        super.onDestroy();
        try {
            cancelCollect();
        } catch (IllegalStateException e) {
            Log.d(TAG, "onDestroy: Collector is no longer working", e);
        }
        setSafeState(false);
        // A recording still in progress when the fragment is destroyed is stopped and its file
        // deleted.
        if (isRecordingAudio()) {
            stopAudioRecording();
            getAudioRecord().ifPresent(File::delete);
        }
        // close() is evaluated before the call and, from any state but Closed, deletes the
        // recorded file; the media player is then released.
        changePlayerState(playerState.close());
        if (audioPlayer != null) {
            audioPlayer.free();
            audioPlayer = null;
        }
        audioVisualizerView.stopAnimation();
        Log.d(TAG, "Feedback Fragmenet - Destroyed");
    }

    private void lockUI(boolean flag) {
        MainActivity.get().lockUI(flag);
    }

    @SuppressWarnings("SameParameterValue")
    private File getVoiceFile(String ext) {
        File externalFilesDir = getContext().getExternalFilesDir(null);
        String filename = "voice-" + UUID.randomUUID() + ext;
        return new File(externalFilesDir, filename);
    }

    private void startAudioRecording() {
        Log.d(TAG, "Audio Recorder - Start");
        // close() runs immediately and deletes the previous recording while audioWriter still
        // points to it, before the new writer replaces it.
        changePlayerState(playerState.close());
        try {
            recorder = new AudioRecordWrapper.VoicePreset(getVoiceFile(".m4a")).m4a(24000);
            audioWriter = (AudioRecordWrapper.AudioFileWriter) recorder.getWriter();
        } catch (IOException e) {
            Log.e(TAG, "Audio Recorder - Error init audio recorder", e);
            return;
        }

        recorder.setMaxSeconds(MAX_VOICE_DURATION_SEC);
        // The stop callback discards takes at or under the minimum length and, if the view still
        // exists, moves to Opened so the player is built for the new file.
        recorder.setOnStopRecording(seconds -> {
            if (seconds <= MIN_VOICE_DURATION_SEC) {
                getAudioRecord().ifPresent(File::delete);
                MainActivity.toast(S(R.string.minimal_voice_duration_is_ps, MIN_VOICE_DURATION_SEC)
                        + " сек.");
            }

            if (getView() != null) {
                changePlayerState(new VoiceOpenedState());
            }
        });
        recorder.setOnRecordingProgress(this::updateRecorderProgress);
        // Each chunk is scaled from the 16-bit range to about -1..1, for example 16384 becomes
        // roughly 0.5, then reduced to one amplitude per visualizer bar.
        ChunkAccumulator chunkAccumulator = new ChunkAccumulator(2048, (samples) -> {
            // Works on a copy so scaling does not change the array the accumulator handed over.
            float[] floatSamples = Arrays.copyOf(samples, samples.length);

            // normalize (-1..1)
            for (int i = 0; i < floatSamples.length; i++) {
                floatSamples[i] /= (float) Short.MAX_VALUE;
            }

            float[] amplitudes = CooleyTukey2FFT.getAmplitudes(floatSamples, audioVisualizerView.getBarCount());

            audioVisualizerView.updateAmplitudes(amplitudes);
        });

        // Every buffer the recorder produces is fed to the accumulator, which invokes the FFT
        // callback above for each full chunk.
        recorder.setOnDataFlow(buffer -> chunkAccumulator.put(buffer.getBuffer(), buffer.getSize()));
        try {
            recorder.start();
            // After a successful start the state is closed again and the recording counters are
            // shown; a start failure is only logged.
            changePlayerState(playerState.close());
            showRecordingInformation();
        } catch (Exception e) {
            Log.e(TAG, "Unable to start audio record.", e);
        }
    }

    private void stopAudioRecording() {
        Log.d(TAG, "Audio Recorder - Stop");
        // Does nothing when no recording runs; nulling recorder makes isRecordingAudio report
        // false afterwards.
        if (isAudioRecording()) {
            recorder.stop();
            recorder = null;
        }
    }

    // Returns the writer's file whether or not it still exists on disk, so callers that read it
    // must cope with a deleted file.
    private Optional<File> getAudioRecord() {
        if (audioWriter == null) {
            return Optional.empty();
        }
        return Optional.of(audioWriter.getFile());
    }

    private boolean isAudioRecording() {
        return recorder != null && recorder.isRecording();
    }

    private void initViews(View view) {
        Log.d(TAG, "Feedback Fragment - Init views");
        reportMessageLayout = view.findViewById(R.id.reportMessageLayout);
        reportMessage = view.findViewById(R.id.reportMessage);
        // Caps typed text at the layout's counter maximum, so the counter can never exceed its
        // limit.
        reportMessage.setFilters(new InputFilter[]{new InputFilter.LengthFilter(reportMessageLayout.getCounterMaxLength())});
        emptyTextView = view.findViewById(R.id.emptyTextView);
        voiceMessageInformerHintTextView = view.findViewById(R.id.voiceMessageInformerHint);
        voiceMessageLayout = view.findViewById(R.id.voiceMessageLayout);
        voiceMessageInformerLayout = view.findViewById(R.id.voiceMessageInformerLayout);
        sendButton = view.findViewById(R.id.feedbackBtnSend);
        // Send stays disabled until the report-ready observer unlocks the screen.
        sendButton.setEnabled(false);
        voiceButton = view.findViewById(R.id.btnVoiceRecord);
        totalProgressBar = view.findViewById(R.id.totalCollectPb);
        stageProgressBar = view.findViewById(R.id.stageCollectPb);
        recorderProgressBar = view.findViewById(R.id.recorderProgressBar);
        // Recorder progress is measured in seconds, matching the recording limit.
        recorderProgressBar.setMax(MAX_VOICE_DURATION_SEC);
        recorderProgressCounter = view.findViewById(R.id.recorderProgressCounter);
        totalProgressBarTitle = view.findViewById(R.id.totalProgressTitle);
        stageProgressBarTitle = view.findViewById(R.id.stageProgressTitle);
        totalProgressPercent = view.findViewById(R.id.totalProgressPercent);
        stageProgressPercent = view.findViewById(R.id.stageProgressPercent);
        totalProgressBarTitle.setText(S(R.string.total_collect_pb_title));
        stageProgressBarTitle.setText(S(R.string.collect_pb_waiting_title));
        totalProgressPercent.setText("0%");
        stageProgressPercent.setText("0%");
        audioVisualizerView = view.findViewById(R.id.voiceMessageVisualizer);
        audioVisualizerView.startAnimation();
    }

    private void destroyCollector() {
        // Cancels only a running executor, then clears both references so a new collector can be
        // prepared; setValue means this must be called on the main thread.
        if (reportCollectExecutor != null && reportCollectExecutor.isRunning()) {
            reportCollectExecutor.cancel();
        }
        reportCollectExecutor = null;
        collectorReady.setValue(null);
        //noinspection CallToSystemGC
        System.gc();
    }

    // SocketTimeoutException is a subclass of InterruptedIOException, so its check must come
    // first; other interrupted reads, such as after cancelCollect, are only logged.
    private void handleNetIOException(IOException e) {
        if (e instanceof SocketTimeoutException) {
            Log.e(TAG, "Error connecting to a remote resource", e);
            showCollectErrorMessage(R.string.check_your_net_connection);
        } else if (e instanceof InterruptedIOException) {
            Log.e(TAG, "Connection to the remote source is interrupted", e);
        } else {
            Log.e(TAG, "Network I/O error", e);
            showCollectErrorMessage();
        }
    }

    private void prepareAndStartCollector() {
        destroyCollector();
        // The observer is registered before the prepare thread starts, so the posted executor is
        // delivered once the view lifecycle is active.
        collectorReady.observe(getViewLifecycleOwner(), collector -> {
            if (collector == null) return;

            // Stage progress arrives as (title, percent); the null posted by prepare is skipped.
            reportCollectExecutor.getStageProgress().observe(getViewLifecycleOwner(), progress -> {
                if (progress == null) return;
                Log.d(TAG, String.format("progress: %s, %d", progress.first, progress.second));
                updateStageProgressBar(progress.first, progress.second);
            });

            reportCollectExecutor.getTotalProgress().observe(getViewLifecycleOwner(), progress -> {
                if (progress == null) return;
                Log.d(TAG, "total progress: " + progress);
                updateTotalProgress(progress);
            });

            // Unlocks the screen and allows sending unless the collection was cancelled; the three
            // averages come from the static duration series.
            reportCollectExecutor.getReportReady().observe(getViewLifecycleOwner(), file -> {
                Log.d(TAG, "Report collect complete. File: " + file.getPath());
                Log.d(TAG, "Scan avg duration (msec): " + scanDuration.avg());
                Log.d(TAG, "SdrLog avg duration (msec): " + sdrDuration.avg());
                Log.d(TAG, "AiLog avg duration (msec): " + aiDuration.avg());
                setSafeState(false);
                setMaySendReport(!isCollectCancelled());
            });

            // Errors that escape the task chain are shown as a collect error; the report-ready
            // signal may still follow.
            reportCollectExecutor.getCollectionError().observe(getViewLifecycleOwner(), e -> {
                if (e == null) return;
                Log.e(TAG, "Statistics collection error", e);
                showCollectErrorMessage();
            });

            startCollector();
        });

        // Runs off the main thread because both the manifest download and the config read can
        // block; any failure returns without posting, so no collection starts.
        prepareCollectorThread = new Thread(() -> {
            DetStatisticsRequest stats;
                try {
                    stats = getRemoteRuleReportCollection();
                } catch (IOException e) {
                    handleNetIOException(e);
                    return;
                }

                ConfigMsg configMsg;
                try {
                    configMsg = getConfig();
                } catch (IOException e) {
                    Log.e(TAG, "Unable to get detector config", e);
                    showCollectErrorMessage(R.string.error_read_config);
                    return;
                }

                // prepare creates the result file name and the task list on this thread;
                // collectorReady then hands the executor to the UI.
                reportCollectExecutor = new AsyncReportCollectExecutor(stats, configMsg);
                reportCollectExecutor.prepare();


            // postValue is used because this is not the main thread.
            collectorReady.postValue(reportCollectExecutor);
        });
        prepareCollectorThread.start();
    }

    // Replaced on every initConfirmationCancelCallback call; showConfirmCancellation removes it
    // once the user confirms.
    private OnBackPressedCallback confirmationCancelCallback;

    private void initConfirmationCancelCallback() {
        confirmationCancelCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // While the collection is not finished, back asks for confirmation instead of
                // leaving.
                if (reportCollectExecutor != null && !reportCollectExecutor.isDone()) {
                    showConfirmCancellation();
                } else {
                    getParentFragmentManager().popBackStack();
                }
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), confirmationCancelCallback);
    }

    private void showConfirmCancellation() {
        MainActivity.get().runOnUiThread(() -> MainActivity.get().yesNoDialog(
                getString(R.string.confirmation_cancellation_collect_report_message),
                getString(R.string.confirmation_cancellation_collect_report_title),
                (ok) -> {
                    if (ok) {
                        // Removing the callback before popping lets later back presses use the
                        // default handling; popping leads to onDestroy, which cancels the
                        // collection.
                        if (confirmationCancelCallback != null) {
                            confirmationCancelCallback.remove();
                            confirmationCancelCallback = null;
                            getParentFragmentManager().popBackStack();
                        }
                    }
                }
        ));
    }

    // Default animation of 500 ms with deceleration, used for the total, stage and recorder bars.
    private static void animateProgressBar(ProgressBar progressBar, int progress) {
        animateProgressBar(progressBar, new DecelerateInterpolator(), 500, progress);
    }

    private static void animateProgressBar(ProgressBar progressBar, Interpolator interpolator, int duration, int newProgress) {
        // Animates the bar's progress property by name, so it ends at newProgress even if
        // intermediate frames are skipped; callers run it on the UI thread.
        ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", newProgress);
        animation.setDuration(duration);
        animation.setInterpolator(interpolator);
        animation.start();
    }

    private void updateTotalProgress(int progress) {
        // Percent text and bar move together; 100 is also posted by the zip writer when it closes.
        MainActivity.get().runOnUiThread(() -> {
            totalProgressPercent.setText(progress + "%");
            animateProgressBar(totalProgressBar, progress);
        });
    }

    private void updateStageProgressBar(String title, int progress) {
        // Title and percent come from the executor's stage pairs or from error and cancel
        // messages.
        MainActivity.get().runOnUiThread(() -> {
            stageProgressBarTitle.setText(title);
            stageProgressPercent.setText(progress + "%");
            animateProgressBar(stageProgressBar, progress);
        });
    }

    private void updateRecorderProgress(int value) {
        // value is in seconds; 65 shows as 01:05 and moves the bar to 65 of 180.
        MainActivity.get().runOnUiThread(() -> {
            recorderProgressCounter.setText(AudioInfo.formatTime(value));
            animateProgressBar(recorderProgressBar, value);
        });
    }

    private void hideVoiceMessagePlayerView() {
        // Shows the recording hint again and hides the player row.
        voiceMessageInformerLayout.setVisibility(View.VISIBLE);
        voiceMessageLayout.setVisibility(View.GONE);
    }

    private void showRecordingInformation() {
        recorderProgressBar.setVisibility(View.VISIBLE);
        recorderProgressCounter.setVisibility(View.VISIBLE);
    }

    private void hideRecordingInformation() {
        // Resets the counter to zero and pushes an all-zero amplitude array so the visualizer bars
        // drop flat.
        updateRecorderProgress(0);
        audioVisualizerView.updateAmplitudes(new float[audioVisualizerView.getBarCount()]);
        voiceMessageInformerLayout.setVisibility(View.GONE);
    }

    public void startCollector() {
        // Requires prepareAndStartCollector to have built the executor; the duration series are
        // cleared so averages cover only this run.
        if (reportCollectExecutor == null) {
            throw new IllegalStateException("Must be prepareCollector() before startCollector()");
        }
        sdrDuration.series.clear();
        aiDuration.series.clear();
        scanDuration.series.clear();
        reportCollectExecutor.executeAll();
    }

    public boolean isDoneCollecting() {
        // False until executeAll has run and the whole future chain has completed.
        return reportCollectExecutor != null && reportCollectExecutor.isDone();
    }

    public boolean isRecordingAudio() {
        return recorder != null && recorder.isRecording();
    }

    private static boolean isSupportedMsg(ConfigMsg cfg, MsgType type) {
        // Whether the protocol selected by the config supports the message type; used to skip
        // requests and collection phases the device cannot answer.
        return Proto.byConfig(cfg).supported(type);
    }

    public void cancelCollect() {
        // isDone throws IllegalStateException before executeAll, which onDestroy catches.
        if (reportCollectExecutor != null && !reportCollectExecutor.isDone()) {
            reportCollectExecutor.cancel();
        }
        if (prepareCollectorThread != null) {
            prepareCollectorThread.interrupt();
        }
        // Clears the typed message and shows the cancelled title at 100% on both bars.
        reportMessage.setText("");
        updateStageProgressBar(S(R.string.cancelled), 100);
        updateTotalProgress(100);
    }

    // Set by the report-ready observer to whether the run was not cancelled, and reset after a
    // share.
    private boolean maySendReport = false;

    public boolean maySendReport() {
        return maySendReport;
    }

    public void setMaySendReport(boolean maySendReport) {
        this.maySendReport = maySendReport;
    }

    private void clearProgressState() {
        // Resets both bars to 0 with the waiting title before a run starts.
        updateStageProgressBar(S(R.string.collect_pb_waiting_title), 0);
        updateTotalProgress(0);
    }

    public boolean isCollectCancelled() {
        // True only after cancel() has cancelled the executor's result future.
        return reportCollectExecutor != null && reportCollectExecutor.isCancelled();
    }

    private ConfigMsg getConfig() throws IOException {
        // Uses the cached config first and asks the activity to read it once more if missing; a
        // second null ends in IOException.
        ConfigMsg cfg = MainActivity.get().getLastConfig();
        if (cfg == null) {
            MainActivity.get().readConfig();
            cfg = MainActivity.get().getLastConfig();
        }

        if (cfg == null) {
            throw new IOException("Unable to read config");
        }

        return cfg;
    }

    private void changePlayerState(VoicePlayerState newPlayerState) {
        // The transition itself was already computed by the caller; only the view update and the
        // assignment happen on the UI thread.
        Objects.requireNonNull(newPlayerState);

        MainActivity.get().runOnUiThread(() -> {
            try {
                newPlayerState.prepareStateView();
            } catch (Exception e) {
                Log.e(TAG, "Voice Message View - Error accept new player state: " + newPlayerState.getType(), e);
                // fallback to prev state
                try {
                    playerState.prepareStateView();
                } catch (Exception ex) {
                    Log.e(TAG, "Voice Message View - Error fallback to prev player state: ." +
                            " Fallback to initial state" + playerState.getType(), e);
                    playerState = new VoiceClosedState();
                    try {
                        playerState.prepareStateView();
                    } catch (Exception ignored){}
                }
                return;
            }

            Log.d(TAG, String.format("Player State - %s -> %s", playerState.getType(), newPlayerState.getType()));
            // The state is stored only after its view was applied without an exception.
            playerState = newPlayerState;
        });
    }

    private void setupAudioPlayer(Uri uri, Consumer<AudioInfo> onReady) throws IOException {
        // Any previous player is released first so only one MediaPlayer holds the audio.
        if (audioPlayer != null) {
            audioPlayer.free();
            audioPlayer = null;
        }
        audioPlayer = new AudioPlayer(getContext(), uri);
        audioPlayer.prepareAsync(onReady);
        // 10 position updates per second, so ticks come every 100 ms and each seek-bar animation
        // also lasts 100 ms.
        audioPlayer.setPps(10);
        audioPlayer.setOnPlaybackStateChangeListener(audioInfo -> {
            voiceMessageViewHolder.updateProgress(1000 / audioPlayer.getPps());
        });
        audioPlayer.setOnPlaybackStopListener((audioInfo) -> {
            // Playback completion or stop moves the UI to Stopped, which shows the play icon.
            changePlayerState(new VoiceStoppedState());
        });
    }

    private void showVoiceMessagePlayerView(File audioRecord) throws IOException {
        // The view holder is built only when the player is prepared, since it needs the duration
        // for the seek bar.
        setupAudioPlayer(Uri.fromFile(audioRecord), (audioInfo) -> {
            this.voiceMessageViewHolder = new VoiceMessageViewHolder(getView(), audioInfo);

            voiceMessageViewHolder.setOnPlayPauseClick((audioInfo1) -> {
                // Every control routes through the current state's action, so the same button
                // pauses, resumes or restarts depending on the state.
                changePlayerState(playerState.play());
            });

            voiceMessageViewHolder.setOnDeleteClick((audioInfo1) -> changePlayerState(playerState.close()));

            voiceMessageViewHolder.setOnSeekChanged((audioInfo12, pos) -> changePlayerState(playerState.seekTo(pos)));

            // Touching the bar first pauses: from Playing this gives Paused, whose seekTo then
            // stays Paused; from Stopped pause does nothing and seekTo moves to Paused.
            voiceMessageViewHolder.setOnStartSeekChange((audioInfo12) -> changePlayerState(playerState.pause()));

            // The player row replaces the recording hint once playback is ready.
            voiceMessageLayout.setVisibility(View.VISIBLE);
            voiceMessageInformerLayout.setVisibility(View.GONE);
        });
    }

    private void setupListeners() {
        sendButton.setOnClickListener(v -> sendReport());
        voiceButton.setOnClickListener(v -> {
            // The voice button toggles: a running recording is stopped, otherwise recording starts
            // after the RECORD_AUDIO permission is confirmed.
            if (isRecordingAudio()) {
                stopAudioRecording();
                return;
            }
            audioPermissionHelper.checkPermission(this::startAudioRecording);

        });
    }

    @SuppressWarnings("UnusedReturnValue")
    private String getReportApiUrl() throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    private void sendReport() {
        // validateForm shows a toast only for an empty message; an unfinished or cancelled
        // collection returns silently.
        if (!validateForm()) return;

        // The plain report is only checked for presence here; the files actually shared are
        // gathered by getRequiredContent inside the share flow.
        getReport().ifPresentOrElse((report) -> {
            setSafeState(true);
            shareToTelegramChat();
            maySendReport();
            setMaySendReport(false);
        }, () -> {
            Log.e(TAG, "Report Sender - Report is empty");
            showCollectErrorMessage();
        });
    }

    public DetStatisticsRequest getRemoteRuleReportCollection() throws IOException {
        // Looks up the manifest by the config's md5 serial and falls back to the default manifest;
        // the IOException carries the default reader's last error.
        String md5 = getConfig().getMd5Serial();
        var statReader = DetStatisticsRequestReaders.ofOnlineManifestByMd5Serial(md5);
        DetStatisticsRequest stat = statReader.get();
        if (stat == null) {
            Log.d(TAG, String.format("Error getStatisticRequest of (%s). Try to get default", md5), statReader.getLastError());
            DetStatisticsRequestReaders.UrlDetStatisticsRequestReader statReaderDefault = DetStatisticsRequestReaders.ofOnlineManifestByDefault();
            DetStatisticsRequest req = statReaderDefault.get();
            if (req == null) {
                throw new IOException("Unable to read statistic manifest of serial: " + md5, statReaderDefault.getLastError());
            }

            return req;
        }
        return stat;
    }

    private List<File> getRequiredContent() {
        // Order of the shared files is encrypted report, message text, voice note, device log; any
        // that are absent are dropped.
        return Stream.of(
                getReport(true),
                getReportMessageAsFile(),
                getAudioRecord(),
                getDeviceLog()
        ).filter(Optional::isPresent).map(Optional::get).collect(Collectors.toList());
    }

    private void shareToTelegramChat() {
        // The bot URL lookup runs on the common pool; a null URL unlocks the screen and nothing is
        // shared.
        CompletableFuture.supplyAsync(() -> {
            try {
                return readTelegramBotUrl();
            } catch (IOException e) {
                Log.e(TAG, "Telegram Share - Unable to read bot url", e);
                showGenericErrorMessage();
                return null;
            }
        }).thenAccept(url -> {
            if (url == null) {
                MainActivity.get().runOnUiThread(() -> setSafeState(false));
                return;
            }
            MainActivity.get().runOnUiThread(() -> {
                String notice = S(R.string.click_ok_to_send_report);
                // The dialog is shown on the UI thread; either answer ends by unlocking the
                // screen.
                MainActivity.get().yesNoDialog(notice, S(R.string.send_file), (ok) -> {
                    if (ok) {
                        String msgText = getReportMessage().orElse("");
                        try {
                            // The URL obtained above is used only as a gate; the files go through
                            // shareHelper.share with the typed message as caption.
                            shareHelper.share(msgText, getRequiredContent());
                        } catch (Exception e) {
                            try {
                                // If sharing throws, the message and stack trace, without its
                                // first frame, are written to a temp text file and shared instead
                                // so the failure can be reported.
                                String cause = e.getMessage() + "\n" + Arrays.stream(e.getStackTrace()).skip(1)
                                        .map(el -> "    " + el).collect(Collectors.joining("\n"));
                                MainActivity.get().fileShare(createTempTextFile(cause),
                                        MainActivity.get().getString(R.string.error_collect_report), "text/plain");
                            } catch (Exception ex) {
                                Log.e(TAG, "Share helper - Unexpected exception!", ex);
                                MainActivity.toast(getString(R.string.error_collect_report));
                            }
                        }
                    }
                    setSafeState(false);
                });
            });
        });
    }

    private File createTempTextFile(String text) throws IOException {
        // createTempFile gives each text a unique msg_*.txt name in the cache directory;
        // FileWriter uses the platform default charset.
        File tmp = File.createTempFile("msg_", ".txt", getContext().getCacheDir());
        try (FileWriter w = new FileWriter(tmp)) {
            w.write(text);
        }
        return tmp;
    }

    private boolean validateForm() {
        // An empty or blank message is the only case that tells the user why sending was refused.
        if (getReportMessage().isEmpty()) {
            MainActivity.toast(S(R.string.suggestion_entering_report));
            return false;
        }

        return isDoneCollecting() && !isCollectCancelled();
    }

    private void setSafeState(boolean unsafe) {
        // true disables send and locks the activity UI; false reverses both. The button change is
        // posted to the UI thread while lockUI is called directly.
        MainActivity.get().runOnUiThread(() -> sendButton.setEnabled(!unsafe));
        lockUI(unsafe);
    }

    private Optional<File> getReportMessageAsFile() {
        // An IOException maps to null, which Optional.map turns into an empty result, so the
        // message file is simply left out.
        return getReportMessage().map(text -> {
            try {
                return createTempTextFile(text);
            } catch (IOException e) {
                return null;
            }
        });
    }

    private Optional<String> getReportMessage() {
        // Whitespace-only text counts as no message; otherwise the trimmed text is returned.
        if (reportMessage.getText() == null || reportMessage.getText().toString().isBlank()) {
            return Optional.empty();
        }

        return Optional.of(reportMessage.getText().toString().trim());
    }

    private Optional<File> getDeviceLog() {
        // The device log is present only when the collector stored a file and the whole run
        // finished without cancellation.
        if (reportCollectExecutor.deviceLogCollector == null ||
                reportCollectExecutor.deviceLogCollector.deviceLogResult == null) {
            return Optional.empty();
        }

        if (!isDoneCollecting() || isCollectCancelled()) {
            return Optional.empty();
        }

        return Optional.ofNullable(reportCollectExecutor.deviceLogCollector.deviceLogResult.value());
    }

    private void encrypt(File file, File encrypted) throws IOException, NoSuchAlgorithmException, DigestException {
        // Streams the plain file through DetectorEncryptor keyed by the config's md5 serial, with
        // an RFC 4648 Base64 decoder supplied as its decoding callback.
        try (FileOutputStream out = new FileOutputStream(encrypted); FileInputStream in = new FileInputStream(file)) {
            DetectorEncryptor enc = new DetectorEncryptor(getConfig().getMd5Serial(),
                    (s, os) -> Base64Decoder.RFC4648.decode(s.getBytes(), os));
            enc.encrypt(in, out);
        }
    }

    private Optional<File> getReport() {
        return getReport(false);
    }

    private Optional<File> getReport(boolean encrypt) {
        // Nothing is returned before the run finishes or after cancellation, so get below does not
        // block.
        if (!isDoneCollecting() || isCollectCancelled()) {
            return Optional.empty();
        }

        try {
            File report = reportCollectExecutor.getReport();
            if (encrypt) {
                if (report != null) {
                    try {
                        // The encrypted copy is written beside the zip under a
                        // serial-plus-timestamp name with a .bin extension and no prefix, so each
                        // call produces a new file.
                        File enc = new File(report.getParentFile(),
                                AsyncReportCollectExecutor.getReportFileName(getConfig(), null, ".bin"));
                        encrypt(report, enc);
                        return Optional.of(enc);
                    } catch (IOException | DigestException | NoSuchAlgorithmException e) {
                        Log.e(TAG, "FeedbackFragment - Error encrypt file", e);
                        // On encryption failure nothing is returned; the plain zip is not used in
                        // its place.
                        return Optional.empty();
                    }
                }
            }

            return Optional.of(reportCollectExecutor.getReport());
        } catch (ExecutionException | InterruptedException e) {
            return Optional.empty();
        }
    }

    private String readTelegramBotUrl() throws IOException {
        return FirmwareDownloader.getOnlineUrl(REPORT_BOT_KEY);
    }

    private void showCollectingProgress(boolean show) {
        sendButton.setEnabled(!show);
    }

    private void showSuccessMessage() {
        MainActivity.toast(getResources().getString(R.string.feedback_sent));
    }

    private void showGenericErrorMessage() {
        MainActivity.toast(getResources().getString(R.string.error_sending_feedback));
    }

    private void showCollectErrorMessage() {
        showCollectErrorMessage(R.string.error_collect_report);
    }

    private void showCollectErrorMessage(@StringRes int reason) {
        // Returns when the fragment is detached; otherwise the stage bar is reset to 0 with the
        // error title.
        if (getContext() == null) return;
        MainActivity.toast(getContext().getString(reason));
        updateStageProgressBar(
                S(R.string.error_collect_report),
                0
        );
    }

    private static String S(@StringRes int resId, Object... args) {
        // Formats a string resource through MainActivity, which lets static nested classes use it;
        // S(R.string.minimal_voice_duration_is_ps, 1) fills the placeholder with 1.
        return String.format(MainActivity.get().getString(resId), args);
    }

    private static class SeriesHelper {
        /**
         * avg returns 0 for an empty series; values are waits in milliseconds between consecutive
         * messages.
         */
        List<Long> series = new ArrayList<>();

        float avg() {
            return ((float) series.stream().mapToLong(v -> v).average().orElse(0));
        }
    }

    protected interface Validator {
        /**
         * Returning true keeps the frequency in the current run in getRanges; false ends the run.
         */
        Boolean validate(List<FreqScanResult> fsr) throws Exception;
    }

    /**
     * Совместное использование данных с telegram
     */
    public static class TelegramShareHelper {
        /**
         * Reused on every share; its extras and type are overwritten each time.
         */
        private final Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        private static final String BASE_URL = "https://t.me/";
        private final Intent viewIntent = new Intent(Intent.ACTION_VIEW);

        /**
         * Открывает системное меню выбора приложения для отправки файлов.
         * @param caption надпись, записываемая в журнал
         * @param files список файлов для отправки
         */
        public void share(String caption, List<File> files) {
            initMultipleSendIntent(caption, files);
            startSend();
        }

        public void openChat(String url) {
            // Adds BASE_URL unless it is already there, so a bare chat name becomes BASE_URL
            // followed by that name.
            initViewIntent(url.startsWith(BASE_URL) ? url : BASE_URL + url);
            startView();
        }

        private void initMultipleSendIntent(String caption, List<File> files) {
            ArrayList<Uri> uris = new ArrayList<>();
            // Each file gets a FileProvider content URI and a read grant for every activity that
            // can handle the send intent.
            for (File file : files) {
                Uri uri = getFileUriWithFileProvider(file);
                grantReadUriPermission(uri);
                uris.add(uri);
            }

            // A wildcard type lets the mixed zip, bin, text and audio files go out in one send
            // intent.
            sendIntent.setType("*/*");
            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Log.d(TAG, String.format("Telegram Share - Init send intent. Caption: %s, Uris: %s", caption, uris));
        }

        private void initViewIntent(String url) {
            Uri uri = Uri.parse(url);
            viewIntent.setData(uri);
            Log.d(TAG, String.format("Telegram Share - Init view intent. Uri: %s", uri));
        }

        private void startActivity(Intent intent) {
            // Tries the two Telegram package names from resources, then null, which leaves the
            // intent open to any app; the loop stops at the first launch that does not throw.
            String[] packages = {S(R.string.telegram_package), S(R.string.telegram_package_web), null};
            for (String pkg : packages) {
                try {
                    intent.setPackage(pkg);
                    MainActivity.get().startActivity(intent);
                    break;
                } catch (ActivityNotFoundException notFoundException) {
                    Log.e(TAG, "Telegram Share - Direct activity not found", notFoundException);
                }
            }
        }

        private void startSend() {
            startActivity(sendIntent);
        }

        private void startView() {
            startActivity(viewIntent);
        }

        private Uri getFileUriWithFileProvider(File file) {
            // The authority is the package name plus .provider and must match a provider declared
            // in the manifest, or getUriForFile throws.
            return FileProvider.getUriForFile(MainActivity.get(),
                    MainActivity.get().getPackageName() + ".provider", file);
        }

        private void grantReadUriPermission(Uri uri) {
            // Grants read access to each resolving package, in addition to the flag added to the
            // intent.
            List<ResolveInfo> resInfoList = MainActivity.get().getPackageManager()
                    .queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resInfo : resInfoList) {
                String packageName = resInfo.activityInfo.packageName;
                MainActivity.get().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
    }

    /**
     * Результат операции
     * @param <R> значение операции
     */
    protected static class TaskResult<R> {
        /**
         * Used as the zip entry name; results with a null name are never queued for writing.
         */
        protected String name;
        protected R value;
        /**
         * true by default; setError clears it, and results that are not ok are skipped by
         * executeTask.
         */
        protected boolean ok;
        protected Throwable cause;

        public R value() {
            return value;
        }

        public String name() {
            return name;
        }

        TaskResult() {
            // Leaves name null, so a result built this way is never written into the zip.
            this(null, null, true, null);
        }

        public TaskResult(String name) {
            this(name, null, true, null);
        }

        public TaskResult(String name, R value) {
            this(name, value, true, null);
        }

        public TaskResult(String name, R value, boolean ok, Throwable cause) {
            this.name = name;
            this.value = value;
            this.ok = ok;
            this.cause = cause;
        }

        /**
         * Проверка ошибки при выполнении задачи
         * @return true - задача выполнена без ошибок
         */
        public boolean isOk() {
            return ok;
        }

        public Throwable getError() {
            return cause;
        }

        public void setError(Throwable e) {
            // Marks the result failed and keeps the cause, which JsonTaskResult serializes with
            // the rest of its fields.
            ok = false;
            cause = e;
        }

        public void setError(String err) {
            // Wraps the text in a RuntimeException so every error is stored as a Throwable.
            setError(new RuntimeException(err));
        }

        public void clearError() {
            this.ok = true;
            this.cause = null;
        }

        public static <T> TaskResult<T> ofJson(String name) {
            return new JsonTaskResult<>(name);
        }

        public static <T> TaskResult<T> ofJson(String name, T value) {
            return new JsonTaskResult<>(name, value);
        }

        public static <T> TaskResult<T> ofJson(String name, T value, String error) {
            return new JsonTaskResult<>(name, value, error);
        }

        public static <T> TaskResult<T> ofError(String name, Throwable error) {
            // A failed result with no value; executeTask will not queue it.
            return new TaskResult<>(name, null, false, error);
        }

        /**
         * The base result writes nothing, so a named base result would become an empty zip entry
         * unless writeTo is overridden.
         */
        void writeTo(OutputStream stream) throws IOException {
        }
    }

    /**
     * Результат, записываемый в отчёт в виде JSON
     * @param <R> значение операции
     */
    protected static class JsonTaskResult<R> extends TaskResult<R> {
        /**
         * Gson serializes the whole object, so the entry holds name, value, ok and cause together.
         */
        public JsonTaskResult(String name) {
            super(name);
        }

        public JsonTaskResult(String name, R value) {
            super(name, value);
        }

        public JsonTaskResult(String name, R value, String error) {
            super(name, value);
            // The error text makes the result not ok, so executeTask does not queue it.
            setError(error);
        }

        @Override
        void writeTo(OutputStream stream) throws IOException {
            // Serializes the whole result, including the ok flag and any cause, not only the
            // value.
            String json = new Gson().toJson(this);
            Log.d(TAG, "TaskResult - Write JSON: " + json);
            OutputStreamWriter writer = new OutputStreamWriter(stream);
            writer.write(json);
            // Flushes without closing so the shared zip stream stays open for the next entry.
            writer.flush();
        }
    }

    /**
     * Базовая задача с поддержкой отслеживания процесса
     *
     * @param <R> - значение задачи
     */
    protected abstract static class CollectTask<R> implements Supplier<TaskResult<R>> {
        protected Consumer<Integer> progressConsumer;
        /**
         * Default stage title such as task:ScanTask until a subclass sets a readable one.
         */
        protected String description = "task:" + getClass().getSimpleName();
        protected Consumer<TaskResult<R>> onComplete = null;

        String getDescription() {
            return description;
        }

        void setDescription(String description) {
            this.description = description;
        }

        /**
         * Atomic because cancel is called from the UI thread while the task reads the flag on a
         * worker thread.
         */
        private final AtomicBoolean cancelled = new AtomicBoolean(false);

        public boolean isCancelled() {
            return cancelled.get();
        }

        public void cancel() {
            cancelled.set(true);
        }

        void onProgressChange(Consumer<Integer> consumer) {
            progressConsumer = consumer;
        }

        protected void fireProgressChanged(int progress) {
            // Progress listeners are optional; subtasks of a composed task have none, so their
            // reports go nowhere.
            if (progressConsumer != null) {
                progressConsumer.accept(progress);
            }
        }

        /**
         * @param onComplete вызывается из {@link #notifyComplete(TaskResult)}
         */
        public void setOnComplete(Consumer<TaskResult<R>> onComplete) {
            this.onComplete = onComplete;
        }

        void notifyComplete(TaskResult<R> result) {
            // ScanTask calls this once its phases end so the executor can queue the AI and SDR
            // results.
            if (onComplete != null) {
                onComplete.accept(result);
            }
        }

        public abstract TaskResult<R> get();

        /**
         * @return коэффициент важность задачи для общего прогресса
         */
        public int getWeight() {
            // Summed into the executor's totalWeight; ScanTask returns 3, the other tasks keep 1.
            return 1;
        }

        /**
         * Очистка ресурсов на случай аварийного завершения.
         */
        public abstract void rollback();
    }

    /**
     * Последовательно читает параметры детектора задачами {@link MsgReaderTask}
     */
    protected static class MsgReaderComposedTasks extends ComposedCollectTasks<Msg, Set<Msg>> {
        /**
         * Base name of the zip entry; the result is written as msg_parameters.json.
         */
        private final String NAME = "msg_parameters";

        @SafeVarargs
        public MsgReaderComposedTasks(CollectTask<Msg>... tasks) {
            super(tasks);
            this.description = S(R.string.read_messages);
        }

        @Override
        public void rollback() {
            Log.d(TAG, getClass().getSimpleName() + " - rollback changes");
            // Subtasks are rolled back in order; MsgReaderTask has nothing to undo.
            for (CollectTask<Msg> task : composed) {
                task.rollback();
            }
        }

        @Override
        public TaskResult<Set<Msg>> get() {
            // Subtasks run on this worker thread one after another; equal messages collapse in the
            // set, and a request with no reply adds null once.
            Set<Msg> msgs = new HashSet<>();
            for (int i = 0; !isCancelled() && i < composed.length; i++) {
                msgs.add(composed[i].get().value());
                // Progress is reported after each subtask; with 4 subtasks it goes 25, 50, 75,
                // 100.
                fireProgressChanged((int) (((double) (i + 1)) / composed.length * 100));
            }
            return TaskResult.ofJson(NAME + ".json", msgs);
        }
    }

    protected static class MsgReaderTask extends CollectTask<Msg> {
        private final String NAME = "msg_parameter";
        /**
         * Request type sent to the device; msgType is the reply expected for it.
         */
        private final MsgType reqType;
        private final MsgType msgType;

        public MsgReaderTask(MsgType req, MsgType msg) {
            this.reqType = req;
            this.msgType = msg;
        }

        @Override
        public TaskResult<Msg> get() {
            // A one-element array lets the reply handlers store the message from inside lambdas.
            final Msg[] result = new Msg[1];

            // Sends a request built from JSON holding only the type and waits for either the
            // expected reply or FAIL; with neither, the value stays null.
            MainActivity.get().doTransaction(Msg.parseMsg("{\"type\":\"" + reqType + "\"}"), false,
                    Map.of(
                            msgType, (msg) -> result[0] = msg,
                            MsgType.FAIL, (fail) -> result[0] = fail), 5000, false);

            fireProgressChanged(100);
            // Entry name gets the reply type in lower case, so each read has its own name.
            return TaskResult.ofJson(NAME + "_" + msgType.name().toLowerCase(), result[0]);
        }

        @Override
        String getDescription() {
            // Stage title names the message type being read.
            return String.format(FeedbackFragment.S(R.string.read_message), msgType.name());
        }

        @Override
        public void rollback() {

        }
    }

    /**
     * Объединение нескольких {@link CollectTask} c возвратом значения.
     *
     * @param <T> - тип значения вложенных задач
     * @param <R> - тип значения составной задачи
     */
    protected abstract static class ComposedCollectTasks<T, R> extends CollectTask<R> {
        /**
         * Holds the array passed in; subtasks run in array order.
         */
        protected final CollectTask<T>[] composed;

        @SafeVarargs
        public ComposedCollectTasks(CollectTask<T>... tasks) {
            this.composed = tasks;
        }
    }

    /**
     * Сбор результатов сканирования, затем данных AI и SDR по отобранным частотам
     */
    @SuppressWarnings("unchecked")
    protected static class ScanTask extends CollectTask<File> implements Consumer<Msg> {
        /**
         * Per-message waits handed to accumulate; a longer silence ends that phase with a
         * TimeoutException.
         */
        protected static final int SDR_DATA_TIMEOUT_SEC = 10;
        protected static final int AI_DATA_TIMEOUT_SEC = 30;
        protected static final int SCAN_RESULT_TIMEOUT_SEC = 10;

        /**
         * Количество попыток установки режима сканирования
         */
        protected static final int TRANSACTION_ATTEMPTS = 3;

        public static final int MAX_TASKS = 3;

        /**
         * Количество сообщений SdrDataMsg, ожидаемых на одну частоту
         */
        public static final int SDR_PER_REQUEST = 1;

        /**
         * Очереди входящих сообщений
         */
        private BlockingQueue<ScanResultMsg> scanResultsQueue;
        /**
         * Created only when their phase starts; a message arriving for a phase whose queue is
         * still null fails inside msgAddSafe and is only logged.
         */
        private BlockingQueue<AiDataMsg> aiDataMsgsQueue;
        private BlockingQueue<SdrDataMsg> sdrDataMsgsQueue;

        /**
         * Накопленные сообщения
         */
        private final List<ScanResultMsg> scanResults = new ArrayList<>();
        /**
         * These lists are the values of aiDataResult and sdrDataResult, so messages appended here
         * appear in the JSON entries.
         */
        private final List<AiDataMsg> aiDataMsgs = new ArrayList<>();
        private final List<SdrDataMsg> sdrDataMsgs = new ArrayList<>();

        /**
         * Each phase reports through the same fireProgressChanged, so the stage bar restarts from
         * zero for every phase.
         */
        private final PhaseProgress scanProgress = new PhaseProgress();
        private final PhaseProgress aiProgress = new PhaseProgress();
        private final PhaseProgress sdrProgress = new PhaseProgress();

        private final ConfigMsg cfg;
        protected DetStatisticsRequest.ScanConfigurer configurer;

        private final ScanResultLogger logger;
        /**
         * Detector mode captured before the scan switches to CONT; rollback writes it back.
         */
        private DetMode lstDetMode;
        protected DetStatisticsRequest.JqProcessorFactory jqProcessorFactory;

        /**
         * Built once in the constructor and filled during get; a phase error marks the matching
         * result but the others keep going.
         */
        private final TaskResult<List<AiDataMsg>> aiDataResult;
        private final TaskResult<List<SdrDataMsg>> sdrDataResult;
        private final TaskResult<File> scanResult;

        public ScanTask(ScanResultLogger logger, ConfigMsg cfg, DetStatisticsRequest.ScanConfigurer configurer) {
            this.cfg = cfg;
            this.configurer = configurer;
            this.logger = logger;
            this.lstDetMode = cfg.getMode();

            this.aiDataResult = TaskResult.ofJson("ai_data.json", aiDataMsgs);
            this.sdrDataResult = TaskResult.ofJson("sdr_data.json", sdrDataMsgs);
            // Writes the scan log file produced by ScanResultLogger into the zip entry, failing
            // when no file was recorded.
            this.scanResult = new TaskResult<>("scan_log.zip") {
                @Override
                public void writeTo(OutputStream out) throws IOException {
                    if (value == null) {
                        throw new IOException("Scan log file is null");
                    }
                    try (FileInputStream in = new FileInputStream(value)) {
                        LogListFragment.transferTo(in, out);
                    }
                }
            };

            createJqProcessorFactory();
        }

        @SuppressWarnings("java:S1125")
        @Override
        public TaskResult<File> get() {
            // Re-reads the mode at the start of each run so rollback restores what was active
            // before this run switched modes.
            lstDetMode = cfg.getMode();

            try {
                checkAvailabilityInterface();
                awaitScanResults();
            } catch (Exception e) {
                // A scan failure marks all three results failed and completes the AI and SDR bars,
                // since those phases depend on scan data.
                setError(e, scanResult, aiDataResult, sdrDataResult);
                aiProgress.complete();
                sdrProgress.complete();
            } finally {
                scanProgress.complete();
            }

            // A failed scan result is returned as is; it is not ok, so executeTask skips writing
            // it and notifyComplete is not called.
            if (!scanResult.isOk()) {
                return scanResult;
            }

            // Returning null on cancel or with no scan messages means executeTask queues nothing,
            // yet the next task still runs.
            if (isCancelled() || scanResults.isEmpty()) {
                return null;
            }


            // Results are grouped by frequency so every later phase works on per-frequency
            // records.
            Map<Float, List<FreqScanResult>> freqFsrMap = groupByFrequency(scanResults);

            try {
                awaitAiData(freqFsrMap);
            } catch (Exception e) {
                // AI and SDR errors are recorded on their own results and the task goes on to the
                // next phase.
                setError(e, aiDataResult);
            } finally {
                aiProgress.complete();
            }

            try {
                awaitSdrData(freqFsrMap);
            } catch (Exception e) {
                setError(e, sdrDataResult);
            } finally {
                sdrProgress.complete();
            }

            // Queues the AI and SDR results, then returns the scan result for writing as
            // scan_log.zip.
            notifyComplete(scanResult);
            return scanResult;
        }

        @Override
        public void rollback() {
            // Called by rollbackAll after the zip writer has finished, so free() deletes the scan
            // log only after it was copied into the archive.
            Log.d(TAG, getClass().getSimpleName() + " - Rollback");
            stopLogger();
            setAiMode(false, true, 0, 0);
            setReadState(true);
            unsubscribeOnInterface();
            switchDetMode(lstDetMode);
            free();
        }

        private void awaitScanResults() {
            Log.d(TAG, "AwaitData(ScanResultMsg)");
            // Switching AI off with scanning requested must succeed before the detector is put
            // into continuous mode.
            if (!setAiMode(false, true, 0, 0)) {
                return;
            }
            switchDetMode(DetMode.CONT);
            scanProgress.setTotal(configurer.getScanCount());
            description = S(R.string.scan_task_description);
            // Total and description are set before this early return, so complete() still reports
            // 100 when no scans are wanted.
            if (configurer.getScanCount() == 0) return;
            // Capacity equals the number of scans wanted, so extra messages beyond it are dropped
            // in msgAddSafe.
            scanResultsQueue = new ArrayBlockingQueue<>(configurer.getScanCount());
            subscribeOnInterface();
            accumulateScanResults();
            // The listener is removed after accumulation so later messages do not enter the scan
            // queue.
            unsubscribeOnInterface();
        }

        private void awaitAiData(Map<Float, List<FreqScanResult>> freqFsrMap) {
            if (isCancelled()) return;

            List<List<Float>> ranges;
            try {
                checkAvailabilityAiData();
                // An unsupported protocol or a Bluetooth interface throws here and is recorded as
                // an AI error.
                ranges = getRangesForAiData(freqFsrMap);
            } catch (Exception e) {
                setError(e, aiDataResult);
                return;
            }

            if (ranges.isEmpty() || configurer.getAiDataCount() == 0) return;
            // Total is messages per range times ranges, for example 5 × 3 = 15; the queue is
            // reused and cleared after each range.
            aiProgress.setTotal(configurer.getAiDataCount() * ranges.size());
            description = S(R.string.ai_task_description);
            aiDataMsgsQueue = new ArrayBlockingQueue<>(configurer.getAiDataCount());
            for (List<Float> frange : ranges) {
                if (isCancelled()) return;

                // AI mode is set from the first to the last frequency of the run, which are the
                // lowest and highest since getRanges keeps them sorted.
                float from = frange.get(0);
                float to = frange.get(frange.size() - 1);
                Log.d(TAG, String.format("AwaitData(AiDataMsg) - range [%.0f, %.0f]", from, to));
                // A range whose mode switch fails is skipped, but the error stays recorded on
                // aiDataResult.
                if (!setAiMode(true, from, to)) continue;
                subscribeOnInterface();
                accumulateAiData();
                unsubscribeOnInterface();
            }

            // AI mode is switched off after the last range.
            setAiMode(false, 0, 0);
        }

        private void awaitSdrData(Map<Float, List<FreqScanResult>> freqFsrMap) {
            if (isCancelled()) return;

            List<List<Float>> ranges;
            try {
                checkAvailabilitySdr();
                ranges = getRangesForSdr(freqFsrMap);
            } catch (Exception e) {
                setError(e, sdrDataResult);
                return;
            }

            if (ranges.isEmpty() && configurer.getSdrDataCount() == 0) return;
            // Total counts single frequencies across runs, so runs [100, 101] and [105] give 3.
            int size = (int) ranges.stream().mapToLong(List::size).sum();
            sdrProgress.setTotal(size);
            description = S(R.string.sdr_task_description);
            // AI and scanning are turned off and the read state changed before any SDR request is
            // sent.
            setAiMode(false, false, 0, 0);
            setReadState(false);
            sdrDataMsgsQueue = new ArrayBlockingQueue<>(SDR_PER_REQUEST);
            for (List<Float> frange : ranges) {
                for (float freq : frange) {
                    if (isCancelled()) return;
                    Log.d(TAG, String.format("AwaitData(SdrData) - freq: %.0f", freq));
                    // Subscribes before sending the SDR request so early data is not missed; a
                    // failed request unsubscribes and moves on.
                    subscribeOnInterface();
                    if (!setSdrMode(freq)) {
                        unsubscribeOnInterface();
                        continue;
                    }
                    accumulateSdrData();
                    unsubscribeOnInterface();
                }
            }
        }

        private void accumulateScanResults() {
            // The logger starts before the first message so every scan result is written to the
            // log file.
            startLogger();
            AtomicLong mark = new AtomicLong(System.currentTimeMillis());
                int need = accumulate(
                        scanResult,
                        scanResultsQueue, configurer.getScanCount(), scanResults,
                        SCAN_RESULT_TIMEOUT_SEC,
                        (result) -> {
                            long delay = System.currentTimeMillis() - mark.get();
                            Log.d(TAG, "Accumulator(ScanLog) - wait: " + delay + "ms");
                            if (result != null) {
                                writeResultAsLogFormat(result);
                            }
                            scanProgress.advance();
                            scanDuration.series.add(delay);
                            mark.set(System.currentTimeMillis());
                        });

            // The log file returned by stopLogger becomes the value written into scan_log.zip.
            scanResult.value = stopLogger();

            if (need > 0) {
                // Missing messages are counted as done so the bar still ends at the total; with 10
                // wanted and 7 received it advances by 3.
                scanProgress.advance(need);
            }
        }

        private void accumulateAiData() {
            AtomicLong mark = new AtomicLong(System.currentTimeMillis());

            int need = accumulate(
                    aiDataResult,
                    aiDataMsgsQueue, configurer.getAiDataCount(), aiDataMsgs,
                    AI_DATA_TIMEOUT_SEC,

                    (res) -> {
                        long delay = System.currentTimeMillis() - mark.get();
                        Log.d(TAG, "Accumulator(AiData) - wait: " + delay + "ms");
                        aiProgress.advance();
                        aiDuration.series.add(delay);
                        mark.set(System.currentTimeMillis());
                    });

            // Shortfalls in a range are added so the AI bar still reaches its total.
            if (need > 0) {
                aiProgress.advance(need);
            }
        }

        private void accumulateSdrData() {
            AtomicLong mark = new AtomicLong(System.currentTimeMillis());
            int need = accumulate(
                    sdrDataResult,
                    sdrDataMsgsQueue, SDR_PER_REQUEST, sdrDataMsgs,
                    SDR_DATA_TIMEOUT_SEC,
                    (res) -> {
                        long delay = System.currentTimeMillis() - mark.get();
                        Log.d(TAG, "Accumulator(SdrData) - wait: " + delay + "ms");
                        sdrProgress.advance();
                        sdrDuration.series.add(delay);
                        mark.set(System.currentTimeMillis());
                    });

            // With SDR_PER_REQUEST at 1, a timeout at a frequency advances the bar by one.
            if (need > 0) {
                sdrProgress.advance(need);
            }
        }

        /**
         * @param need количество ожидаемых сообщений
         * @param timeoutSec максимальное время, ожидаемое между входящими сообщениями
         * @return количество недополученных сообщений
         * @param <T> тип сообщения
         */
        private <T> int accumulate(
                TaskResult<?> result,
                BlockingQueue<T> queue, int need, Collection<T> values,
                int timeoutSec,
                Consumer<T> action) {
            // The loop ends when enough messages arrived or the task was cancelled; cancellation
            // ends it without recording an error.
            int have = 0;
            try {
                Log.d(TAG, "Accumulator(" + result.name() + ") - need: " + need);
                while (!isCancelled() && have < need) {
                    T val = queue.poll(timeoutSec, TimeUnit.SECONDS);
                    // An empty poll means no message within timeoutSec and is turned into a
                    // TimeoutException recorded on the result.
                    if (val == null) throw new TimeoutException();
                    values.add(val);
                    action.accept(val);
                    Log.d(TAG, String.format("Accumulator(%s) - %s [%d/%d]", result.name(), val, ++have, need));
                }
            } catch (Exception e) {
                processAccumulateException(result, timeoutSec, e);
            } finally {
                // The queue is always cleared so late messages do not carry into the next range or
                // frequency.
                queue.clear();
            }

            // Shortfall such as 5 wanted and 2 received before a timeout returns 3.
            return need - have;
        }

        private void processAccumulateException(TaskResult<?> result, int timeoutSec, Exception e) {
            String cause;
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag so the worker thread still sees that it was
                // interrupted.
                Thread.currentThread().interrupt();
                cause = "Accumulating was interrupted";
            } else if (e instanceof TimeoutException) {
                cause = "No messages received within " + timeoutSec + "s";
            } else {
                cause = e.getMessage();
            }
            // The error marks the phase result failed; the message text is only logged.
            result.setError(e);
            Log.e(TAG, result.name() + ": " + cause, e);
        }

        private void setError(Throwable e, TaskResult<?> ... result) {
            // Marks every given result failed with the same cause.
            for (TaskResult<?> r : result) {
                r.setError(e);
            }
            Log.e(TAG, getClass().getSimpleName() + " - phase error", e);
        }

        @Override
        public void accept(Msg msg) {
            if (msg == null) {
                Log.e(TAG, "Message Acceptor - message is null");
                return;
            }
            Log.d(TAG, "Message Acceptor - accept: " + msg.getType());
            // Messages are routed to the queue of their class; other message types are ignored.
            if (msg instanceof ScanResultMsg) {
                msgAddSafe(scanResultsQueue, (ScanResultMsg) msg);
            } else if (msg instanceof AiDataMsg) {
                msgAddSafe(aiDataMsgsQueue, (AiDataMsg) msg);
            } else if (msg instanceof SdrDataMsg) {
                msgAddSafe(sdrDataMsgsQueue, (SdrDataMsg) msg);
            }
        }

        public Optional<TaskResult<List<AiDataMsg>>> getAiDataResult() {
            return Optional.ofNullable(aiDataResult);
        }

        public Optional<TaskResult<List<SdrDataMsg>>> getSdrDataResult() {
            return Optional.ofNullable(sdrDataResult);
        }

        protected Map<Float, List<FreqScanResult>> groupByFrequency(List<ScanResultMsg> results) {
            // Flattens the frequency entries of every scan message and groups them by MHz;
            // groupingBy returns an unordered map, so getRanges sorts the keys again.
            return results.stream()
                    .flatMap(s -> s.getFreqs().stream())
                    .sorted(Comparator.comparingDouble(ScanTask::frequencyOf))
                    .collect(Collectors.groupingBy(FreqScanResult::getFreqMHz));
        }

        public static float frequencyOf(FreqScanResult fsr) {
            return fsr.getFreqMHz();
        }

        /**
         * @param validator проверка записи на валидность
         * @param fsrMap список узлов: частота -> список записей сканирования
         * @return фрагменты непрерывного диапазона {@code freqMHz}, отвечающие условиям фильтрации
         */
        protected List<List<Float>> getRanges(Validator validator, Map<Float, List<FreqScanResult>> fsrMap) throws Exception {
            // Keys 100 to 104 with 100, 101 and 103 valid give [[100, 101], [103]]: each invalid
            // frequency closes the current run.
            if (fsrMap.isEmpty()) {
                return new ArrayList<>(0);
            }

            List<List<Float>> result = new ArrayList<>();
            List<Float> freqs = fsrMap.keySet().stream().sorted().collect(Collectors.toList());

            List<Float> buffer = new ArrayList<>();
            for (float freq : freqs) {
                List<FreqScanResult> fsr = fsrMap.get(freq);
                if (validator.validate(fsr)) {
                    buffer.add(freq);
                    continue;
                }

                if (!buffer.isEmpty()) {
                    result.add(buffer);
                    buffer = new ArrayList<>();
                }
            }

            if (!buffer.isEmpty()) {
                result.add(buffer);
            }

            return result;
        }

        protected boolean validateAiFsr(List<FreqScanResult> fsr) throws Exception {
            // The configurer decides whether a frequency's records qualify for AI data, using jq
            // filters built by jqProcessorFactory.
            return configurer.filterScanResultsForAiData(fsr, jqProcessorFactory);
        }

        protected boolean validateSdrFsr(List<FreqScanResult> fsr) throws Exception {
            return configurer.filterScanResultsForSdr(fsr, jqProcessorFactory);
        }

        protected List<List<Float>> getRangesForAiData(Map<Float, List<FreqScanResult>> fsrMap) throws Exception {
            return getRanges(this::validateAiFsr, fsrMap);
        }

        protected List<List<Float>> getRangesForSdr(Map<Float, List<FreqScanResult>> fsrMap) throws Exception {
            return getRanges(this::validateSdrFsr, fsrMap);
        }

        /**
         * @throws IOException если интерфейс детектора отсутствует или закрыт
         */
        private void checkAvailabilityInterface() throws IOException {
            // Both a missing and a closed interface abort the scan phase with an IOException.
            SerialInterface mdi = MainActivity.get().getDetInterface();
            if (mdi == null) {
                throw new IOException("Detector interface is null");
            }
            if (mdi.isClosed()) {
                throw new IOException("Detector interface is closed");
            }
        }

        /**
         * @throws IOException если протокол {@link #cfg} не поддерживает AI_MODE или интерфейс Bluetooth
         */
        private void checkAvailabilityAiData() throws IOException {
            checkSupportedMsg(MsgType.AI_MODE);
            checkSupportedInterface();
        }

        /**
         * @throws IOException если протокол {@link #cfg} не поддерживает SDR_MODE или интерфейс Bluetooth
         */
        private void checkAvailabilitySdr() throws IOException {
            checkSupportedMsg(MsgType.SDR_MODE);
            checkSupportedInterface();
        }

        private void checkSupportedMsg(MsgType supportedMsgType) throws IOException {
            if (!isSupportedMsg(cfg, supportedMsgType)) {
                throw new IOException("Unsupported msg type for proto: " + cfg.getProto());
            }
        }

        private void checkSupportedInterface() throws IOException {
            SerialInterface mdi = MainActivity.get().getDetInterface();
            // A Bluetooth interface is refused for the AI and SDR phases.
            if (mdi instanceof BtInterface) {
                BtInterface bi = (BtInterface) mdi;
                throw new IOException("Unsupported interface type: " + bi);
            }
        }

        private void subscribeOnInterface() {
            SerialInterface mdi = MainActivity.get().getDetInterface();
            Log.d(TAG, "Interface Listener(" + mdi.getName() + ") - subscribe");
            // Registers this task so accept receives messages arriving on the interface.
            mdi.addListener(this);
        }

        private void unsubscribeOnInterface() {
            SerialInterface mdi = MainActivity.get().getDetInterface();
            Log.d(TAG, "Interface Listener(" + mdi.getName() + ") - unsubscribe");
            mdi.removeListener(this);
        }

        private void startLogger() {
            try {
                logger.start();
            } catch (IOException e) {
                // A logger that fails to start is only logged; the scan still runs, and writing
                // the zip entry fails if stopLogger yields no file.
                Log.e(TAG, "Error starting ScanResultLogger — no data will be recorded", e);
            }
        }

        private File stopLogger() {
            return logger.stop();
        }

        private void writeResultAsLogFormat(ScanResultMsg msg) {
            logger.accept(msg);
        }

        private boolean isAiMode() {
            return MainActivity.get().isAiModeRecord();
        }

        /**
         * Переключение режима AI и сканирования
         *
         * @param aiModeOn режим AI (true - on)
         * @param scanOn режим сканирования (true - on)
         * @param start начальная частота диапазона
         * @param finish конечная частота диапазона
         */
        private boolean setAiMode(boolean aiModeOn, boolean scanOn, float start, float finish) {
            try {
                // The AI record setting is retried through setScanModeWithAttempts before the scan
                // flag is considered.
                setScanModeWithAttempts(() -> MainActivity.get().setAiModeRecord(aiModeOn, start, finish, null));
                // A ScanMsg carrying scanOn is sent only when the AI flag read back equals scanOn;
                // otherwise scanning is left as it is.
                if (isAiMode() && scanOn || !isAiMode() && !scanOn) {
                    setScanModeWithAttempts(() -> {
                        // Captures OK or FAIL; with no reply the supplier returns null, which uses
                        // up one attempt.
                        AtomicReference<Msg> resp = new AtomicReference<>();
                        MainActivity.get().doTransaction(new ScanMsg(scanOn), false, Map.of(
                                MsgType.OK, resp::set,
                                MsgType.FAIL, resp::set
                        ), 2000);
                        return resp.get();
                    });
                }

                Log.d(TAG, "Scan Mode " + "- ai" + "=" + aiModeOn + " [" + start + ", " + finish + "]");
                return true;
            } catch (IOException e) {
                Log.e(TAG, "Error setting ai mode to " + aiModeOn, e);
                // Failures are recorded on aiDataResult whichever phase called, and false tells
                // the caller to skip.
                setError(e, aiDataResult);
                return false;
            }
        }

        private boolean setAiMode(boolean aiModeOn, float start, float finish) {
            return setAiMode(aiModeOn, false, start, finish);
        }

        private boolean setSdrMode(float freq) {
            AtomicReference<FailMsg> resp = new AtomicReference<>();
            // SDR_DATA replies are swallowed in the transaction because the data is gathered
            // through the interface listener; only FAIL is kept.
            MainActivity.get().doTransaction(
                    new SdrModeMsg(freq, configurer.getSdrDataCount()),
                    false,
                    Map.of(
                            MsgType.SDR_DATA, (msg) -> {},
                            MsgType.FAIL, (msg) -> resp.set((FailMsg) msg)
                    ),
                    5000, false);
            Log.d(TAG, "Scan Mode - sdr freq=" + freq);
            // No FAIL reply, including no reply at all, counts as success.
            if (resp.get() == null) {
                return true;
            }

            String errMsg = resp.get().getFailMsg();
            Log.e(TAG, "Error setting sdr mode to " + freq + ": " + errMsg);
            setError(new IOException(errMsg), sdrDataResult);
            return false;
        }

        /**
         * Повторяет действие, пока не получен {@link OkMsg}; при {@link FailMsg} допускается
         * не более {@link #TRANSACTION_ATTEMPTS} попыток.
         *
         * @param strategy действие, возвращающее ответ детектора
         */
        private void setScanModeWithAttempts(Supplier<Msg> strategy) throws IOException {
            // A reply that is neither OK nor FAIL throws at once without retrying; FAIL and no
            // reply each use up one attempt, so FAIL, none, FAIL ends with the last FAIL's
            // details.
            if (strategy == null) {
                throw new IllegalArgumentException("supplier must not be null");
            }
            Msg resp = null;
            String message = null;
            MsgType lastRespType = null;
            int counter = TRANSACTION_ATTEMPTS;
            while (counter > 0) {
                resp = strategy.get();
                if (resp instanceof OkMsg) {
                    return;
                }

                if (resp == null) {
                    counter--;
                    Log.d(TAG, "Scan Mode " + "- no response" + ", retry " + counter);
                    continue;
                }

                if (!(resp instanceof FailMsg)) {
                    throw new IOException("Unexpected msg type: " + resp.getType());
                }

                FailMsg failMsg = (FailMsg) resp;
                counter--;
                lastRespType = failMsg.getRespOn();
                message = failMsg.getFailMsg();
                Log.d(TAG, "Scan Mode " + "- fail" + ", retry " + counter + ": " + message);
            }

            // Reached after TRANSACTION_ATTEMPTS FailMsg or missing replies, i.e. 3. The message carries the
            // request type of the last failure in lower case, or "unknown", together with its fail
            // text.
            throw new IOException(String.format("Scan start error on %s. Attempts exceeded (%d). Reason: %s",
                    lastRespType != null ? lastRespType.name().toLowerCase() : "unknown",
                    TRANSACTION_ATTEMPTS,
                    message));
        }

        private void setReadState(boolean viewMode) {
            // Passes the view flag to the activity: false before SDR reads, true again on
            // rollback.
            MainActivity.get().setReadState(viewMode);
        }

        private void switchDetMode(DetMode mode) {
            // Changes the shared config object in place and writes it to the device.
            cfg.setMode(mode);
            MainActivity.get().writeConfig(cfg);
            Log.d(TAG, "Detector mode -> " + mode);
        }

        private <T> void msgAddSafe(BlockingQueue<T> queue, T value) {
            try {
                // add on a full ArrayBlockingQueue throws and the message is dropped after
                // logging; with SDR capacity 1, a second message arriving before the first is
                // taken is lost.
                queue.add(value);
                Log.d(TAG, String.format("Message Consumer - queue<%s> size: %d", value.getClass().getSimpleName(), queue.size()));
            } catch (Exception e) {
                Log.e(TAG, "Message Consumer - error adding message", e);
            }
        }

        public void free() {
            // Clears queues and lists and zeroes progress totals, then deletes the scan log file
            // from disk.
            if (aiDataMsgsQueue != null) {
                aiDataMsgsQueue.clear();
            }

            if (scanResultsQueue != null) {
                scanResultsQueue.clear();
            }

            aiDataMsgs.clear();
            scanResults.clear();
            scanProgress.setTotal(0);
            aiProgress.setTotal(0);
            sdrProgress.setTotal(0);

            if (scanResult.value != null) {
                scanResult.value.delete();
            }
        }

        @Override
        public int getWeight() {
            // Counted as three in the executor's total weight.
            return 3;
        }

        private static class ScanTaskJqProcessor implements DetStatisticsRequest.JqProcessor {
            /**
             * One ObjectMapper shared by all processors to parse the JSON passed to apply.
             */
            private static final ObjectMapper MAPPER = new ObjectMapper();
            private final String jqScript;
            private final Scope rootScope;
            private final JsonQuery query;

            public ScanTaskJqProcessor(String jqString) throws JsonQueryException {
                this.jqScript = jqString;
                this.rootScope = Scope.newEmptyScope();
                // The script is compiled once; a syntax error throws here and
                // createJqProcessorFactory substitutes a processor that always fails.
                this.query = JsonQuery.compile(jqString, Version.LATEST);
            }

            @Override
            public String apply(String json) {
                // Builtin jq 1.7 functions and the builtin module loader are loaded into the scope
                // on every call.
                BuiltinFunctionLoader loader = BuiltinFunctionLoader.getInstance();
                loader.loadFunctions(Versions.JQ_1_7, rootScope);
                rootScope.setModuleLoader(BuiltinModuleLoader.getInstance());

                try {

                    AtomicReference<String> result = new AtomicReference<>();

                    // Each output overwrites the last, so the text of the final output wins; a
                    // boolean result comes back as the text true or false.
                    query.apply(rootScope, MAPPER.readTree(json), node -> result.set(node.asText()));

                    return result.get();
                } catch (JsonProcessingException e) {
                    Log.e(TAG, String.format("Error during filter json with jq-script.\n\njson: %s\nscript: %s", json, jqScript), e);
                    return null;
                }
            }
        }

        protected void createJqProcessorFactory() {
            // A script that fails to compile yields a processor that throws
            // IllegalArgumentException carrying the script on every use, so the error surfaces
            // when a filter is applied.
            this.jqProcessorFactory = (script) -> {
                try {
                    return new ScanTaskJqProcessor(script);
                } catch (Exception e) {
                    return (s) -> {
                        throw new IllegalArgumentException(script);
                    };
                }
            };
        }

        private final class PhaseProgress {
            /**
             * Counts messages done in one phase; total 15 with 6 done reports 40.
             */
            private int completed = 0;
            private int total = 0;

            void setTotal(int total) {
                this.total = total;
                this.completed = 0;
            }

            void advance() {
                advance(1);
            }

            void advance(int delta) {
                // With no total set, advances report nothing.
                if (total <= 0) return;
                completed += delta;
                fireProgressChanged((int) ((double) completed / total * 100));
            }

            void complete() {
                // Reports 100 unless the phase already reached its total; a total of 0 still
                // reports 100.
                if (total != 0 && completed == total) return;
                completed = total;
                fireProgressChanged(100);
            }
        }
    }

    /**
     * Сбор журнала записей из устройства.
     */
    protected static class DeviceLogCollector extends CollectTask<File> {
        /**
         * Released by the read-done callback, the error callback, the exception path or the
         * watcher, whichever comes first.
         */
        private CountDownLatch latch;
        /**
         * Used as the log reader, not as a displayed fragment.
         */
        private final LogListFragment logListFragment = new LogListFragment();
        /**
         * -1 means read the whole log; a positive value asks for only the newest that many
         * records.
         */
        private int logLength = -1;
        /**
         * Daemon timer that releases the wait when the device has been silent for five seconds.
         */
        private Timer threadLockWatcher;
        private ConfigMsg config;
        private final TaskResult<File> deviceLogResult;

        public DeviceLogCollector(ConfigMsg config) {
            this.description = S(R.string.getting_log_dot_dot_dot);
            this.config = config;
            this.deviceLogResult = new TaskResult<>();
        }

        @Override
        public void rollback() {
            Log.d(TAG, getClass().getSimpleName() + " - rollback.");
        }

        /**
         * @return проверка поддержки ОБОИХ сообщений:
         * {@link MsgType#GET_LOG_SIZE}
         * {@link MsgType#GET_LOG_RECORD}
         */
        public boolean isSupportedReadLog() {
            return isSupportedMsg(config, MsgType.GET_LOG_SIZE) && isSupportedMsg(config, MsgType.GET_LOG_RECORD);
        }

        /**
         * Перезапускает таймер, который прекращает ожидание, если устройство не отвечает 5 секунд.
         */
        public synchronized void startWatcher() {
            Log.d(TAG, getClass().getSimpleName() + " - Start watcher");
            if (threadLockWatcher != null) {
                threadLockWatcher.cancel();
            }
            // Each restart cancels the previous timer, so the five seconds count from the latest
            // reply.
            threadLockWatcher = new Timer(true);
            threadLockWatcher.schedule(new TimerTask() {
                @Override
                public void run() {
                    resume();
                }
            }, 5000);
        }

        public synchronized void stopWatcher() {
            Log.d(TAG, getClass().getSimpleName() + " - Stop watcher");
            if (threadLockWatcher != null) {
                threadLockWatcher.cancel();
                threadLockWatcher = null;
            }
        }

        @Override
        public TaskResult<File> get() {
            // An unsupported protocol returns at once with a failed result, and nothing is waited
            // for.
            if (!isSupportedReadLog()) {
                String msg = " - Log not supported for " + config.getProto().toString();
                Log.e(TAG, getClass().getSimpleName() + msg);
                deviceLogResult.setError(msg);
                return deviceLogResult;
            }

            startWatcher();

            latch = new CountDownLatch(1);

            // The size callback restarts the watcher and picks the offset; with 500 records and
            // logLength 100, reading starts at record 400.
            logListFragment.readLogCount((total) -> {

                startWatcher();

                class LogOffset {
                    int offset = 0;
                }

                LogOffset logOffset = new LogOffset();

                try {
                    // -1 means all records, so logLength becomes total and the offset stays 0; a
                    // logLength of 0 or larger than total falls to the exception branch.
                    if (logLength == -1) {
                        logLength = total;
                    } else if (logLength > 0 && logLength <= total) {
                        logOffset.offset = total - logLength;
                    } else {
                        throw new IllegalArgumentException(String.format(Locale.getDefault(), "Invalid log length(%d) for log size: %d", logLength, total));
                    }

                    AtomicLong mark = new AtomicLong(System.currentTimeMillis());
                    // Reading stops as soon as the task is cancelled, which resume also does.
                    logListFragment.readLog(this::isCancelled, (n) -> {
                        if (isCancelled()) return;

                        startWatcher();
                        // Record n maps to a 1-based position; with offset 400, n = 449 is record
                        // 50, and 50 of 100 reports 50%.
                        int currentNumber = n - logOffset.offset + 1;
                        long delay = System.currentTimeMillis() - mark.get();
                        Log.d(TAG, getClass().getSimpleName() + String.format(" - Wait log (%d/%d) duration(msec): %d", currentNumber, logLength, delay));
                        int progress = (int) (((float) currentNumber / logLength) * 100);
                        // 100 is held back during reading and reported once after the wait ends.
                        if (progress < 100) fireProgressChanged(progress);
                        mark.set(System.currentTimeMillis());
                    }, (isCancelled, file) -> {
                        // A cancelled read leaves the value null; otherwise the collected file is
                        // stored.
                        if (isCancelled) {
                            Log.d(TAG, getClass().getSimpleName() + " - Collected has been cancelled");
                        } else {
                            deviceLogResult.value = file;
                        }
                        resume();
                    }, logOffset.offset);
                } catch (Exception e) {
                    Log.e(TAG, getClass().getSimpleName() + " - Error read logs.", e);
                    deviceLogResult.setError(e);
                    resume();
                }
            }, error -> resume());

            // Blocks the worker thread until a callback or the watcher releases the latch.
            waitDeviceLog();
            stopWatcher();
            fireProgressChanged(100);
            if (deviceLogResult.value != null) {
                Log.d(TAG, getClass().getSimpleName() + " - Device log file: " + deviceLogResult.value().getPath());
            }
            // The result was built with the default constructor and has no name, so it is not
            // written into the zip; getDeviceLog attaches its file when sharing.
            return deviceLogResult;
        }

        public void setLogLength(int length) {
            // Only -1 is rejected; any other value is stored as is.
            if (length == -1) {
                throw new IllegalArgumentException("Log length must be > 0");
            }
            logLength = length;
        }

        public int getLogLength() {
            return logLength;
        }

        private void waitDeviceLog() {
            Log.d(TAG, getClass().getSimpleName() + " - Wait device log");
            try {
                // An interrupt ends the wait early and is swallowed, so get returns whatever was
                // collected.
                latch.await();
            } catch (InterruptedException ignored) {
            }
        }

        private void resume() {
            Log.d(TAG, getClass().getSimpleName() + " - Resume after waiting device log");
            // Marks the task cancelled so an ongoing readLog stops, then lets the waiting thread
            // continue.
            cancel();
            latch.countDown();
        }
    }

    /**
     * Асинхронный сбор отчёта в zip-архив {@link #resultFile}.
     * <p>
     * Частичные результаты ({@link TaskResult}) записываются в архив по мере появления в {@link #resultQueue}
     */
    protected static class AsyncReportCollectExecutor {
        private static final String TAG = "AsyncReportCollector";

        /**
         * Timestamp pattern for report file names.
         */
        private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

        /**
         * Cached pool used by supplyAsync; cancel shuts it down and interrupts its threads.
         */
        private ExecutorService executor;
        private Thread writerThread;
        private File resultFile;
        private final List<CollectTask<?>> tasks = new ArrayList<>();
        /**
         * Filled by task completion callbacks and by ScanTask's onComplete, and drained by the
         * writer thread.
         */
        private final LinkedBlockingQueue<TaskResult<?>> resultQueue = new LinkedBlockingQueue<>();
        /**
         * true from executeAll until the task chain finishes or cancel runs; isRunning reports it.
         */
        private final AtomicBoolean writerActive = new AtomicBoolean(false);
        private CompletableFuture<File> resultFuture;
        private DeviceLogCollector deviceLogCollector;

        private int totalWeight = 0;
        /**
         * Counts stage reports of 100, and total progress is this count over totalWeight.
         */
        private float completedWeight = 0;
        private final MutableLiveData<Integer> totalProgress = new MutableLiveData<>(0);
        private final MutableLiveData<Pair<String, Integer>> stageProgress = new MutableLiveData<>();
        private final MutableLiveData<File> reportReady = new MutableLiveData<>();
        private final MutableLiveData<Throwable> collectionError = new MutableLiveData<>();


        private final DetStatisticsRequest detStatisticsRequest;
        private ConfigMsg cfg;

        public LiveData<Integer> getTotalProgress() {
            return totalProgress;
        }

        public LiveData<Pair<String, Integer>> getStageProgress() {
            return stageProgress;
        }

        public LiveData<File> getReportReady() {
            return reportReady;
        }

        public LiveData<Throwable> getCollectionError() {
            return collectionError;
        }

        public AsyncReportCollectExecutor(
                DetStatisticsRequest detStatisticsRequest,
                ConfigMsg config) {
            this.detStatisticsRequest = detStatisticsRequest;
            this.cfg = config;
        }

        public static String getReportFileName(ConfigMsg cfg, String prefix, String ext) {
            // With prefix report_ and extension .zip the name is report_ followed by the md5
            // serial, an underscore and a yyyyMMdd_HHmmss timestamp; a null extension adds
            // nothing.
            String ts = SDF.format(new Date());
            String result = cfg.getMd5Serial() + "_" + ts + (ext != null ? ext: "");
            if (prefix != null) {
                result = prefix + result;
            }
            return result;
        }

        public void prepare() {
            // Resets counters and progress, names the result file, registers tasks and sums their
            // weights, giving 5 for the registered tasks; the zip file itself is created by the
            // writer.
            tasks.clear();
            completedWeight = 0;
            totalWeight = 0;
            totalProgress.postValue(0);
            stageProgress.postValue(null);
            resultFile = createResultFile();
            registerTasks();
            totalWeight = tasks.stream().mapToInt(CollectTask::getWeight).sum();
            executor = Executors.newCachedThreadPool();
        }

        /**
         * Регистрирует задачи в {@link #tasks}; они выполняются последовательно
         */
        private void registerTasks() {
            addTask(buildMsgCollectTask());     // 1. Общая информация о протоколе и его модуле
            addTask(buildScanResultTask());     // 2. Разведка сигнала и задел данных для последующих задач
            addTask(buildDeviceLogTask());      // 3. Логи детектора
        }

        private void addTask(CollectTask<?> task) {
            tasks.add(task);
        }

        public AsyncReportCollectExecutor executeAll() {
            // Both prepare and a fresh start are required; a second call while running throws.
            checkPrepared();

            if (isRunning()) {
                throw new IllegalStateException("AsyncReportCollectExecutor is already executed");
            }

            // The writer starts before any task so results can be written as soon as they are
            // queued.
            writerActive.set(true);
            writerThread = new Thread(this::runWriter, "zip-writer");
            writerThread.start();

            resultFuture = runAllTasks()
                    .exceptionally(e -> {
                        Log.e(TAG, "Async Collector - collection error", e);
                        collectionError.postValue(e);
                        return null;
                    })
                    .thenRun(() -> {
                        Log.d(TAG, "Async Collector - all tasks completed");
                        // Stopping the writer and joining it before rollback makes sure the zip is
                        // closed before ScanTask deletes its log file.
                        writerActive.set(false);
                        waitForWriter();
                        rollbackAll();
                    })
                    .thenApply((v) -> resultFile)
                    .whenComplete((result, error) -> {
                        // The result file is posted as ready whenever it is known, including after
                        // a posted collection error.
                        if (result != null) {
                            reportReady.postValue(result);
                        }
                    });

            return this;
        }

        private CompletableFuture<?> runAllTasks() {
            // With no tasks the chain completes at once.
            if (tasks.isEmpty()) return CompletableFuture.completedFuture(null);

            CollectTask<?> first = tasks.get(0);
            CompletableFuture<?> future = executeTask(first);

            for (int i = 1; i < tasks.size(); i++) {
                final int idx = i;
                // thenCompose starts each task only after the previous one has completed;
                // executeTask never completes exceptionally, so a failed task does not stop later
                // ones.
                future = future.thenCompose((v) -> executeTask(tasks.get(idx)));
            }

            return future;
        }

        private <R> CompletableFuture<TaskResult<R>> executeTask(CollectTask<R> task) {
            // Progress of each task is turned into stage and total updates.
            task.onProgressChange((p) -> fireProgress(task, p));

            return CompletableFuture
                    .supplyAsync(task, executor)
                    .exceptionally(e -> {
                        Log.e(TAG, "Error during task: " + task.getDescription(), e);
                        // A throwing task is rolled back at once and replaced by null, so nothing
                        // from it is queued.
                        rollbackTask(task);
                        return null;
                    })
                    .whenComplete((result, error) -> {
                        // Only ok results with a name are queued, and only while the writer runs;
                        // DeviceLogCollector's unnamed result never enters the zip.
                        if (result != null && result.isOk() && result.name() != null && writerActive.get()) {
                            resultQueue.add(result);
                        }
                    });
        }

        private void runWriter() {
            ZipOutputStream zipOut = null;
            BufferedOutputStream bufOut = null;
            try {
                // Wraps the zip in a buffer; if opening fails, zipOut stays null and queued
                // results are still drained but discarded.
                zipOut = new ZipOutputStream(new FileOutputStream(resultFile));
                bufOut = new BufferedOutputStream(zipOut);
                Log.d(TAG, "Zip Writer - opened: " + resultFile.getPath());
            } catch (IOException e) {
                Log.e(TAG, "Zip Writer - failed to open: " + resultFile.getName(), e);
            }

            // Keeps running until the writer is stopped and the queue is empty, so results queued
            // just before the stop are still written.
            while (writerActive.get() || !resultQueue.isEmpty()) {
                TaskResult<?> result;
                try {
                    // A 50 ms poll lets the loop notice the stop flag without waiting
                    // indefinitely.
                    result = resultQueue.poll(50, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // An interrupt is re-flagged and treated as an empty poll.
                    Thread.currentThread().interrupt();
                    result = null;
                }
                if (result == null || zipOut == null) {
                    continue;
                }

                writeEntry(zipOut, bufOut, result);
            }

            closeStreams(zipOut, bufOut);
            // Sets total progress to 100 after the zip is closed.
            totalProgress.postValue(100);
            Log.d(TAG, "Zip Writer - closed");
        }

        private void writeEntry(ZipOutputStream zipOut, BufferedOutputStream bufOut, TaskResult<?> result) {
            try {
                Log.d(TAG, "Zip Writer - entry: " + result.name());
                zipOut.putNextEntry(new ZipEntry(result.name()));
                // writeTo receives the buffered stream, so the flush below pushes its bytes into
                // the current entry before the next putNextEntry.
                result.writeTo(bufOut);
                bufOut.flush();
            } catch (IOException writeError) {
                Log.e(TAG, "Zip Writer - failed to write entry: " + result.name(), writeError);
            }
        }

        private void closeStreams(ZipOutputStream zipOut, BufferedOutputStream bufOut) {
            if (zipOut != null) {
                try {
                    // The zip stream is closed first; closing the buffer afterwards only repeats
                    // the close on the same chain.
                    zipOut.close();
                } catch (IOException e) {
                    Log.e(TAG, "Zip Writer - failed to close ZipOutputStream", e);
                }
            }

            if (bufOut != null) {
                try {
                    bufOut.close();
                } catch (IOException e) {
                    Log.e(TAG, "Zip Writer - failed to close BufferedOutputStream", e);
                }
            }
        }

        private void fireProgress(CollectTask<?> task, int stageProgress) {
            // Every report updates the stage title and percent for the task that sent it.
            this.stageProgress.postValue(new Pair<>(task.getDescription(), stageProgress));

            // При завершении текущей задачи
            if (stageProgress == 100) {
                completedWeight += 1;
                // With totalWeight 5, one report of 100 gives 20 and three give 60.
                int total = (int) (completedWeight / totalWeight * 100);
                totalProgress.postValue(total);
            }
        }

        public File getReport() throws ExecutionException, InterruptedException, CancellationException {
            checkResultFuture();
            // Blocks until the chain finishes; a cancelled future throws CancellationException.
            return resultFuture.get();
        }

        public void thenAccept(Consumer<File> onResult) {
            checkResultFuture();
            resultFuture.thenAccept(onResult);
        }

        public boolean isRunning() {
            return writerActive.get();
        }

        public boolean isDone() {
            // Throws IllegalStateException until executeAll has run.
            checkResultFuture();
            return resultFuture.isDone();
        }

        public boolean isCancelled() {
            checkResultFuture();
            return resultFuture.isCancelled();
        }

        public void cancel() {
            checkResultFuture();
            Log.d(TAG, "Async Collector - cancel");
            // Sets each task's cancel flag, interrupts pool threads and cancels the future so
            // isCancelled returns true; then the writer is stopped, joined and the partial zip
            // deleted.
            tasks.forEach(CollectTask::cancel);
            executor.shutdownNow();
            resultFuture.cancel(true);
            resultQueue.clear();
            writerActive.set(false);
            waitForWriter();
            if (resultFile != null && resultFile.exists()) {
                if (!resultFile.delete()) {
                    Log.w(TAG, "Async Collector - unable to delete result file: " + resultFile.getPath());
                }
            }
        }

        private void checkPrepared() {
            // Guards against executeAll on an executor whose prepare step never ran.
            if (cfg == null || resultFile == null) {
                throw new IllegalStateException("prepare() must be called before executeAll()");
            }
        }

        private void checkResultFuture() {
            if (resultFuture == null) {
                throw new IllegalStateException("executeAll() must be called first");
            }
        }

        private void waitForWriter() {
            // Joins the writer so callers continue only after the zip is closed.
            if (writerThread != null) {
                try {
                    writerThread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        private File createResultFile() {
            // Report zips live in the app's internal files directory under a report_ name.
            return new File(MainActivity.get().getApplicationContext().getFilesDir(),
                    getReportFileName(cfg, "report_", ".zip"));
        }

        private boolean isSupportedMsg(DetStatisticsRequest.ExchangeTuple r) {
            // Filters manifest requests by whether the config's protocol supports their request
            // type.
            return FeedbackFragment.isSupportedMsg(cfg, r.getReqTypeMsg());
        }

        private void rollbackAll() {
            Log.d(TAG, "Async Collector - rollback all tasks");
            // Every task is rolled back, its list cleared and weights zeroed, so the executor must
            // be prepared again before reuse.
            tasks.forEach(this::rollbackTask);
            tasks.clear();
            completedWeight = 0;
            totalWeight = 0;
        }

        private void rollbackTask(CollectTask<?> task) {
            try {
                task.rollback();
            } catch (Throwable e) {
                Log.e(TAG, "Unable to rollback task: " + task.getDescription(), e);
            }
        }

        private CollectTask<Set<Msg>> buildMsgCollectTask() {
            // Requests without a request type, or with one the protocol does not support, are
            // skipped; each remaining pair becomes one MsgReaderTask.
            List<DetStatisticsRequest.ExchangeTuple> msgs = detStatisticsRequest.getReqStats().stream()
                    .filter(r -> {
                        if (r.getReqTypeMsg() == null) {
                            Log.w(TAG, "buildMsgCollectTask: reqTypeMsg is null for " + r.getRespTypeMsg() + ", skip");
                            return false;
                        }
                        return true;
                    })
                    .filter(this::isSupportedMsg)
                    .toList();

            return new MsgReaderComposedTasks(msgs.stream().map(r -> new MsgReaderTask(r.getReqTypeMsg(), r.getRespTypeMsg()))
                    .toArray(MsgReaderTask[]::new));
        }

        private CollectTask<File> buildScanResultTask() {
            ScanTask scanTask = new ScanTask(
                    new ScanResultLogger(resultFile.getParentFile(),
                            MainActivity.get().getApplicationContext()), cfg,
                    detStatisticsRequest.getScanConfigurer());

            scanTask.setOnComplete((res) -> {
                // The AI and SDR results are queued directly, bypassing executeTask's checks, so
                // their entries are written even when a phase recorded an error.
                scanTask.getAiDataResult().ifPresent(resultQueue::add);
                scanTask.getSdrDataResult().ifPresent(resultQueue::add);
            });

            return scanTask;
        }

        private CollectTask<File> buildDeviceLogTask() {
            deviceLogCollector = new DeviceLogCollector(cfg);
            int logLength = detStatisticsRequest.getLogLength();
            // Only a positive manifest length limits the log read; otherwise the whole log is
            // read.
            if (logLength > 0) {
                deviceLogCollector.setLogLength(logLength);
            }
            return deviceLogCollector;
        }
    }

    // Wraps one MediaPlayer for a single URI and reports position ticks and stops to listeners.
    public static class AudioPlayer {
        private final Context context;
        private final Uri uri;
        private MediaPlayer player = new MediaPlayer();
        private AudioInfo audioInfo;
        private Consumer<AudioInfo> onPlaybackStateChange;
        private Consumer<AudioInfo> onPlaybackStop;
        private Runnable progressRunnable;
        /**
         * Position ticks run on the main looper, so listeners may touch views directly.
         */
        private final Handler progressHandler = new Handler(Looper.getMainLooper());

        /**
         * Position updates per second; the tick period is 1000 / pps ms, 1000 ms by default.
         */
        private int pps = 1;

        private final AtomicBoolean prepared = new AtomicBoolean(false);

        public AudioPlayer(Context context, Uri uri) throws IOException {
            // setDataSource runs in initPlayer, so a bad URI fails here with IOException.
            Objects.requireNonNull(uri);
            Objects.requireNonNull(context);
            this.context = context;
            this.uri = uri;
            initPlayer();
        }

        public void prepareAsync(Consumer<AudioInfo> onReady) {
            // Duration is read in milliseconds once prepared and wrapped in the AudioInfo handed
            // to onReady.
            player.setOnPreparedListener((player) -> {
                prepared.set(true);
                audioInfo = new AudioInfo(player.getDuration(), uri);
                onReady.accept(audioInfo);
            });

            player.prepareAsync();
        }

        public void setOnPlaybackStateChangeListener(Consumer<AudioInfo> onPlaybackStateChange) {
            this.onPlaybackStateChange = onPlaybackStateChange;
        }

        public void setOnPlaybackStopListener(Consumer<AudioInfo> onPlaybackStop) {
            this.onPlaybackStop = onPlaybackStop;
        }

        public void setPps(int pps) {
            this.pps = pps;
        }

        public int getPps() {
            return this.pps;
        }

        public void play() throws IOException, IllegalStateException {
            // Toggles between pausing and starting depending on whether audio is currently
            // playing.
            if (isPlaying()) {
                pause();
            } else {
                start();
            }
        }

        private void initPlayer() throws IOException {
            player.setDataSource(context, uri);
            // Natural completion goes through the same stop handling as an explicit stop.
            player.setOnCompletionListener((completion) -> {
                prepared.set(false);
                handleStop();
            });
        }

        private void start() {
            // Ticks start only once audioInfo exists, that is after preparation.
            player.start();
            startProgressUpdates();
            if (audioInfo != null) {
                audioInfo.setPlaying(true);
            }
            firePlaybackStateChange(audioInfo);
        }

        public void pause() throws IllegalStateException {
            player.pause();
            stopProgressUpdate();
            if (audioInfo != null) {
                audioInfo.setPlaying(false);
            }
            firePlaybackStateChange(audioInfo);
        }

        public void stop() throws IllegalStateException {
            player.stop();
            handleStop();
        }

        private void handleStop() {
            stopProgressUpdate();
            // Resets the position to zero and notifies the stop listener, which the fragment uses
            // to show Stopped.
            audioInfo.setPlaying(false);
            audioInfo.setCurrentPos(0);
            firePlaybackStop(audioInfo);
        }

        public boolean isPlaying() {
            return player != null && player.isPlaying();
        }

        public void seekTo(int pos) throws IllegalStateException {
            // The stored position is updated at once so the seek bar animates to the new place.
            player.seekTo(pos);
            audioInfo.setCurrentPos(pos);
            firePlaybackStateChange(audioInfo);
        }

        private void firePlaybackStateChange(AudioInfo audioInfo) {
            if (onPlaybackStateChange != null) {
                onPlaybackStateChange.accept(audioInfo);
            }
        }

        private void firePlaybackStop(AudioInfo audioInfo) {
            if (onPlaybackStop != null) {
                onPlaybackStop.accept(audioInfo);
            }
        }

        public void free() {
            // stop throws IllegalStateException in player states where stopping is not allowed, so
            // it is caught before release; player is null afterwards.
            stopProgressUpdate();
            try {
                player.stop();
            } catch (IllegalStateException e) {
                Log.w(TAG, "Audio Player - stop before release failed", e);
            }
            player.release();
            player = null;
            audioInfo = null;
        }

        private void startProgressUpdates() {
            if (player == null || audioInfo == null) {
                return;
            }

            // The runnable reposts itself every 1000 / pps ms; with pps 10 that is every 100 ms
            // until stopProgressUpdate removes it.
            progressRunnable = new Runnable() {
                @Override
                public void run() {
                    audioInfo.setCurrentPos(getCurrentPosition());
                    firePlaybackStateChange(audioInfo);
                    progressHandler.postDelayed(this, (1000 / pps));
                }
            };

            progressHandler.post(progressRunnable);
        }

        private void stopProgressUpdate() {
            // Removes pending ticks so no update arrives after pause, stop or free.
            if (progressRunnable != null) {
                progressHandler.removeCallbacks(progressRunnable);
            }

            progressRunnable = null;
        }

        public int getCurrentPosition() {
            return player.getCurrentPosition();
        }

        private void checkPlaying() {
            if (!isPlaying()) {
                throw new IllegalStateException("Player must be started.");
            }
        }
    }

    public static class AudioInfo {
        /**
         * Duration and position are in milliseconds, as reported by MediaPlayer.
         */
        private int duration;
        private Uri uri;
        private boolean isPlaying = false;
        private int currentPos = 0;

        public AudioInfo(int duration, Uri uri) {
            this.duration = duration;
            this.uri = uri;
        }

        public int getDuration() {
            return duration;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        public Uri getUri() {
            return uri;
        }

        public void setUri(Uri uri) {
            this.uri = uri;
        }

        public boolean isPlaying() {
            return isPlaying;
        }

        public void setPlaying(boolean playing) {
            isPlaying = playing;
        }

        public int getCurrentPos() {
            return currentPos;
        }

        public void setCurrentPos(int currentPos) {
            this.currentPos = currentPos;
        }

        public static String formatTime(int secDuration) {
            // Under a minute prints 00 and the seconds; 125 prints 02:05, and the 180-second limit
            // prints 03:00.
            if (secDuration < 60) return String.format(Locale.getDefault(), "00:%02d", secDuration);

            int hh = secDuration / 60;
            int mm = secDuration % 60;
            return String.format(Locale.getDefault(), "%02d:%02d", hh, mm);
        }

        public String formattedDuration() {
            // Converts milliseconds to whole seconds; 61500 ms shows as 01:01.
            return formatTime(duration / 1000);
        }
    }

    public static class AudioPermissionHelper {
        /**
         * Below Android 10, storage write permission is requested together with audio recording.
         */
        private static final String[] PERMS = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                ? new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}
                : new String[]{Manifest.permission.RECORD_AUDIO};
        private final Fragment fragment;
        private final ActivityResultLauncher<String[]> permissionLauncher;
        private Runnable onGranted;
        private Runnable onDenied;

        public AudioPermissionHelper(Fragment fragment) {
            this.fragment = fragment;
            // Registration happens in the constructor, so the helper must be created before the
            // fragment starts, as the Activity Result API requires.
            this.permissionLauncher = fragment.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), (permissions) -> {
               // Only the RECORD_AUDIO answer decides; the storage answer is ignored.
               if (permissions.get(Manifest.permission.RECORD_AUDIO) != null
                       && Boolean.TRUE.equals(permissions.get(Manifest.permission.RECORD_AUDIO)) && onGranted != null) {
                   Log.d(TAG, getClass().getSimpleName() + " - permission granted");
                   onGranted.run();
               } else if (onDenied != null) {
                   Log.d(TAG, getClass().getSimpleName() + " - permission denied");
                   onDenied.run();
               }
            });
        }

        public void checkPermission(Runnable onGranted) {
            checkPermission(onGranted, null);
        }

        public void checkPermission(Runnable onGranted, Runnable onDenied) {
            Log.d(TAG, getClass().getSimpleName() + " - check permission");
            // The latest callbacks replace earlier ones; with permission already held, onGranted
            // runs at once on the calling thread.
            this.onGranted = onGranted;
            this.onDenied = onDenied;
            if (!hasPermission()) {
                Log.d(TAG, getClass().getSimpleName() + " - permission not grated. Try to request");
                requestPermission();
            } else {
                onGranted.run();
            }
        }

        public boolean hasPermission() {
            // Checks only RECORD_AUDIO, so a missing storage grant does not cause a new request.
            return ContextCompat.checkSelfPermission(fragment.requireContext(), Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED;

        }

        public void requestPermission() {
            this.permissionLauncher.launch(PERMS);
        }
    }

}
