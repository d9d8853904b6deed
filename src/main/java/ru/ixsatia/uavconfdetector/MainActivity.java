/*
 * Drives a detector device from an Android screen. It opens a serial link (USB or Bluetooth,
 * chosen in shared preferences), reads the device's config and state, starts scanning, and turns
 * the scan results it receives into plots, legend blinking, beeps and voice prompts; it also edits
 * config, blocks frequencies, reads logs and flashes firmware. Requests go through doTransaction,
 * which lets only one request-reply exchange run at a time by spinning on transactionFlag, while
 * unsolicited messages arrive in accept and reach the plot pages through the view models. Setup
 * order matters: onCreate prepares views and view models, then initUsbInterface runs a fixed list
 * of init steps, and deviceDisconnected is the single teardown path, which may start the reconnect
 * loop unless maskReconnect is set.
 */
package ru.ixsatia.uavconfdetector;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.format.Formatter;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.gson.Gson;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.LabelFormatter;
import com.jjoe64.graphview.Viewport;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import pub.devrel.easypermissions.EasyPermissions;

import ru.ixsatia.uavconfdetector.fragments.ConfigFragment;
import ru.ixsatia.uavconfdetector.fragments.FeedbackFragment;
import ru.ixsatia.uavconfdetector.fragments.HelpConfigFragment;
import ru.ixsatia.uavconfdetector.fragments.LogListFragment;
import ru.ixsatia.uavconfdetector.fragments.LogViewerFragment;
import ru.ixsatia.uavconfdetector.fragments.QrFragment;
import ru.ixsatia.uavconfdetector.fragments.SoundTestFragment;
import ru.ixsatia.uavconfdetector.fragments.UploadFirmwareFragment;
import ru.ixsatia.uavconfdetector.plotter.GraphHistoryListener;
import ru.ixsatia.uavconfdetector.plotter.ImportantSignalsPage;
import ru.ixsatia.uavconfdetector.plotter.PlotFactory;
import ru.ixsatia.uavconfdetector.plotter.PlotHolderPage;
import ru.ixsatia.uavconfdetector.plotter.PlotParam;
import ru.ixsatia.uavconfdetector.plotter.PlotParamsWrapper;
import ru.ixsatia.uavconfdetector.plotter.PlotsConfig;
import ru.ixsatia.uavconfdetector.plotter.TimeSecLabelFormatter;
import ru.ixsatia.uavconfdetector.utils.Base64Decoder;
import ru.ixsatia.uavconfdetector.utils.Base64Encoder;
import ru.ixsatia.uavconfdetector.utils.BasePage;
import ru.ixsatia.uavconfdetector.utils.ExtMemWriter;
import ru.ixsatia.uavconfdetector.utils.FlexiblePagerAdapter;
import ru.ixsatia.uavconfdetector.utils.IoLogger;
import ru.ixsatia.uavconfdetector.utils.MacStringUtils;
import ru.ixsatia.uavconfdetector.utils.ScanResultLogger;
import ru.ixsatia.uavconfdetector.utils.ScanResultVoicer;
import ru.ixsatia.uavconfdetector.utils.SeriesFromHistory;
import ru.ixsatia.uavconfdetector.utils.SlideDetector;
import ru.ixsatia.uavconfdetector.utils.StackTracer;
import ru.ixsatia.uavconfdetector.utils.ViewBlinker;
import ru.ixsatia.uavconfdetector.views.AndroidBarChartPlotter;
import ru.ixsatia.uavconfdetector.views.HistView;
import ru.ixsatia.uavconfdetector.views.ImportantSignalViewModel;
import ru.ixsatia.uavconfdetector.views.MsgTransport;
import ru.ixsatia.uavconfdetector.views.NestedScrollableHost;
import ru.ixsatia.uavconfdetector.views.PagerDotsIndicatorView;
import ru.ixsatia.uavconfdetector.views.ScanResultViewModel;
import ru.ixsatia.uavconfdetector.views.SigTypeSwitchPanel;
import ru.ixsatia.uavconfdetector.views.SigTypeViewModel;
import ru.ixsatia.uavconfdetector.views.SigTypeViewModelFactory;
import ru.ixsatia.uavconfdetector.views.SpectrumLegenderViewModel;
import ru.ixsatia.uavconfdetector.views.UavSwitch;
import ru.ixsatia.uavconfdetector.views.UavThreeSwitch;
import ru.ixsatia.uavconfdetpojo.AiPrior;
import ru.ixsatia.uavconfdetpojo.DetMode;
import ru.ixsatia.uavconfdetpojo.FbMode;
import ru.ixsatia.uavconfdetpojo.FreqMode;
import ru.ixsatia.uavconfdetpojo.FreqScanResult;
import ru.ixsatia.uavconfdetpojo.MasterFreqMode;
import ru.ixsatia.uavconfdetpojo.SigType;
import ru.ixsatia.uavconfdetpojo.Util;
import ru.ixsatia.uavconfdetpojo.msg.AddBlockFreqsMsg;
import ru.ixsatia.uavconfdetpojo.msg.AiModeMsg;
import ru.ixsatia.uavconfdetpojo.msg.AiPriorMsg;
import ru.ixsatia.uavconfdetpojo.msg.BluetoothMacMsg;
import ru.ixsatia.uavconfdetpojo.msg.ClearBlockFreqsMsg;
import ru.ixsatia.uavconfdetpojo.msg.ConfigA7Msg;
import ru.ixsatia.uavconfdetpojo.msg.ConfigMsg;
import ru.ixsatia.uavconfdetpojo.msg.Defaults;
import ru.ixsatia.uavconfdetpojo.msg.FailMsg;
import ru.ixsatia.uavconfdetpojo.msg.FbModeMsg;
import ru.ixsatia.uavconfdetpojo.msg.FineModeMsg;
import ru.ixsatia.uavconfdetpojo.msg.FineResultMsg;
import ru.ixsatia.uavconfdetpojo.msg.GetAiPriorMsg;
import ru.ixsatia.uavconfdetpojo.msg.GetBluetoothMacMsg;
import ru.ixsatia.uavconfdetpojo.msg.GetConfigA7Msg;
import ru.ixsatia.uavconfdetpojo.msg.GetConfigMsg;
import ru.ixsatia.uavconfdetpojo.msg.GetFineModeMsg;
import ru.ixsatia.uavconfdetpojo.msg.GetLogRecordMsg;
import ru.ixsatia.uavconfdetpojo.msg.GetStateMsg;
import ru.ixsatia.uavconfdetpojo.msg.LogRecordMsg;
import ru.ixsatia.uavconfdetpojo.msg.Msg;
import ru.ixsatia.uavconfdetpojo.msg.MsgType;
import ru.ixsatia.uavconfdetpojo.msg.Proto;
import ru.ixsatia.uavconfdetpojo.msg.ScanMsg;
import ru.ixsatia.uavconfdetpojo.msg.ScanResultMsg;
import ru.ixsatia.uavconfdetpojo.msg.SetMaskMsg;
import ru.ixsatia.uavconfdetpojo.msg.SigTypesMsg;
import ru.ixsatia.uavconfdetpojo.msg.StateMsg;
import ru.ixsatia.uavconfdetpojo.msg.firm.EndFlashingMsg;
import ru.ixsatia.uavconfdetpojo.msg.firm.GetVersMsg;
import ru.ixsatia.uavconfdetpojo.msg.firm.StartFlashing;
import ru.ixsatia.uavconfdetpojo.msg.firm.ToBootloadMsg;
import ru.ixsatia.uavconfdetpojo.msg.firm.VersMsg;
import ru.ixsatia.uavconfdetpojo.msg.firm.WriteFlashMsg;
import ru.ixsatia.uavconfdetpojo.ui.JBarChartPlotter;
import ru.ixsatia.uavconfdetpojo.ui.Plotter;
import ru.ixsatia.uavconfdetpojo.ui.Range;
import ru.ixsatia.uavconfdetpojo.ui.legend.AllFreqLegender;
import ru.ixsatia.uavconfdetpojo.ui.legend.FineFreqLegender;
import ru.ixsatia.uavconfdetpojo.ui.legend.FpvChannelLegender;
import ru.ixsatia.uavconfdetpojo.ui.legend.JLegendRenderer;
import ru.ixsatia.uavconfdetpojo.ui.legend.Legender;
import ru.ixsatia.uavconfdetpojo.ui.legend.LegenderType;
import ru.ixsatia.uavpojo.misc.OnlineFirmware;

/**
 * The detector interface pushes every message it receives into accept, because this activity is
 * registered as its Consumer<Msg>, and reports link errors through acceptError, because it is also
 * an OnErrorListener. acceptError always ends in deviceDisconnected.
 */
public class MainActivity extends AppCompatActivity implements Consumer<Msg>, OnErrorListener {
    /**
     * Set first thing in onCreate and never cleared. The static toast(String) and get() read it,
     * so they need onCreate to have run; formatFileSize checks it for null and falls back to the
     * plain number.
     */
    static MainActivity thisActivity;
    /**
     * Signal thresholds in ascending order, on the same scale as FreqScanResult rssi and the plot
     * Y axis (-105..-75). updateMainUiState counts how many of them the strongest signal exceeds,
     * giving a level from 0 to 3. For example, -90 exceeds -100 and -94 but not -88, so the level
     * is 2. buildLevelLines draws one horizontal line per entry.
     */
    private static final int[] PLOT_LEVELS = {-100, -94, -88};
    /**
     * Line colors matched to PLOT_LEVELS by index, so both arrays must keep the same length;
     * buildLevelLines and getLines read colors[i] for every levels[i].
     */
    private static final int[] PLOT_LEVELS_COLOR = {0xc000ff00, 0xc0ffff00, 0xc0ff0000};
    public static final String CFG_LEGENDS_MAX_COUNT = "cfgLegendsMaxCount";
    public static final String CFG_LEGENDER_TYPE = "cfgLegenderType";
    public static final int DEFAULT_LEGENDS_MAX_COUNT = 5;
    public static float TEXT_SIZE_LEG_PT = 10;
    public static float TEXT_SIZE_PLOT_PT = 5;
    public static float TEXT_SIZE_BLOCK_FREQ_PT = 18;
    /**
     * Background of the mask button: index 0 while the scan result reports no mask, index 1 while
     * it does (see updateMaskIndicator).
     */
    private static final int[] BACK_MASK_COLORS = {0xff8190a6, 0xff33a632};
    /**
     * In milliseconds. When the periodic reader finds that the last SCAN_RESULT is older than
     * this, it sends ScanMsg(true) again.
     */
    private static final long MAX_TIME_WITHOUT_SCAN_RESULT = 10000;
    /**
     * Pause in usbToBluetooth after switching the device's bluetooth on and before asking for its
     * MAC.
     */
    private static final long BT_ACTIVATION_MS = 5_000L;
    /**
     * The periodic state reader sleeps this many one-second slices between polls, checking after
     * each slice whether the link has closed.
     */
    private static final int PERIODIC_TIME_SEC = 4;
    public static final int MIN_DATA_LEVEL = -105;
    /**
     * Matches the fixed Y bounds that settingPlot and applySpectrumPlotBorders write as literals;
     * change them together.
     */
    public static final int PLOT_MIN_Y = -105;
    public static final int PLOT_MAX_Y = -75;
    /**
     * Default timeout for every doTransaction overload that takes no explicit timeout.
     */
    public static final int TIMEOUT_MS = 5_000;
    private static final String TAG = "UAV24";
    private static final float FREQ_MODE_LIST_TEXT_SIZE = 7f;
    private static final float UAV_SWITCHES_PADDING = 3f;
    /**
     * Request codes used as keys in actResultProcessors (firmware, log and zip pickers) and for
     * the EasyPermissions request; each code must stay unique.
     */
    private static final int RESULT_ALL_PERMISSION = 13;
    private static final int RESULT_PICK_FIRM_FILE = 10;
    public static final String CFG_TO_BLUETOOTH = "cfgToBluetooth";
    public static final int RESULT_PICK_LOG_FILE = 14;
    public static final int RESULT_PICK_ZIP_FIRM_FILE = 15;
    public static final String CFG_IFACE_TYPE_ID = "cfgInterfaceType";
    public static final String CFG_RECONNECT = "cfgReconnect";
    public static final String CFG_SND_IN_APP = "cfgSndInApp";
    public static final String CFG_VOICE_DB_LVL = "cfgVoiceDbLvl";
    public static final String CFG_VOICE_EN = "cfgVoiceInApp";
    public static final String CFG_BT_MAC_ID = "cfgBtMac";
    public static final String CFG_SCAN_LOG = "cfgScanLog";
    public static final List<MasterFreqMode> IN_THIS_LINE = Collections.emptyList();

    private ConstraintLayout bottom_tools;
    private BottomSheetBehavior bottomToolsBehaivor;

    private TextView legWiFi;
    private TextView legDig;
    private TextView legFPV;

    private LinearLayout plotsLayout;
    private MaterialButton btnCharge;


    private LinearLayout indLayout;

    private LinearLayout rangesLinLayout;
    private SigTypeSwitchPanel sigTypeSwitchPanel;
    private Button btnMask;
    private Button btnResetDefault;
    private SwitchMaterial swSound;
    private SwitchMaterial swVibro;
    private SwitchMaterial swWiFi;
    private SwitchMaterial swUav;
    private Button btnLock;
    private Button btnConfig;
    private Button btnHelp;
    private Button btnSens;
    private Button btnAiPrior;
    private MaterialButton btnConnect;
    private Button btnScreenShare;
    private FragmentContainerView helpContainerView;
    private ViewPager2 plotsPager;
    private FlexiblePagerAdapter plotsPagerAdapter;

    /**
     * True while the reconnect loop runs. It stops a second loop from starting and keeps
     * initUsbInterface from toasting each failed attempt.
     */
    private final AtomicBoolean reconnecting = new AtomicBoolean(false);
    /**
     * One-shot guard: when true, the next deviceDisconnected skips auto-reconnect and resets it to
     * false. Callers set it just before a deliberate disconnect (interface change, exit, flashing)
     * so the app does not reconnect on its own.
     */
    public boolean maskReconnect = true;

    public final SoundTestFragment soundTestFragment = new SoundTestFragment();
    private final HelpConfigFragment helpFragment = new HelpConfigFragment();
    private final UploadFirmwareFragment uploadFirmwareFragment = new UploadFirmwareFragment();
    private final ConfigFragment configFragment = new ConfigFragment();
    public final FeedbackFragment feedbackFragment = new FeedbackFragment();
    private final QrFragment qrFragment = new QrFragment();

    public final LogListFragment logListFragment = new LogListFragment();
    public final LogViewerFragment logViewerFragment = new LogViewerFragment();


    /**
     * One three-state switch per master frequency mode of the current Proto. initFreqSwitches
     * rebuilds it, setByConfig writes switch states from the device config, and getConfigByUI
     * reads them back into a ConfigMsg.
     */
    private final Map<MasterFreqMode, UavThreeSwitch> freqModes = new HashMap<>();
    /**
     * Views that setEnableAllUI and the lock long-press switch on and off together. Views left out
     * of it, such as btnLock and btnScreenShare, stay usable while the UI is disabled.
     */
    private final Set<View> allViews = new HashSet<>();
    /**
     * Per view, a predicate on Proto that decides in initProtoDepViews whether the view is VISIBLE
     * or GONE after a connection.
     */
    private HashMap<View, Function<Proto, Boolean>> protoDepsVisibleViewMap = new HashMap<>();

    ////////////////// Detector Interface ////////////////////////////
    private SerialInterface detInterface = null;

    /////////////////////////// Fields /////////////////////////////
    private AtomicBoolean sendConfig = new AtomicBoolean(false);
    /**
     * The last config, state and fine mode taken from the device. Proto.byConfig(lastConfig) picks
     * the protocol-specific behaviour in many methods, so lastConfig must be set before those run.
     */
    private ConfigMsg lastConfig = null;
    private StateMsg lastState = null;
    private FineModeMsg lastFineMode = null;
    /**
     * Wall-clock time in ms of the last SCAN_RESULT; accept updates it and the periodic reader
     * compares it with MAX_TIME_WITHOUT_SCAN_RESULT.
     */
    private long lastScanResult = 0;

    /**
     * Receives every scan result through historyScanResultObserver and feeds the FREQS and HISTORY
     * plots registered as its listeners. deviceDisconnected clears both its data and its
     * listeners.
     */
    private final History history = new History();

    /**
     * True from a MASK_RESULT reply until the next scan result re-enables the UI; while it is set
     * the periodic reader does not poll.
     */
    private boolean waitMask = false;
    /**
     * Copied from each StateMsg. While true, initUsbInterface takes the bootloader path, the
     * periodic reader pauses, and loadFirmwareByUsb is allowed to flash.
     */
    private boolean inBootloader = false;
    /**
     * When true, initResultScanner starts AI mode instead of normal scanning and the periodic
     * reader pauses. It excludes ioRecord: each setter refuses to act while the other flag is set.
     */
    private boolean aiModeRecord = false;
    private boolean ioRecord = false;
    /**
     * Switched from outside through setReadState to pause or resume the periodic state polling.
     */
    private boolean readState = true;
    /**
     * Whole firmware image read by the RESULT_PICK_FIRM_FILE handler, kept in memory until
     * replaced.
     */
    private byte[] firmwareFromFile = null;
    /**
     * Set by exit so that transactions attempted during shutdown neither toast "not connected" nor
     * call deviceDisconnected again.
     */
    private boolean exitState = false;

    private int ledLevel = 75;
    private int sndLevel = 100;


    /**
     * Cycled by btnSens; getConfigByUI turns it into the attenuation sent to the device, and
     * setByConfig sets it back from the device's attenuation.
     */
    private SensLevel sensLevel = SensLevel.HIGH;
    private AiPrior aiPrior = AiPrior.DEFAULT;


    //////////////// Intents ///////////////////////
    private Map<Integer, BiConsumer<Integer, Intent>> actResultProcessors = new HashMap<>();

    //////////// Utils ////////////////////////////

    private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd.MM.yyyy");

    /////////////////// for advanced plot control ////////////////////
    private PlotsConfig plotsConfig = new PlotsConfig();

    /////////////// Sound ///////////////////////////////
    boolean soundInApk = false;
    /**
     * While true, setEnableAllUI does nothing; lockUI(boolean) and the btnLock long press change
     * it.
     */
    boolean lockUI = false;
    Thread beepThread;
    /**
     * Runnable that runs on beepThread; updateSound sets its level and sound type from each scan
     * result and turns beeping on or off.
     */
    BeepTimer beepTimer = new BeepTimer();

    ////////// Voice ////////////
    ScanResultVoicer voicer = new ScanResultVoicer();

    /////// legend blinkers ///
    Map<SigType, ViewBlinker> legendBlinkers = new HashMap<>();

    //Services
    IoLogger ioLogger;
    /**
     * Registered as a detector listener during init, so it sees the same messages as accept.
     * applyPreferences switches its logging on or off and deviceDisconnected stops it.
     */
    ScanResultLogger scanResultLogger;
    IoLoggerHelper ioLoggerHelper;

    /**
     * Mutual-exclusion flag for doTransaction: true while one request-reply exchange is in
     * progress. The periodic reader also skips a poll while it is set.
     */
    AtomicReference<Boolean> transactionFlag = new AtomicReference<>(false);

    /**
     * Number of neighbouring scan results shown on each side of the tapped one in
     * blockListFsrDialog.
     */
    public static final int BLOCK_FREQ_MARGIN = 3;
    /**
     * Plot wiring made by configurePlotPage. plotObserverRemovers holds the actions that detach
     * LiveData observers; initMainPlotsPager runs and clears them before building new plots so old
     * views stop receiving data.
     */
    private final Map<GraphView, GraphHistoryListener> freqListeners = new HashMap<>();
    private final List<HistView> historyListeners = new ArrayList<>();
    private final List<Runnable> plotObserverRemovers = new ArrayList<>();
    private SpectrumLegenderViewModel spectrumLegenderViewModel;
    private ImportantSignalViewModel importantSignalViewModel;
    /**
     * Forwards every scan result to history, which then updates the FREQS and HISTORY plots.
     */
    private Observer<ScanResultMsg> historyScanResultObserver = history::accept;
    private ScanResultViewModel scanResultViewModel;
    private SigTypeViewModel sigTypeViewModel;
    /**
     * Drives sound, voice, legend blinking and the mask indicator from each scan result (see
     * updateMainUiState).
     */
    private final Observer<ScanResultMsg> mainUiStateScanResultObserver = this::updateMainUiState;

    private PagerDotsIndicatorView plotsPagerIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before anything that can call the static toast, which reads thisActivity.
        thisActivity = this;
        Log.d(TAG, "On Create: detInterface: " + detInterface);


        setContentView(R.layout.activity_main);
        // Keeps the display on while the activity is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Loggers are created before initUsbInterface because each new interface is given
        // ioLogger, and the init steps register scanResultLogger as a listener.
        ioLogger = new IoLogger(getApplicationContext(), "alissum");
        scanResultLogger = new ScanResultLogger(getApplicationContext());
        ioLoggerHelper = new ZipExternalIoLoggerHelper(getApplicationContext());
        Sound.init(getApplicationContext());


        findViews();

        initIndSwitches();

        initSigTypeSwitchPanel();

        initViewModels();

        // Puts the screen into the disconnected state (controls disabled, connect enabled) before
        // any link exists. maskReconnect starts as true, so if auto-reconnect is enabled this call
        // uses up the mask instead of starting the reconnect loop.
        deviceDisconnected();

        reqPermissions();

        // Called from onCreate on the UI thread, so runOnUiThread runs this block at once. The
        // mask is raised around the first connection attempt so its failure path does not start
        // reconnecting; on failure the mask is raised again for one more deviceDisconnected.
        // Buttons and the bottom sheet are set up only after this attempt, which is why the init
        // steps check bottomToolsBehaivor for null.
        runOnUiThread(() -> {
            maskReconnect = true;

            this.initUsbInterface();
            maskReconnect = false;
            if (detInterface == null) {
                maskReconnect = true;
                deviceDisconnected();
            }

            initButtonsOnClick();

            initLayouts();
            initActResults();
            initBackPressed();
        });

    }


    /**
     * Feeds canned messages through accept as if the device had sent them.
     */
    private void test() {
        accept(Test.getTestResult());
        accept(Test.getTestConfig());
        accept(Test.getTestStateMsg());
    }

    /**
     * Builds the UI for the given Proto with no device attached and feeds it synthetic scan
     * results: a background sweep lights one frequency at a time, and each press of the share
     * button sends one random burst and stops the sweep.
     */
    private void testCode(Proto masterProto) {
        Log.d(TAG, "!!! TEST CODE!!!");
        initFreqSwitches(masterProto);
        initMainPlotsPager(masterProto);
        initProtoDepViews(masterProto);

        setEnableAllUI(true);

        // Every frequency of every master mode's widest FreqMode, in mode order.
        List<Float> freqList = Arrays.stream(masterProto.getMasterModes()).map(r -> r.getMaxRangeFreqMode()).flatMap(r -> r.getFreqList().getFreqs().stream()).collect(Collectors.toList());

        AtomicBoolean ledgerOn = new AtomicBoolean(true);

        btnScreenShare.setOnClickListener(v -> {
            new Thread(() -> {
                ledgerOn.set(false);
                Random rand = new Random();
                // Cycles 0..4 on each press; the random rssi lies in [-106, -106 + 5*index]. For
                // example, index 2 uses nextInt(11), giving -106..-96.
                testCodeIndx++;
                if (testCodeIndx > 4) testCodeIndx = 0;
                Log.d(TAG, "testCodeIndx: " + testCodeIndx);
                accept(new ScanResultMsg(freqList.stream().map(freq -> new FreqScanResult(freq, rand.nextInt(testCodeIndx * 5 + 1) - 106, true, SigType.values()[rand.nextInt(SigType.values().length)])).collect(Collectors.toList()), true));
            }).start();
        });

        new Thread(() -> {
            while (ledgerOn.get()) {
                for (Float ledgerFreq : freqList) {
                    // The frequency being swept gets -90 (15 - 105) and type FPV; all others get
                    // -105 and NONE. The sweep moves on every 50 ms and starts over until a press
                    // clears ledgerOn.
                    accept(new ScanResultMsg(freqList.stream().map(freq -> new FreqScanResult(freq, (freq == ledgerFreq ? 15 : 0) - 105
                            , true
                            , freq == ledgerFreq ? SigType.FPV : SigType.NONE
                    )).collect(Collectors.toList()), false));

                    try {
                        Thread.sleep(50);
                    } catch (Exception e) {
                    }
                    if (!ledgerOn.get()) {
                        break;
                    }
                }
            }

        }).start();

        accept(new AiPriorMsg(AiPrior.DEFAULT));
    }

    int testCodeIndx = 0;

    /**
     * Opens the config screen after one second and, ten seconds later, feeds it a fixed
     * ConfigA7Msg parsed with Gson, to exercise the screen without a device.
     */
    private void testConfigFragment() {
        new Thread(() -> {
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }
            flipHelpFragment(configFragment);

            try {
                Thread.sleep(10000);
            } catch (Exception e) {
            }

            configFragment.accept(new Gson().fromJson("{\n" +
                    "  \"voiceEn\": true,\n" +
                    "  \"dispLvl\": 50,\n" +
                    "  \"dispOffTime\": 30,\n" +
                    "  \"indHeadLvl\": 25,\n" +
                    "  \"indHeadMode\": \"SOUND\",\n" +
                    "  \"btEn\": false,\n" +
                    "  \"btPowerDbm\": 0,\n" +
                    "  \"voiceDbLvl\": -97,\n" +
                    "  \"type\": \"CONFIG_A7\"\n" +
                    "}\n", ConfigA7Msg.class));
        }).start();

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The mask keeps the teardown in deviceDisconnected from starting the reconnect loop while
        // the activity is going away.
        maskReconnect = true;
        deviceDisconnected();
        finishAndRemoveTask();
        System.gc();
    }

    public void backPressed() {
        // Runs every pending back action; a wait dialog with a cancel action registers one, so
        // that back press cancels the operation and does nothing else. The loop repeats in case
        // running one action registers another.
        Runnable backListener = this.backListener.getAndSet(null);
        boolean handled = false;
        while (backListener != null) {
            backListener.run();
            backListener = this.backListener.getAndSet(null);
            handled = true;
        }
        if (handled) return;

        // If nothing consumed the press: an expanded tool sheet collapses, else an open help-area
        // fragment is popped, else the link is closed and the app exits after a 500 ms pause.
        if (bottomToolsBehaivor.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomToolsBehaivor.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            if (isHelpFragmentVisible()) {
                getSupportFragmentManager().popBackStack();
            } else {
                maskReconnect = true;
                deviceDisconnected();
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                }
                exit();
            }
        }
    }

    public void exit() {
        // Set before the teardown so transactions that are still running stay quiet (see
        // doTransaction).
        exitState = true;
        try {

            maskReconnect = true;
            deviceDisconnected();
            finishAndRemoveTask();
            System.gc();
        } catch (Exception e) {
            Log.e(TAG, "exit error: " + e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each request code has its handler in actResultProcessors (filled in initActResults);
        // results with other codes are ignored.
        if (actResultProcessors.containsKey(requestCode)) {
            actResultProcessors.get(requestCode).accept(resultCode, data);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which reports back to this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);

    }

    private void findViews() {

        plotsLayout = findViewById(R.id.plotsLayout);
        bottom_tools = findViewById(R.id.bottom_tools);
        helpContainerView = findViewById(R.id.helpContainerView);

        legWiFi = findViewById(R.id.legWiFi);
        legDig = findViewById(R.id.legDig);
        legFPV = findViewById(R.id.legFPV);


        rangesLinLayout = findViewById(R.id.rangesLinLayout);
        indLayout = findViewById(R.id.indLayout);
        sigTypeSwitchPanel = findViewById(R.id.controlSwitchesLayout);
        btnCharge = findViewById(R.id.btnCharge);
        btnMask = findViewById(R.id.btnMask);
        btnResetDefault = findViewById(R.id.btnResetDefault);
        swSound = findViewById(R.id.swSound);
        swVibro = findViewById(R.id.swVibro);
        swWiFi = findViewById(R.id.swWiFi);
        swUav = findViewById(R.id.swUav);
        btnLock = findViewById(R.id.btnLock);
        btnConfig = findViewById(R.id.btnConfig);
        btnHelp = findViewById(R.id.btnHelp);
        btnSens = findViewById(R.id.btnSens);
        btnAiPrior = findViewById(R.id.btnAiPrior);
        btnConnect = findViewById(R.id.btnConnect);
        btnScreenShare = findViewById(R.id.btnScreenShare);
        plotsPager = findViewById(R.id.mainPlotsPager);
        plotsPagerIndicator = findViewById(R.id.mainPlotsPagerIndicator);

        // Set.of rejects null elements, so a view id missing from the layout makes this line
        // throw. btnLock, btnHelp and btnScreenShare are left out on purpose of being toggled;
        // btnHelp is added only on the bootloader path.
        allViews.addAll(Set.of(plotsPager, plotsLayout, legWiFi, legDig, legFPV, rangesLinLayout, btnCharge, btnMask, btnResetDefault, swSound, swVibro, swWiFi, swUav, btnConfig, btnSens, btnAiPrior, btnConnect));
    }

    private void initLegendBlinkers() {
        // Only WIFI, FPV and DIG get a blinker, so the other switch cases never run for this list.
        // WIFI and WIFINS would share legWiFi.
        legendBlinkers.clear();
        for (SigType st : List.of(SigType.WIFI, SigType.FPV, SigType.DIG))
        {
            TextView v;
            switch (st) {
                case NONE:
                case BLOCK:
                case ALL:
                case UNKNOWN:
                    v = null;
                    break;
                case WIFI:
                case WIFINS:
                    v = legWiFi;
                    break;
                case DIG:
                    v = legDig;
                    break;
                case FPV:
                    v = legFPV;
                    break;
                default:
                    throw new IncompatibleClassChangeError();
            }


            if (v == null) continue;

            int color = SigType.getColor(st);
            // Each blinker switches the legend's background between an off color and its SigType
            // color. The calls go through runOnUiThread because updateLegendBlink can run off the
            // UI thread.
            legendBlinkers.put(st, new ViewBlinker(
                    v,
                    vOff -> runOnUiThread(() -> vOff.setBackgroundColor(0x708ba6)),
                    200,
                    vOn -> runOnUiThread(() -> vOn.setBackgroundColor(color)),
                    200,
                    vOff -> runOnUiThread(() -> vOff.setBackgroundColor(0x708ba6))
            ));
        }
    }

    private void initViewModels() {

        // The SigType view model is built first because it needs a factory that is given the
        // transport; the other view models use the default provider.
        initSigTypeViewModel();

        ViewModelProvider viewModelProvider = new ViewModelProvider(this);
        spectrumLegenderViewModel = viewModelProvider.get(SpectrumLegenderViewModel.class);
        importantSignalViewModel = viewModelProvider.get(ImportantSignalViewModel.class);
        scanResultViewModel = viewModelProvider.get(ScanResultViewModel.class);
        // Both observers are bound to this activity's lifecycle, so they get results only while it
        // is started.
        scanResultViewModel.getScanResult().observe(this, mainUiStateScanResultObserver);
        scanResultViewModel.getScanResult().observe(this, historyScanResultObserver);
    }

    private void initSigTypeViewModel() {
        // Adapts doTransaction to the view model's transport. It always uses TIMEOUT_MS and
        // disconnects on timeout.
        MsgTransport transport = (msg, async, map) -> this.doTransaction(
                msg, async, map, TIMEOUT_MS, true);

        sigTypeViewModel = new ViewModelProvider(this,
                new SigTypeViewModelFactory(transport))
                .get(SigTypeViewModel.class);

        // When the supported list changes, the panel gets the types sorted by SigType priority,
        // and then the current enabled set is applied again after the list was replaced.
        sigTypeViewModel.getSupportedTypes().observe(this, s -> {
            Log.d("ST-VM", "SigTypeViewModel - Supported: " + s);
            sigTypeSwitchPanel.setSigTypes(
                    s.stream()
                            .sorted(Comparator.comparingInt(SigType::getPriority))
                            .collect(Collectors.toList())
            );
            final Set<SigType> cur = sigTypeViewModel.getEnabledTypes().getValue();
            if (cur != null) {
                sigTypeSwitchPanel.setEnabledTypes(cur);
            }
        });

        // Enabled states are applied only once a supported list exists; before that, the
        // supported-list observer applies them when it fires.
        sigTypeViewModel.getEnabledTypes().observe(this, enabled -> {
            Log.d("ST-VM", "SigTypeViewModel - Enabled: " + enabled);
            if (sigTypeViewModel.getSupportedTypes().getValue() != null) {
                sigTypeSwitchPanel.setEnabledTypes(enabled);
            }
        });

        sigTypeViewModel.getFail().observe(this, MainActivity::toast);
    }


    private void initIndSwitches() {
        // Both switches write the whole config; writeConfigByUI ignores the call while sendConfig
        // is false, as it is while setByConfig sets the switches from the device.
        swSound.setOnCheckedChangeListener(configChangeListener);
        swVibro.setOnCheckedChangeListener(configChangeListener);
    }

    private void initSigTypeSwitchPanel() {
        // Builds each signal-type switch in the same style as the range switches; any toggle
        // writes the full config again.
        sigTypeSwitchPanel.setSwitchFactory((ctx, st) -> {
            UavSwitch sw = new UavSwitch(ctx);
            sw.setTextSize(TypedValue.COMPLEX_UNIT_PT, FREQ_MODE_LIST_TEXT_SIZE);
            int pad = dpToPx(UAV_SWITCHES_PADDING);
            sw.setPadding(pad, pad, pad, pad);
            return sw;
        });

        sigTypeSwitchPanel.setOnStateChangedListener((st, en) -> {
            writeConfigByUI();
        });

        allViews.add(sigTypeSwitchPanel);
    }

    /**
     * Overload for independent switches, with no radio group.
     */
    private <T> void initControlSwitches(LinearLayout layout, Function<T, String> namer, List<T> items) {
        initControlSwitches(layout, null, namer, items);
    }


    /**
     * With a radio group, the switches join the group and the group gets one configChangeListener;
     * without one, each switch gets its own. Every switch goes into allViews so it is locked and
     * unlocked with the rest.
     */
    private <T> void initControlSwitches(LinearLayout layout, SwitchesRadioGroup<T> radioGroup, Function<T, String> namer, List<T> items) {


        for (T item : items) {
            UavSwitch sw = new UavSwitch(this);
            sw.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            sw.setText(namer.apply(item));
            sw.setTextSize(TypedValue.COMPLEX_UNIT_PT, FREQ_MODE_LIST_TEXT_SIZE);
            int pad = dpToPx(UAV_SWITCHES_PADDING);
            sw.setPadding(pad, pad, pad, pad);
            if (radioGroup != null) {
                radioGroup.addSwitch(sw, item);
            } else {
                sw.setOnCheckedChangeListener(configChangeListener);
            }
            layout.addView(sw);
            allViews.add(sw);
        }
        if (radioGroup != null) {
            radioGroup.addListener(configChangeListener);
        }

    }

    private void initFreqSwitches(Proto proto) {
        // Old switches are removed from allViews before the layout is cleared, so setEnableAllUI
        // no longer touches views that were detached.
        for (int i = 0; i < rangesLinLayout.getChildCount(); i++) {
            View child = rangesLinLayout.getChildAt(i);
            allViews.remove(child);
        }
        rangesLinLayout.removeAllViews();
        freqModes.clear();


        for (MasterFreqMode masterFreqMode : proto.getMasterModes()) {

            // The three-state switch maps OFF, FIRST and SECOND onto exactly two FreqModes, so any
            // other count stops the whole process.
            if (masterFreqMode.getModes().length != 2) {
                Log.e(TAG, "FATAL ERROR: MasterMode " + masterFreqMode.name() + " has " + masterFreqMode.getModes().length + " FreqModes! Must be 2!");
                System.exit(1);
            }

            UavThreeSwitch uavSwitch = new UavThreeSwitch(this);

            uavSwitch.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            uavSwitch.setText(masterFreqMode.getModes()[0].getViewName());
            // Three labels for the three states: the first two use modes[0]'s name and the third
            // uses modes[1]'s.
            uavSwitch.setLabels(new String[]{masterFreqMode.getModes()[0].getViewName(),
                    masterFreqMode.getModes()[0].getViewName(),
                    masterFreqMode.getModes()[1].getViewName()});
            uavSwitch.setTextSize(TypedValue.COMPLEX_UNIT_PT, FREQ_MODE_LIST_TEXT_SIZE);
            int pad = dpToPx(UAV_SWITCHES_PADDING);
            uavSwitch.setPadding(pad, pad, pad, pad);
            freqModes.put(masterFreqMode, uavSwitch);
            rangesLinLayout.addView(uavSwitch);


            uavSwitch.setOnSwitchStateListener((sw, st) -> {

                // Ignored while sendConfig is false, which is the case while setByConfig applies
                // device values. The flag is cleared around the forced re-check so that change
                // does not write the config a second time; the write then happens once.
                if (!sendConfig.get()) return;

                sendConfig.set(false);
                // at least one range must stay enabled
                if (freqModes.values().stream().noneMatch(UavThreeSwitch::isChecked)) {
                    sw.setChecked(true);
                }
                sendConfig.set(true);
                writeConfigByUI();
            });
            allViews.add(uavSwitch);

        }
    }

    private PagerDotsIndicatorView attachPlotPagerIndicator(ViewPager2 mainPlotsPager) {
        // Sizes are given in dp and scaled by display density; at density 2 the dots are 8 px in
        // radius and 30 px apart.
        final float density = getResources().getDisplayMetrics().density;

        PagerDotsIndicatorView plotsPagerIndicator = new PagerDotsIndicatorView(MainActivity.this);
        plotsPagerIndicator.setDotRadius(4 * density)
                .setDotSpacing(15 * density)
                .setInactiveColor(0x50ffffff)
                .setActiveColor(0xffffffff);

        plotsPagerIndicator.setAlpha(0.6f);

        plotsPagerIndicator.attachTo(mainPlotsPager);

        return plotsPagerIndicator;

    }

    private void configurePlotPage(PlotHolderPage plotHolderPage) {
        // Wires a page by type. SPECTRUM subscribes to the legend config and scan results and
        // stores a remover for both. FREQS and HISTORY become history listeners, which
        // deviceDisconnected drops through history.clearListeners. Any other type throws.
        final PlotsConfig.PlotType plotType = plotHolderPage.getPlotParam().getPlotType();
        final View plotView = plotHolderPage.getView();

        switch (plotType) {
            case SPECTRUM:
                Observer<SpectrumLegenderViewModel.LegenderConfig> legenderObserver = v -> applyLegenderConfig((AndroidBarChartPlotter) plotView, v);
                // The spectrum is always cut to the widest FreqMode of the page's master mode.
                SpectScanResultObserver spectObserver = new SpectScanResultObserver((AndroidBarChartPlotter) plotView, plotHolderPage.getMode().getMaxRangeFreqMode());
                spectrumLegenderViewModel.getLegenderConfig().observe(this, legenderObserver);
                scanResultViewModel.getScanResult().observe(this, spectObserver);
                plotObserverRemovers.add(() -> {
                    spectrumLegenderViewModel.getLegenderConfig().removeObserver(legenderObserver);
                    scanResultViewModel.getScanResult().removeObserver(spectObserver);
                });
                applySpectrumPlotBorders(plotHolderPage.getMode().getMaxRangeFreqMode(), (AndroidBarChartPlotter) plotView);
                break;
            case FREQS:
                GraphHistoryListener graphHistoryListener = new GraphHistoryListener((GraphView) plotView, plotHolderPage.getMode(), getString(R.string.mhz));
                history.addListeners(graphHistoryListener);
                freqListeners.put((GraphView) plotView, graphHistoryListener);
                break;
            case HISTORY:
                history.addListeners(((HistView) plotView));
                historyListeners.add(((HistView) plotView));
                break;
            default:
                throw new IncompatibleClassChangeError();
        }
    }


    private ViewPager2 createModePlotPager(MasterFreqMode mode, PlotParamsWrapper plotParamsWrapper, Comparator<PlotsConfig.PlotType> plotTypeComparator) {

        // The last plot type shown for this mode, saved in preferences, defaulting to SPECTRUM.
        // Its start index is found in the PlotType values sorted by the same comparator as the
        // pages. That only lines up because createPlotsWrapper gives one page per PlotType.
        PlotsConfig.PlotType plotType = plotsConfig.getPlotTypeByMode(mode).orElse(PlotsConfig.PlotType.SPECTRUM);
        PlotsConfig.PlotType[] plotTypeOrdinal = PlotsConfig.PlotType.values();
        Arrays.sort(plotTypeOrdinal, plotTypeComparator);

        int plotIndex = Arrays.asList(plotTypeOrdinal).indexOf(plotType);

        FlexiblePagerAdapter pagerAdapter = new FlexiblePagerAdapter();
        // peek wires each page as it is created; the pages are then sorted by plot type so page
        // order matches plotTypeOrdinal.
        plotParamsWrapper.getPlotParams().stream()
                .map(p -> new PlotHolderPage(mode, p))
                .peek(this::configurePlotPage)
                .sorted((p1, p2) -> plotTypeComparator.compare(p1.getPlotParam().getPlotType(), p2.getPlotParam().getPlotType()))
                .forEach(pagerAdapter::addPage);

        return getModePlotPager(pagerAdapter, plotIndex);
    }

    private ViewPager2 getModePlotPager(FlexiblePagerAdapter pagerAdapter, int beginIndex) {
        ViewPager2 mainPlotPager = new ViewPager2(MainActivity.this);
        mainPlotPager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
        // Keeps one neighbour page built next to the visible one.
        mainPlotPager.setOffscreenPageLimit(1);
        mainPlotPager.setAdapter(pagerAdapter);
        mainPlotPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                PlotHolderPage page = ((PlotHolderPage) pagerAdapter.getPages().get(position));
                // Each page change stores the mode's plot type and writes the whole PlotsConfig to
                // the PLOT_CONFIG_MAP preference, which initMainPlotsPager reads next time.
                plotsConfig.savePlotType(page.getMode(), page.getPlotParam().getPlotType());
                savePref("PLOT_CONFIG_MAP", plotsConfig.toString());
            }
        });
        mainPlotPager.setCurrentItem(beginIndex);
        return mainPlotPager;
    }


    private LinearLayout createPlotsPerModeView(Proto proto) {

        // One row per master mode, stacked vertically. Each row has height 0 and weight 1, so all
        // rows share the height equally.
        LinearLayout rootLayout = new LinearLayout(this);

        rootLayout.setId(View.generateViewId());
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Arrays.stream(proto.getMasterModes()).forEach(e -> {

            ConstraintLayout constraintLayout = new ConstraintLayout(this);

            constraintLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

            ViewPager2 mainPlotsPager2 = createModePlotPager(e, createPlotsWrapper(e), Comparator.naturalOrder());
            mainPlotsPager2.setId(View.generateViewId());

            // A 0x0 size tied to all four parent edges makes the pager fill its row.
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(0, 0);
            layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;

            layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;

            mainPlotsPager2.setLayoutParams(layoutParams);
            constraintLayout.addView(mainPlotsPager2);
            rootLayout.addView(constraintLayout);

        });

        return rootLayout;
    }

    private void initMainPlotsPager(Proto proto) {

        // Detaches observers left by the previous Proto's plots before any new ones are added;
        // otherwise old, hidden plots would keep receiving scan results.
        plotObserverRemovers.forEach(Runnable::run);
        plotObserverRemovers.clear();
        plotsConfig = PlotsConfig.fromString(getPref("PLOT_CONFIG_MAP"));

        plotsPagerAdapter = new FlexiblePagerAdapter();

        NestedScrollableHost host = new NestedScrollableHost(this);
        host.addView(createPlotsPerModeView(proto));

        ImportantSignalsPage importantSignalsPage = new ImportantSignalsPage(this, scanResultViewModel, importantSignalViewModel);
        plotObserverRemovers.add(importantSignalsPage::removeObservers);
        // The outer pager scrolls vertically: page 0 shows important signals, and page 1 holds
        // every mode's horizontal plot pager inside a NestedScrollableHost.
        plotsPagerAdapter.setPages(List.of(
                importantSignalsPage,
                BasePage.holdView(host)
        ));

        plotsPager.setOrientation(ViewPager2.ORIENTATION_VERTICAL);

        plotsPager.setAdapter(plotsPagerAdapter);
        plotsPagerIndicator.setAlpha(0.8f);
        plotsPagerIndicator.attachTo(plotsPager);

    }

    private void applySpectrumPlotBorders(FreqMode mode, AndroidBarChartPlotter plotter) {
        // X spans the FreqMode's frequency range and Y is fixed at -105..-75, with both axes
        // labelled through Range.round.
        final double fqMin = (double) mode.getMinFreq();
        final double fqMax = (double) mode.getMaxFreq();

        JBarChartPlotter JPlotter = plotter.getJPlotter();
        JPlotter.setBorders(fqMin, fqMax, -105, -75);
        JPlotter.setFormaterX(v -> String.valueOf(Range.round(v)));
        JPlotter.setFormaterY(v -> String.valueOf(Range.round(v)));
        JPlotter.setGrid(true);
        JPlotter.setGridColor(0xDDDDDD);

        JPlotter.setLines(buildLevelLines(fqMin, fqMax));

        plotter.setLegendSizePt(TEXT_SIZE_LEG_PT);
        plotter.setTextSizePt(TEXT_SIZE_PLOT_PT);
    }

    private List<Plotter.Line> buildLevelLines(double fqMin, double fqMax) {
        // Depends on lastConfig, so it must be called after the config has been read. With
        // PLOT_LEVELS over 5650..5950 it gives three horizontal lines at -100, -94 and -88 across
        // the whole range; AMK or AMKR gives one line at -90.
        Proto proto = Proto.byConfig(lastConfig);
        int[] levels = getLevelsByProto(proto);
        int[] colors = getLevelColorsByProto(proto);

        List<Plotter.Line> lines = new ArrayList<>();
        for (int i = 0; i < levels.length; i++) {
            lines.add(new Plotter.Line(fqMin, levels[i], fqMax, levels[i], colors[i], true));
        }

        return lines;
    }

    private int[] getLevelsByProto(Proto proto) {
        // Only AMK and AMKR get a single -90 level; every other value, listed or not, gets
        // PLOT_LEVELS.
        switch (proto) {
            case AMK:
            case AMKR:
                return new int[]{-90};
            case A1:
            case A6:
            case A7:
            case A7EW:
            case A7EWL:
            case A7TT:
            case A8:
            case A8BEE:
            case A8BGA:
            case A8DEEF:
            case A8E:
            case A8EFS:
            case A8EE:
            case A8EEF:
            case A8EEFS:
            case A8EF:
            case A8TT:
            case A8TTSPB:
            case A8DEEFR:
            case A8DEEFRS:
            case A8DEEFREES:
            case A8DEEFREE:
            case A8G12:
            case AVN:
            case AVNS:
            case AVNEES:
            case ASK:
            case A8DEEFREESB:
                return PLOT_LEVELS;
            default:
                return PLOT_LEVELS;
        }
    }


    private int[] getLevelColorsByProto(Proto proto) {
        // Must give, for every Proto, as many colors as getLevelsByProto gives levels. AMK and
        // AMKR get one color, all others the PLOT_LEVELS colors.
        switch (proto) {
            case A1:
            case A6:
            case A7:
            case A7EW:
            case A7EWL:
            case A7TT:
            case A8:
            case A8BEE:
            case A8BGA:
            case A8DEEF:
            case A8E:
            case A8EFS:
            case A8EE:
            case A8EEF:
            case A8EEFS:
            case A8EF:
            case A8TT:
            case A8TTSPB:
            case A8DEEFR:
            case A8DEEFRS:
            case A8DEEFREES:
            case A8DEEFREE:
            case A8G12:
            case AVN:
            case AVNS:
            case AVNEES:
            case ASK:
            case A8DEEFREESB:
                return PLOT_LEVELS_COLOR;
            case AMK:
            case AMKR:
                return new int[]{0xc0ff0000};
            default:
                return PLOT_LEVELS_COLOR;
        }
    }

    private boolean setSpectrumPlotClick(AndroidBarChartPlotter plotter, MotionEvent event) {
        // Action 0 is ACTION_DOWN and returns true so the view keeps getting the gesture; action 1
        // is ACTION_UP and is treated as a tap.
        if (event.getAction() == 0) return true;
        if (event.getAction() == 1) {
            Log.d(TAG, "setSpectrumPlotClick");
            plotter.performClick();
            ScanResultMsg scan = plotter.getData().getScan();
            if (scan == null) return false;
            float atX = event.getX();
            // Turns the tap's X pixel into a frequency on the plot's axis.
            double xPosScan = plotter.getJPlotter().getXByPix(atX);

            List<FreqScanResult> freqs = scan.getFreqs();
            // Picks the index i whose frequency lies strictly between freqs[i] and freqs[i+1];
            // when no pair matches, the loop reaches the last index and uses it. For example, with
            // 5700, 5720 and 5740, a tap at 5710 gives i=0, and a tap at 5750 or 5690 gives i=2.
            // An empty list returns false.
            for (int i = 0; i < freqs.size(); i++) {
                if (i == freqs.size() - 1) {
                    blockListFsrDialog(freqs, i);
                    return true;
                }
                if (freqs.get(i).getFreqMHz() < xPosScan && freqs.get(i + 1).getFreqMHz() > xPosScan) {
                    blockListFsrDialog(freqs, i);
                    return true;
                }
            }

        }
        return false;
    }

    private boolean setFreqPlotClick(View view, MotionEvent event, MasterFreqMode mode) {
        if (event.getAction() == 0) return true;
        if (event.getAction() == 1) {
            Log.d(TAG, "setFreqPlotClick: " + mode.getViewName());
            view.performClick();
            // Asks SeriesFromHistory for this mode's series with -95 and 1; a tap opens the block
            // dialog for the first series' frequency and does nothing when there is none.
            List<SeriesFromHistory.SeriesParams> series = SeriesFromHistory.getSeries(history, mode, -95f, 1, getString(R.string.mhz));
            if (series.isEmpty()) {
                return true;
            }
            blockFreqDialog(series.get(0).freq);
            return true;
        }
        return false;
    }

    private PlotParamsWrapper createPlotsWrapper(MasterFreqMode masterFreqMode) {
        // Builds the three plot views for one master mode: a history frequency graph, a spectrum
        // bar chart and a history matrix. Only the first two react to taps.
        PlotFactory plotFactory = new PlotFactory(MainActivity.this);

        GraphView graphFreq = plotFactory.createFreqPlot(history);
        PlotParam freqPlotParam = new PlotParam(graphFreq, PlotsConfig.PlotType.FREQS, (view, event) -> setFreqPlotClick(view, event, masterFreqMode));
        settingPlot(graphFreq, new TimeSecLabelFormatter());

        AndroidBarChartPlotter barChartPlotter = plotFactory.createSpectPlot(masterFreqMode);
        PlotParam spectPlotParam = new PlotParam(barChartPlotter, PlotsConfig.PlotType.SPECTRUM, (view, event) -> setSpectrumPlotClick(barChartPlotter, event));

        HistView matrix = plotFactory.createMatrixPlot(masterFreqMode);
        PlotParam matrixPlotParam = new PlotParam(matrix, PlotsConfig.PlotType.HISTORY);

        return new PlotParamsWrapper(spectPlotParam, freqPlotParam, matrixPlotParam);
    }

    private Optional<Map.Entry<Integer, Integer>> getSlideAnim(SlideDetector.Dir dir) {
        // LEFT slides the new plot in from the right and the old one out to the left, and RIGHT
        // does the reverse; other directions give no animation.
        switch (dir) {
            case LEFT:
                return Optional.of(Map.entry(R.anim.slide_from_right, R.anim.slide_to_left));
            case RIGHT:
                return Optional.of(Map.entry(R.anim.slide_from_left, R.anim.slide_to_right));
            default:
                return Optional.empty();
        }
    }

    private void setPlotAtContainer(final int containerId, PlotParam plotParam, SlideDetector.Dir dir) {

        final Optional<Map.Entry<Integer, Integer>> anim = getSlideAnim(dir);
        // Replaces the container's fragment only for directions that have an animation, so any
        // other direction leaves the plot unchanged.
        anim.ifPresent(i -> replaceFragment(containerId, plotParam.createFragmentViewHolder(), i.getKey(), i.getValue()));

    }

    private static List<Plotter.Line> getLines(Proto proto, float fqMin, float fqMax) {
        final int[] levels;
        // Unlike getLevelsByProto, which falls back to PLOT_LEVELS, this switch throws
        // IncompatibleClassChangeError for any Proto it does not list, and it lists AMKRS and
        // AMKREES with the single -90 level.
        switch (proto) {
            case A1:
            case A6:
            case A7:
            case A7EW:
            case A7EWL:
            case A7TT:
            case A8:
            case A8BEE:
            case A8BGA:
            case A8DEEF:
            case A8E:
            case A8EFS:
            case A8EE:
            case A8EEF:
            case A8EEFS:
            case A8EF:
            case A8TT:
            case A8TTSPB:
            case A8DEEFR:
            case A8DEEFRS:
            case A8DEEFREES:
            case A8DEEFREE:
            case A8G12:
            case AVN:
            case AVNS:
            case AVNEES:
            case ASK:
            case A8DEEFREESB:
                levels = PLOT_LEVELS;
                break;
            case AMK:
            case AMKR:
            case AMKRS:
            case AMKREES:
                levels = new int[]{-90};
                break;
            default:
                throw new IncompatibleClassChangeError();
        }

        final int[] colors;
        switch (proto) {
            case A1:
            case A6:
            case A7:
            case A7EW:
            case A7EWL:
            case A7TT:
            case A8:
            case A8BEE:
            case A8BGA:
            case A8DEEF:
            case A8E:
            case A8EFS:
            case A8EE:
            case A8EEF:
            case A8EEFS:
            case A8EF:
            case A8TT:
            case A8TTSPB:
            case A8DEEFR:
            case A8DEEFRS:
            case A8DEEFREES:
            case A8DEEFREE:
            case A8G12:
            case AVN:
            case AVNS:
            case AVNEES:
            case ASK:
            case A8DEEFREESB:
                colors = PLOT_LEVELS_COLOR;
                break;
            case AMK:
            case AMKR:
            case AMKRS:
            case AMKREES:
                colors = new int[]{0xc0ff0000};
                break;
            default:
                throw new IncompatibleClassChangeError();
        }

        List<Plotter.Line> lines = new ArrayList<>();
        for (int i = 0; i < levels.length; i++) {
            int colorLine = colors[i];
            lines.add(new Plotter.Line(fqMin, levels[i], fqMax, levels[i], colorLine, true));
        }
        return lines;
    }

    protected void settingPlot(GraphView graphView, LabelFormatter xLabelFormat) {

        Viewport viewport = graphView.getViewport();
        // No pinch zoom or scrolling; Y bounds are fixed manually to the plot range so the axis
        // does not rescale with the data.
        viewport.setScalable(false);
        viewport.setScrollable(false);
        viewport.setYAxisBoundsManual(true);
        viewport.setMinY(-105);
        viewport.setMaxY(-75);

        GridLabelRenderer renderer1 = graphView.getGridLabelRenderer();
        renderer1.setTextSize(dpToPx(10));

        renderer1.setNumVerticalLabels(5);
        if (xLabelFormat != null) renderer1.setLabelFormatter(xLabelFormat);

        renderer1.invalidate(false, false);


    }

    protected void replaceFragment(int containerId, Fragment fragment, int enterSlideAnimResId, int exitSlideAnimResId) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Integer.MIN_VALUE means "use the default slide from left / to right". commitNow runs the
        // replacement at once on the calling thread and adds nothing to the back stack, so back
        // does not undo it.
        fragmentTransaction.setCustomAnimations(enterSlideAnimResId == Integer.MIN_VALUE ? R.anim.slide_from_left : enterSlideAnimResId,
                exitSlideAnimResId == Integer.MIN_VALUE ? R.anim.slide_to_right : exitSlideAnimResId);
        fragmentTransaction.setReorderingAllowed(true);
        fragmentTransaction.replace(containerId, fragment);
        fragmentTransaction.commitNow();

    }

    protected void replaceFragment(int containerId, Fragment fragment) {
        replaceFragment(containerId, fragment, Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    private void initProtoDepViews(Proto proto) {
        // Only views registered in protoDepsVisibleViewMap are touched.
        protoDepsVisibleViewMap.forEach((view, functionVisible) -> {
            view.setVisibility(functionVisible.apply(proto) ? View.VISIBLE : View.GONE);
        });
    }

    public History getHistory() {
        return history;
    }

    private void initVoiceListener() {
        // For each announcement, the beep is paused, the master mode's sound plays, 100 ms more
        // pass, then the sound for the signal type plays. The beep state from before the
        // announcement is then restored; all of this runs on its own thread.
        voicer.setListener(data -> {

            boolean playStat = beepTimer.isBeep();
            beepTimer.setBeep(false);
            new Thread(() -> {
                int sndLen = Sound.playSoundType(SoundType.getByMasterMode(data.getKey()));
                Sound.waitMs(sndLen + 100);
                int sndVoice = Sound.playSoundType(SoundType.getVoiceByType(data.getValue()));
                Sound.waitMs(sndVoice);
                beepTimer.setBeep(playStat);
            }).start();

        });
    }

    public void initUsbInterface() {

        try {
            // The interface type comes from preferences and defaults to USB; an unknown name is
            // toasted and no connection is tried.
            String iType = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(CFG_IFACE_TYPE_ID, InterfaceType.USB.name());
            InterfaceType iType1 = InterfaceType.getByName(iType);

            if (iType1 == null) {
                toast(getString(R.string.unknown_interface_cln_spc_ps, iType));
                return;
            }
            runOnUiThread(() -> btnConnect.setIconResource(iType1.getIcon()));


            int attempts = iType1.getAttempts();

            Msg stateTestMsg = null;
            // Each InterfaceType names a SerialInterface class that must have a public constructor
            // taking an Activity; it is called by reflection.
            Constructor<? extends SerialInterface> interfaceClassConstructor = iType1.getClazz().getConstructor(Activity.class);

            // Up to getAttempts() interfaces are created, and each gets up to getAttempts()
            // GetStateMsg probes with a 2000 ms timeout. With 3 attempts that is at most 9 probes,
            // about 18 s.
            while (attempts-- > 0 && stateTestMsg == null) {
                try {
                    detInterface = (SerialInterface) interfaceClassConstructor.newInstance(this);
                } catch (InvocationTargetException e) {
                    // A constructor failure opens the MAC dialog for the two Bluetooth address
                    // errors and is then rethrown to the outer catch, which toasts "device not
                    // found" and disconnects.
                    Throwable targetException = e.getTargetException();
                    if (targetException instanceof Exception) {
                        proccessCreateInterfaceException((Exception) targetException);
                        throw (Exception) targetException;
                    }
                }
                detInterface.setIoLogger(ioLogger);

                int statCallAttempts = iType1.getAttempts();

                while (statCallAttempts-- > 0 && stateTestMsg == null) {
                    Log.d(TAG, "getState attempt: " + statCallAttempts);
                    stateTestMsg = detInterface.transaction(new GetStateMsg(), 2000, List.of(MsgType.values()));
                }
                // A silent interface is closed only if another attempt follows; the last one is
                // kept so the toast below can use its name, and deviceDisconnected closes it.
                if (stateTestMsg == null && attempts > 0) {
                    detInterface.close();
                    detInterface = null;
                }


            }
            // Only a STATE reply counts as a working link.
            if (stateTestMsg == null || stateTestMsg.getType() != MsgType.STATE) {
                if (!reconnecting.get()) {
                    toast(getString(R.string.ps_not_response, detInterface.getName()));
                }
                deviceDisconnected();
                return;
            }

            Runnable[] initRunnables;
            // Assignment and test in one: on the bootloader path the device only reads state,
            // btnHelp joins allViews and the firmware upload screen opens.
            if (inBootloader = ((StateMsg) stateTestMsg).isBootload()) {
                initRunnables = new Runnable[]{
                        () -> readStateFromUsb(false),
                        () -> allViews.add(btnHelp),
                        this::toUploadFirmwareFragment
                };
            } else {
                initRunnables = new Runnable[]{

                        // read config
                        () -> readConfigFromUsb(false),
                        // readState
                        () -> readStateFromUsb(false),

                        // read sig types
                        () -> sigTypeViewModel.initByConfig(lastConfig),

                        () -> readAiPriorFromUsb(false),
                        () -> readFineModeFromUsb(false),

                        this::initStatePeriodicReader,
                        () -> {
                            // Listeners are attached only after the first synchronous reads, so
                            // this activity, the help screen and the scan logger receive traffic
                            // only after config, state, AI priority and fine mode are known.
                            detInterface.addListener(MainActivity.this);
                            detInterface.addOnErrorListener(MainActivity.this);

                            detInterface.addListener(helpFragment);
                            if (lastConfig != null) {
                                helpFragment.setByConfig(lastConfig);
                            }
                            if (lastFineMode != null) {
                                helpFragment.setByFineMode(lastFineMode);
                            }
                            detInterface.addListener(scanResultLogger);
                        },


                        this::initResultScanner,
                        this::initFbScanMode,
                        () -> {
                            if (isHelpFragmentVisible()) {
                                runOnUiThread(() -> flipHelpFragment(helpFragment));
                            }
                        },

                        this::initVoiceListener,

                        () -> {

                            // The steps before this one set lastConfig; the Proto derived from it
                            // chooses the switches, the plots and the outdated-device warning
                            // shown for A1.
                            Proto proto = Proto.byConfig(lastConfig);
                            runOnUiThread(() -> {
                                if (proto == Proto.A1)
                                    okDialog(getString(R.string.warning), getString(R.string.the_app_is_outdated_and_not_support_this_version_of_the_device));
                            });


                            // true means "UI not built yet". The UI block sets it to false and
                            // notifies while holding the lock; this thread checks and waits while
                            // holding the same lock, so the notify cannot come before the wait.
                            // When initUsbInterface itself runs on the UI thread, runOnUiThread
                            // runs the block inline and no wait happens.
                            AtomicReference<Boolean> initDone = new AtomicReference<>(true);

                            runOnUiThread(() -> {
                                initFreqSwitches(proto);
                                initMainPlotsPager(proto);
                                initProtoDepViews(proto);
                                initDone.set(false);
                                synchronized (initDone) {
                                    initDone.notifyAll();
                                }
                            });

                            // wait until the UI thread has built the plots
                            synchronized (initDone) {
                                try {
                                    if (initDone.get()) initDone.wait();
                                } catch (InterruptedException e) {
                                    Log.w(TAG, "wait UI init failed", e);
                                }

                            }

                            // Applied only after the switches exist, so the switch states from the
                            // config have something to land on.
                            setByConfig(lastConfig);
                            applyPreferences();

                        },
                        this::initLegendBlinkers,
                        () -> {
                            // bottomToolsBehaivor is still null during the first connection
                            // attempt from onCreate, because initLayouts runs after it.
                            if (bottomToolsBehaivor != null && bottomToolsBehaivor.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                                bottomToolsBehaivor.setState(BottomSheetBehavior.STATE_COLLAPSED);
                            }
                        },

                };

            }


            // Steps run in array order. A failing step calls deviceDisconnected, which sets
            // detInterface to null, and that stops the rest of the list.
            for (Runnable initRunnable : initRunnables) {
                initRunnable.run();
                if (detInterface == null) {
                    deviceDisconnected();
                    return;
                }
            }


            // Config writes from the UI are allowed only after every step has run; until then,
            // switch changes made during setup do not write anything back to the device.
            sendConfig.set(true);
            deviceConnected();
            // deviceConnected enables every view in allViews, and in the bootloader case this
            // posts a second pass that disables them all again, btnHelp included.
            if (inBootloader) {
                setEnableAllUI(false);
            }

        } catch (Exception e) {
            if (!reconnecting.get()) {
                toast(getString(R.string.device_not_found));
            }
            Log.e(TAG, "Dev not found: " + e.getMessage(), e);
            deviceDisconnected();
        }
    }


    private void proccessCreateInterfaceException(Throwable ex) {
        // Only the two Bluetooth address errors lead to the MAC dialog; other constructor errors
        // are left to the caller.
        if (ex instanceof BtInterface.BtMacNotFoundException) {
            bluetoothEnterMacDialog(getString(R.string.bluetooth_address_not_set), getPref(CFG_BT_MAC_ID));
        } else if (ex instanceof BtInterface.BtIllegalMacAddress) {
            bluetoothEnterMacDialog(getString(R.string.bad_bluetooth_address), getPref(CFG_BT_MAC_ID));
        }
    }

    private void scanQr() {

        runOnUiThread(() -> {
            // Toggling the QR fragment again closes it; the scanned text is saved as the Bluetooth
            // MAC only if MacStringUtils accepts it.
            qrFragment.setBarCodeListener(barcode -> {
                flipHelpFragment(qrFragment);
                if (!MacStringUtils.isCorrectMac(barcode)) {
                    toast(getString(R.string.bad_data_qr));
                    return;
                }

                PreferenceManager.getDefaultSharedPreferences(this).edit().putString(CFG_BT_MAC_ID, barcode).apply();
                toast(getString(R.string.saved_ps, barcode));
            });
            qrFragment.setPrompt(getString(R.string.on_detector_setting_bluetooth_MAC));
            flipHelpFragment(qrFragment);
        });
    }

    private void bluetoothEnterMacDialog(String msg, String lastMac) {
        runOnUiThread(() -> {
            // Three choices: keep the current MAC (shown when it is valid) or cancel, type one by
            // hand, or scan a QR code.
            new MaterialAlertDialogBuilder(this)
                    .setMessage(msg)
                    .setNegativeButton(MacStringUtils.isCorrectMac(lastMac) ? getString(R.string.keep_ps, lastMac) : getString(R.string.cancel), (dialog, which) -> {
                    })
                    .setNeutralButton(getString(R.string.input_mac_manual), ((dialog, which) -> {

                        inputDialog(getString(R.string.input_address_bluetooth_XXX), lastMac, finalMac -> {
                            // Typed text is normalised by MacStringUtils.correctionMac; a null
                            // result means it is rejected and nothing is saved.
                            finalMac = MacStringUtils.correctionMac(finalMac);
                            if (finalMac == null) {
                                toast(getString(R.string.bad_mac_address));
                                return;
                            }
                            savePref(CFG_BT_MAC_ID, finalMac);
                            toast(getString(R.string.mac_ps_saved, finalMac));
                        });
                    }))
                    .setPositiveButton(getString(R.string.scan_qr_code), (d, w) -> scanQr())

                    .create().show();
        });
    }

    private void inputDialog(String msg, String defValue, Consumer<String> cons) {
        View inputView = getLayoutInflater().inflate(R.layout.input_dialog, null);

        EditText editText = inputView.findViewById(R.id.input_dialog_edittext);
        editText.setText(defValue);

        // The callback runs only on OK, with the field's text as entered; cancel does nothing.
        new MaterialAlertDialogBuilder(this).setView(inputView)
                .setMessage(msg).setPositiveButton("OK", (dialog, which) -> {
            cons.accept(editText.getText().toString());
        }).setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
        }).create().show();
    }

    private AlertDialog showCancelableWaitDialog(String message, Runnable onCancel) {
        // onCancel runs both for the cancel button and for a back or outside-touch cancel; each
        // path then dismisses the dialog.
        AlertDialog alertDialog = new MaterialAlertDialogBuilder(this)
                .setMessage(message)
                .setNegativeButton(getString(R.string.cancel), (dialog, which1) -> {
                    if (onCancel != null) {
                        onCancel.run();
                    }
                    dialog.dismiss();
                })
                .setOnCancelListener(dialog -> {
                    if (onCancel != null) {
                        onCancel.run();
                    }
                    dialog.dismiss();

                })
                .create();


        alertDialog.show();

        return alertDialog;
    }


    public void yesNoDialog(String msg, Consumer<Boolean> result) {
        yesNoDialog(msg, null, result);
    }

    public void okDialog(String title, String msg) {
        new MaterialAlertDialogBuilder(this).setTitle(title).setMessage(msg).setPositiveButton(getString(R.string.ok), (dialog, which) -> {
            dialog.dismiss();
        }).create().show();
    }

    public void yesNoDialog(String msg, String title, Consumer<Boolean> result) {
        // The callback gets true for OK and false for cancel or for a back or outside-touch
        // cancel.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this)
                .setMessage(msg)
                .setPositiveButton("OK", (dialog, which) -> {
                    result.accept(true);
                })
                .setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
                    result.accept(false);
                })
                .setOnCancelListener(dialog -> {
                    result.accept(false);
                })
                .setBackground(ContextCompat.getDrawable(this, R.drawable.alert_backround));
        if (title != null) builder.setTitle(title);
        builder.create().show();
    }

    public void chooseInterface() {
        // List positions match InterfaceType.values() order, so the checked item and the selection
        // both use ordinal indices.
        final CharSequence[] items = Arrays.stream(InterfaceType.values()).map(r -> r.getViewName()).toArray(CharSequence[]::new);
        InterfaceType currType = getInterfaceType();
        AtomicReference<InterfaceType> selItem = new AtomicReference<>(currType);
        runOnUiThread(() -> new MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.select_interface))
                .setSingleChoiceItems(items, currType.ordinal(), (dialog, item) -> {
                    selItem.set(InterfaceType.values()[item]);
                })
                .setPositiveButton("OK", (dialog, which) -> {
                    // The choice applies only on OK. Choosing Bluetooth also offers to change the
                    // MAC, and then the link is closed under the mask so no auto-reconnect starts
                    // over the old interface.
                    setInterfaceType(selItem.get());
                    if (selItem.get() == InterfaceType.BLUETOOTH) {
                        bluetoothEnterMacDialog(getString(R.string.current_address_bluetooth_cln_ps_ln_change_q, getPref(CFG_BT_MAC_ID)), getPref(CFG_BT_MAC_ID));
                    }
                    maskReconnect = true;
                    deviceDisconnected();
                })
                .setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
                })
                .create().show());
    }


    public void blockFreqDialog(float freqMhz) {

        AlertDialog ad = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.block_freq)
                .setMessage(getString(R.string.block_freq_cln_pf, freqMhz))
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(R.string.blocking, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The same frequency is sent as both bounds, blocking a single frequency.
                        // The exchange is synchronous, so the click handler waits up to TIMEOUT_MS
                        // for OK or FAIL.
                        doTransaction(new AddBlockFreqsMsg(freqMhz, freqMhz), false,
                                Map.of(
                                        MsgType.OK, msg -> {
                                        },
                                        MsgType.FAIL, msg -> {
                                            toast(getString(R.string.error_block_freq_cln_ps, ((FailMsg) msg).getFailMsg()));
                                        }
                                ));
                    }
                }).create();
        ad.show();
    }

    public void blockListFsrDialog(List<FreqScanResult> msgList, int atPos) {
        AlertDialog ad = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.block_freq)
                .setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
                })
                .create();

        LinearLayout ll = new LinearLayout(this);


        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(20, 15, 20, 15);

        // Window of BLOCK_FREQ_MARGIN results on each side of the tapped index, clamped to the
        // list. For example, atPos 1 in a 10-item list gives 0..4.
        int startBlockR = atPos - BLOCK_FREQ_MARGIN;
        if (startBlockR < 0) startBlockR = 0;
        int endBlockR = atPos + BLOCK_FREQ_MARGIN;
        if (endBlockR > msgList.size() - 1) endBlockR = msgList.size() - 1;

        for (int i = 0; i < msgList.size(); i++) {
            FreqScanResult fsr = msgList.get(i);

            // Non-blocked results inside the window are always listed; any other result, blocked
            // ones in the window included, is listed only if its type counts as a detection.
            if (fsr.getType() != SigType.BLOCK && startBlockR <= i && i <= endBlockR) {
                ll.addView(createFsrTextView(ad, fsr));
                continue;
            }

            if (fsr.getType().isDetect()) ll.addView(createFsrTextView(ad, fsr));
        }

        //addUnBlockButton
        TextView ubt = createFsrTextView(ad, null);
        ubt.setPadding(0, 20, 0, 0);

        ll.addView(ubt);

        ScrollView sv = new ScrollView(this);
        sv.addView(ll);
        ad.setView(sv);
        ad.show();
    }

    public TextView createFsrTextView(Dialog ad, FreqScanResult fsr) {
        TextView tw = new TextView(this);
        tw.setPadding(0, 5, 0, 5);
        tw.setTextSize(TEXT_SIZE_BLOCK_FREQ_PT);

        // A null entry makes the "unblock all" row; tapping any row sends its request and then
        // closes the dialog.
        if (fsr == null) {
            tw.setText(getString(R.string.unblocking_all));
            tw.setTextColor(getColor(R.color.text_on_surface));
            tw.setOnClickListener(v -> {
                blockTransaction(null);
                ad.dismiss();
            });
            return tw;
        }


        tw.setText(getString(R.string.pf_spc_MHz_cln_pf_spc_dB, fsr.getFreqMHz(), fsr.getRssi()));
        tw.setTextColor(SigType.getColor(fsr.getType()));
        tw.setOnClickListener(v -> {
            blockTransaction(fsr);
            ad.dismiss();
        });

        return tw;
    }

    public void blockTransaction(FreqScanResult freqToBlock) {
        // A result blocks its own frequency as a one-point range; null clears every blocked
        // frequency on the device.
        if (freqToBlock != null) {
            float freq = freqToBlock.getFreqMHz();
            doTransaction(new AddBlockFreqsMsg(freq, freq), false,
                    Map.of(
                            MsgType.OK, msg -> {
                            },
                            MsgType.FAIL, msg -> {
                                toast(getString(R.string.error_block_freq_cln_ps, ((FailMsg) msg).getFailMsg()));
                            }
                    ));
            return;
        }

        doTransaction(new ClearBlockFreqsMsg(), false,
                Map.of(
                        MsgType.OK, msg -> {
                        },
                        MsgType.FAIL, msg -> {
                            toast(getString(R.string.error_block_freq_cln_ps, ((FailMsg) msg).getFailMsg()));
                        }
                ));
    }


    public void setInterfaceType(InterfaceType interfaceType) {
        // Selecting the current type does nothing; otherwise the new type is saved and an open
        // link is closed under the mask, so the next connection uses the new interface.
        if (interfaceType == getInterfaceType()) return;
        savePref(CFG_IFACE_TYPE_ID, interfaceType.name());
        if (isConnected()) {
            maskReconnect = true;
            deviceDisconnected();
        }
        btnConnect.setIconResource(interfaceType.getIcon());

    }

    private InterfaceType getInterfaceType() {

        return InterfaceType.getByName(getPref(CFG_IFACE_TYPE_ID, InterfaceType.USB.name()));
    }

    private void applyPreferences() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The sound, voice and scan-log switches are stored as booleans; the voice level is stored
        // as a string, defaults to "-94" and is parsed as a float.
        boolean sndPlot = sharedPreferences.getBoolean(CFG_SND_IN_APP, false);
        setSoundInApk(sndPlot);

        boolean vocEn = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(CFG_VOICE_EN, false);
        voicer.setMute(!vocEn);
        String lvl = getPref(CFG_VOICE_DB_LVL, "-94");
        voicer.setLimitLevel(Float.parseFloat(lvl));

        boolean scanLog = sharedPreferences.getBoolean(CFG_SCAN_LOG, false);
        try {
            scanResultLogger.getScanLog().setLogging(scanLog);
        } catch (IOException e) {
            Log.w(TAG, "Cant scan log write", e);
        }
    }


    private void initResultScanner() {

        // AI mode covers 830..6100 MHz; the FAIL handler toasts the same "scan mode" error for
        // either message.
        Msg msg = aiModeRecord ? new AiModeMsg(true, 830.F, 6100.F) : new ScanMsg(true);
        doTransaction(msg, false,
                Map.of(
                        MsgType.OK, msg1 -> {
                        },
                        MsgType.FAIL, msg1 -> {
                            toast(getString(R.string.not_success_turnon_mode_scan_ps, ((FailMsg) msg1).getFailMsg()));
                        }
                ));
    }

    private void initFbScanMode() {
        // Sent only when the connected Proto supports FB_MODE.
        if (Proto.byConfig(lastConfig).supported(MsgType.FB_MODE))
            doTransaction(new FbModeMsg(FbMode.ALLWAYS), false,
                    Map.of(
                            MsgType.OK, msg -> {
                            },
                            MsgType.FAIL, msg -> {
                                toast(getString(R.string.not_success_turnon_mode_scan_ps, ((FailMsg) msg).getFailMsg()));
                            }
                    ));
    }

    public AlertDialog showWaitDialog(String msg) {
        return showWaitDialog(msg, null);
    }

    public AlertDialog showWaitDialog(String msg, Runnable cancelListener) {
        // Only a dialog with a cancel action can be cancelled; that action is also stored as the
        // back action and cleared again on dismiss, whatever the reason for the dismiss.
        if (cancelListener != null) backListener.set(cancelListener);

        AlertDialog alertDialog = new AlertDialog.Builder(this).setCancelable(cancelListener != null).setMessage(msg).setOnCancelListener(dialog3 -> {
            cancelListener.run();
        }).setOnDismissListener(dialog3 -> {
            backListener.set(null);
        }).create();

        alertDialog.show();

        return alertDialog;

    }

    private void initButtonsOnClick() {

        btnCharge.setOnClickListener(r -> {
            // A synchronous state read on the UI thread; the voltage and temperature toast appears
            // only in debug IO mode and uses the state that was read.
            readStateFromUsb(true);
            if (lastState != null && SerialInterfaceAdapter.isDebugIO())
                toast(lastState.getBattVoltage() + "V " + lastState.getTemperature() + "°C");
        });

        btnMask.setOnClickListener(r -> {
            // MASK_RESULT disables the UI and shows a wait label. updateMaskIndicator treats the
            // disabled mask button as the marker for that wait, and the next scan result
            // re-enables everything except the connect button.
            doTransaction(new SetMaskMsg(), true,
                    Map.of(
                            MsgType.MASK_RESULT, msg -> runOnUiThread(() -> {
                                setEnableAllUI(false);
                                btnMask.setText(getString(R.string.wait));
                                waitMask = true;
                            }),

                            MsgType.FAIL, msg -> {
                                toast(getString(R.string.not_success_set_mask_ps, ((FailMsg) msg).getFailMsg()));
                            }
                    ));

        });

        btnResetDefault.setOnClickListener(r -> {
            // Any open help-area fragment is closed before the confirmation dialog is shown.
            if (isHelpFragmentVisible()) {
                getSupportFragmentManager().popBackStack();
            }

            new MaterialAlertDialogBuilder(this)
                    .setMessage(getString(R.string.set_factory_setting_q))
                    .setNegativeButton(getString(R.string.cancel), (dialog, which) -> {

                    }).setPositiveButton(getString(R.string.setup), (dialog, which) -> {
                resetToDefaults();
            })
                    .create().show();
        });

        {

            // a short press arms the long press for two seconds
            btnLock.setOnClickListener(v -> {
                toast(getString(R.string.now_long_press_ell));
                new Thread(() -> {
                    // The armed long press flips lockUI from btnConfig's current enabled state and
                    // sets every view in allViews directly, since setEnableAllUI would do nothing
                    // once lockUI is true. After two seconds the long press only toasts again.
                    btnLock.setOnLongClickListener(v1 -> {
                        boolean enable = !(lockUI = btnConfig.isEnabled());
                        allViews.forEach(view -> {
                            view.setEnabled(enable);
                        });
                        return true;
                    });
                    try {
                        Thread.sleep(2000);
                    } catch (Exception ignore) {
                    }
                    btnLock.setOnLongClickListener(v1 -> {
                        toast(getString(R.string.first_short_ell));
                        return true;
                    });
                }).start();
            });

        }

        btnConfig.setOnClickListener(r -> {
            // While the config fragment is only CREATED, the current config is fetched and handed
            // straight to the fragment as the CONFIG handler, with no disconnect on timeout; the
            // fragment is then toggled.
            if (configFragment.getLifecycle().getCurrentState() == Lifecycle.State.CREATED) {
                doTransaction(new GetConfigMsg(), false,
                        Map.of(MsgType.CONFIG, configFragment),
                        TIMEOUT_MS, false);
            }
            flipHelpFragment(configFragment);
        });
        btnHelp.setOnClickListener(r -> {


            flipHelpFragment(helpFragment);


        });

        btnConnect.setOnClickListener(v -> {


            btnConnectClick(v, null);


        });

        btnSens.setOnClickListener(v -> {
            // Steps to the next sensitivity and writes the whole config; setByConfig later sets
            // sensLevel again from the attenuation the device reports.
            sensLevel = sensLevel.next();
            writeConfigByUI();
        });

        btnAiPrior.setOnClickListener(v -> {
            // Writes the next AI priority for this Proto and reads it back, so the button label
            // shows what the device accepted.
            writeAiPrior(getNextAiPrior(aiPrior));
            readAiPriorFromUsb(false);
        });

        btnScreenShare.setOnClickListener(v -> {
            Runnable r3 = () -> {
                File f = screenPngToPrivateFile("screen.png");
                if (f == null) {
                    toast(getString(R.string.not_success_print_screen));
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/png");
                // FileProvider needs a provider registered under the package name plus
                // ".provider".
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", f));
                startActivity(Intent.createChooser(intent, getString(R.string.share_screen)));
            };

            // collapse the bottom sheet before taking the screenshot
            if (bottomToolsBehaivor.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
                // Runs the capture once the sheet reports COLLAPSED and then removes itself, so it
                // fires only for this press.
                BottomSheetBehavior.BottomSheetCallback callback = new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(View bottomSheet, int newState) {
                        if (newState != BottomSheetBehavior.STATE_COLLAPSED) return;
                        r3.run();
                        bottomToolsBehaivor.removeBottomSheetCallback(this);
                    }

                    @Override
                    public void onSlide(View bottomSheet, float slideOffset) {

                    }
                };
                bottomToolsBehaivor.addBottomSheetCallback(callback);

                bottomToolsBehaivor.setState(BottomSheetBehavior.STATE_COLLAPSED);
            } else {
                r3.run();
            }
        });

        legDig.setOnClickListener(new View.OnClickListener() {
            long firstClickTime = 0;
            int clickCount = 0;

            @Override
            public void onClick(View v) {
                // A click within 500 ms of the previous one raises the count, and a slower click
                // resets it to 0. Eight quick clicks take it from 0 to 7, which passes 6, toggle
                // debug IO and reset the count.
                long now = System.currentTimeMillis();
                if (now - firstClickTime < 500) {
                    clickCount++;
                } else {
                    clickCount = 0;
                }
                firstClickTime = now;

                if (clickCount > 6) {
                    SerialInterfaceAdapter.setDebugIO(!SerialInterfaceAdapter.isDebugIO());
                    toast("DEBUG IO: " + SerialInterfaceAdapter.isDebugIO());
                    clickCount = 0;
                }
            }
        });

        legWiFi.setOnClickListener(v -> {
        });
        legFPV.setOnClickListener(v -> {
        });

    }

    public void btnConnectClick(View v, Runnable onConnect, Runnable onStartConnect) {
        // The connect button stays disabled until a disconnect enables it again. The connection
        // runs on a new thread, and onConnect runs after the attempt whether it worked or not.
        btnConnect.setEnabled(false);


        InterfaceType currType = getInterfaceType();


        AlertDialog wd = showWaitDialog(getString(R.string.connect_to_ps
                , currType == null ? getString(R.string.unknown) : currType.getViewName()));
        wd.show();
        if (onStartConnect != null) onStartConnect.run();
        new Thread(() -> {
            this.initUsbInterface();
            wd.dismiss();
            if (onConnect != null) {
                onConnect.run();
            }
        }).start();
    }

    public void btnConnectClick(View v, Runnable onConnect) {
        btnConnectClick(v, onConnect, null);
    }

    private void initLayouts() {
        // The tool sheet can only collapse or expand, never hide. The empty click listener makes
        // the sheet take its own taps so they do not reach the views under it.
        bottomToolsBehaivor = BottomSheetBehavior.from(bottom_tools);
        bottomToolsBehaivor.setHideable(false);
        bottomToolsBehaivor.setState(BottomSheetBehavior.STATE_COLLAPSED);
        bottom_tools.setOnClickListener(r -> {
        });

    }

    private void resetToDefaults() {
        btnResetDefault.setEnabled(false);

        InterfaceType currInterfaceType = getInterfaceType();
        Proto currProto = Proto.byConfig(lastConfig);
        AlertDialog alertDialog = showWaitDialog(getString(R.string.applying_default_settings));
        new Thread(() -> {

            // For each default message: write it, then send the request message for its type and
            // wait for a reply of that same type. Null entries and types with no request message
            // skip the read-back.
            for (Msg reqMsg : Defaults.getDefaultsMsg(currProto)) {
                if (reqMsg == null) continue;
                // Over Bluetooth, the defaults keep the device's bluetooth switched on.
                if (reqMsg instanceof ConfigA7Msg && currInterfaceType.equals(InterfaceType.BLUETOOTH)) {
                    ((ConfigA7Msg) reqMsg).setBtEn(true);
                }
                doTransaction(reqMsg, false,
                        Map.of(
                                MsgType.OK, msg -> {
                                },
                                MsgType.FAIL, msg -> {
                                    toast(getString(R.string.err_cln_ps, ((FailMsg) msg).getFailMsg()));
                                    Log.e(TAG, "FailMsg: '" + ((FailMsg) msg).getFailMsg() + "' RequestMsg: " + new Gson().toJson(reqMsg));
                                }
                        ));
                Msg reqSync = reqMsg.getType().getRequestMsg();

                if (reqSync == null) {
                    Log.w(TAG, "BAD REQ MSG: type: " + reqMsg.getType() + " req: " + reqMsg.getType().getRequestMsg());
                    continue;
                }

                doTransaction(reqSync, false, Map.of(reqMsg.getType(), msg -> {
                }));
            }
            runOnUiThread(() -> {
                btnResetDefault.setEnabled(true);
                alertDialog.dismiss();
            });

        }).start();
    }


    private void startIoLog() {
        try {
            ioLogger.startLog();
        } catch (IOException e) {
            Log.e(TAG, "start log error: ", e);
            toast(getString(R.string.error_start_logging));
        }
    }

    private void stopIoLogAndShare(String shareMsg) {
        // Stops the IO log and offers the resulting file through the share sheet as a zip.
        File fileLog = ioLogger.stopLog();
        Log.d(TAG, "fileLog: " + fileLog);
        fileShare(fileLog, shareMsg, "application/zip");
    }

    public void fileShare(File file, String shareMsg, String fileType) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(fileType);
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", file));
        startActivity(Intent.createChooser(intent, shareMsg));
    }

    public Msg setAiModeRecord(boolean record) {
        return setAiModeRecord(record, 830F, 6100F);
    }

    public Msg setAiModeRecord(boolean record, float fqMinMHz, float fqMaxMHz) {
        // Starting a recording starts the IO log afterwards; stopping one stops and shares it.
        return setAiModeRecord(record, fqMinMHz, fqMaxMHz, record ? this::startIoLog : () -> stopIoLogAndShare(getString(R.string.share_log_aimode)));
    }

    public Msg setAiModeRecord(boolean record, float fqMinMHz, float fqMaxMHz, Runnable logOper) {

        // Refused while IO recording is on. aiModeRecord changes before the device replies, even
        // if the commands then fail.
        if (ioRecord) return new FailMsg(MsgType.AI_MODE, "ioRecord is true. Fail");
        aiModeRecord = record;

        AtomicReference<Msg> atomicMsg = new AtomicReference<>();

        // Starting turns scanning off and then AI mode on; stopping does the reverse order. Every
        // command uses a 2000 ms timeout and never disconnects. The returned message is the last
        // reply stored (OK or FAIL), or null if neither command got an answer.
        if (record) {
            doTransaction(new ScanMsg(false), false,
                    Map.of(
                            MsgType.OK, atomicMsg::set,
                            MsgType.FAIL, msg -> {
                                atomicMsg.set((FailMsg) msg);
                                toast(getString(R.string.not_success_turnoff_mode_scan_ps, ((FailMsg) msg).getFailMsg()));
                            }
                    ), 2000, false);
            doTransaction(new AiModeMsg(true, fqMinMHz, fqMaxMHz), false,
                    Map.of(
                            MsgType.OK, atomicMsg::set,
                            MsgType.FAIL, msg -> {
                                atomicMsg.set((FailMsg) msg);
                                toast(getString(R.string.not_success_turnon_mode_AIMODE_cln_ps, ((FailMsg) msg).getFailMsg()));
                            }
                    ), 2000, false);


        } else {

            doTransaction(new ScanMsg(true), false,
                    Map.of(
                            MsgType.OK, atomicMsg::set,
                            MsgType.FAIL, msg -> {
                                atomicMsg.set((FailMsg) msg);
                                toast(getString(R.string.not_success_turnon_mode_scan_ps, ((FailMsg) msg).getFailMsg()));
                            }
                    ), 2000, false);
            doTransaction(new AiModeMsg(false, fqMinMHz, fqMaxMHz), false,
                    Map.of(
                            MsgType.OK, atomicMsg::set,
                            MsgType.FAIL, msg -> {
                                atomicMsg.set((FailMsg) msg);
                                toast(getString(R.string.not_success_turnoff_mode_AIMODE_cln_ps, ((FailMsg) msg).getFailMsg()));
                            }
                    ), 2000, false);
        }

        if (logOper != null) {
            logOper.run();
        }
        return atomicMsg.get();
    }

    public boolean isAiModeRecord() {
        return aiModeRecord;
    }

    public void setIoRecord(boolean ioRecord) {
        // Ignored when the value is unchanged or while AI recording runs. Starting opens the IO
        // log; stopping stops it and shares the file.
        if (this.ioRecord == ioRecord) return;
        if (aiModeRecord) return;
        this.ioRecord = ioRecord;
        if (this.ioRecord) {
            startIoLog();
            return;
        }
        stopIoLogAndShare(getString(R.string.share_debug_io));

    }

    public void setReadState(boolean readState) {
        this.readState = readState;
    }

    public boolean isReadState() {
        return readState;
    }

    public boolean isIoRecord() {
        return ioRecord;
    }

    private void flipHelpFragment(Fragment fragment) {

        FragmentManager fragmentManager = getSupportFragmentManager();

        // The fragment's simple class name is its tag. If no fragment has that tag, it replaces
        // whatever is in the help area, joins the back stack and, if it is a Consumer, starts
        // getting device messages. Otherwise it stops getting them and the back stack is popped.
        if (fragmentManager.findFragmentByTag(fragment.getClass().getSimpleName()) == null) {
            clearHelpFragmentStack();
            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.slide_up, R.anim.slide_down,
                            R.anim.slide_up, R.anim.slide_down)
                    .replace(R.id.helpContainerView, fragment, fragment.getClass().getSimpleName())
                    .setReorderingAllowed(true)
                    .addToBackStack(null)
                    .commit();

            // Collapses the tool sheet so it does not cover the help area that was just opened.
            bottomToolsBehaivor.setState(BottomSheetBehavior.STATE_COLLAPSED);
            if (detInterface != null && Consumer.class.isAssignableFrom(fragment.getClass()))
                detInterface.addListener((Consumer<Msg>) fragment);

        } else {
            if (detInterface != null && Consumer.class.isAssignableFrom(fragment.getClass()))
                detInterface.removeListener((Consumer<Msg>) fragment);
            fragmentManager.popBackStack();
        }

    }

    private void initActResults() {

        actResultProcessors.put(RESULT_PICK_FIRM_FILE, (resultCode, data) -> {
            if (Activity.RESULT_OK == resultCode && data != null) {
                Uri fileData = data.getData();
                try {
                    // Reads the whole picked file into memory in 1 KiB chunks; the upload screen
                    // is then told to refresh its file info.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    try (InputStream inputStream = getContentResolver().openInputStream(fileData)) {
                        byte[] buf = new byte[1024];
                        int n;
                        while ((n = inputStream.read(buf)) > 0) {
                            baos.write(buf, 0, n);
                        }
                    }
                    baos.close();

                    firmwareFromFile = baos.toByteArray();
                    if (uploadFirmwareFragment != null) {
                        uploadFirmwareFragment.updateSelectedFirmwareFileInfo();
                    }

                } catch (IOException e) {
                    toast(getString(R.string.couldnt_open_file));
                }
            }
        });

        actResultProcessors.put(RESULT_PICK_LOG_FILE, (resultCode, data) -> {
            if (Activity.RESULT_OK != resultCode || data == null) return;

            try {
                Collection<Uri> uriCollection;


                // One picked file arrives as getData, several as ClipData; an empty ClipData is
                // reported as nothing loaded. Each file is handed to ioLoggerHelper and the log
                // list is refreshed once at the end.
                if (data.getClipData() == null) {
                    if (data.getData() == null) throw new IOException("Incorrect uri from log file chooser");
                    Uri dataUri = data.getData();
                    uriCollection = List.of(dataUri);

                } else {
                    if (data.getClipData().getItemCount() == 0) {
                        toast(getString(R.string.logs_load_nothing));
                        return;
                    }
                    uriCollection = IntStream.range(0, data.getClipData().getItemCount())
                            .mapToObj(data.getClipData()::getItemAt)
                            .map(ClipData.Item::getUri).collect(Collectors.toList());
                }

                for (Uri recs : uriCollection) {
                    ioLoggerHelper.loadLogFile(recs);
                }

                updateLogListInFragment();
                toast(getString(R.string.logs_loaded));
            } catch (IOException e) {

                toast(getString(R.string.couldnt_open_file));
                Log.e(TAG, "initActResults: unable to pick log file", e);
            }
        });

        actResultProcessors.put(RESULT_PICK_ZIP_FIRM_FILE, (resultCode, data) -> {
            // Stores the picked URI, or null when cancelled, before setting zipPicked;
            // autoFirmwareZip waits for zipPicked and then reads zipUriRef.
            if (Activity.RESULT_OK == resultCode && data != null) {
                Uri fileData = data.getData();
                zipUriRef.set(fileData);
            } else {
                zipUriRef.set(null);
            }
            zipPicked.set(true);
        });

    }


    private void initBackPressed() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                backPressed();
            }
        });
    }

    private boolean isHelpFragmentVisible() {
        // Any view inside the help container counts as an open help fragment.
        return helpContainerView.getChildCount() != 0;
    }

    private void clearHelpFragmentStack() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Pops once, then keeps popping for as long as the container's child count changed since
        // the last check.
        int childCount = helpContainerView.getChildCount();
        if (childCount == 0) return;
        fragmentManager.popBackStack();
        while (childCount != helpContainerView.getChildCount()) {
            childCount = helpContainerView.getChildCount();
            fragmentManager.popBackStack();
        }
    }

    private void readConfigFromUsb(boolean async) {
        // A FAIL reply, or a timeout, disconnects, because these reads use the disconnect-on-error
        // default.
        doTransaction(new GetConfigMsg(), async,
                Map.of(
                        MsgType.CONFIG, msg -> setByConfig((ConfigMsg) msg),
                        MsgType.FAIL, msg -> {
                            toast(getString(R.string.error_read_config_cln_ps, ((FailMsg) msg).getFailMsg()));
                            deviceDisconnected();
                        }
                ));
    }

    public ConfigMsg readConfig() {
        // Returns the config the device reports, or null after a FAIL or a timeout.
        AtomicReference<ConfigMsg> result = new AtomicReference<>(null);
        doTransaction(new GetConfigMsg(), false,
                Map.of(MsgType.CONFIG, msg -> result.set((ConfigMsg) msg),
                        MsgType.FAIL, msg -> {
                            toast(getString(R.string.error_read_config_cln_ps, ((FailMsg) msg).getFailMsg()));
                            deviceDisconnected();
                        }
                ));

        return result.get();
    }

    private void readStateFromUsb(boolean async) {

        // A 4000 ms read that never disconnects. STATE marks the link connected and FAIL marks it
        // as having a problem. The last argument replaces the toast for doTransaction's own
        // notices (no interface, or an unexpected reply type); a plain timeout calls nothing here.
        doTransaction(new GetStateMsg(), async,
                Map.of(
                        MsgType.STATE, msg -> {
                            setStateLink(InterfaceState.CONNECTED);
                            setByState((StateMsg) msg);
                        },
                        MsgType.FAIL, msg -> {
                            setStateLink(InterfaceState.PROBLEM);
                        }),
                4000, false, msg -> {
                    if (isConnected()) {
                        setStateLink(InterfaceState.PROBLEM);
                    }
                });

    }

    private void setStateLink(InterfaceState newState) {
        runOnUiThread(() -> btnConnect.setBackgroundColor(newState.getColor()));
    }

    private void readAiPriorFromUsb(boolean async) {

        // Done only when the Proto taken from lastConfig supports the request.
        if (!Proto.byConfig(lastConfig).supported(MsgType.GET_AI_PRIOR)) return;
        doTransaction(new GetAiPriorMsg(), async,
                Map.of(
                        MsgType.AI_PRIOR, msg -> setByAiPrior((AiPriorMsg) msg),
                        MsgType.FAIL, msg -> {
                            toast(getString(R.string.not_success_get_mode_ai_cln_ps, ((FailMsg) msg).getFailMsg()));
                        }));

    }

    private void readFineModeFromUsb(boolean async) {
        if (!Proto.byConfig(lastConfig).supported(MsgType.GET_FINE_MODE)) return;
        doTransaction(new GetFineModeMsg(), async,
                Map.of(
                        MsgType.FINE_MODE, msg -> setByFineMode((FineModeMsg) msg),
                        MsgType.FAIL, msg -> {
                            toast(getString(R.string.not_success_get_fine_freq_cln_ps, ((FailMsg) msg).getFailMsg()));
                        }));

    }

    private void initStatePeriodicReader() {

        final int sleepTime = 1000;

        // One polling thread per connection, ending when the link closes. A poll is skipped while
        // a transaction holds the flag, polling is paused, AI recording runs, the device is in the
        // bootloader, or a mask wait is pending.
        new Thread(() -> {
            // Restarting the clock keeps the first poll from seeing an old timestamp and resending
            // ScanMsg at once.
            lastScanResult = System.currentTimeMillis();
            while (detInterface != null && !detInterface.isClosed()) {

                for (int i = 0; i < PERIODIC_TIME_SEC; i++) {
                    if (detInterface == null || detInterface.isClosed()) break;
                    try {
                        Thread.sleep(sleepTime);
                    } catch (
                            InterruptedException ignored) {
                    }
                }
                if (Boolean.TRUE.equals(transactionFlag.get()) || !readState || aiModeRecord || inBootloader || waitMask || detInterface == null) {
                    continue;
                }

                readStateFromUsb(true);

                // restart scanning if no scan results arrived for too long
                if ((System.currentTimeMillis() - lastScanResult) > MAX_TIME_WITHOUT_SCAN_RESULT) {

                    // For example, with the last result at 5 s and polls near 4, 8, 12 and 16 s,
                    // the poll at 16 s sees an 11 s gap and sends ScanMsg(true) again, waiting up
                    // to 1000 ms and never disconnecting.
                    doTransaction(new ScanMsg(true), true,
                            Map.of(MsgType.OK, msg -> {
                            }),
                            1000, false
                    );
                }
            }
        }).start();
    }


    private ConfigMsg getDefaultConfig() {
        return ConfigMsg.getDefault(Proto.byConfig(lastConfig));
    }

    public void writeConfig(ConfigMsg config) {
        // Synchronous write; FAIL toasts the device's message and a timeout disconnects.
        doTransaction(config, false, Map.of(
                MsgType.OK, msg -> {
                },
                MsgType.FAIL, msg -> {
                    toast(getString(R.string.err_cln_ps, ((FailMsg) msg).getFailMsg()));
                }
        ));
    }

    public void writeAiPrior(AiPrior aiPrior) {
        if (aiPrior == null) return;
        doTransaction(new AiPriorMsg(aiPrior), false, Map.of(
                MsgType.OK, msg -> {
                },
                MsgType.FAIL, msg -> {
                    toast(getString(R.string.err_cln_ps, ((FailMsg) msg).getFailMsg()));
                }
        ));
    }

    private void requestConfig() {
        // The reply is only waited for, not used here; a FAIL is toasted and a timeout never
        // disconnects.
        doTransaction(new GetConfigMsg(), false, Map.of(
                MsgType.CONFIG, msg -> {
                },
                MsgType.FAIL, msg -> {
                    toast(getString(R.string.err_cln_ps, ((FailMsg) msg).getFailMsg()));
                }
        ), TIMEOUT_MS, false);
    }

    private void requestMsg(Msg getMsg, MsgType okMsgType) {
        doTransaction(new GetConfigMsg(), true, Map.of(
                okMsgType, msg -> {
                },
                MsgType.FAIL, msg -> {
                    toast(getString(R.string.err_cln_ps, ((FailMsg) msg).getFailMsg()));
                }
        ));
    }

    private void updateMainUiState(ScanResultMsg scanResultMsg) {
        // Strongest reported signal, leaving out null, NONE and BLOCK entries; null when nothing
        // is detected.
        FreqScanResult maxSpect = scanResultMsg.getFreqs().stream()
                .filter(r -> !(r == null || r.getType() == SigType.NONE || r.getType() == SigType.BLOCK))
                .max((fsr1, fsr2) -> Float.compare(fsr1.getRssi(), fsr2.getRssi()))
                .orElse(null);

        int soundIntensityLevel = 0;
        if (maxSpect != null) {
            float maxSig = maxSpect.getRssi();

            // count the plot levels exceeded by the strongest signal
            int lb = 0;
            // Counts the PLOT_LEVELS thresholds that the strongest rssi is strictly above, from
            // the lowest up. For example, -95 passes -100 only and gives level 1, and -80 gives 3.
            while (lb < PLOT_LEVELS.length && maxSig > PLOT_LEVELS[lb]) {
                soundIntensityLevel++;
                lb++;
            }
        }

        updateMaskIndicator(scanResultMsg.isMask());
        updateSound(maxSpect, soundIntensityLevel);

        if (soundInApk) {
            voicer.accept(scanResultMsg);
        }

        // A level of 0 also covers "nothing detected", where maxSpect is null, so
        // maxSpect.getType() is reached only when a signal exists.
        updateLegendBlink(soundIntensityLevel == 0 ? SigType.NONE : maxSpect.getType());
    }

    private void updateSound(FreqScanResult maxSpect, int soundIntensityLevel) {
        // With in-app sound off, beeping stops. With no detection the level is 0; otherwise the
        // level and the sound for the signal type are set, and a new beep thread starts only if
        // none is alive.
        if (!soundInApk) {
            beepTimer.setBeep(false);
            return;
        }

        if (maxSpect == null) {
            beepTimer.setLevel(0);
            return;
        }

        beepTimer.setLevel(soundIntensityLevel);
        beepTimer.setSoundType(SoundType.getBySigType(maxSpect.getType()));
        if (beepThread == null || !beepThread.isAlive()) {
            beepTimer.setBeep(true);
            beepThread = new Thread(beepTimer);
            beepThread.start();
        }
    }

    private void updateLegendBlink(SigType type) {
        // Starts only the blinker for the given type and stops all others; NONE, or any type
        // without a blinker, stops them all. It does nothing until initLegendBlinkers has run.
        if (legendBlinkers == null || legendBlinkers.isEmpty()) return;


        legendBlinkers.forEach((st, blinker) -> {
            if (st == type) {
                blinker.start();
            } else {
                blinker.stop();
            }

        });
    }

    private void updateMaskIndicator(boolean isMask) {
        runOnUiThread(() -> {
            // A disabled mask button means a mask wait is pending: this first scan result after it
            // re-enables the UI but keeps the connect button disabled, since the link is still
            // open.
            if (!btnMask.isEnabled()) {
                setEnableAllUI(true);
                btnConnect.setEnabled(false);
                btnMask.setText(getString(R.string.mask));
                waitMask = false;
            }
            btnMask.setBackgroundColor(BACK_MASK_COLORS[isMask ? 1 : 0]);
        });
    }

    private String getSensLevelName(SensLevel sensLevel) {
        // Any SensLevel not listed here throws.
        switch (sensLevel) {
            case UNKNOWN:
                return "???";
            case LOW:
                return getString(R.string.sensLevel_LOW);
            case MIDDLE:
                return getString(R.string.sensLevel_MIDDLE);
            case HIGH:
                return getString(R.string.sensLevel_HIGH);
            default:
                throw new IncompatibleClassChangeError();
        }
    }

    public void setByConfig(ConfigMsg config) {

        // lastConfig is stored at once, while the switches are updated later on the UI thread.
        this.lastConfig = config;

        runOnUiThread(() -> {
            // sendConfig is cleared while the switches are set so their listeners do not write the
            // config back to the device. The block holds the same lock that writeConfigByUI holds
            // during a write.
            synchronized (sendConfig) {
                sendConfig.set(false);
                helpFragment.setLastConfig(lastConfig);

                // Every switch first goes OFF. Then, for each master mode, the first of its
                // FreqModes found in the config's ranges decides the state: SECOND if it is the
                // widest mode, FIRST otherwise.
                freqModes.values().forEach(uts -> uts.setSwitchState(UavThreeSwitch.State.OFF));
                freqModes.forEach((key, value) -> {
                    for (FreqMode rang : key.getModes()) {
                        if (config.getRanges().contains(rang)) {
                            value.setSwitchState(rang == key.getMaxRangeFreqMode() ? UavThreeSwitch.State.SECOND : UavThreeSwitch.State.FIRST);
                            break;
                        }
                    }

                });

                swSound.setChecked(config.isIndSnd());
                swVibro.setChecked(config.isIndVibro());

                sigTypeViewModel.updateEnabledByConfig(config);

                ledLevel = lastConfig.getIndLedLvl();
                sndLevel = lastConfig.getIndSndLvl();

                sensLevel = SensLevel.byAtten(lastConfig.getAtten());
                btnSens.setText(getString(R.string.sens_cln_ps, getSensLevelName(sensLevel)));

                sendConfig.set(true);
            }
        });
    }

    public void setByState(StateMsg stateMsg) {
        this.lastState = stateMsg;
        inBootloader = this.lastState.isBootload();
        var ranges = this.lastState.getStateRanges();

        // Names of the ranges that report overflow; a missing ranges map counts as no overflow.
        List<String> overflowModes = ranges != null ?
                ranges.entrySet().stream().filter(e -> e.getValue().isOverflow()).map(e -> e.getKey().getViewName()).collect(Collectors.toList())
                : Collections.emptyList();
        String overflowString = overflowModes.isEmpty() ? "" : String.join(", ", overflowModes);

        runOnUiThread(() -> {
            int chVal = stateMsg.getBattLvl();
            btnCharge.setText(chVal + "%");

            int[] batteryIcons = new int[]{
                    R.drawable.b0,
                    R.drawable.b10,
                    R.drawable.b20,
                    R.drawable.b30,
                    R.drawable.b40,
                    R.drawable.b50,
                    R.drawable.b60,
                    R.drawable.b70,
                    R.drawable.b80,
                    R.drawable.b90,
                    R.drawable.b100,
            };
            int startIndex = 10;
            // Battery percent to an icon index 0..10: round(percent / 100 * 10), clamped. For
            // example, 47% gives 4.7, which rounds to 5 and selects b50; 104% clamps to 10.
            int icoNum = Math.round(((float) chVal / 100.0f) * startIndex);
            if (icoNum < 0) icoNum = 0;
            if (icoNum >= batteryIcons.length) icoNum = batteryIcons.length - 1;
            btnCharge.setIconResource(batteryIcons[icoNum]);
            btnCharge.setIconTintMode(PorterDuff.Mode.DST);
            // While any range overflows, one dialog shows the list and is updated in place; once
            // no range overflows, it is dismissed. showWaitDialog gets no cancel action here, so
            // the user cannot dismiss it.
            if (!overflowModes.isEmpty()) {
                if (overflowDialog != null) {
                    overflowDialog.setMessage(getString(R.string.overflow_receiver) + " " + overflowString);
                    return;
                }
                overflowDialog = showWaitDialog(getString(R.string.overflow_receiver) + " " + overflowString);
                return;
            }
            if (overflowDialog != null) {
                overflowDialog.dismiss();
                overflowDialog = null;
            }
        });
    }


    public String getAiModeShortName(AiPrior aiPrior) {
        // Any AiPrior not listed throws.
        switch (aiPrior) {
            case NONE:
                return getString(R.string.ai_prior_short_none);
            case AUTO:
                return getString(R.string.ai_prior_short_auto);
            case CITY:
                return getString(R.string.ai_prior_short_city);
            case FIELD:
                return getString(R.string.ai_prior_short_field);
            case DEFAULT:
                return getString(R.string.ai_prior_short_default);
        }
        throw new IncompatibleClassChangeError();
    }

    public void setByAiPrior(AiPriorMsg aiPriorMsg) {
        // The field changes at once; the label is updated on the UI thread.
        this.aiPrior = aiPriorMsg.getAiPrior();
        runOnUiThread(() -> {
            btnAiPrior.setText(getString(R.string.ai_cln_ps, getAiModeShortName(aiPrior)));
        });
    }

    public ConfigMsg getConfigByUI() {

        List<FreqMode> freqs = new ArrayList<>();

        // For each checked master switch, FIRST sends modes[0] and any other checked state sends
        // modes[1]; range order follows HashMap iteration.
        for (MasterFreqMode masterFreqMode : freqModes.keySet()) {
            UavThreeSwitch uavSwitch = freqModes.get(masterFreqMode);

            if (!uavSwitch.isChecked()) continue;
            FreqMode[] modes = masterFreqMode.getModes();
            freqs.add(modes[uavSwitch.getSwitchState() == UavThreeSwitch.State.FIRST ? 0 : 1]);
        }

        ConfigMsg config = new ConfigMsg();
        // LED indication is always on; the mode is kept from the last config, or BASE if none has
        // been read yet.
        config.setIndLed(true);
        config.setIndSnd(swSound.isChecked());
        config.setIndVibro(swVibro.isChecked());
        config.setIndLedLvl(ledLevel);
        config.setIndSndLvl(sndLevel);

        config.setMode(lastConfig == null ? DetMode.BASE : lastConfig.getMode());

        config.setAtten(sensLevel.getAtten());


        config.setRanges(freqs);


        return config;
    }

    public static void toast(String msg, AppCompatActivity activity, Context context) {
        // Runs on that activity's UI thread, so it can be called from any thread.
        activity.runOnUiThread(() -> Toast.makeText(context, msg, Toast.LENGTH_LONG).show());
    }

    public static void toast(String msg) {
        toast(msg, thisActivity, thisActivity.getApplicationContext());
    }

    private void setEnableAllUI(boolean enable) {

        // Does nothing while the UI is locked; otherwise it posts the change to the UI thread.
        if (lockUI) return;

        runOnUiThread(() -> allViews.forEach(view -> view.setEnabled(enable)));
    }


    /**
     * Shared by the sound, vibration and other control switches; each change writes the full
     * config, and the write is skipped while sendConfig is false.
     */
    private CompoundButton.OnCheckedChangeListener configChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            writeConfigByUI();
        }
    };
    /**
     * At most one pending back action at a time; showWaitDialog sets it and backPressed consumes
     * it.
     */
    AtomicReference<Runnable> backListener = new AtomicReference<>(null);
    /**
     * Handshake with autoFirmwareZip: the zip picker result stores the URI or null, then sets
     * zipPicked, which the waiting thread polls.
     */
    AtomicReference<Uri> zipUriRef = new AtomicReference<>(null);
    AtomicBoolean zipPicked = new AtomicBoolean(false);
    AlertDialog overflowDialog = null;

    public void lockUI(boolean lockUI) {
        // The lock flag is cleared first because setEnableAllUI does nothing while it is set; the
        // flag is read at call time, so the posted change goes through before the requested value
        // is stored.
        this.lockUI = false;
        setEnableAllUI(!lockUI);
        runOnUiThread(() -> btnLock.setEnabled(!lockUI));
        this.lockUI = lockUI;

    }

    public int dpToPx(float dp) {
        // Converts dp to pixels with the display density and truncates to int; 3 dp at density 2
        // gives 6 px.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics()
        );
    }

    @Override
    public void accept(Msg msg) {
        // Unsolicited messages from the link; types not listed are ignored.
        if (msg == null) return;
        switch (msg.getType()) {
            case CONFIG:
                setByConfig((ConfigMsg) msg);
                break;
            case SCAN_RESULT:
                // The timestamp is updated before the view model is told, so the periodic reader
                // sees scanning as alive.
                lastScanResult = System.currentTimeMillis();
                scanResultViewModel.onScanResult((ScanResultMsg) msg);
                break;
            case STATE:
                setByState((StateMsg) msg);
                break;
            case AI_PRIOR:
                setByAiPrior((AiPriorMsg) msg);
                break;
            case FINE_RESULT:
                setByFineResult((FineResultMsg) msg);
                scanResultViewModel.onFineResult((FineResultMsg) msg);
                break;
            case FINE_MODE:
                setByFineMode((FineModeMsg) msg);
                break;
            case SIG_TYPES:
                sigTypeViewModel.updateBySigTypes((SigTypesMsg) msg);
                break;
        }
    }

    private void setByFineResult(FineResultMsg fineResultMsg) {
    }

    private void setByFineMode(FineModeMsg fineModeMsg) {
        this.lastFineMode = fineModeMsg;
    }

    private void writeConfigByUI() {
        // Nothing is written while setByConfig is applying device values or another write is
        // running.
        if (!sendConfig.get()) return;

        AlertDialog wait = showWaitDialog(getString(R.string.configuration_ell));
        new Thread(() -> {
            try {
                // Builds the config from the UI, stores the enabled signal types into it through
                // the view model and reads them back, writes it, then reads the config again. The
                // gate stays closed for the whole sequence so listener callbacks cannot start a
                // second write.
                synchronized (sendConfig) {
                    sendConfig.set(false);
                    ConfigMsg configByUI = getConfigByUI();

                    Set<SigType> enabledTypes = sigTypeSwitchPanel.getEnabledTypes();

                    sigTypeViewModel.saveEnabledTypes(configByUI, enabledTypes);
                    sigTypeViewModel.readEnabledTypes();

                    writeConfig(configByUI);
                    requestConfig();
                    sendConfig.set(true);
                }

            } catch (Exception e) {
                Log.w(TAG, "writeConfigByUI thread exception", e);
            }
            wait.dismiss();
        }).start();

    }

    public void sendMsg(Msg msg) {

        if (detInterface == null) {
            toast(getString(R.string.device_not_connected));
            Log.d(TAG, "sendMsg failed: " + msg.getType().name());
            deviceDisconnected();
            return;
        }

        try {
            detInterface.send(msg);
        } catch (Exception e) {
            toast("SNDERR: " + e.getMessage());
            deviceDisconnected();
        }
    }

    public boolean doTransactionWithOkResp(Msg msg) {
        return doTransactionWithOkResp(msg, true);
    }

    /**
     * The boolean ends up as doTransaction's disconnectOnError argument; the exchange itself
     * always runs synchronously, so the result is known on return. It is true only for an OK
     * reply.
     */
    public boolean doTransactionWithOkResp(Msg msg, boolean async) {
        AtomicBoolean result = new AtomicBoolean(false);
        doTransaction(msg, false, Map.of(
                        MsgType.OK, okMsg -> result.set(true),
                        MsgType.FAIL, failMsg -> {
                            Log.w(TAG, "fail transaction: \"" + msg.getType().name() + "\" : " + ((FailMsg) failMsg).getFailMsg());
                            toast(getString(R.string.err_ok_trans_ps_cln_ps, msg.getType().name(), ((FailMsg) failMsg).getFailMsg()));
                        }
                ),
                TIMEOUT_MS, async, msg2 -> toast(getString(R.string.err_ok_trans_ps_cln_ps, msg.getType().name(), msg2))
        );

        return result.get();
    }

    public void doTransaction(Msg msg, boolean async, Map<MsgType, Consumer<Msg>> resMsgTypeMap) {
        // Defaults: TIMEOUT_MS, disconnect on timeout, and errors shown with the static toast.
        doTransaction(msg, async, resMsgTypeMap, TIMEOUT_MS);
    }

    public void doTransaction(Msg msg, boolean async, Map<MsgType, Consumer<Msg>> resMsgTypeMap, int timeoutMs) {
        doTransaction(msg, async, resMsgTypeMap, timeoutMs, true);
    }

    public void doTransaction(Msg msg, boolean async, Map<MsgType, Consumer<Msg>> resMsgTypeMap, int timeoutMs, boolean disconnectOnError) {
        doTransaction(msg, async, resMsgTypeMap, timeoutMs, disconnectOnError, MainActivity::toast);
    }

    public void doTransaction(Msg msg, boolean async, Map<MsgType, Consumer<Msg>> resMsgTypeMap, int timeoutMs, boolean disconnectOnError, Consumer<String> toast) {
        // One exchange: the reply types are the map's keys, the interface waits up to timeoutMs
        // for one of them, and the matching handler runs on this thread. A timeout, a missing link
        // or an unexpected reply type is reported through the given toast consumer. A handler must
        // not start another transaction, because the flag is still held and the nested call would
        // keep spinning.
        Runnable cycle = () -> {
            transactionFlag.set(true);
            if (detInterface == null) {
                if (!exitState) {
                    toast.accept(getString(R.string.device_not_connected));
                    Log.w(TAG, "fail transaction: " + msg.getType().name());
                    if (disconnectOnError) deviceDisconnected();
                }
            } else {
                List<MsgType> requestTypes = List.copyOf(resMsgTypeMap.keySet());

                Msg result = detInterface.transaction(msg, timeoutMs, requestTypes);

                // A timeout is reported and leads to disconnect only when disconnectOnError is
                // true; otherwise it is just logged.
                if (result == null) {
                    if (disconnectOnError) toast.accept(getString(R.string.exeeded_time_response_on_ps, msg.getType().name()));
                    Log.w(TAG, "Timeout by " + msg.getType().name());
                    if (disconnectOnError) {
                        Log.d(TAG, "disconnect trace:\n" + StackTracer.trace());
                        deviceDisconnected();
                    }
                } else {
                    if (!requestTypes.contains(result.getType())) {
                        toast.accept(getString(R.string.bad_type_response_on_ps_cln_ps, msg.getType().name(), result.getType().name()));
                    } else {
                        resMsgTypeMap.get(result.getType()).accept(result);
                    }
                }
            }

            transactionFlag.set(false);
        };

        // wait for the running transaction to finish and take the flag
        while (!transactionFlag.compareAndSet(Boolean.FALSE, Boolean.TRUE)) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }

        // The caller always takes the flag first, even when async, so a caller of an async
        // transaction may still block until the previous exchange ends; the new thread then holds
        // the flag until cycle clears it.
        if (async) {
            new Thread(cycle).start();
        } else {
            cycle.run();
        }
    }

    public <TM extends Msg> Optional<TM> requestByMsg(Msg msg, MsgType resMsgType) {

        // A one-element array lets the handler lambda store the reply. The result is empty after a
        // timeout, a FAIL or any other reply type, and a timeout never disconnects.
        @SuppressWarnings("unchecked") Optional<TM> data[] = (Optional<TM>[]) new Optional<?>[]{Optional.empty()};
        doTransaction(msg, false,
                Map.of(
                        resMsgType, m2 -> {
                            try {
                                data[0] = Optional.of((TM) m2);
                            } catch (RuntimeException ignore) {
                            }
                        }), TIMEOUT_MS, false);

        return data[0];
    }

    public void deviceDisconnected() {

        // Safe to call repeatedly: only an open interface is closed, and the field is then
        // cleared, which stops init steps, pollers and flashing loops that check it.
        if (detInterface != null && !detInterface.isClosed()) {
            try {
                detInterface.close();
            } catch (IOException ex) {
                Log.e(TAG, "detInterface close exception: " + ex.getMessage());
            }
            detInterface = null;
            System.gc();
        }
        // Drops the plot listeners along with the history data; the next connection registers
        // fresh ones when it rebuilds the plots.
        history.clearListeners();
        history.clear();
        setEnableAllUI(false);


        beepTimer.setBeep(false);
        updateLegendBlink(SigType.NONE);

        FragmentManager fragmentManager = getSupportFragmentManager();
        if (!fragmentManager.isDestroyed()) {
            try {
                // Pops up to two back-stack entries to close any help-area screens; a pop after
                // the state has been saved is logged and ignored.
                fragmentManager.popBackStack();
                fragmentManager.popBackStack();
            } catch (IllegalStateException ignored) {
                Log.w(TAG, "popBackStack fail", ignored);
            }
        }

        if (scanResultLogger.getScanLog().isLogging()) {
            scanResultLogger.stop();
        }

        runOnUiThread(() -> {
            btnConnect.setEnabled(true);
            setStateLink(InterfaceState.NONE);

            plotsLayout.removeAllViews();
            if (overflowDialog != null) {
                overflowDialog.dismiss();
                overflowDialog = null;
            }
        });

        // Auto-reconnect needs the preference set. A pending maskReconnect is consumed here
        // instead. reconnecting() blocks the calling thread until connected or cancelled, so on
        // the UI thread it runs on its own thread.
        boolean reconnect = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(CFG_RECONNECT, false);

        // A pending mask is used up here whenever auto-reconnect is enabled and the link is down,
        // and no reconnect starts.
        if (reconnect && !isConnected()) {
            if (maskReconnect) {
                maskReconnect = false;
            } else if (Looper.myLooper() == Looper.getMainLooper()) {
                new Thread(this::reconnecting).start();
            } else {
                reconnecting();
            }
        }
    }

    private void reconnecting() {
        // Only one loop runs at a time. A failed attempt inside the loop calls deviceDisconnected,
        // which calls back here and returns at once because the flag is set.
        if (isConnected() || reconnecting.get()) return;
        reconnecting.set(true);
        AtomicBoolean interruptReason = new AtomicBoolean(false);

        AtomicReference<AlertDialog> waitRef = new AtomicReference<>(null);

        runOnUiThread(() -> {
            // Cancelling raises the mask, so the teardown of the attempt in progress starts no new
            // loop, and then ends the loop.
            waitRef.set(showCancelableWaitDialog(getString(R.string.reconnecting), () -> {
                synchronized (interruptReason) {
                    maskReconnect = true;
                    interruptReason.set(true);
                    interruptReason.notifyAll();
                }
            }));
        });

        while (!isConnected() && !interruptReason.get()) {

            try {
                // Each round waits one second, then runs initUsbInterface on its own thread and
                // waits in 500 ms slices until the link is up or that attempt has finished.
                Thread.sleep(1000);
                AtomicBoolean connectLock = new AtomicBoolean(false);
                new Thread(() -> {
                    this.initUsbInterface();
                    synchronized (connectLock) {
                        connectLock.set(true);
                        connectLock.notifyAll();
                    }
                }).start();

                while (!isConnected() && !connectLock.get()) {
                    synchronized (connectLock) {
                        connectLock.wait(500);
                    }
                }
            } catch (Exception ignored) {
                Log.e(TAG, "reconnect exception", ignored);
            }

        }

        runOnUiThread(() -> {
            if (waitRef.get() != null) waitRef.get().dismiss();
        });
        reconnecting.set(false);

    }

    private void deviceConnected() {
        // Enables every view in allViews but keeps the connect button disabled while the link is
        // open.
        setEnableAllUI(true);
        runOnUiThread(() -> {
            btnConnect.setEnabled(false);
        });
    }

    private void reqPermissions() {
        try {
            // Asks at once for every permission the package declares, if any of them is missing;
            // the answer comes back through onRequestPermissionsResult.
            String[] PERMISSIONS = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;

            for (String p : PERMISSIONS)
                Log.d(TAG, "PERM: " + p + " = " + (ContextCompat.checkSelfPermission(this, p)));

            if (!EasyPermissions.hasPermissions(getApplicationContext(), PERMISSIONS)) {
                Log.d(TAG, "NO ALL PERMS. request...");

                EasyPermissions.requestPermissions(this, getString(R.string.request_permissions), RESULT_ALL_PERMISSION, PERMISSIONS);
            }
        } catch (Exception e) {
            Log.e(TAG, "error permission request");
            toast(getString(R.string.not_success_request_permissions));
        }
    }


    public void loadFirmwareByUsb(byte[] firmware, Consumer<String> status, Consumer<Float> progress, Consumer<String> error) {

        if (detInterface == null) {
            status.accept(getString(R.string.device_not_connected));
            return;
        }

        new Thread(() -> {
            try {

                // The state is requested without waiting for a reply; the STATE message reaches
                // accept and updates inBootloader, and the one-second pause gives it time to
                // arrive.
                sendMsg(new GetStateMsg());
                Thread.sleep(1000);
                if (!inBootloader) {
                    error.accept(getString(R.string.error_go_to_bootload));
                    return;
                }

                FirmwareParser fp = new FirmwareParser(firmware);

                AtomicBoolean act = new AtomicBoolean(false);

                // Flashing starts with the image's MD5 in hex; a FAIL stops the process before any
                // block is written.
                doTransaction(new StartFlashing(Util.toHex(fp.getMd5())), false,
                        Map.of(
                                MsgType.OK, msg -> {
                                },
                                MsgType.FAIL, msg -> {
                                    error.accept(getString(R.string.error_start_cln_ps, ((FailMsg) msg).getFailMsg()));
                                    act.set(true);
                                }
                        ));

                if (act.get()) return;

                Base64Encoder decoder = Base64Encoder.RFC4648;
                status.accept(getString(R.string.flashing_ell));

                // Each block is sent Base64-encoded and synchronously. Returning false stops the
                // loop after a FAIL or a lost link, and progress goes straight to the caller.
                fp.doForEachBlock(bin -> {
                            doTransaction(new WriteFlashMsg(decoder.encodeToString(bin)), false,
                                    Map.of(
                                            MsgType.OK, msg -> {
                                            },
                                            MsgType.FAIL, msg -> {
                                                act.set(true);
                                                error.accept(getString(R.string.error_flashing_next_block_cln_ps, ((FailMsg) msg).getFailMsg()));
                                            }
                                    ));
                            if (detInterface == null) {
                                error.accept(getString(R.string.lost_connection));
                                act.set(true);
                                return false;
                            }
                            return !act.get();
                        }, progress::accept
                );
                if (act.get()) return;

                status.accept(getString(R.string.checking_ell));
                // The closing check waits up to 10 s; success is reported and the app exits.
                doTransaction(new EndFlashingMsg(), false, Map.of(
                                MsgType.OK, msg -> {
                                    String successEndedFlashing = getString(R.string.flashing_success_ended);
                                    status.accept(successEndedFlashing);
                                    error.accept(successEndedFlashing);
                                    exit();
                                },
                                MsgType.FAIL, msg -> {
                                    String errorInFlashing = getString(R.string.error_in_flashing_cln_ps, ((FailMsg) msg).getFailMsg());
                                    status.accept(errorInFlashing);
                                    error.accept(errorInFlashing);
                                }
                        )
                        , 10000);
            } catch (Exception e) {
                status.accept(getString(R.string.error_flashing));
                error.accept(getString(R.string.error_flashing));
            }

        }).start();

    }

    public void writeExtMem(InputStream inputStream) {
        if (detInterface == null) {
            toast(getString(R.string.device_not_connected));
            return;
        }
        AlertDialog waitDialog = showWaitDialog(getString(R.string.flashing_external_memory));
        new Thread(() -> {
            // Writes from offset 0 on a background thread; the wait dialog shows the current
            // position in hex.
            ExtMemWriter ml = new ExtMemWriter(detInterface);
            try {
                ml.writeExtMem(inputStream, 0L,
                        progress -> runOnUiThread(() -> {
                            waitDialog.setMessage(getString(R.string.flashing_external_memory_ps, Long.toHexString(progress)));
                        }), getApplicationContext());
                toast(getString(R.string.flashing_success_ended));
            } catch (IOException e) {
                Log.e(TAG, "error ext mem write", e);
                toast(getString(R.string.error_in_flashing_cln_ps, e.getMessage()));
            }
            waitDialog.dismiss();
        }).start();
    }

    private void toUploadFirmwareFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down);
        // Registered under its own tag rather than the class-name tag that flipHelpFragment looks
        // up, and added to the back stack so back closes it.
        fragmentTransaction.replace(R.id.helpContainerView, uploadFirmwareFragment, "fragment_upload_firmware");
        fragmentTransaction.setReorderingAllowed(true);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public byte[] getFirmwareFromFile() {
        return firmwareFromFile;
    }

    public void setFirmwareFromFile(byte[] firmwareFromFile) {
        this.firmwareFromFile = firmwareFromFile;
    }

    @Override
    public void acceptError(Exception error) {

        // Any error reported by the interface ends the connection; auto-reconnect may follow
        // unless the mask is set.
        deviceDisconnected();
    }

    public void openFileFirmware() {

        // Uses the system document picker with any MIME type; the result comes back under
        // RESULT_PICK_FIRM_FILE.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        ActivityCompat.startActivityForResult(this, intent, RESULT_PICK_FIRM_FILE, null);

    }

    public void openLogFile() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Lets the user pick several zip logs at once; they come back as ClipData.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setType("application/zip");
        ActivityCompat.startActivityForResult(this, intent, RESULT_PICK_LOG_FILE, null);

    }

    public boolean isConnected() {
        // True only while an interface exists and reports itself open.
        return detInterface != null && !detInterface.isClosed();
    }

    public boolean isSoundInApk() {
        return soundInApk;
    }

    public void setSoundInApk(boolean sndPlot) {
        this.soundInApk = sndPlot;
    }

    private File screenPngToPrivateFile(String fileName) {
        // create bitmap screen capture
        View v1 = getWindow().getDecorView().getRootView();
        // Copies the root view's drawing cache into a new bitmap, so the drawing cache can be
        // turned off again before the copy is drawn on.
        v1.setDrawingCacheEnabled(true);
        Bitmap bm = Bitmap.createBitmap(v1.getDrawingCache());
        v1.setDrawingCacheEnabled(false);

        Canvas canvas = new Canvas(bm);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(0xffFFFFFF);
        textPaint.setTextSize(dpToPx(20f));
        textPaint.setAntiAlias(true);
        textPaint.setShadowLayer(3f, 1f, 1f, 0xff000000);

        String addText = sdf.format(new Date());
        Rect textRect = new Rect();
        textPaint.getTextBounds(addText, 0, addText.length(), textRect);

        // Stamps the current date and time 10 dp from the left and bottom edges.
        canvas.drawText(addText, dpToPx(10),
                bm.getHeight() - dpToPx(10)
                , textPaint);

        // write bitmap to a file
        try (FileOutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE)) {
            // Written to app-private storage with MODE_PRIVATE; the returned File is what
            // FileProvider shares. Null is returned after an IO error.
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();

        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            toast(getString(R.string.not_success_save_screen_ps, e.getMessage()));
            return null;
        }
        return getFileStreamPath(fileName);
    }

    private AiPrior getNextAiPrior(AiPrior prior) {
        // Cycles through the priorities the current Proto allows. An empty list gives null, which
        // writeAiPrior ignores; a priority not in the list restarts at DEFAULT. For example, with
        // [AUTO, CITY, FIELD], FIELD wraps to AUTO.
        AiPrior[] aiPriors = Proto.byConfig(lastConfig).getAiPriors();

        if (aiPriors.length == 0) return null;

        int priorIndx = -1;

        for (int i = 0; i < aiPriors.length; i++) {
            if (prior == aiPriors[i]) priorIndx = i;
        }

        if (priorIndx == -1) return AiPrior.DEFAULT;

        priorIndx++;
        if (priorIndx >= aiPriors.length) {
            priorIndx = 0;
        }

        return aiPriors[priorIndx];
    }

    public void updateConnectIconByPrefs() {
        // Same lookup as in initUsbInterface, but it only updates the connect button icon.
        String iType = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(CFG_IFACE_TYPE_ID, InterfaceType.USB.name());
        InterfaceType iType1 = InterfaceType.getByName(iType);

        if (iType1 == null) {
            toast(getString(R.string.unknown_interface_cln_spc_ps, iType));
            return;
        }
        btnConnect.setIconResource(iType1.getIcon());
    }

    public void applyLegenderConfig(AndroidBarChartPlotter plotter, SpectrumLegenderViewModel.LegenderConfig config) {

        Log.d(TAG, "applyLegenderConfig: " + config);
        Legender legender = createLegenderByType(config.getType());
        JLegendRenderer legendRenderer = plotter.getJLegendRenderer();
        // The old legender is removed before the new one is set; NO gives null, which leaves the
        // renderer without legends.
        legendRenderer.setLegender(null);

        if (legender != null) {
            legendRenderer.setLegender(legender);
        }
        legendRenderer.setMaxCount(config.getMaxCount());
    }

    public void updateLegenderType(AndroidBarChartPlotter plotter) {
        SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The legend type and count come from preferences: an unknown type becomes NO, and a count
        // that is not a number becomes DEFAULT_LEGENDS_MAX_COUNT.
        LegenderType legType = LegenderType.getByName(sh.getString(CFG_LEGENDER_TYPE, LegenderType.ALL_FREQS.name()));

        if (legType == null) {
            legType = LegenderType.NO;
        }

        String maxCountStr = sh.getString(CFG_LEGENDS_MAX_COUNT, Integer.toString(DEFAULT_LEGENDS_MAX_COUNT));
        int maxCount = ((Supplier<Integer>) () -> {
            try {
                return Integer.parseInt(maxCountStr);
            } catch (NumberFormatException e) {
                return DEFAULT_LEGENDS_MAX_COUNT;
            }
        }).get();

        Legender legender = createLegenderByType(legType);
        JLegendRenderer legendRenderer = plotter.getJLegendRenderer();

        legendRenderer.setLegender(null);

        if (legender != null) {
            legendRenderer.setLegender(legender);
        }
        legendRenderer.setMaxCount(maxCount);

    }

    private Legender createLegenderByType(LegenderType legType) {
        // The fine and all-frequency legenders are subscribed to device messages only if a link
        // exists when they are created.
        switch (legType) {
            case FPV_CHANNELS:
                return new FpvChannelLegender();

            case FINE_FREQS:
                FineFreqLegender fineFreqLegender = new FineFreqLegender();
                if (detInterface != null) {
                    detInterface.addListener(fineFreqLegender);
                }
                return fineFreqLegender;
            case ALL_FREQS:
                AllFreqLegender allFreqLegender = new AllFreqLegender();
                if (detInterface != null) {
                    detInterface.addListener(allFreqLegender);
                }
                return allFreqLegender;
            case NO:
            default:
                return null;
        }
    }

    public SerialInterface getDetInterface() {
        return detInterface;
    }

    private void savePref(String key, String val) {
        // Stored asynchronously with apply.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString(key, val).apply();
    }

    private String getPref(String key) {
        return getPref(key, "");
    }

    private String getPref(String key, String defaultVal) {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(key, defaultVal);
    }

    public ScanResultVoicer getVoicer() {
        return voicer;
    }

    public ScanResultLogger getScanResultLogger() {
        return scanResultLogger;
    }

    public void updateLogListInFragment() {
        runOnUiThread(() -> {
            // Reads the log list on the UI thread and hands it to the log list screen; a read
            // error is toasted.
            try {
                File[] logs = scanResultLogger.getScanLog().getLogs();
                logListFragment.setLogFiles(logs);
            } catch (IOException e) {
                toast(getString(R.string.error_reading_memory));
            }
        });
    }

    public static String formatFileSize(long fileSize) {
        if (thisActivity == null) return fileSize + "";
        return Formatter.formatFileSize(thisActivity.getApplicationContext(), fileSize);
    }

    public static MainActivity get() {
        return thisActivity;
    }

    public ConfigMsg getLastConfig() {
        return lastConfig;
    }

    public void forEachLogRecord(BiConsumer<Integer, ScanResultMsg> action, Supplier<Boolean> exitOper) {
        forEachLogRecord(action, exitOper, 0);
    }

    public void forEachLogRecord(BiConsumer<Integer, ScanResultMsg> action, Supplier<Boolean> exitOper, int startRecord) {
        // Scanning is stopped first so records can be read; it is switched on again at the end
        // with up to three tries.
        exitOper = exitOper == null ? () -> false : exitOper;

        AtomicInteger numRecord = new AtomicInteger(startRecord);
        AtomicBoolean transactionTimeout = new AtomicBoolean(false);
        // The boolean here is disconnectOnError; the call is synchronous.
        doTransactionWithOkResp(new ScanMsg(false), false);

        AtomicReference<ConfigA7Msg> configA7Msg = new AtomicReference<>(null);

        // mute the device voice while reading the log
        if (lastConfig.getProto().supported(MsgType.CONFIG_A7)) {
            // Only a voice setting that was on is turned off; configA7Msg stays non-null only in
            // that case, so only then is it switched back on afterwards.
            doTransaction(new GetConfigA7Msg(), false,
                    Map.of(MsgType.CONFIG_A7, ca7Msg -> configA7Msg.set((ConfigA7Msg) ca7Msg)), TIMEOUT_MS, false);

            if (configA7Msg.get() != null && configA7Msg.get().isVoiceEn()) {

                configA7Msg.get().setVoiceEn(false);

                doTransactionWithOkResp(configA7Msg.get());
            } else {
                configA7Msg.set(null);
            }
        }

        // Reads records one by one from startRecord until an empty record, an error notice, or
        // exitOper returning true. A timed-out request calls neither handler, so the same record
        // is asked for again.
        while (!transactionTimeout.get() && !exitOper.get()) {
            doTransaction(new GetLogRecordMsg(numRecord.get()), false, Map.of(MsgType.LOG_RECORD, msg -> {

                LogRecordMsg logRecordMsg = (LogRecordMsg) msg;


                if (logRecordMsg.getB64Record().isEmpty()) {
                    transactionTimeout.set(true);
                    return;
                }

                // A reply for another record number, or one that fails to parse, does not advance
                // numRecord, so that record is requested again. For example, records 0..4 followed
                // by an empty record at 5 call action five times.
                if (numRecord.get() != logRecordMsg.getRecNum()) {
                    Log.e(TAG, "bad log record number in response. received: " + logRecordMsg.getRecNum() + " expect: " + numRecord.get());
                    return;
                }

                ScanResultMsg scanResultMsg;
                try {
                    scanResultMsg = ScanResultMsg.fromBinaryFormat(Base64Decoder.RFC4648.decode(logRecordMsg.getB64Record()));
                    if (scanResultMsg.getFreqs() == null || scanResultMsg.getFreqs().isEmpty()) {
                        Log.w(TAG, "log record: " + logRecordMsg.getRecNum() + " is bad. data: " + logRecordMsg.getB64Record());
                    }
                    action.accept(logRecordMsg.getRecNum(), scanResultMsg);
                    numRecord.incrementAndGet();

                } catch (Exception e) {
                    Log.e(TAG, "parse log record error: \"" + logRecordMsg.getB64Record() + "\"", e);

                    return;
                }
            }), 5000, false, msg -> {
                Log.e(TAG, "error log transaction: " + msg);
                transactionTimeout.set(true);
                toast(getString(R.string.error_get_record_log));
            });

        }

        if (configA7Msg.get() != null) {
            ConfigA7Msg retConf = configA7Msg.get();
            retConf.setVoiceEn(true);
            doTransactionWithOkResp(retConf);
        }

        // Up to three tries to switch scanning back on; the method returns after the first OK.
        int endAttempt = 3;
        while (endAttempt-- > 0) {
            if (doTransactionWithOkResp(new ScanMsg(true), false)) return;
            Log.w(TAG, "repeat scan on");
        }
    }

    public boolean autoFirmwareZip(Consumer<String> statusDescr, Consumer<String> errorDescr,
                                   Function<String, Boolean> yesNoDialog) {

        // Runs on the calling thread and blocks while waiting for the zip picker, so it must not
        // run on the UI thread, which has to deliver that result. An open link is closed under the
        // mask first.
        if (detInterface != null) {
            statusDescr.accept("Отсоединение устройства");
            maskReconnect = true;
            deviceDisconnected();
            new Thread(() -> {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                flipHelpFragment(helpFragment);
            }).start();
        }

        statusDescr.accept("Подключение устройства");

        // Открываем USB
        UsbInterface usb = openUsbInterface(statusDescr);

        // Opens its own USB interface, separate from detInterface, and probes it with GetStateMsg.
        if (usb == null) {
            errorDescr.accept("Не удалось открыть устройство");
            return false;
        }

        // Сканируем подмодули
        statusDescr.accept("Сканирование подмодулей");

        // Submodules are numbered from 0; each is asked for its version until one gives no VERS
        // reply, so the count is the first id that does not answer.
        int deviceCount = 0;
        List<VersMsg> versions = new ArrayList<>();

        while (true) {

            GetVersMsg getVersMsg = new GetVersMsg();
            getVersMsg.setDeviceId(deviceCount);
            Msg versMsg = usb.transaction(getVersMsg, 5000, List.of(MsgType.VERS));
            if (versMsg == null || !(versMsg instanceof VersMsg)) break;
            VersMsg vers = (VersMsg) versMsg;
            versions.add(vers);
            statusDescr.accept("Модуль " + deviceCount + " обнаружен: v" + vers.getFwVers());
            deviceCount++;
        }

        if (deviceCount == 0) {
            errorDescr.accept("Подмодули не обнаружены");
            closeUsbQuietly(usb);
            return false;
        }

        statusDescr.accept("Обнаружено " + deviceCount + " подмодулей");

        // Определяем прошивку

        zipPicked.set(false);
        // Opens the zip picker and sleeps in one-second steps until the activity result sets
        // zipPicked.
        statusDescr.accept("Ожидание выбора zip архива прошивок...");
        openZipFileFirmware();
        while (!zipPicked.get()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }
        }

        if (zipUriRef.get() == null) {
            errorDescr.accept("Файл не выбран, отмена");
            closeUsbQuietly(usb);
            return false;
        }

        // One firmware image from the zip, with its version and the hardware version range it
        // supports, read once from the parser.
        class Fw {
            public FirmwareParser parser;
            public long fwVers;
            public long hwMin;
            public long hwMax;

            public Fw(FirmwareParser parser, long fwVers, long hwMin, long hwMax) {
                this.parser = parser;
                this.fwVers = fwVers;
                this.hwMin = hwMin;
                this.hwMax = hwMax;
            }
        }

        Map<Integer, Fw> fwMap = new HashMap<>();

        statusDescr.accept("Чтение zip файла прошивок");

        // Every entry is read fully into memory and parsed; an IO error stops everything and
        // closes the USB link.
        try (InputStream inputStream = getContentResolver().openInputStream(zipUriRef.get());
             BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
             ZipInputStream zipInputStream = new ZipInputStream(bufferedInputStream)) {

            ZipEntry zipEntry = zipInputStream.getNextEntry();
            while (zipEntry != null) {
                statusDescr.accept("Обработка: " + zipEntry.getName());
                ByteArrayOutputStream bytesOutputStream = new ByteArrayOutputStream();
                LogListFragment.transferTo(zipInputStream, bytesOutputStream);

                byte[] firm = bytesOutputStream.toByteArray();
                FirmwareParser parser = new FirmwareParser(firm);

                long fwVers = parser.getFwVersion();
                long hwMin = parser.getHwMinVersion();
                long hwMax = parser.getHwMaxVersion();

                Fw fw = new Fw(parser, fwVers, hwMin, hwMax);

                statusDescr.accept("FW: vers: " + fwVers + " minHw: " + hwMin + " maxHw: " + hwMax);

                // keep the newest suitable firmware for each submodule
                for (int i = 0; i < deviceCount; i++) {
                    // A module takes this image only if its hardware version is in the image's
                    // range, and a later image replaces an earlier one only with a higher fwVers.
                    VersMsg vers = versions.get(i);
                    statusDescr.accept("Тест устройства " + i + " hw: " + vers.getHwVers());
                    if (UploadFirmwareFragment.checkVersion(vers.getHwVers(), hwMin, hwMax)) {
                        if (fwMap.containsKey(i)) {
                            Fw fwMapValue = fwMap.get(i);
                            if (fwMapValue.fwVers < fwVers) {
                                fwMap.put(i, fw);
                                statusDescr.accept("Заменен для deviceId: " + i);
                            }
                        } else {
                            statusDescr.accept("Добавлен для deviceId: " + i);
                            fwMap.put(i, fw);
                        }
                    }
                }

                zipEntry = zipInputStream.getNextEntry();
            }

        } catch (IOException e) {
            errorDescr.accept("Ошибка чтения файла: " + e.getMessage());
            closeUsbQuietly(usb);
            return false;
        }

        // Every module needs a matching image, or nothing is flashed.
        for (int i = 0; i < deviceCount; i++) {
            if (fwMap.containsKey(i)) continue;
            errorDescr.accept("Нет прошивки для devId: " + i);
            closeUsbQuietly(usb);
            return false;
        }

        // One module whose chosen image has a lower version than the one it runs now.
        class Downgrade {
            public int devId;
            public String from;
            public String to;

            public Downgrade(int devId, String from, String to) {
                this.devId = devId;
                this.from = from;
                this.to = to;
            }
        }

        List<Downgrade> downgradeList = new ArrayList<>();

        // Проверка downgrade
        for (int i = 0; i < deviceCount; i++) {
            // The module's current version string is turned into a number with
            // OnlineFirmware.getHwVersionNum and compared with the image's fwVers; a larger
            // current number counts as a downgrade.
            VersMsg vers = versions.get(i);
            Fw fw = fwMap.get(i);
            if (OnlineFirmware.getHwVersionNum(vers.getFwVers()) > fw.fwVers) {

                String from = vers.getFwVers();
                String to = OnlineFirmware.getVersionByNum(fw.fwVers);
                Downgrade downgrade = new Downgrade(i, from, to);
                downgradeList.add(downgrade);
            }
        }

        if (!downgradeList.isEmpty()) {
            StringBuilder downgradeDescr = new StringBuilder("Снижение версии:\n");
            for (Downgrade downgrade : downgradeList) {
                downgradeDescr.append("devId: " + downgrade.devId + " v" + downgrade.from + "->v" + downgrade.to + "\n");
            }

            // The caller's dialog must return true to go on; false stops the process before any
            // module enters the bootloader.
            Boolean confirm = yesNoDialog.apply(downgradeDescr.append("Продолжить?").toString());
            if (!confirm) {
                errorDescr.accept("Прервано");
                closeUsbQuietly(usb);
                return false;
            }
        }


        // Перевод в БУТ, начиная с последнего подмодуля
        for (int devId = deviceCount - 1; devId >= 0; devId--) {
            // Modules are flashed from the highest id down to 0. Each one is sent to the
            // bootloader, the port is closed, and after 3 s it is reopened.
            statusDescr.accept("Прошивка devId: " + devId);
            int finDevId = devId;
            ToBootloadMsg toBoot = new ToBootloadMsg();
            toBoot.setDeviceId(devId);
            try {
                usb.send(toBoot);
                usb.close();
            } catch (IOException e) {
                errorDescr.accept("devId: " + devId + ": Ошибка перехода в бут");
                Log.e(TAG, "TO_BOOT error", e);
                closeUsbQuietly(usb);
                return false;
            }

            statusDescr.accept("Ожидание загрузчика devId: " + devId);
            try {
                Thread.sleep(3000);
            } catch (InterruptedException ignored) {

            }

            // открываем порт
            usb = openUsbInterface(statusDescr);

            if (usb == null) {
                errorDescr.accept("Не удалось присоединить бут devId: " + devId);
                return false;
            }

            // Сканируем устройство
            GetStateMsg getStateMsg = new GetStateMsg();
            // Up to three state probes; only a STATE reply that reports bootloader mode lets
            // flashing go on.
            getStateMsg.setDeviceId(devId);
            Msg getState = null;
            int attempts = 3;
            while (getState == null && attempts-- > 0) {
                getState = usb.transaction(getStateMsg, 5000, List.of(MsgType.STATE));
                statusDescr.accept("devId: " + devId + " перезапрос GET_STATE: " + attempts);
            }

            if (!(getState instanceof StateMsg)) {
                statusDescr.accept("RESP: " + getState);
                errorDescr.accept("Не получен ответ на GET_STATE");
                closeUsbQuietly(usb);
                return false;
            }
            StateMsg stateMsg = (StateMsg) getState;

            statusDescr.accept("Проверка перехода в бут, devId: " + devId);

            if (!stateMsg.isBootload()) {
                errorDescr.accept("devId: " + devId + ": Ошибка перехода в бут");
                closeUsbQuietly(usb);
                return false;
            }


            statusDescr.accept("Успех");

            // GET_VERS проверка
            GetVersMsg getVersMsg = new GetVersMsg();
            // The version is read again in the bootloader and checked against the image's hardware
            // range before anything is written.
            getVersMsg.setDeviceId(devId);
            Msg vers = usb.transaction(getVersMsg, 5000, List.of(MsgType.VERS));
            if (!(vers instanceof VersMsg)) {
                errorDescr.accept("Не получен ответ на GET_VERS");
                closeUsbQuietly(usb);
                return false;
            }

            statusDescr.accept("Проверка версии прошивки, devId: " + devId + ": ");

            Fw fw = fwMap.get(devId);
            if (!hwCheck((VersMsg) vers, fw.hwMin, fw.hwMax, errorDescr)) {
                closeUsbQuietly(usb);
                return false;
            }

            statusDescr.accept("Успех");

            statusDescr.accept("Старт прошивки devId: " + devId);
            fw = fwMap.get(devId);

            StartFlashing startFlashing = new StartFlashing(Util.toHex(fw.parser.getMd5()));
            startFlashing.setDeviceId(devId);

            // A START_FLASHING with the image's MD5 must be answered with OK before any block is
            // written.
            Msg resp = usb.transaction(startFlashing, 5000, List.of(MsgType.OK));
            if (resp == null) {
                errorDescr.accept("Не получен ответ на START_FLASHING devId: " + devId);
                closeUsbQuietly(usb);
                return false;
            }

            final Base64Encoder decoder = Base64Encoder.RFC4648;

            statusDescr.accept("Прошивка devId " + devId + " v" + OnlineFirmware.getVersionByNum(fw.fwVers));
            AtomicLong lastBytesWritten = new AtomicLong(0);
            final UsbInterface usbBoot = usb;
            // Blocks are written synchronously with a 5000 ms timeout each, and a missing reply
            // stops the loop. Progress is reported only every 5 points or more, and at 100: for
            // example, 3, 6 and 11 report at 6 and 11.
            fw.parser.doForEachBlock(data -> {
                WriteFlashMsg writeFlashMsg = new WriteFlashMsg(decoder.encodeToString(data));
                writeFlashMsg.setDeviceId(finDevId);
                Msg response = usbBoot.transaction(writeFlashMsg, 5000, List.of(MsgType.OK));
                if (response == null) {
                    statusDescr.accept("Ошибка прошивки блока");
                    return false;
                }
                return true;
            }, percent -> {
                if ((percent - lastBytesWritten.get()) >= 5 || percent == 100) {
                    statusDescr.accept(String.format(Locale.ROOT, "Прошивка devId %d: %.0f%%", finDevId, percent));
                    lastBytesWritten.set(percent.longValue());
                }
            });

            EndFlashingMsg endFlashingMsg = new EndFlashingMsg();
            endFlashingMsg.setDeviceId(devId);

            // END_FLASHING must be answered; afterwards the port is closed and the module gets 5 s
            // before the next one. After module 0 the port stays closed.
            if (usb.transaction(endFlashingMsg, 5000, List.of(MsgType.OK)) == null) {
                errorDescr.accept("Ошибка завершения прошивки devId: " + devId);
                closeUsbQuietly(usb);
                return false;
            }

            statusDescr.accept("Закрытие порта devId: " + devId);
            try {
                usb.close();
            } catch (IOException ignored) {
            }

            statusDescr.accept("Ожидание после прошивки devId: " + devId + "...");

            try {
                Thread.sleep(5000);
            } catch (InterruptedException ignored) {
            }
            if (devId != 0) {
                usb = openUsbInterface(statusDescr);
            }
        }

        errorDescr.accept("Прошито успешно");

        return true;
    }

    public boolean hwCheck(VersMsg fwVers, long minHw, long maxHw, Consumer<String> statusDescr) {

        // Inclusive range check: the hardware version must be at least minHw and at most maxHw; a
        // failure is reported through the consumer with both values.
        if (minHw > OnlineFirmware.getHwVersionNum(fwVers.getHwVers())) {
            statusDescr.accept("Ошибка, версия hw ниже требуемой (" + fwVers.getHwVers() + " < " + OnlineFirmware.getVersionByNum(minHw) + ")");
            return false;
        }

        if (OnlineFirmware.getHwVersionNum(fwVers.getHwVers()) > maxHw) {
            statusDescr.accept("Ошибка, версия hw выше требуемой (" + fwVers.getHwVers() + " > " + OnlineFirmware.getVersionByNum(maxHw) + ")");
            return false;
        }

        return true;
    }

    private static void closeUsbQuietly(UsbInterface usb) {
        try {
            // Close errors are ignored so the caller's error path can go on.
            usb.close();
        } catch (IOException ignored) {
        }
    }

    private UsbInterface openUsbInterface(Consumer<String> statusDescr) {
        // Up to ten attempts, each with a new UsbInterface that must answer GetStateMsg within
        // 5000 ms; failed attempts wait 2 s, and null comes back after the tenth failure.
        final int attemptCount = 10;

        for (int attempt = 1; attempt <= attemptCount; attempt++) {

            statusDescr.accept("Попытка " + (attempt));

            UsbInterface usbInterface = null;
            try {
                usbInterface = new UsbInterface(this);

                if (usbInterface.transaction(new GetStateMsg(), 5000, List.of(MsgType.STATE)) == null)
                    throw new IOException("Timeout");

                return usbInterface;
            } catch (Exception e) {
                statusDescr.accept("Результат попытки: " + e.getMessage() + " Еще...");
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ignored) {
                }
            }
        }
        return null;

    }

    public boolean isUsbInterface() {
        return getInterfaceType() == InterfaceType.USB;
    }

    public boolean isBluetoothInterface() {
        return getInterfaceType() == InterfaceType.BLUETOOTH;
    }

    public void openZipFileFirmware() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/zip");
        ActivityCompat.startActivityForResult(this, intent, RESULT_PICK_ZIP_FIRM_FILE, null);

    }

    public void usbToBluetooth(View v) {

        // The view is hidden when the link is already Bluetooth, no config has been read, or the
        // device cannot report a Bluetooth MAC.
        if (isBluetoothInterface() || getLastConfig() == null || !getLastConfig().isSupport(MsgType.GET_BLUETOOTH_MAC)) {
            if (v != null) v.setVisibility(View.GONE);
            return;
        }

        if (v != null) v.setEnabled(false);
        AlertDialog waitDialog = showWaitDialog(getString(R.string.switch_connection_to_bluetooth));

        new Thread(() -> {
            try {
                ConfigA7Msg configA7Msg = this.<ConfigA7Msg>requestByMsg(new GetConfigA7Msg(), MsgType.CONFIG_A7)
                        .orElseThrow(() -> new IOException("cant req CONFIG_A7"));

                // enable bluetooth on the device and give it time to start
                if (!configA7Msg.isBtEn()) {
                    // Bluetooth is switched on with a CONFIG_A7 write answered by OK, and the
                    // device gets BT_ACTIVATION_MS before the MAC is requested.
                    configA7Msg.setBtEn(true);
                    requestByMsg(configA7Msg, MsgType.OK);
                    Thread.sleep(BT_ACTIVATION_MS);
                }

                String mac = this.<BluetoothMacMsg>requestByMsg(new GetBluetoothMacMsg(), MsgType.BLUETOOTH_MAC)
                        .map(BluetoothMacMsg::getMac)
                        .orElseThrow(() -> new IOException("cant req GET_BLUETOOTH_MAC"));
                // The MAC and the Bluetooth interface type are saved together, and then the USB
                // link is closed under the mask so no auto-reconnect starts over USB.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                editor.putString(MainActivity.CFG_BT_MAC_ID, mac);
                editor.putString(CFG_IFACE_TYPE_ID, InterfaceType.BLUETOOTH.name());
                editor.apply();

                maskReconnect = true;
                deviceDisconnected();
                runOnUiThread(() -> {
                    waitDialog.dismiss();
                    // Connects again with the saved Bluetooth settings and, once that attempt has
                    // run, tells the user USB can be unplugged.
                    btnConnectClick(v, () -> {
                        toast(getString(R.string.usb_can_be_disabled));
                    });
                });
            } catch (Exception e) {
                Log.e(TAG, "auto bluetooth", e);
                toast(getString(R.string.error_switch_connect));
            }

            // Runs on success and on failure: the wait dialog is closed if still shown and the
            // view is enabled again.
            runOnUiThread(() -> {
                if (waitDialog.isShowing()) waitDialog.dismiss();
                if (v != null) v.setEnabled(true);
            });
        }).start();
    }

    /**
     * Feeds one spectrum plot: each scan result is cut to the plot's FreqMode range, handed to the
     * plotter and followed by a redraw.
     */
    private static class SpectScanResultObserver implements Observer<ScanResultMsg> {

        AndroidBarChartPlotter plotter;
        FreqMode freqMode;

        public SpectScanResultObserver(AndroidBarChartPlotter plotter, FreqMode freqMode) {
            this.plotter = plotter;
            this.freqMode = freqMode;
        }

        @Override
        public void onChanged(ScanResultMsg data) {
            ScanResultMsg sliced = data.slice(freqMode.getMinFreq(), freqMode.getMaxFreq());

            plotter.accept(sliced);

            plotter.invalidate();
        }
    }

    /**
     * Maps signal types to the matching boolean pair in ConfigMsg; only WIFI and DIG have such a
     * pair, so only they appear in supportedTypes, applyTo and toState.
     */
    public static final class ConfigMsgAdapter {

        private static final class Accessor {
            final BiConsumer<ConfigMsg, Boolean> setter;
            final Predicate<ConfigMsg> getter;

            Accessor(BiConsumer<ConfigMsg, Boolean> setter, Predicate<ConfigMsg> getter) {
                this.setter = setter;
                this.getter = getter;
            }
        }

        private static final Map<SigType, Accessor> ACCESSORS;

        static {
            // An EnumMap iterates in SigType declaration order and is wrapped unmodifiable so no
            // one can add types at runtime.
            EnumMap<SigType, Accessor> map = new EnumMap<>(SigType.class);

            // WIFI
            map.put(SigType.WIFI, new Accessor(ConfigMsg::setWifiDet, ConfigMsg::isWifiDet));


            // DIG
            map.put(SigType.DIG, new Accessor(ConfigMsg::setUavDet, ConfigMsg::isUavDet));

            ACCESSORS = Collections.unmodifiableMap(map);
        }

        private ConfigMsgAdapter() {
        }

        public static List<SigType> supportedTypes() {
            return new ArrayList<>(ACCESSORS.keySet());
        }

        public static void applyTo(ConfigMsg config, Map<SigType, Boolean> enabledMap) {
            // A type missing from enabledMap, or mapped to null, is written as false.
            ACCESSORS.forEach((sigType, acc) -> acc.setter.accept(config, Boolean.TRUE.equals(enabledMap.get(sigType))));
        }

        public static Map<SigType, Boolean> toState(ConfigMsg config) {
            EnumMap<SigType, Boolean> map = new EnumMap<>(SigType.class);
            // Reads back the current flag for each supported type from the config.
            ACCESSORS.forEach((sigType, acc) -> map.put(sigType, acc.getter.test(config)));
            return map;
        }

    }
}
