/*
 * Binds each DownloadModel into an item_download row, choosing a label, size text, one status
 * color and the pause/resume control's icon and text from the status: 0 waiting, 1 downloading, 2
 * completed, 3 error, 4 paused. A completed row is checked against the file on disk, and a missing
 * file turns it into a retry row. That one status color tints the label, the icon, the progress
 * bar and the control button. adjustAlpha derives the faded track and background shades from it.
 * Clicks go to the optional listener, and the control button chooses between retry and
 * pause/resume using the text picked during the bind.
 */
package com.my.esheeq.adapter;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.my.esheeq.R;
import com.my.esheeq.model.DownloadModel;
import com.my.esheeq.utils.DownloadHelper;

import java.io.File;
import java.util.List;

public class DownloadsAdapter extends RecyclerView.Adapter<DownloadsAdapter.ViewHolder> {

    private final List<DownloadModel> downloadList;
    private final OnDownloadActionListener listener;

    /**
     * onRetryDownload is used for error rows and completed rows whose file is gone;
     * onPauseResumeDownload is used for every other row that shows the control button.
     */
    public interface OnDownloadActionListener {
        void onPauseResumeDownload(DownloadModel download);
        void onRetryDownload(DownloadModel download);
        void onDeleteDownload(DownloadModel download, int position);
        void onOpenDownload(DownloadModel download);
        void onOpenFolder(DownloadModel download);
    }

    public DownloadsAdapter(List<DownloadModel> downloadList, OnDownloadActionListener listener) {
        this.downloadList = downloadList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_download, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DownloadModel model = downloadList.get(position);

        holder.textTitle.setText(model.getTitle());
        
        int progress = model.getProgress();
        holder.textProgress.setText(progress + "%");
        holder.progressIndicator.setProgress(progress);

        // Each case below only overrides what differs from these defaults: control shown, open
        // buttons hidden, pause icon, stop text. statusColor has no default, so Java's
        // definite-assignment rule forces every branch, including default, to set it.
        String statusType = "";
        String sizeInfo = "";
        int statusColor;
        int iconResId = R.drawable.baseline_pause_24;

        boolean showPauseResume = true;
        boolean showOpenFile = false;
        boolean showOpenFolder = false;
        String controlText = "إيقاف";

        switch (model.getStatus()) {
            case 1: // Downloading
                statusType = "جاري التحميل";
                // Shows "downloaded / total" only when both sizes are non-null, for example "2 MB
                // / 10 MB"; otherwise the start-up placeholder is shown.
                sizeInfo = model.getDownloadedSize() != null && model.getTotalSize() != null ? model.getDownloadedSize() + " / " + model.getTotalSize() : "جاري البدء...";
                statusColor = Color.parseColor("#FFD600"); // Yellow for active/downloading
                iconResId = R.drawable.baseline_pause_24;

                holder.progressIndicator.setIndicatorColor(statusColor);
                holder.progressIndicator.setTrackColor(adjustAlpha(statusColor, 0.15f));
                break;

            case 4: // Paused
                statusType = "متوقف مؤقتاً";
                // A missing downloaded size is shown as "0 B", giving for example "0 B / 10 MB".
                sizeInfo = (model.getDownloadedSize() != null ? model.getDownloadedSize() : "0 B") + " / " + model.getTotalSize();
                statusColor = Color.parseColor("#00BCD4"); // Cyan/Blue
                iconResId = R.drawable.baseline_play_arrow_24;
                controlText = "استئناف";

                holder.progressIndicator.setIndicatorColor(statusColor);
                holder.progressIndicator.setTrackColor(adjustAlpha(statusColor, 0.15f));
                break;

            case 3: // Error
                statusType = "فشل التحميل";
                sizeInfo = "خطأ في التنزيل";
                statusColor = Color.parseColor("#FF1744");
                // The retry text set here is what later routes a tap on the control button to
                // onRetryDownload instead of onPauseResumeDownload.
                iconResId = R.drawable.baseline_play_arrow_24; // Display play for retry
                controlText = "إعادة";

                holder.progressIndicator.setIndicatorColor(statusColor);
                holder.progressIndicator.setTrackColor(adjustAlpha(statusColor, 0.15f));
                break;

            case 2: // Completed
                // A completed status is shown as completed only when the model has a path and the
                // file exists; a null path or a deleted file falls to the missing-file branch.
                File file = model.getFilePath() != null ? new File(model.getFilePath()) : null;
                if (file != null && file.exists()) {
                    statusType = "مكتمل";
                    // Prefers the model's total size text; otherwise it formats the file's length
                    // on disk through DownloadHelper.
                    sizeInfo = "الحجم: " + (model.getTotalSize() != null ? model.getTotalSize() : DownloadHelper.getInstance().formatSize(file.length()));
                    statusColor = Color.parseColor("#00E676"); // Bright Green
                    showPauseResume = false;
                    showOpenFile = true;
                    showOpenFolder = true;
                    controlText = "إيقاف";
                    
                    // The bar and text are forced to 100% here, overriding the stored progress set
                    // above.
                    holder.progressIndicator.setProgress(100);
                    holder.textProgress.setText("100%");

                    holder.progressIndicator.setIndicatorColor(statusColor);
                    holder.progressIndicator.setTrackColor(adjustAlpha(statusColor, 0.15f));
                } else {
                    // The missing-file branch reuses the retry setup: the control button is shown
                    // with the play icon and retry text, and the open buttons are hidden.
                    statusType = "الملف غير متوفر";
                    sizeInfo = "تم حذفه من الجهاز";
                    statusColor = Color.parseColor("#FF5252"); // Bright Red
                    showPauseResume = true;
                    iconResId = R.drawable.baseline_play_arrow_24; 
                    controlText = "إعادة";
                    showOpenFile = false;
                    showOpenFolder = false;

                    holder.progressIndicator.setIndicatorColor(statusColor);
                    holder.progressIndicator.setTrackColor(adjustAlpha(statusColor, 0.15f));
                }
                break;

            case 0: // Waiting
                statusType = "في الانتظار";
                sizeInfo = "انتظار...";
                statusColor = Color.GRAY; // Grey
                iconResId = R.drawable.baseline_pause_24;
                controlText = "إيقاف";

                holder.progressIndicator.setIndicatorColor(statusColor);
                holder.progressIndicator.setTrackColor(adjustAlpha(statusColor, 0.15f));
                break;

            // Any other status gets empty texts and yellow, and keeps the default pause icon and
            // stop text, so a tap calls onPauseResumeDownload.
            default:
                statusType = "";
                sizeInfo = "";
                statusColor = Color.YELLOW;
                controlText = "إيقاف";

                holder.progressIndicator.setIndicatorColor(statusColor);
                holder.progressIndicator.setTrackColor(adjustAlpha(statusColor, 0.15f));
                break;
        }

        holder.textStatusType.setText(statusType);
        holder.textStatusType.setTextColor(statusColor);
        holder.textSizeInfo.setText(sizeInfo);
        
        holder.imgStatusIcon.setColorFilter(statusColor);

        // Set dynamic styles for control buttons
        holder.btnPauseResume.setVisibility(showPauseResume ? View.VISIBLE : View.GONE);
        // The control button takes the branch's icon, the status color as its icon tint, and a 10%
        // shade of that color as its background.
        holder.btnPauseResume.setIconResource(iconResId);
        holder.btnPauseResume.setIconTint(ColorStateList.valueOf(statusColor));
        holder.btnPauseResume.setBackgroundTintList(ColorStateList.valueOf(adjustAlpha(statusColor, 0.10f)));

        holder.btnOpenFile.setVisibility(showOpenFile ? View.VISIBLE : View.GONE);
        // The open-file, open-folder and delete buttons use fixed colors whatever the status; only
        // their visibility changes per row.
        holder.btnOpenFile.setIconTint(ColorStateList.valueOf(Color.parseColor("#00E676")));
        holder.btnOpenFile.setBackgroundTintList(ColorStateList.valueOf(adjustAlpha(Color.parseColor("#00E676"), 0.10f)));

        holder.btnOpenFolder.setVisibility(showOpenFolder ? View.VISIBLE : View.GONE);
        holder.btnOpenFolder.setIconTint(ColorStateList.valueOf(Color.parseColor("#2196F3"))); // Blue
        holder.btnOpenFolder.setBackgroundTintList(ColorStateList.valueOf(adjustAlpha(Color.parseColor("#2196F3"), 0.10f)));

        holder.btnDelete.setVisibility(View.VISIBLE); // Always available
        holder.btnDelete.setIconTint(ColorStateList.valueOf(Color.parseColor("#FF5252"))); // Bright Red
        holder.btnDelete.setBackgroundTintList(ColorStateList.valueOf(adjustAlpha(Color.parseColor("#FF5252"), 0.10f)));

        holder.btnDelete.setOnClickListener(v -> {
            if (listener != null) {
                // The position is read at click time and the model is fetched again, so the
                // callback matches the row's current place even after earlier rows were removed.
                // NO_POSITION, which RecyclerView reports for a row that is no longer laid out, is
                // ignored.
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    listener.onDeleteDownload(downloadList.get(pos), pos);
                }
            }
        });

        // The open handlers use the model captured at bind time, not a fresh lookup by position.
        holder.btnOpenFile.setOnClickListener(v -> {
            if (listener != null) listener.onOpenDownload(model);
        });

        holder.btnOpenFolder.setOnClickListener(v -> {
            if (listener != null) listener.onOpenFolder(model);
        });

        // A lambda can only use an effectively final local, and controlText is reassigned in the
        // switch, so it is copied first.
        final String finalControlText = controlText;
        holder.btnPauseResume.setOnClickListener(v -> {
            if (listener != null) {
                // Retry is detected by comparing strings, so this literal must stay identical to
                // the retry text assigned in the switch.
                if (finalControlText.equals("إعادة")) {
                    listener.onRetryDownload(model);
                } else {
                    listener.onPauseResumeDownload(model);
                }
            }
        });
    }

    /**
     * Keeps the color's RGB and scales only its alpha. An opaque color such as the parsed
     * "#FFD600" has alpha 255, so a factor of 0.15 gives round(38.25) = 38. A fully transparent
     * input hits the fallback below, so 0.10 gives round(25.5) = 26.
     */
    private int adjustAlpha(int color, float factor) {
        int alpha = Math.round(Color.alpha(color) * factor);
        // If the scaled alpha rounds to 0, fall back to a fraction of full opacity
        // so the color stays somewhat visible.
        if (alpha == 0 && factor > 0) {
            alpha = Math.round(255 * factor);
        }
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    @Override
    public int getItemCount() {
        return downloadList.size();
    }

    /**
     * Looks up the ten child views once per inflated row so each bind reuses them.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textTitle, textSizeInfo, textProgress, textStatusType;
        ImageView imgStatusIcon;
        MaterialButton btnDelete, btnOpenFile, btnOpenFolder, btnPauseResume;
        LinearProgressIndicator progressIndicator;

        public ViewHolder(@NonNull View item) {
            super(item);
            textTitle = item.findViewById(R.id.textTitle);
            textSizeInfo = item.findViewById(R.id.textSizeInfo);
            textProgress = item.findViewById(R.id.textProgress);
            textStatusType = item.findViewById(R.id.textStatusType);
            imgStatusIcon = item.findViewById(R.id.imgStatusIcon);
            btnDelete = item.findViewById(R.id.btnDelete);
            btnOpenFile = item.findViewById(R.id.btnOpenFile);
            btnOpenFolder = item.findViewById(R.id.btnOpenFolder);
            btnPauseResume = item.findViewById(R.id.btnPauseResume);
            progressIndicator = item.findViewById(R.id.progressIndicator);
        }
    }
}
