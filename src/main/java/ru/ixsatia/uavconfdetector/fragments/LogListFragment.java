/*
 * Lists the phone's scan-log files, deletes or zips and shares the selected ones, and downloads or
 * clears the log kept on the connected device. onCreateView builds the view and initViews wires
 * every button, while readLog and readLogCount do device transfers through MainActivity on their
 * own threads. An AtomicInteger shared inside initViews keeps the last device record count, so
 * download progress can be shown as "i of N". Device actions appear only when the last config's
 * protocol supports GET_LOG_RECORD, and results come back on worker threads, so view updates go
 * through runOnUiThread.
 */
package ru.ixsatia.uavconfdetector.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.ixsatia.uavconfdetector.MainActivity;
import ru.ixsatia.uavconfdetector.R;
import ru.ixsatia.uavconfdetector.utils.ScanResultLogger;
import ru.ixsatia.uavconfdetector.views.LogFileAdapter;
import ru.ixsatia.uavconfdetpojo.msg.ClearLogMsg;
import ru.ixsatia.uavconfdetpojo.msg.ConfigMsg;
import ru.ixsatia.uavconfdetpojo.msg.FailMsg;
import ru.ixsatia.uavconfdetpojo.msg.GetLogSizeMsg;
import ru.ixsatia.uavconfdetpojo.msg.LogSizeMsg;
import ru.ixsatia.uavconfdetpojo.msg.Msg;
import ru.ixsatia.uavconfdetpojo.msg.MsgType;
import ru.ixsatia.uavconfdetpojo.msg.Proto;

public class LogListFragment extends Fragment {
    /**
     * Timestamp for zip names; single-digit H gives names like pack-2024-01-05_9-07-03.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_H-mm-ss");
    /**
     * Seconds of logging per device record, used to turn a record count into a duration.
     */
    private static final int LOG_PERIOD_SEC = 10;
    LogFileAdapter adapter = new LogFileAdapter();

    RecyclerView logFileRecyclerList;
    Button moreActions;
    Button logAllSelect;
    Button logSelectedClear;
    Button logSelectedShare;
    Button logSave;
    Button logFromDevice;
    Button clearDeviceLog;


    PopupMenu popUp;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_log_list, container, false);
        initViews(v);
        return v;
    }

    private void initViews(View v) {
        logFileRecyclerList = v.findViewById(R.id.logFileRecyclerList);
        logAllSelect = v.findViewById(R.id.logAllSelect);
        logSelectedClear = v.findViewById(R.id.logSelectedClear);
        logSelectedShare = v.findViewById(R.id.logSelectedShare);
        logSave = v.findViewById(R.id.logSave);
        logFromDevice = v.findViewById(R.id.logFromDevice);
        clearDeviceLog = v.findViewById(R.id.clearDeviceLog);

        moreActions = v.findViewById(R.id.menuMore);
        // more actions menu
        if (moreActions != null) {
            // The popup is only built when the layout has a more-actions button, so every use of
            // popUp is guarded by that same check.
            popUp = new PopupMenu(getContext(), moreActions);
            popUp.getMenuInflater().inflate(R.menu.popup_menu, popUp.getMenu());
            popUp.setOnMenuItemClickListener(item -> {
                if (item.getItemId() == R.id.menuUpload)
                    loadLogFiles();
                else if (item.getItemId() == R.id.logSelectedShare)
                    shareLog();
                return true;
            });
            moreActions.setOnClickListener(e -> popUp.show());
        }

        // Without a MainActivity host no list, selection or device wiring happens; the cast
        // assumes any host that is present is a MainActivity.
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null)
            return;

        logFileRecyclerList.setLayoutManager(new LinearLayoutManager(activity.getApplicationContext()));
        logFileRecyclerList.setAdapter(adapter);

        // select or deselect all checkboxes
        logAllSelect.setOnClickListener(e -> adapter.toggleAllSelected());

        // clear (delete) selected log files
        logSelectedClear.setOnClickListener(e -> {
            if (adapter.getSelected().isEmpty()) {
                MainActivity.toast(S(R.string.nothing_selected));
                return;
            }

            activity.yesNoDialog(S(R.string.delete_ps_logs_qm, adapter.getSelected().size()),
                (b) -> {
                    if (!b)
                        return;

                    // Each file that can't be removed gets its own toast, and the loop goes on
                    // with the rest.
                    adapter.getSelected().forEach((f) -> {
                        String errorFile = null;
                        if (!f.delete())
                            errorFile = f.getName();
                        if (errorFile != null)
                            MainActivity.toast(S(R.string.cannot_delete_file_cln_ps, errorFile));
                    });
                    // The selection is emptied even when some deletes failed, and the list is then
                    // reloaded from disk.
                    adapter.getSelected().clear();
                    activity.updateLogListInFragment();
                });
        });

        // get log file from device
        ConfigMsg lastConfig = activity.getLastConfig();
        boolean supportLog = lastConfig != null && Proto.byConfig(lastConfig).supported(MsgType.GET_LOG_RECORD);

        logFromDevice.setVisibility(supportLog ? View.VISIBLE : View.GONE);
        clearDeviceLog.setVisibility(supportLog ? View.VISIBLE : View.GONE);

        // Holds the latest device record count so the download dialog can show the total beside
        // the running index.
        AtomicInteger logCount = new AtomicInteger(0);

        // Each read both stores the count and rewrites the device button label with the matching
        // duration.
        Runnable readDevLogCount = () -> readLogCount(
            (cnt) -> {
                logCount.set(cnt);
                updateTimeOfDevLog(cnt);
            });

        if (supportLog)
            readDevLogCount.run();

        // phone log
        ScanResultLogger logger = activity.getScanResultLogger();
        boolean isPhoneLog = logger.getScanLog().isLogging();
        logSave.setEnabled(isPhoneLog);

        // Shows the current recording length, e.g. getLogLengthSec() 5430 gives 1 hour and 30
        // minutes, with the remaining seconds dropped.
        if (isPhoneLog)
            logSave.setText(
                S(R.string.save_phone_log_cln_pd_ps_pd_ps,
                    logger.getLogLengthSec() / 3600L, S(R.string.h_pnt),
                    logger.getLogLengthSec() % 3600L / 60L, S(R.string.min_pnt)
                )
            );

        logSave.setOnClickListener((e) -> {
            FragmentActivity act = getActivity();
            if (!(act instanceof MainActivity))
                return;

            MainActivity a = (MainActivity) act;

            try {
                if (!a.getScanResultLogger().getScanLog().isLogging())
                    return;

                // Saving means turning logging off and straight back on; the list is then
                // refreshed so the saved file shows, and the button is disabled until the fragment
                // is rebuilt.
                a.getScanResultLogger().getScanLog().setLogging(false);
                a.getScanResultLogger().getScanLog().setLogging(true);

                a.updateLogListInFragment();
                logSave.setText(R.string.save_phone_log);
                logSave.setEnabled(false);
            } catch (Exception ex) {
                MainActivity.toast(ex.getMessage());
            }
        });

        // log from device

        logFromDevice.setOnClickListener((e) -> {
            // Set from the wait dialog's cancel action and polled by readLog through the supplier.
            AtomicBoolean downloadCanceled = new AtomicBoolean(false);

            AlertDialog dlg = activity.showWaitDialog(S(R.string.getting_log_dot_dot_dot),
                () -> downloadCanceled.set(true));

            // read and update log record count
            readDevLogCount.run();

            readLog(
                downloadCanceled::get,
                (i) -> {
                    activity.runOnUiThread(() -> dlg.setMessage(S(R.string.getting_log_cln_ps_from_ps, i, logCount.get())));
                },
                (canceled, f) -> {
                    // Runs on the download thread; on cancel any partly written file is deleted
                    // before the list refresh.
                    activity.runOnUiThread(() -> dlg.setMessage(S(R.string.writing_log) + (canceled ? " " + S(R.string.canceled_fem) : "")));
                    dlg.dismiss();
                    if (canceled && null != f) {
                        f.delete();
                        MainActivity.toast(S(R.string.canceled));
                    }
                    activity.updateLogListInFragment();
                }
                );
        });

        clearDeviceLog.setOnClickListener((e) -> {
            AlertDialog waitDlg = activity.showWaitDialog(S(R.string.clearing_log_memory));

            // Both transactions run one after another off the UI thread: first the clear, then a
            // size query whose answer (normally a smaller count) updates the label.
            new Thread(() -> {
                try {
                    activity.doTransaction(
                        new ClearLogMsg(),
                        false,
                        Map.of(
                            MsgType.OK, (Consumer<Msg>) (x2) -> MainActivity.toast(S(R.string.cleared)),
                            MsgType.FAIL, (Consumer<Msg>) (x2) ->
                                MainActivity.toast(
                                    S(R.string.cleaning_error_cln_ps, ((FailMsg) x2).getFailMsg())
                                )
                        ),
                        15000,
                        false,
                        (s1) -> MainActivity.toast(S(R.string.cleaning_error_cln_ps, s1))
                    );
                    activity.doTransaction(
                        new GetLogSizeMsg(),
                        true,
                        Map.of(
                            MsgType.LOG_SIZE, (Consumer<Msg>) (x2) -> {
                            LogSizeMsg msg = (LogSizeMsg) x2;
                            logCount.set(msg.getCount());
                            updateTimeOfDevLog(msg.getCount());
                        }
                        ),
                        5000,
                        false,
                        (s1) -> activity.runOnUiThread(() -> logFromDevice.setText(S(R.string.get_from_device)))
                    );
                } catch (Exception ex) {
                    Log.e("UAV24", "clear log error: ", ex);
                    MainActivity.toast(S(R.string.cleaning_error));
                }
                // Dismissed whether the transactions succeed or throw.
                waitDlg.dismiss();
            }).start();

        });
    }

    void readLogCount(Consumer<Integer> consumer) {
        readLogCount(consumer, null);
    }

    /**
     * A null onError is replaced with a no-op, so doTransaction always receives a handler; the
     * count reaches consumer from the LOG_SIZE reply.
     */
    void readLogCount(Consumer<Integer> consumer, Consumer<String> onError) {
        MainActivity a = MainActivity.get();
        a.doTransaction(
            new GetLogSizeMsg(),
            true,
            Map.of(
                MsgType.LOG_SIZE, (Consumer<Msg>) x3 -> {
                    LogSizeMsg logSizeMsg = (LogSizeMsg) x3;
                    consumer.accept(logSizeMsg.getCount());
                }
            ),
            5000,
            false,
            null == onError ? s -> {} : onError
            );
    }

    void readLog(
        Supplier<Boolean> canceled,
        Consumer<Integer> progress,
        BiConsumer<Boolean, File> completion)
    {
        readLog(canceled, progress, completion, 0);
    }

    /**
     * The logger is started on the calling thread, so a storage failure is reported by toast and
     * nothing is downloaded. The worker thread then feeds each record from seqStart to progress
     * and the logger, and after stop passes the cancel flag and resulting file to completion on
     * that worker thread.
     */
    void readLog(
        Supplier<Boolean> canceled,
        Consumer<Integer> progress,
        BiConsumer<Boolean, File> completion,
        int seqStart)
    {
        MainActivity a = MainActivity.get();
        ScanResultLogger l = new ScanResultLogger(a);
        // Epoch rewriting is turned off for records coming from the device.
        l.setRewriteEpoch(false);

        try {
            l.start();
        } catch (IOException ex) {
            MainActivity.toast(S(R.string.error_writing_in_phone_memory));
            Log.e("UAV24", "scan logger in logFromDevice error", ex);
            return;
        }

        new Thread(() -> {
            a.forEachLogRecord((i, msg) -> {
                progress.accept(i);
                l.accept(msg);
            }, canceled, seqStart);

            File f = l.stop();
            completion.accept(canceled.get(), f);
        }).start();
    }

    private void shareLog() {
        MainActivity activity = MainActivity.get();

        Set<File> selected = adapter.getSelected();

        if (selected.isEmpty()) {
            MainActivity.toast(S(R.string.nothing_selected));
            return;
        }

        // share log
        String packFileName = "pack-" + sdf.format(new Date());
        File packZipFile = new File(
            activity.getApplicationContext().getExternalFilesDir(null),
        packFileName + ".zip");

        try {
            ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(packZipFile));
            for (File f : selected) {
                zos.putNextEntry(new ZipEntry(f.getName()));
                InputStream is = new BufferedInputStream(new FileInputStream(f));
                transferTo(is, zos);
                is.close();
                zos.closeEntry();
            }
            zos.close();
        } catch (IOException ex) {
            MainActivity.toast(S(R.string.failed_to_pack_logs));
            return;
        }

        activity.fileShare(packZipFile, S(R.string.send_logs), "application/zip");

        // The zip is kept until the process exits so the share target can still read it.
        packZipFile.deleteOnExit();
    }

    private void loadLogFiles() {
        MainActivity.get().openLogFile();
    }

    /**
     * Converts records to time at LOG_PERIOD_SEC each: 400 records give 4000 s, which is 1 h 6 min
     * 40 s. Hours and minutes are left out when zero, seconds are always shown. It is safe to call
     * from worker threads because the text is set via runOnUiThread.
     */
    public void updateTimeOfDevLog(int nRecords) {
        MainActivity activity = MainActivity.get();
        if (activity == null)
            return;

        int seconds = nRecords * LOG_PERIOD_SEC;
        int h = seconds / 3600;
        int min = (seconds % 3600) / 60;
        int sec = seconds % 60;

        activity.runOnUiThread(() ->
            logFromDevice.setText(
                S(R.string.get_from_device) + "\n(" +
                (h != 0 ? h + S(R.string.h_pnt) + " " : "") +
                (min != 0 ? min + S(R.string.min_pnt) + " " : "") +
                sec + S(R.string.sec_pnt) + ")"
            ));
    }

    public void setLogFiles(File[] logFiles) {
        adapter.setLogFiles(logFiles);
    }

    /**
     * Copies in 1024-byte chunks until end of stream and flushes, leaving both streams open for
     * the caller to close.
     */
    public static void transferTo(InputStream is, OutputStream os) throws IOException {
        byte[] data = new byte[1024];
        int read;
        while ((read = is.read(data)) != -1) {
            os.write(data, 0, read);
        }
        os.flush();
    }

    /**
     * Returns an empty string once the fragment has no context, so callbacks that run after detach
     * don't throw.
     */
    private String S(int id, Object... args) {
        Context context = getContext();
        if (context == null)
            return "";

        return context.getString(id, args);
    }
}
