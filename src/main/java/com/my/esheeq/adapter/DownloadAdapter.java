/*
 * Binds each DownloadModel in the given list into an item_download row, turning the integer status
 * into a label, size text, color, icon and a set of visible action buttons. The statuses handled
 * are 0 waiting, 1 downloading, 2 completed and 3 error. The list and count are read from the list
 * passed in, on each bind and count call. Clicks on delete, open file and open folder go to the
 * optional listener.
 */
package com.my.esheeq.adapter;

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

import java.util.List;

/**
 * The listener may be null; each click handler checks it before calling, so a null listener just
 * makes the buttons do nothing.
 */
public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.ViewHolder> {

    private final List<DownloadModel> downloadList;
    private final OnDownloadActionListener listener;

    /**
     * Callbacks for the row buttons; only delete also receives the row position, which was
     * captured when the row was bound.
     */
    public interface OnDownloadActionListener {
        void onDeleteDownload(DownloadModel download, int position);
        void onOpenDownload(DownloadModel download);
        void onOpenFolder(DownloadModel download);
    }

    public DownloadAdapter(List<DownloadModel> downloadList, OnDownloadActionListener listener) {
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
        // The position comes from RecyclerView and must lie inside the list, so the list must not
        // shrink without the adapter being told.
        DownloadModel model = downloadList.get(position);

        holder.tvTitle.setText(model.getTitle());
        
        // The stored progress is shown as a raw integer with a percent sign; a completed row
        // replaces both values further down.
        int progress = model.getProgress();
        holder.tvProgress.setText(progress + "%");
        holder.progressIndicator.setProgress(progress);

        // These defaults stay in place when the status is none of 0 to 3 (for example 4). Such a
        // row gets empty texts, the red color and the download icon.
        String statusType = "";
        String sizeInfo = "";
        int statusColor = Color.parseColor("#FF1744");
        int iconResId = R.drawable.baseline_file_download_24;
        int iconTint = statusColor;

        switch (model.getStatus()) {
            case 1: // Downloading
                statusType = "جاري التحميل";
                // Both sizes must be non-null to show, for example, "2 MB / 10 MB"; if either is
                // null, the start-up placeholder is shown instead.
                sizeInfo = model.getDownloadedSize() != null && model.getTotalSize() != null ? model.getDownloadedSize() + " / " + model.getTotalSize() : "جاري البدء...";
                statusColor = Color.parseColor("#FF1744");
                iconResId = R.drawable.baseline_file_download_24;
                iconTint = statusColor;
                
                holder.btnOpenFile.setVisibility(View.GONE);
                holder.btnOpenFolder.setVisibility(View.GONE);
                holder.btnPauseResume.setVisibility(View.VISIBLE);
                break;
            case 2: // Completed
                statusType = "مكتمل";
                // If the total size is null, this falls back to sizeInfo, which is still the empty
                // string here, so only the size label appears.
                sizeInfo = "الحجم: " + (model.getTotalSize() != null ? model.getTotalSize() : sizeInfo);
                statusColor = Color.parseColor("#00E676");
                iconResId = R.drawable.baseline_window_24;
                iconTint = statusColor;

                holder.btnOpenFile.setVisibility(View.VISIBLE);
                holder.btnOpenFolder.setVisibility(View.VISIBLE);
                holder.btnPauseResume.setVisibility(View.GONE);
                
                // Completed rows always show a full bar and 100%, overriding the stored progress
                // set above.
                holder.progressIndicator.setProgress(100);
                holder.tvProgress.setText("100%");
                break;
            case 3: // Error
                statusType = "فشل التحميل";
                sizeInfo = "خطأ في التنزيل";
                statusColor = Color.RED;
                iconResId = R.drawable.baseline_file_download_24;
                iconTint = statusColor;

                holder.btnOpenFile.setVisibility(View.GONE);
                holder.btnOpenFolder.setVisibility(View.GONE);
                holder.btnPauseResume.setVisibility(View.VISIBLE);
                break;
            // Waiting keeps the red label color but tints the icon gray, so the icon tint differs
            // from the label only in this case.
            case 0: // Waiting
                statusType = "في الانتظار";
                sizeInfo = "انتظار...";
                statusColor = Color.parseColor("#FF1744");
                iconResId = R.drawable.baseline_file_download_24;
                iconTint = Color.GRAY;

                holder.btnOpenFile.setVisibility(View.GONE);
                holder.btnOpenFolder.setVisibility(View.GONE);
                holder.btnPauseResume.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        holder.textSizeInfo.setText(sizeInfo);
        holder.textStatusType.setText(statusType);
        holder.textStatusType.setTextColor(statusColor);
        holder.imgStatusIcon.setImageResource(iconResId);
        holder.imgStatusIcon.setColorFilter(iconTint);

        // The lambda captures the model and position from this bind, so the listener gets the
        // values the row had when it was last bound.
        holder.btnDelete.setOnClickListener(v -> {
            if (listener != null) listener.onDeleteDownload(model, position);
        });

        holder.btnOpenFile.setOnClickListener(v -> {
            if (listener != null) listener.onOpenDownload(model);
        });

        holder.btnOpenFolder.setOnClickListener(v -> {
            if (listener != null) listener.onOpenFolder(model);
        });
    }

    @Override
    public int getItemCount() {
        return downloadList.size();
    }

    /**
     * Looks up the ten child views once per inflated row, so later binds reuse the references
     * instead of searching the view tree.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvProgress, textSizeInfo, textStatusType;
        ImageView imgStatusIcon;
        MaterialButton btnDelete, btnOpenFile, btnOpenFolder, btnPauseResume;
        LinearProgressIndicator progressIndicator;

        public ViewHolder(@NonNull View item) {
            super(item);
            tvTitle = item.findViewById(R.id.textTitle);
            textSizeInfo = item.findViewById(R.id.textSizeInfo);
            tvProgress = item.findViewById(R.id.textProgress);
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
