/*
 * Flashes device firmware over USB from four sources: the newest compatible image bundled in the
 * assets, the latest online firmware, a file chosen through the activity, or a multi-device zip
 * that the activity handles. onCreateView asks the device for its version and starts two
 * background threads. One picks the asset image and the other looks up the online image, and each
 * sets its button's label. The device version is kept in versMsgRef and drives the
 * hardware-compatibility and downgrade checks. viewEnable records which buttons have a usable
 * source, so setEnableControl(true) brings back only those. Uploads pass through
 * uploadFirmwareWithCheckVersion and then uploadFirmware, which shows messages and progress in
 * lblFirmware.
 */
package ru.ixsatia.uavconfdetector.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;

import ru.ixsatia.uavconfdetector.AssetWorker;
import ru.ixsatia.uavconfdetector.FirmwareDownloader;
import ru.ixsatia.uavconfdetector.FirmwareParser;
import ru.ixsatia.uavconfdetector.MainActivity;
import ru.ixsatia.uavconfdetector.R;
import ru.ixsatia.uavconfdetpojo.msg.FailMsg;
import ru.ixsatia.uavconfdetpojo.msg.Msg;
import ru.ixsatia.uavconfdetpojo.msg.MsgType;
import ru.ixsatia.uavconfdetpojo.msg.firm.GetVersMsg;
import ru.ixsatia.uavconfdetpojo.msg.firm.VersMsg;
import ru.ixsatia.uavpojo.misc.BlobVersion;
import ru.ixsatia.uavpojo.misc.OnlineFirmware;

public class UploadFirmwareFragment extends Fragment {

    private static final String TAG = "UAV24";
    private static final String ASSETS_FIRMWARE_DIR = "firms";

    AssetWorker assetWorker;

    MaterialButton btnCancel;
    MaterialButton btnFirmOnline;
    MaterialButton btnFirmApk;
    MaterialButton btnFirmFile;
    MaterialButton btnMultiFirmFile;

    TextView lblUfVers;
    TextView lblFirmware;
    ProgressBar pbOnlineCheck;

    List<View> controlViews;

    /**
     * Set by initOnlineFirmware and read by the online button's click handler. It stays null when
     * no compatible online firmware was found.
     */
    OnlineFirmware findedFirmOnline = null;

    /**
     * Written from the background threads and the UI thread, hence the synchronized wrapper. A
     * button with no entry counts as available in setEnableControl.
     */
    Map<View, Boolean> viewEnable = Collections.synchronizedMap(new HashMap<>());

    /**
     * Shared between the transaction callbacks, the background threads and the click handlers. It
     * is empty until the device answers a version request.
     */
    final AtomicReference<VersMsg> versMsgRef = new AtomicReference<>();

    /**
     * The asset file name chosen by initApkFirmware. It stays empty if no bundled image fits the
     * hardware.
     */
    String selectedAssetFw = "";

    public UploadFirmwareFragment() {
        super(R.layout.fragment_upload_firmware);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        assetWorker = new AssetWorker(getContext());

        View view = inflater.inflate(R.layout.fragment_upload_firmware, container, false);

        initViews(view);

        // Started before the threads, but initApkFirmware may still see an empty versMsgRef. In
        // that case its hardware checks return false and it finds no compatible image.
        requestVersion();

        // Asset parsing and network lookups run off the UI thread. Each UI change they make is
        // posted back with runOnUiThread.
        new Thread(this::initOnlineFirmware).start();
        new Thread(this::initApkFirmware).start();


        return view;
    }

    private void initViews(View view) {
        lblUfVers = view.findViewById(R.id.lblUfVers);

        btnFirmApk = view.findViewById(R.id.btnFirmApk);
        btnFirmFile = view.findViewById(R.id.btnFirmFile);
        btnMultiFirmFile = view.findViewById(R.id.btnMultiFirmFile);
        btnFirmOnline = view.findViewById(R.id.btnFirmOnline);

        btnCancel = view.findViewById(R.id.btnCancel);

        pbOnlineCheck = view.findViewById(R.id.pbOnlineCheck);
        lblFirmware = view.findViewById(R.id.lblFirmware);

        // The buttons that setEnableControl switches together. btnCancel is left out so it stays
        // usable during an upload.
        controlViews = List.of(
                btnFirmApk,
                btnMultiFirmFile,
                btnFirmFile,
                btnFirmOnline);

        btnFirmOnline.setOnClickListener(view2 -> {
            MainActivity activity = (MainActivity) getActivity();

            // The download runs on a new thread. If it fails, a toast names the firmware and the
            // controls are re-enabled.
            new Thread(() -> {
                setEnableControl(false);
                final byte[] firmwareFile;
                try {
                    firmwareFile = FirmwareDownloader.downloadFile(findedFirmOnline.getUrl());
                    uploadFirmwareWithCheckVersion(firmwareFile);
                } catch (IOException e) {
                    MainActivity.toast(S(R.string.failed_getting_firmware_ps, findedFirmOnline.getName()), activity, getContext());
                    setEnableControl(true);
                }
            }).start();
        });

        btnFirmApk.setOnClickListener(view1 -> {
            setEnableControl(false);

            final byte[] firmwareFile;
            try {
                // Loads the image picked earlier by initApkFirmware from the assets.
                firmwareFile = assetWorker.loadAssetFile(ASSETS_FIRMWARE_DIR + "/" + selectedAssetFw);
                uploadFirmwareWithCheckVersion(firmwareFile);
            } catch (IOException e) {
                Log.e(TAG, "Load error from apk", e);
                MainActivity.toast(S(R.string.failed_getting_from_apk));
            }

        });

        btnFirmFile.setOnClickListener(view3 -> {
            MainActivity activity = (MainActivity) getActivity();

            setEnableControl(false);

            // The first click, with no file held, opens the picker and returns. After a file is
            // picked, the next click uploads it, then clears the held bytes and resets the label
            // so a later click picks again.
            if(activity.getFirmwareFromFile() == null) {
                activity.openFileFirmware();
                setEnableControl(true);
                return;
            } else {
                setEnableControl(false);

                uploadFirmwareWithCheckVersion(activity.getFirmwareFromFile());

                activity.setFirmwareFromFile(null);

                activity.runOnUiThread(() -> btnFirmFile.setText(S(R.string.choose_file)));
            }
        });

        // The zip flow runs on a background thread behind a wait dialog. Save messages update the
        // dialog, info messages also show a toast, and onRequest logs each request and answers
        // true to all of them. Afterwards the dialog is closed and the button is enabled again.
        btnMultiFirmFile.setOnClickListener(v -> {
            if (!(getActivity() instanceof MainActivity)) {
                return;
            }

            MainActivity activity = (MainActivity) getActivity();

            btnMultiFirmFile.setEnabled(false);

            AlertDialog dialog = activity.showWaitDialog("Прошивка комплексного устройства...");

            Consumer<String> onSaveMessage = m -> {
                Log.d("UAV24", "ZIPFIRM: " + m);
                activity.runOnUiThread(() -> dialog.setMessage(m));
            };

            Consumer<String> onInfoMessage = m -> {
                onSaveMessage.accept(m);
                MainActivity.toast(m);
            };

            Function<String, Boolean> onRequest = m -> {
                Log.d("UAV24", "ZIPFIRM: REQ: " + m);
                return true;
            };

            new Thread(() -> {
                activity.autoFirmwareZip(
                        onSaveMessage,
                        onInfoMessage,
                        onRequest
                );

                activity.runOnUiThread(() -> {
                    dialog.dismiss();
                    btnMultiFirmFile.setEnabled(true);
                });
            }).start();


        });

        // Asks for confirmation first. Yes calls activity.exit() and No does nothing.
        btnCancel.setOnClickListener(view4 -> {
            MainActivity activity = (MainActivity) getActivity();

            activity.runOnUiThread(() ->
                    new AlertDialog.Builder(getContext())
                            .setTitle(S(R.string.exit))
                            .setMessage(S(R.string.to_exit_flashing_turn_off_alissum_nl_exit))
                            .setCancelable(false)
                            .setPositiveButton(S(R.string.yes), (dialog, id) -> activity.exit())
                            .setNegativeButton(S(R.string.no), (dialog, id) -> {})
                            .show());
        });
    }

    /**
     * Without an activity it shows an unknown version. Otherwise it sends GetVersMsg with handlers
     * keyed by reply type. VERS stores the reply in versMsgRef and shows the hardware, boot and
     * firmware versions, and FAIL shows the error text.
     */
    private void requestVersion() {
        MainActivity activity = (MainActivity) getActivity();

        if (activity == null) {
            lblUfVers.setText(S(R.string.version_unknown));
            return;
        }

        activity.doTransaction(
                new GetVersMsg(),
                false,
                Map.of(
                        MsgType.VERS, (Consumer<Msg>) msg -> {
                            VersMsg versMsg = (VersMsg) msg;

                            versMsgRef.set(versMsg);

                            activity.runOnUiThread(() -> {
                                lblUfVers.setText(
                                        S(R.string.hw_nl_boot_nl_fw,
                                                versMsg.getHwVers(),
                                                versMsg.getBootVers(),
                                                versMsg.getFwVers()));
                            });
                        },
                        MsgType.FAIL, (Consumer<Msg>) fail -> {
                            lblUfVers.setText(S(R.string.err_cln_ps, ((FailMsg) fail).getFailMsg()));
                        }));
    }

    /**
     * Parses a short preview of each asset file and keeps the highest firmware version whose
     * hardware range contains the device's. For example, compatible images at versions 100 and 120
     * give 120. If 120 does not fit the hardware, 100 is chosen.
     */
    private void initApkFirmware() {
        MainActivity activity = (MainActivity) getActivity();

        try {
            String lastVersion = "";
            // Because the comparison is strict and starts from 0, a version of 0 is never
            // selected. On equal versions the first file listed wins.
            long maxVersion = 0;
            boolean finded = false;

            for(String f : assetWorker.viewAssetDirectory(ASSETS_FIRMWARE_DIR)) {
                FirmwareParser fp = new FirmwareParser(assetWorker.loadAssetPreviewFile(ASSETS_FIRMWARE_DIR + "/" +f, 40));

                String versF = OnlineFirmware.getVersionByNum(fp.getFwVersion());

                long minHw = fp.getHwMinVersion();
                long maxHw = fp.getHwMaxVersion();

                Log.d(TAG, "fw: v" + versF + " minHw: " + BlobVersion.getVersionByNum(minHw) + " maxHw: " + BlobVersion.getVersionByNum(maxHw));


                if(checkHwVersion(minHw, maxHw) && maxVersion < fp.getFwVersion()) {
                    maxVersion = fp.getFwVersion();
                    selectedAssetFw = f;
                    lastVersion = versF;
                    finded = true;
                }

            }

            // Recorded so that setEnableControl(true) keeps this button disabled when no image was
            // found.
            viewEnable.put(btnFirmApk, finded);

            String bthText = finded ? S(R.string.firmware_ps, lastVersion) : S(R.string.no_compatible_nested_firmware);
            boolean finalFinded = finded;
            activity.runOnUiThread(() -> {
                btnFirmApk.setEnabled(finalFinded);
                btnFirmApk.setText(bthText);
            });
        } catch (IOException e) {
            viewEnable.put(btnFirmApk, false);
            Log.e(TAG, "read firmware: ", e);
            activity.runOnUiThread(() -> {
                btnFirmApk.setEnabled(false);
                btnFirmApk.setText(S(R.string.firmware_from_apk_unavailable));
            });
        }
    }

    /**
     * Shows the spinner and asks for the version again, with only a VERS handler, if none is
     * stored yet. It then looks up the latest online firmware for the device's hardware version.
     * Any IOException, including a missing version, labels the button as having no network.
     */
    private void initOnlineFirmware() {
        MainActivity activity = (MainActivity) getActivity();

        activity.runOnUiThread(() -> {
            pbOnlineCheck.setVisibility(View.VISIBLE);
        });

        try {

            if(versMsgRef.get() == null) {
                activity.doTransaction(
                        new GetVersMsg(),
                        false,
                        Map.of(
                                MsgType.VERS, (Consumer<Msg>) msg -> {
                                    VersMsg versMsg = (VersMsg) msg;

                                    versMsgRef.set(versMsg);
                                }

                        ));
            }

            if(versMsgRef.get() == null) {
                MainActivity.toast(S(R.string.error_getting_version), activity, getContext());
                Log.d(TAG, "GET_VERS error");
                // Thrown only to reach the catch branch that disables the online button.
                throw new IOException();
            }

            long activeDeviceVers = OnlineFirmware.getHwVersionNum(versMsgRef.get().getHwVers());

            findedFirmOnline = FirmwareDownloader.getLastFirmware(activeDeviceVers);

            if (findedFirmOnline == null) {
                activity.runOnUiThread(() -> {
                    btnFirmOnline.setText(S(R.string.no_compatible_firmwares));
                    btnFirmOnline.setEnabled(false);
                    viewEnable.put(btnFirmOnline, false);
                });
            } else {
                activity.runOnUiThread(() -> {
                    String btnText = S(R.string.online_firmware_vers_ps, findedFirmOnline.getVersion());

                    // Both versions go through getHwVersionNum. The label gets the "new" mark only
                    // when the online number is strictly higher than the device's current firmware
                    // number.
                    long onlineVers = OnlineFirmware.getHwVersionNum(findedFirmOnline.getVersion());
                    long ufdVers = OnlineFirmware.getHwVersionNum(versMsgRef.get().getFwVers());

                    if (onlineVers > ufdVers) {
                        btnText += " " + S(R.string.col_new_col);
                    }

                    btnFirmOnline.setText(btnText);
                    viewEnable.put(btnFirmOnline, true);
                    btnFirmOnline.setEnabled(true);
                });
            }

        } catch (IOException e) {
            activity.runOnUiThread(() -> {
                btnFirmOnline.setText(S(R.string.net_not_available));
                viewEnable.put(btnFirmOnline, false);
                btnFirmOnline.setEnabled(false);
            });
        }

        // Placed after the try/catch, so the spinner is hidden on both the success path and the
        // IOException path.
        activity.runOnUiThread(() -> {
            pbOnlineCheck.setVisibility(View.INVISIBLE);
        });
    }

    /**
     * Parses the file held by the activity and checks its hardware range. If the file does not
     * fit, the range is added to the label and the file is dropped, so the next click opens the
     * picker again. The button is re-enabled either way so another file can be chosen.
     */
    public void updateSelectedFirmwareFileInfo() {
        MainActivity activity = (MainActivity) getActivity();

        FirmwareParser fp = new FirmwareParser(activity.getFirmwareFromFile());

        String versionInfo = S(R.string.firmware_from_file_ps, OnlineFirmware.getVersionByNum(fp.getFwVersion()));

        long minHw = fp.getHwMinVersion();
        long maxHw = fp.getHwMaxVersion();

        String ret = versionInfo;

        boolean error = !checkHwVersion(minHw, maxHw);

        viewEnable.put(btnFirmFile, !error);

        if(error) {
            ret += " " + S(R.string.brk_not_compatible_hw_ps_dsh_ps_brk,
                    OnlineFirmware.getVersionByNum(minHw),
                    OnlineFirmware.getVersionByNum(maxHw));

            activity.setFirmwareFromFile(null);
        }

        String resultStr = ret;

        activity.runOnUiThread(() -> {
            btnFirmFile.setEnabled(true);
            btnFirmFile.setText(resultStr);
        });
    }

    /**
     * false disables every control. true restores each control from viewEnable, and a control with
     * no entry becomes enabled. For example, btnFirmApk stays disabled after initApkFirmware
     * stored false for it.
     */
    public void setEnableControl(boolean enable) {
        ((MainActivity) getActivity()).runOnUiThread(
                () -> controlViews.forEach(view -> view.setEnabled(enable ? (viewEnable.containsKey(view) ? viewEnable.get(view) : true) : false)));
    }

    /**
     * Expects versMsgRef to hold the device version. A firmware number below the device's current
     * one opens a dialog: continuing uploads anyway, and cancelling re-enables the controls. An
     * equal or higher number uploads straight away.
     */
    public void uploadFirmwareWithCheckVersion(byte[] firmwareFile) {
        FirmwareParser fwParser = new FirmwareParser(firmwareFile);

        long fwVers = fwParser.getFwVersion();

        String firmVer = OnlineFirmware.getVersionByNum(fwVers);

        String deviceFwVers = versMsgRef.get().getFwVers();

        if(fwVers < OnlineFirmware.getHwVersionNum(deviceFwVers)) {
            getActivity().runOnUiThread(() ->
                    new AlertDialog.Builder(getContext())
                            .setTitle(S(R.string.alert_excm))
                            .setMessage(S(R.string.current_firmware_ps_new_firmware_ps, deviceFwVers, firmVer))
                            .setCancelable(false)
                            .setPositiveButton(S(R.string.lower_version), (dialog, id) -> uploadFirmware(firmwareFile))
                            .setNegativeButton(S(R.string.cancel), (dialog, id) -> setEnableControl(true))
                            .show()
            );
        } else {
            uploadFirmware(firmwareFile);
        }
    }

    /**
     * The first callback shows status text and the second shows progress with one decimal place,
     * so 42.37 becomes "42.4%". The third shows a toast and re-enables the controls.
     */
    public void uploadFirmware(byte[] firmwareFile) {
        MainActivity activity = (MainActivity) getActivity();

        activity.loadFirmwareByUsb(
                firmwareFile,
                m -> activity.runOnUiThread(() -> lblFirmware.setText(m)),
                p -> activity.runOnUiThread(() ->
                        lblFirmware.setText(String.format("%.1f%%", p))
                ),
                m -> {
                    MainActivity.toast(m, activity, getContext());
                    setEnableControl(true);
                }
        );
    }

    /**
     * Converts the version strings to numbers and delegates to the numeric check.
     */
    private boolean checkHwVersion(String minHw, String maxHw) {
        long min = OnlineFirmware.getHwVersionNum(minHw);
        long max = OnlineFirmware.getHwVersionNum(maxHw);

        return checkHwVersion(min, max);
    }

    /**
     * Nothing counts as compatible until the device has reported its version.
     */
    private boolean checkHwVersion(long min, long max) {
        if (versMsgRef.get() == null) {
            return false;
        }

        String ufdHwVers = versMsgRef.get().getHwVers();

        return checkVersion(ufdHwVers, min, max);
    }

    /**
     * The range is inclusive. With min 3 and max 5, a device number of 5 passes and 6 fails.
     */
    public static boolean checkVersion(String versionForCheck, long min, long max) {
        long ufdHwVers = OnlineFirmware.getHwVersionNum(versionForCheck);

        return min <= ufdHwVers && max >= ufdHwVers;
    }

    /**
     * getContext() is null once the fragment is detached. In that case this returns "" instead of
     * calling getString, so background threads finishing late do not fail here.
     */
    private String S(int id, Object... params) {
        Context context = getContext();
        if (context == null) {
            return "";
        }

        return context.getString(id, params);
    }

    public static class Urls {
        public Map<String, String> urls;
    }
}
