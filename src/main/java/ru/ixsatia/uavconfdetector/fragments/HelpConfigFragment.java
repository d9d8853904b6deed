/*
 * Shows the connected device's configuration, fine-frequency state, scan-log state and version
 * details on a help screen, and offers actions: open a PDF manual, update the firmware or the app,
 * flash a sound file, and open the sound-test, log-list and feedback screens. Device messages
 * enter through accept, which routes CONFIG, FINE_MODE and SCAN_RESULT messages to setters that
 * update the views on the UI thread. The config and fine-mode setters also cache their message in
 * lastConfig and lastFineMode. These cached values outlive the views, so onCreateView can redraw
 * them once initViews has bound the widgets. A background thread started from initViews asks the
 * download server for newer app, firmware and hardware versions and reports them through
 * runOnUiThread.
 */
package ru.ixsatia.uavconfdetector.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;

import ru.ixsatia.uavconfdetector.AssetWorker;
import ru.ixsatia.uavconfdetector.FirmwareDownloader;
import ru.ixsatia.uavconfdetector.InterfaceType;
import ru.ixsatia.uavconfdetector.MainActivity;
import ru.ixsatia.uavconfdetector.R;
import ru.ixsatia.uavconfdetector.SoundType;
import ru.ixsatia.uavconfdetector.utils.ScanResultLogger;
import ru.ixsatia.uavconfdetpojo.FreqMode;
import ru.ixsatia.uavconfdetpojo.msg.ClearLogMsg;
import ru.ixsatia.uavconfdetpojo.msg.ConfigMsg;
import ru.ixsatia.uavconfdetpojo.msg.FineModeMsg;
import ru.ixsatia.uavconfdetpojo.msg.Msg;
import ru.ixsatia.uavconfdetpojo.msg.MsgType;
import ru.ixsatia.uavconfdetpojo.msg.Proto;
import ru.ixsatia.uavconfdetpojo.msg.ScanResultMsg;
import ru.ixsatia.uavconfdetpojo.msg.firm.ToBootloadMsg;
import ru.ixsatia.uavpojo.misc.BlobVersion;
import ru.ixsatia.uavpojo.misc.OnlineFirmware;

/**
 * Implements Consumer so that accept serves as the single entry point for incoming device
 * messages.
 */
public class HelpConfigFragment extends Fragment implements Consumer<Msg> {

  private static final String TAG = "UAV24";
  /**
   * View references stay null until initViews binds them; setByConfig checks modeValue and
   * setByFineMode checks fineFreqValue before writing.
   */
  TextView modeValue;
  TextView rangesValue;
  TextView indLedLvlValue ;
  TextView indLedValue      ;
  TextView indSndValue      ;
  TextView indVibroValue    ;
  TextView indSndLvlValue   ;
  TextView wifiDetValue     ;
  TextView lblSerial;
  Button btnUpdateFirm;
  Button btnConnectSetting;
  TextView lblNewHw;

  Button  btnSoundTest;
  Button  btnPdfManual;
  Button  btnUpdateApk;
  Button  btnWriteExtMem;
  Button  btnLogList;
  Button  btnFeedback;
  TextView lblVers;
  TextView lblVersApk;

  TextView fineFreqValue;

  TextView scanlogStateValue;

  /**
   * Passes the layout to the Fragment constructor, but onCreateView inflates the same layout
   * itself, and that returned view is the one used.
   */
  public HelpConfigFragment() {
    super(R.layout.fragment_help_config);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // A new AssetWorker is bound to the current context on every view creation; the manual and APK
    // handlers use it to open files.
    assetWorker = new AssetWorker(getContext());
    View v = inflater.inflate(R.layout.fragment_help_config, container, false);
    // A cached config without a hardware version is replaced by the activity's readConfig result
    // before the views are filled; a null cache is left as it is.
    if(lastConfig != null && lastConfig.getHwVers() == null){
      lastConfig = ((MainActivity)getActivity()).readConfig();
    }
    // Views must be bound before the cached config and fine mode are replayed, because both
    // setters write straight into the view fields.
    initViews(v);
    if (lastConfig != null) {
      setByConfig(lastConfig);
    }
    if (lastFineMode != null) {
      setByFineMode(lastFineMode);
    }

    return v;
  }

  /**
   * Created in onCreateView, so it is available to every listener registered in initViews.
   */
  AssetWorker assetWorker;
  private void initViews(View v) {
    modeValue = v.findViewById(R.id.modeValue);
    rangesValue = v.findViewById(R.id.rangesValue);
    indLedLvlValue = v.findViewById(R.id.indLedLvlValue);
    indLedValue = v.findViewById(R.id.indLedValue);
    indSndValue = v.findViewById(R.id.indSndValue);
    indVibroValue = v.findViewById(R.id.indVibroValue);
    indSndLvlValue = v.findViewById(R.id.indSndLvlValue);

    wifiDetValue = v.findViewById(R.id.wifiDetValue);
    btnUpdateFirm = v.findViewById(R.id.btnUpdateFirm);
    btnConnectSetting = v.findViewById(R.id.btnConnectSetting);
    btnSoundTest = v.findViewById(R.id.btnSoundTest);
    btnPdfManual = v.findViewById(R.id.btnPdfManual);
    btnUpdateApk = v.findViewById(R.id.btnUpdateApk);
    btnWriteExtMem = v.findViewById(R.id.btnWriteExtMem);
    btnLogList = v.findViewById(R.id.btnLogList);
    btnFeedback = v.findViewById(R.id.btnFeedback);
    lblVers = v.findViewById(R.id.lblVers);
    lblVersApk = v.findViewById(R.id.lblVersApk);
    lblSerial = v.findViewById(R.id.lblSerial);
    lblNewHw = v.findViewById(R.id.lblNewHw);
    fineFreqValue = v.findViewById(R.id.fineFreqValue);
    scanlogStateValue = v.findViewById(R.id.scanlogStateValue);

    // Runs after scanlogStateValue is bound, since the refresh writes into it.
    updateScanLogState();

    btnPdfManual.setOnClickListener(l -> {
      // A holder is used because a value set inside the dialog lambda cannot go into a plain local
      // variable.
      AtomicReference<String> filename = new AtomicReference<>(null);
      // The order matches the dialog items and the index switch below: index 0 is the A6 manual, 1
      // is A7 and 2 is A8.
      String[] assetPdfs = { "help_A6.pdf", "help_A7.pdf", "help_A8.pdf" };
      // With no config known, the user picks the manual from a three-item dialog, and item i opens
      // assetPdfs[i].
      if (lastConfig == null) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;

        String[] variants = new String[]{
                localized(R.string.alissum_ps, "6"),
                localized(R.string.alissum_ps, "7"),
                localized(R.string.alissum_ps, "8")
        };

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setItems(variants, (dialogInterface, i) -> {
                  // The bounds check keeps an out-of-range item index from opening anything.
                  if (i >= 0 && i < assetPdfs.length) filename.set(assetPdfs[i]);
                  if (filename.get() != null) assetWorker.openMimeFile(filename.get(), "application/pdf", MainActivity::toast);
                })
                .create();

        dialog.show();
      }
      else {

        // Starts at 0, so any protocol the switch does not list opens the first manual; for
        // example A7TT sets index 1 and opens help_A7.pdf.
        int index = 0;
        switch (Proto.byConfig(this.lastConfig)) {
          case A1:
          case A6:
            index = 0;
            break;

          case A8:
          case A8BEE:
          case A8BGA:
          case A8EE:
          case A8EF:
          case A8EEF:
          case A8TT:
          case A8TTSPB:
          case AVN:
          case AMK:
          case AVNS:
          case ASK:
          case AMKR:
          case AMKRS:
          case AVNEES:
          case AMKREES:
          case A8EFS:
          case A8EEFS:
          case A8DEEF:
          case A8DEEFR:
          case A8DEEFREE:
          case A8G12:
          case A8DEEFRS:
          case A8DEEFREES:
          case A8DEEFREESB:
          case A8E:
            index = 2;
            break;
          case A7:
          case A7EW:
          case A7EWL:
          case A7TT:
            index = 1;
            break;
        }

        filename.set(assetPdfs[index]);
        if (filename.get() != null) assetWorker.openMimeFile(filename.get(), "application/pdf", MainActivity::toast);
      }
    });

    btnUpdateFirm.setOnClickListener(l -> {
      FragmentActivity activity = getActivity();
      if (activity instanceof MainActivity) {
        MainActivity mainActivity = (MainActivity) activity;

        var proto = Proto.byConfig(lastConfig);
        // For multiblock devices the update runs autoFirmwareZip on a worker thread. The button
        // stays disabled and a wait dialog stays open until that call returns.
        if (proto.isMultiblockDevice()) {
          btnUpdateFirm.setEnabled(false);
          AlertDialog dialog = mainActivity.showWaitDialog("Прошивка комплексного устройства...");
          // Progress lines arrive on the worker thread, so the dialog text is changed through
          // runOnUiThread.
          Consumer<String> loggger = s -> {
            Log.d(TAG, "ZIPFIRM: " + s);
            mainActivity.runOnUiThread(() -> {
              dialog.setMessage(s);
            });
          };

          // Every confirmation request is answered yes without asking the user; the request is
          // only logged.
          Function<String,Boolean> askYesNo = (req) -> {
            Log.d(TAG, "ZIPFIRM: REQ: " + req);
            return true;
          };

          new Thread(() -> {
            // The second callback both logs the message into the dialog and shows it as a toast.
            mainActivity.autoFirmwareZip(loggger, (s) -> {
              loggger.accept(s);
              MainActivity.toast(s);
            }, askYesNo);
            mainActivity.runOnUiThread(() -> {
              dialog.dismiss();
              btnUpdateFirm.setEnabled(true);
            });
          }).start();
        }
        else if (mainActivity.isUsbInterface()) {
          // When already connected over USB, the device is told to enter its bootloader and the
          // app exits.
          MainActivity.toast(getString(R.string.go_to_boot));
          mainActivity.sendMsg(new ToBootloadMsg());
          mainActivity.exit();
        }
        else {
          // When not connected over USB, a dialog loop moves the connection to USB before the
          // bootloader step.
          rapeUserByYesNoToUSB(mainActivity);
        }
      }
    });

    btnConnectSetting.setOnClickListener(l -> {
      MainActivity activity = (MainActivity) getActivity();
      if (activity == null) return;
      activity.chooseInterface();
    });

    btnUpdateApk.setOnClickListener(l -> {
      MainActivity activity = (MainActivity) getActivity();
      // The button is disabled at once so that repeated taps cannot start a second download while
      // the thread runs.
      activity.runOnUiThread(() -> btnUpdateApk.setEnabled(false));
      new Thread(() -> {
        try {

          PackageManager pm = getContext().getPackageManager();
          // From API 26, installing an APK needs the unknown-sources permission. Without it, the
          // settings page for this package opens, the button is re-enabled and the download is
          // skipped.
          if (Build.VERSION.SDK_INT >= 26) {
            boolean isAllowed = pm.canRequestPackageInstalls();
            if (!isAllowed) {
              MainActivity.toast(localized(R.string.no_rights_for_installation), activity, getContext());
              startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getContext().getPackageName())));
              activity.runOnUiThread(() -> btnUpdateApk.setEnabled(true));
              return;
            }
          }

          // The label is saved here so it can be put back after the download finishes.
          CharSequence beforeText = btnUpdateApk.getText();
          activity.runOnUiThread(() -> {
            btnUpdateApk.setEnabled(false);
            btnUpdateApk.setText(localized(R.string.load_dot_dot_dot));
          });
          // lastApk is filled by the background version check in initViews, and its URL is the
          // download source.
          InputStream apk = FirmwareDownloader.downloadFileAsStream(lastApk.getUrl());
          // The downloaded stream is handed to AssetWorker with the APK MIME type so the system
          // can open it for installation.
          assetWorker.openMimeInputSteamFile("alissum.apk", apk, "application/vnd.android.package-archive", MainActivity::toast);
          activity.runOnUiThread(() -> {
            btnUpdateApk.setEnabled(true);
            btnUpdateApk.setText(beforeText);
          });
        } catch (IOException e) {
          Log.e(TAG, "update apk fail: " + e.getMessage());
          e.printStackTrace();
          MainActivity.toast(localized(R.string.load_error), activity, getContext());
          activity.runOnUiThread(() -> btnUpdateApk.setEnabled(true));
        }
      }).start();
    });
    // The label uses the same literal version string that the background check compares against
    // the server version.
    lblVersApk.setText(localized(R.string.app_vers, "2.8.0"));

    // A long press copies the device serial to the clipboard. It returns false without a config,
    // so the long click is not consumed.
    lblSerial.setOnLongClickListener(l -> {
      if (lastConfig == null) return false;
      MainActivity activity = (MainActivity) getActivity();
      ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
      ClipData clip = ClipData.newPlainText("serial", lastConfig.getMd5Serial());
      clipboard.setPrimaryClip(clip);
      MainActivity.toast(localized(R.string.copied), activity, getContext());
      return true;
    });

    // A long press on the update button copies the APK download URL instead of starting the
    // download.
    btnUpdateApk.setOnLongClickListener(l -> {
      if (lastConfig == null) return false;
      MainActivity activity = (MainActivity) getActivity();
      ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
      ClipData clip = ClipData.newPlainText("alissum-url", lastApk.getUrl());
      clipboard.setPrimaryClip(clip);
      MainActivity.toast(localized(R.string.copied_url), activity, getContext());
      return true;
    });

    // Swaps the activity's shared sound-test fragment into helpContainerView with slide animations
    // and adds the swap to the back stack, so Back returns here.
    btnSoundTest.setOnClickListener(l -> {
      MainActivity activity = (MainActivity) getActivity();

      getParentFragmentManager()
              .beginTransaction()
              .setCustomAnimations(R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down)
              .replace(R.id.helpContainerView, activity.soundTestFragment, activity.soundTestFragment.getClass().getSimpleName())
              .setReorderingAllowed(true)
              .addToBackStack(null)
              .commit();
    });

    btnWriteExtMem.setOnClickListener(l -> {
      MainActivity activity = (MainActivity) getActivity();
      // Recomputes whether a sound asset exists for the current protocol and hides the button when
      // none does.
      Optional<String> assetFileName = SoundType.getSoundFileFromAssets(Proto.byConfig(this.lastConfig));
      btnWriteExtMem.setVisibility(assetFileName.isPresent() ? View.VISIBLE : View.GONE);
      if (activity == null || assetFileName.isEmpty()) return;

      // After the user confirms, a ClearLogMsg is sent with an OK handler that does nothing, and
      // then the bundled sound asset is written to external memory. A failure to open the asset is
      // logged and shown as a toast.
      activity.yesNoDialog(localized(R.string.when_snd_flashed_log_be_cleared), res -> {
        if (! res) return;

        try {
          ClearLogMsg clearLogMsg = new ClearLogMsg();
          activity.doTransaction(clearLogMsg, false, Map.of(MsgType.OK, msg -> {}));

          InputStream sound = activity.getAssets().open(assetFileName.get());
          activity.writeExtMem(sound);
        } catch (IOException e) {
          Log.e(TAG, "cant open asset: " + assetFileName.get(), e);
          MainActivity.toast(localized(R.string.unable_to_read_builtin_file));
        }
      });
    });

    btnLogList.setOnClickListener(l -> {
      MainActivity activity = (MainActivity) getActivity();
      if (activity == null) return;
      getParentFragmentManager()
              .beginTransaction()
              .setCustomAnimations(R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down)
              .replace(R.id.helpContainerView, activity.logListFragment, activity.logListFragment.getClass().getSimpleName())
              .setReorderingAllowed(true)
              .addToBackStack(null)
              .commit();
      // Asks the activity to fill the log list for the fragment that was just shown.
      activity.updateLogListInFragment();
    });

    btnFeedback.setOnClickListener(l -> {
      MainActivity activity = (MainActivity) getActivity();
      // Feedback needs a connected device, which is checked through MainActivity.get() before the
      // null check on the activity.
      if (! MainActivity.get().isConnected()) {
        MainActivity.toast(localized(R.string.device_not_connected));
        return;
      }
      if (activity == null) return;

      getParentFragmentManager()
              .beginTransaction()
              .setCustomAnimations(R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down)
              .replace(R.id.helpContainerView, activity.feedbackFragment, activity.feedbackFragment.getClass().getSimpleName())
              .setReorderingAllowed(true)
              .addToBackStack(null)
              .commit();
    });

    // Runs the network version checks off the UI thread and posts every view change back through
    // runOnUiThread.
    new Thread(() -> {
      try {
        MainActivity activity = (MainActivity) getActivity();

        activity.runOnUiThread(() -> {
          // The firmware button is enabled only while a device is connected.
          btnUpdateFirm.setEnabled(activity.isConnected());
        });

        var proto = Proto.byConfig(this.lastConfig);
        // Version checks run only for devices that are not multiblock.
        if (!proto.isMultiblockDevice()) {
          BlobVersion apkInfo;
          // The result is stored in lastApk so the update and copy-URL handlers can use its URL.
          apkInfo = lastApk = FirmwareDownloader.getApkInfo();

          // getHwVersionNum turns version strings into numbers that compare with >. The update
          // button appears only when the server version is strictly newer.
          long serverVersion = OnlineFirmware.getHwVersionNum(apkInfo.getVersion());
          long localVersion = OnlineFirmware.getHwVersionNum("2.8.0");
          if (serverVersion > localVersion) {
            activity.runOnUiThread(() -> {
              btnUpdateApk.setVisibility(View.VISIBLE);
              btnUpdateApk.setText(localized(R.string.update_app_col_vers_ps_col, apkInfo.getVersion()));
            });
          }
          if (lastConfig != null) {
            // Fetches the newest firmware for the device's hardware version. If it is newer than
            // the installed firmware, its version is appended to the firmware button's label.
            OnlineFirmware lastFw = FirmwareDownloader.getLastFirmware(OnlineFirmware.getHwVersionNum(lastConfig.getHwVers()));
            if (lastFw != null) {
              long fwByHwVersionNum = OnlineFirmware.getHwVersionNum(lastFw.getVersion());
              long configFwVersion = OnlineFirmware.getHwVersionNum(lastConfig.getFwVers());
              if (fwByHwVersionNum > configFwVersion) {
                activity.runOnUiThread(() -> {
                  btnUpdateFirm.setText(btnUpdateFirm.getText() + " " + localized(R.string.col_update_vers_ps_col, lastFw.getVersion()));
                });
              }
            }

            // When the server's hardware version is newer than the device's, a notice with that
            // version is shown.
            BlobVersion hwInfo = FirmwareDownloader.getHwInfo();
            if (OnlineFirmware.getHwVersionNum(hwInfo.getVersion()) > OnlineFirmware.getHwVersionNum(lastConfig.getHwVers())) {
              activity.runOnUiThread(() -> {
                lblNewHw.setVisibility(View.VISIBLE);
                lblNewHw.setText(localized(R.string.new_hardware_version_exists_cln_ps, hwInfo.getVersion()));
              });
            }
          }
        }


      } catch (IOException e) {
        // Network failures are only logged, and the buttons and labels keep their default state.
        Log.e(TAG, "initViews", e);
      }
    }).start();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Re-checks sound-asset availability on every resume, because lastConfig may have changed
    // while the fragment was paused.
    btnWriteExtMem.setVisibility(SoundType.getSoundFileFromAssets(Proto.byConfig(this.lastConfig)).isPresent() ? View.VISIBLE : View.GONE);
  }

  /**
   * Asks whether to update the firmware over USB. Answering no while on USB switches to Bluetooth
   * and reconnects. Answering yes switches to USB and connects. If the connection still fails, the
   * same dialog is shown again; once connected, the device is sent to its bootloader and the app
   * exits.
   */
  private void rapeUserByYesNoToUSB(MainActivity mainActivity) {
    // The holder lets the connect callback reach the runnable that contains it, because a lambda
    // cannot refer to itself directly.
    AtomicReference<Runnable> retryMyAss = new AtomicReference<>(null);
    Runnable retryMyAss2 = () -> {
      mainActivity.yesNoDialog(getString(R.string.update_firmware_only_over_usb), yes -> {
        if (!yes) {
          if (mainActivity.isUsbInterface()) {
            mainActivity.setInterfaceType(InterfaceType.BLUETOOTH);
            mainActivity.btnConnectClick(null, null);
          }
        } else {
          mainActivity.setInterfaceType(InterfaceType.USB);
          mainActivity.btnConnectClick(null, () -> {
            if (!mainActivity.isConnected()) {
              mainActivity.runOnUiThread(retryMyAss.get());
            } else {
              MainActivity.toast(getString(R.string.go_to_boot));
              mainActivity.sendMsg(new ToBootloadMsg());
              mainActivity.exit();
            }
          });
        }
      });
    };
    // Must be set before the first run so that a retry finds a non-null runnable.
    retryMyAss.set(retryMyAss2);
    retryMyAss2.run();
  }

  /**
   * Does nothing while detached. lastConfig is cached inside the posted runnable, so it changes
   * only once the UI thread runs it, and it is cached even when the views are not yet bound.
   */
  public void setByConfig(ConfigMsg configMsg) {
    FragmentActivity activity = getActivity();
    if (activity == null) return;
    activity.runOnUiThread(() -> {
      if (configMsg == null) return;
      this.lastConfig = configMsg;
      if (modeValue == null) return;
      modeValue.setText(configMsg.getMode().getName());

      StringBuilder ranges = new StringBuilder();
      List<FreqMode> freqModes = configMsg.getRanges();
      // Null entries are skipped. For example, ranges 2400–2483 and 5725–5850 produce
      // "2400-2483,\n5725-5850".
      for (int i = 0; i < freqModes.size(); i++) {
        FreqMode freqMode = freqModes.get(i);
        if (freqMode == null) continue;

        ranges.append(i != 0 ? ",\n" : "").append(rangeToStr(freqMode));
      }
      rangesValue.setText(ranges.toString());
      rangesValue.invalidate();
      // Indicator levels are shown as percentages.
      indLedLvlValue.setText(configMsg.getIndLedLvl() + "%");
      indSndLvlValue.setText(configMsg.getIndSndLvl() + "%");
      indLedValue.setText(onOffStr(configMsg.isIndLed()));
      indSndValue.setText(onOffStr(configMsg.isIndSnd()));
      indVibroValue.setText(onOffStr(configMsg.isIndVibro()));

      wifiDetValue.setText(onOffStr(configMsg.isWifiDet()));
      lblVers.setText(localized(R.string.hw_nl_boot_nl_fw, configMsg.getHwVers(), configMsg.getBootVers(), configMsg.getFwVers()));
      lblSerial.setText(localized(R.string.serail_number_cln, configMsg.getMd5Serial()));
      // Receiving a config re-enables the firmware button that the background check may have
      // disabled.
      btnUpdateFirm.setEnabled(true);
      btnWriteExtMem.setVisibility(SoundType.getSoundFileFromAssets(Proto.byConfig(this.lastConfig)).isPresent() ? View.VISIBLE : View.GONE);
    });
  }

  /**
   * Cached even when the fragment is detached, unlike the config, so onCreateView can replay it.
   */
  FineModeMsg lastFineMode = null;
  public void setByFineMode(FineModeMsg fine) {
    FragmentActivity activity = getActivity();
    // Null messages are ignored. The value is cached before the UI update is posted.
    if (fine == null) return;
    this.lastFineMode = fine;
    Runnable r = () -> {
      if (this.fineFreqValue == null) return;
      this.fineFreqValue.setText(onOffStr(fine.isActive()));
    };
    if (activity != null) activity.runOnUiThread(r);
  }
  /**
   * Each scan result only triggers a refresh of the scan-log status on the UI thread.
   */
  public void setByScanResult(ScanResultMsg scanResult) {
    FragmentActivity activity = getActivity();
    if (activity != null) activity.runOnUiThread(this::updateScanLogState);
  }
  /**
   * Works only when hosted by MainActivity, whose logger supplies the logging flag and the log
   * length. For example, 5430 seconds gives h = 1 and m = (5430 % 3600) / 60 = 30, and the
   * remaining seconds are dropped.
   */
  public void updateScanLogState() {
    FragmentActivity activity = getActivity();
    if (activity instanceof MainActivity) {
      ScanResultLogger logger = ((MainActivity)activity).getScanResultLogger();
      boolean logging = logger.getScanLog().isLogging();
      long ls = logger.getLogLengthSec();
      long h = ls / 3600;
      long m = (ls % 3600) / 60;
      String state = logging ? localized(R.string.write_cln_pd_ps_pd_ps, h, localized(R.string.h_pnt), m, localized(R.string.min_pnt)) : localized(R.string.not_write);
      scanlogStateValue.setText(state);
    }
  }

  private String onOffStr(boolean val) {
    if (val) {
      return localized(R.string.on);
    } else {
      return localized(R.string.off);
    }
  }

  /**
   * Set by setByConfig, setLastConfig and onCreateView, and may be null until a config arrives.
   */
  ConfigMsg lastConfig = null;
  @Override
  public void accept(Msg msg) {
    // Message types other than these three are ignored.
    switch (msg.getType()) {
      case CONFIG:
        setByConfig((ConfigMsg) msg);
        break;
      case FINE_MODE:
        setByFineMode((FineModeMsg) msg);
        break;
      case SCAN_RESULT:
        setByScanResult((ScanResultMsg) msg);
        break;
    }
  }

  private String rangeToStr(FreqMode freqMode) {
      // The casts truncate fractional frequencies, so 2400.9 becomes 2400. Locale.ROOT keeps the
      // digits ASCII in every locale.
      return String.format(Locale.ROOT, "%d-%d", (int)freqMode.getMinFreq(), (int)freqMode.getMaxFreq());
  }

  /**
   * Updates only the cache; the views show the new config on the next onCreateView or setByConfig.
   */
  public void setLastConfig(ConfigMsg config) {
    this.lastConfig = config;
  }

  /**
   * Stays null until the background version check fills it.
   */
  BlobVersion lastApk = null;

  /**
   * Returns an empty string when the fragment has no context, so background threads and late
   * callbacks never call getString on a null context.
   */
  private String localized(int id, Object... args) {
    Context context = getContext();
    if (context == null) return "";
    return context.getString(id, args);
  }
}
