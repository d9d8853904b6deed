/*
 * Looks up the checkbox, labels and buttons of one log-file row once, so LogFileAdapter can rebind
 * them without repeated view searches.
 */
package ru.ixsatia.uavconfdetector.views;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ru.ixsatia.uavconfdetector.R;

public class LogFileViewHolder extends RecyclerView.ViewHolder {
    View rootView;
    CheckBox logSelected;
    TextView logFileName;
    TextView logFileSize;
    Button logDelete;
    Button logShare;
    Button imgShare;

    /**
     * Each field is found by id inside the inflated row; a layout without one of these ids leaves
     * that field null.
     */
    public LogFileViewHolder(@NonNull View itemView) {
        super(itemView);
        rootView = itemView;
        logSelected = itemView.findViewById(R.id.logSelected);
        logFileName = itemView.findViewById(R.id.logFileName);
        logFileSize = itemView.findViewById(R.id.logFileSize);
        logDelete = itemView.findViewById(R.id.logDelete);
        logShare = itemView.findViewById(R.id.logShare);
        imgShare = itemView.findViewById(R.id.imgShare);
    }

    public CheckBox getLogSelected() {
        return logSelected;
    }

    public TextView getLogFileName() {
        return logFileName;
    }

    public TextView getLogFileSize() {
        return logFileSize;
    }

    public Button getLogDelete() {
        return logDelete;
    }

    public Button getLogShare() {
        return logShare;
    }

    public Button getImgShare() {
        return imgShare;
    }

    public View getRootView() {
        return rootView;
    }
}
