/*
 * Lists log files as rows that show the last-modified time and size and offer select, delete,
 * share and open actions. The selection is kept in a set keyed by file, separate from the views,
 * so it survives view recycling. Opening a log shows the viewer fragment, then reads the file's
 * first zip entry on a worker thread. It feeds each scan message to a DroneDetector and a
 * ScanResultMatrixData, and hands the results to the viewer on the UI thread. The image action
 * renders the same matrix into a PNG in app-private storage and shares it.
 */
package ru.ixsatia.uavconfdetector.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import ru.ixsatia.uavconfdetector.MainActivity;
import ru.ixsatia.uavconfdetector.R;
import ru.ixsatia.uavconfdetpojo.DroneDetection;
import ru.ixsatia.uavconfdetpojo.DroneDetector;
import ru.ixsatia.uavconfdetpojo.msg.ScanResultMsg;
import ru.ixsatia.uavconfdetpojo.ui.JMatrixPlotter;
import ru.ixsatia.uavconfdetpojo.ui.ScanResultMatrixData;

public class LogFileAdapter extends RecyclerView.Adapter<LogFileViewHolder> {

    private static final String TAG = "UAV24";
    /**
     * Lower and upper bounds passed to every ScanResultMatrixData built here.
     */
    private static final double MINSIGNALDB = -105.0;
    private static final double MAXSIGNALDB = -75.0;

    File[] logFiles = {};
    /**
     * Formats each file's last-modified time as the text shown in the name field.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd.MM.yyyy");
    /**
     * The checked files, kept across rebinds; it is exposed live through getSelected.
     */
    private Set<File> selected = new HashSet<>();

    @NonNull
    @Override
    public LogFileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.log_file_layout, parent, false);
        return new LogFileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LogFileViewHolder holder, int position) {
        final File logFile = logFiles[position];
        final boolean isSelected = selected.contains(logFile);
        holder.getLogFileName().setText(sdf.format(new Date(logFile.lastModified())));
        holder.getLogFileSize().setText(MainActivity.formatFileSize(logFile.length()));
        // The old listener is removed before the checkbox is updated, so a recycled holder does
        // not change the selection of the file it showed before.
        holder.getLogSelected().setOnCheckedChangeListener(null);
        if (holder.getLogSelected().isChecked() != isSelected) {
            holder.getLogSelected().setChecked(isSelected);
        }

        holder.getLogDelete().setOnClickListener(v -> {
            MainActivity mA = MainActivity.get();
            if (mA == null) return;
            // Nothing is touched until the user confirms. A failed delete shows a message and
            // leaves the list and the selection as they were.
            mA.yesNoDialog(mA.getApplicationContext().getString(R.string.delete_ps_qm, logFile.getName()), ok -> {
                if (ok) {
                    if (!logFile.delete()) {
                        MainActivity.toast(mA.getApplicationContext().getString(R.string.error_deleting));
                        return;
                    }
                    selected.remove(logFile);
                    int idx = -1;
                    // Copies every file except the deleted one into an array one shorter and
                    // records its index. For example, [a, b, c] with b deleted gives [a, c] and
                    // index 1 for notifyItemRemoved.
                    File[] nlf = new File[logFiles.length - 1];
                    for (int j = 0, k = 0; j < logFiles.length; j++) {
                        if (logFile.equals(logFiles[j])) {
                            idx = j;
                        } else {
                            nlf[k] = logFiles[j];
                            k++;
                        }
                    }
                    logFiles = nlf;
                    notifyItemRemoved(idx);
                }
            });
        });
        holder.getLogShare().setOnClickListener(v -> {
            MainActivity mA = MainActivity.get();
            if (mA == null) return;
            mA.fileShare(logFile, mA.getApplicationContext().getString(R.string.send_ps, logFile.getName()), "application/zip");
        });
        holder.getLogSelected().setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked == selected.contains(logFile)) return;
            if (isChecked) selected.add(logFile);
            else selected.remove(logFile);
        });
        holder.getRootView().setOnClickListener(v -> {
            MainActivity mA = MainActivity.get();
            if (mA == null) return;
            // The fragment transaction is committed first; its view, and so its matrix plotter,
            // may not exist yet when the worker thread starts.
            mA.getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(
                            R.anim.slide_up, R.anim.slide_down,
                            R.anim.slide_up, R.anim.slide_down)
                    .replace(R.id.helpContainerView, mA.logViewerFragment,
                            mA.logViewerFragment.getClass().getSimpleName())
                    .setReorderingAllowed(true)
                    .addToBackStack(null)
                    .commit();
            final AlertDialog wd = mA.showWaitDialog(mA.getApplicationContext().getString(R.string.reading_log));
            new Thread(() -> {
                // Polls every 10 ms and gives up after 200 tries, about two seconds, showing a
                // message and closing the wait dialog.
                int counter = 200;
                AndroidMatrixPlotter mp = mA.logViewerFragment.getMatrixPlotter();
                while (mp == null) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ignore) {
                    }
                    mp = mA.logViewerFragment.getMatrixPlotter();
                    if (--counter <= 0) {
                        MainActivity.toast(mA.getApplicationContext().getString(R.string.builder_not_initialized));
                        wd.dismiss();
                        return;
                    }
                }
                final ScanResultMatrixData mData = new ScanResultMatrixData(MINSIGNALDB, MAXSIGNALDB);
                ArrayList<DroneDetection> al = new ArrayList<>();
                Consumer<DroneDetection> droneDetectionConsumer = al::add;
                DroneDetector detector = new DroneDetector(null, droneDetectionConsumer);
                // Each message goes to the detector and the matrix data in the same pass.
                // endOfMessages runs only if the whole file was read. A read error is logged, and
                // whatever was collected before it is still shown.
                try {
                    forEachScanResultInZipFile(logFile, scanResultMsg -> {
                                detector.accept(scanResultMsg);
                                mData.addScan(scanResultMsg);
                            }
                    );
                    detector.endOfMessages();
                } catch (Exception e) {
                    Log.e(TAG, "Cant read log file: " + e.getMessage(), e);
                }
                // The viewer is updated on the UI thread, once its view is built; this thread only
                // builds the data.
                mA.runOnUiThread(() -> {
                    // An empty detection list leaves the viewer's current detections unchanged.
                    if (!al.isEmpty()) {
                        mA.logViewerFragment.updateDetections(al);
                    }
                    AndroidMatrixPlotter mp2 = mA.logViewerFragment.getMatrixPlotter();
                    mp2.setData(mData);
                    mp2.setOnClickListener(v2 -> {
                        Log.d(TAG, "Invalidate");
                        v2.invalidate();
                    });
                });
                wd.dismiss();
            }).start();
        });
        holder.getImgShare().setOnClickListener(v -> {
            MainActivity mA = MainActivity.get();
            if (mA == null) return;
            final AlertDialog wd = mA.showWaitDialog(mA.getApplicationContext().getString(R.string.generating_image));
            new Thread(() -> {
                final ScanResultMatrixData sData = new ScanResultMatrixData(MINSIGNALDB, MAXSIGNALDB);
                // With absolute epoch turned off, the vertical axis values are formatted below as
                // elapsed h:mm:ss.
                sData.setAbsotuleEpoch(false);
                try {
                    forEachScanResultInZipFile(logFile, sData::addScan);
                } catch (Exception e) {
                    Log.e(TAG, "forEachScanResultInZipFile error in png share", e);
                    MainActivity.toast(mA.getApplicationContext().getString(R.string.error_reading_log_file));
                    wd.dismiss();
                    return;
                }
                // Starts at 4 pixels per matrix cell, with at least 1 cell, then doubles both
                // sides until the width is at least 800 and the height at least 600. For example,
                // 50 by 20 cells gives 200x80, then 400x160, 800x320 and 1600x640.
                int w = 4 * Math.max(1, sData.getCountX());
                int h = 4 * Math.max(1, sData.getCountY());
                while (w < 800 || h < 600) {
                    w *= 2;
                    h *= 2;
                }
                Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

                // Uses the row's display metrics, so the painter can size its drawing for this
                // screen.
                ViewMatrixPainter painter = new ViewMatrixPainter(holder.getRootView().getResources().getDisplayMetrics());
                painter.setCanvas(new Canvas(bitmap));
                painter.initPaint();
                JMatrixPlotter mP = new JMatrixPlotter(sData);
                mP.setFormaterX(d -> d.intValue() + " ");
                // Turns a second count into h:mm:ss; for example, 3725 becomes 1:02:05.
                mP.setFormaterY(d -> String.format(Locale.ROOT, "%d:%02d:%02d", d.intValue() / 3600, (d.intValue() % 3600) / 60, d.intValue() % 60));
                mP.paintContent(painter, 0, 0,  w, h);

                final String fname = logFile.getName() + ".png";
                try {
                    // Saved in app-private storage as the log's name plus .png; getFileStreamPath
                    // then gives that file to the share call.
                    FileOutputStream fos = mA.openFileOutput(fname, Context.MODE_PRIVATE);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.close();
                } catch (IOException e) {
                    Log.e(TAG, "openFileOutput error in png share", e);
                    MainActivity.toast(mA.getApplicationContext().getString(R.string.error_writing_png_file));
                    wd.dismiss();
                    return;
                }
                File pngFile = mA.getFileStreamPath(fname);
                wd.dismiss();
                mA.fileShare(pngFile, mA.getApplicationContext().getString(R.string.send_log_in_png), "image/png");
            }).start();
        });
    }

    /**
     * Only the first entry of the archive is read. An archive with no entries makes nextElement
     * throw NoSuchElementException. The zip is closed even when the consumer throws.
     */
    private void forEachScanResultInZipFile(File logFile, Consumer<ScanResultMsg> consumer) throws IOException {
        try (ZipFile zipFile = new ZipFile(logFile)) {
            ZipEntry sS = zipFile.entries().nextElement();
            // Messages are parsed lazily from a 64 KiB buffered stream, so the consumer gets them
            // one at a time.
            Iterator<ScanResultMsg> msgs = ScanResultMsg.parseInputStream(new BufferedInputStream(zipFile.getInputStream(sS), 65536));
            while (msgs.hasNext())
                consumer.accept(msgs.next());
        }
    }

    @Override
    public int getItemCount() {
        return logFiles.length;
    }

    /**
     * Replaces the whole list and redraws every row; the selection set is not cleared.
     */
    public void setLogFiles(File[] logFiles) {
        this.logFiles = logFiles;
        notifyDataSetChanged();
    }

    public Set<File> getSelected() {
        return selected;
    }

    /**
     * Selects every listed file only when nothing is selected. Any selection, even a partial one,
     * is cleared instead, so two file checks followed by a toggle leave none selected.
     */
    public void toggleAllSelected() {
        if (selected.isEmpty()) {
            for (File f : logFiles) {
                selected.add(f);
            }
        } else {
            selected.clear();
        }
        notifyDataSetChanged();
    }
}
