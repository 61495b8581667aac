/*
 * Shows news items with a title, a description, an optional image and an optional link button. It
 * also offers a mention-in-chat action and, for admins, delete by long press. The login state is
 * read once from the LoginPrefs preferences when the adapter is built. A username of "Null" or an
 * admin level of 3 blocks the link and mention actions, and level 1 enables delete. A mention
 * hands the item to MainActivity's chat fragment and switches to the chat tab. A delete asks for
 * confirmation, then removes the item's node under the news database reference by its id.
 */
package com.my.esheeq.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.database.DatabaseReference;
import com.my.esheeq.MainActivity;
import com.my.esheeq.R;
import com.my.esheeq.chat.ChatFragment;
import com.my.esheeq.model.NewsModel;
import com.my.esheeq.utils.FirebaseManager;
import com.my.esheeq.utils.ToastHelper;

import java.util.List;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.ViewHolder> {
    private final List<NewsModel> newsList;
    private final Context context;
    private final DatabaseReference newsRef;
    /**
     * Both values are read only in the constructor, so a login or logout after that is not seen
     * until a new adapter is built.
     */
    private final String currentUsername;
    private final int currentUserAdmin;

    public NewsAdapter(List<NewsModel> newsList, Context context) {
        this.newsList = newsList;
        this.context = context;
        this.newsRef = FirebaseManager.getInstance().getNewsRef();
        SharedPreferences prefs = context.getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
        // "Null" is the default when no username is stored, and the click handlers test for it to
        // detect a visitor who is not logged in.
        this.currentUsername = prefs.getString("username", "Null");
        // A missing value reads as 0. The handlers treat 3 like not logged in and allow deletion
        // only for 1.
        this.currentUserAdmin = prefs.getInt("admin", 0);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_news, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        NewsModel news = newsList.get(position);
        
        // Title & description
        holder.titleTv.setText(news.getTitle() != null ? news.getTitle() : "");
        // Null fields show as empty text so a recycled row never keeps a previous item's text.
        holder.descTv.setText(news.getDescription() != null ? news.getDescription() : "");
        
        // Button text
        if (news.getBtnText() != null && !news.getBtnText().isEmpty()) {
            holder.linkBtnText.setText(news.getBtnText());
        } else {
            // An item with no button text or an empty one gets the fixed default label.
            holder.linkBtnText.setText("عرض التفاصيل");
        }
        
        // Image Handling
        if (news.getImg() != null && !news.getImg().isEmpty()) {
            holder.newsImage.setVisibility(View.VISIBLE);
            // Glide loads the image into the view; an empty or null URL hides the view instead, so
            // the row shrinks.
            Glide.with(context).load(news.getImg()).into(holder.newsImage);
        } else {
            holder.newsImage.setVisibility(View.GONE);
        }

        // Button Link Click
        if (news.getLink() != null && !news.getLink().isEmpty()) {
            holder.linkBtn.setVisibility(View.VISIBLE);
            holder.linkBtn.setOnClickListener(v -> {
                if (currentUsername.equals("Null") || currentUserAdmin == 3) {
                    ToastHelper.show(context, "سجل الدخول للمتابعة");
                    return;
                }
                // Starting the view intent can throw when no app handles the link; the member is
                // told so.
                try {
                    // The link is parsed as given, with no check of scheme or format; any failure
                    // to start the activity is caught below.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(news.getLink()));
                    context.startActivity(intent);
                } catch (Exception e) {
                    ToastHelper.show(context, "تعذر فتح الرابط");
                }
            });
        } else {
            holder.linkBtn.setVisibility(View.GONE);
        }

        // Mention in chat
        holder.btnMentionNews.setOnClickListener(v -> {
            if (currentUsername.equals("Null") || currentUserAdmin == 3) {
                ToastHelper.show(context, "سجل الدخول للتفاعل");
                return;
            }
            // Mentioning works only when the context is MainActivity. Its chat fragment, made on
            // first use, holds the mention until its view exists.
            if (context instanceof MainActivity) {
                MainActivity activity = (MainActivity) context;
                // The chat fragment is requested from the activity. If it is null, nothing happens
                // and no toast is shown.
                ChatFragment chatFrag = activity.getChatFragment();
                if (chatFrag != null) {
                    // Passes the id, title and link; the two middle arguments are always null from
                    // here.
                    chatFrag.showNewsMention(news.getId(), news.getTitle(), null, null, news.getLink());
                    activity.switchFragment(R.id.navChat);
                    ToastHelper.show(context, "تم اختيار الخبر للمشاركة في الدردشة.");
                }
            }
        });

        // Long Press Admin Delete
        holder.itemView.setOnLongClickListener(v -> {
            // Returns true only when an admin consumes the long press, so for others the event is
            // reported as not handled.
            if (currentUserAdmin == 1) {
                showDeleteNewsConfirmDialog(news);
                return true;
            }
            return false;
        });
    }

    /**
     * A null item is ignored. The dialog's views are null-checked because the lookup in the
     * inflated layout returns null for an id it does not contain.
     */
    private void showDeleteNewsConfirmDialog(NewsModel news) {
        if (news == null) return;
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_delete_confirm);
        
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        TextView title = dialog.findViewById(R.id.deleteTitle);
        TextView message = dialog.findViewById(R.id.deleteMessage);
        Button btnCancel = dialog.findViewById(R.id.btnCancel);
        Button btnDelete = dialog.findViewById(R.id.btnDelete);

        if (title != null) title.setText("حذف الخبر");
        if (message != null) message.setText("هل أنت متأكد من رغبتك في حذف هذا الخبر نهائياً؟");

        if (btnCancel != null) btnCancel.setOnClickListener(v -> dialog.dismiss());
        if (btnDelete != null) {
            btnDelete.setOnClickListener(v -> {
                // Deletion starts asynchronously, and the dialog closes right away without waiting
                // for the result.
                deleteNewsWithCleanup(news.getId());
                dialog.dismiss();
            });
        }

        dialog.show();
    }

    /**
     * Removes the whole child under the news id; the toast appears only when the removal succeeds,
     * and the local newsList is not changed here.
     */
    private void deleteNewsWithCleanup(String newsId) {
        if (newsId == null) return;
        newsRef.child(newsId).removeValue().addOnSuccessListener(a -> {
            ToastHelper.show(context, "تم حذف الخبر");
        });
    }

    @Override
    public int getItemCount() {
        return newsList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView titleTv, descTv, linkBtnText;
        ImageView newsImage, btnMentionNews;
        View linkBtn;
        /**
         * Caches the item's child views once; linkBtn is a plain View so any clickable container
         * can serve as the link button.
         */
        public ViewHolder(@NonNull View item) {
            super(item);
            titleTv = item.findViewById(R.id.newsTitle);
            descTv = item.findViewById(R.id.newsDescription);
            newsImage = item.findViewById(R.id.newsImage);
            btnMentionNews = item.findViewById(R.id.btnMentionNews);
            linkBtn = item.findViewById(R.id.newsLinkBtn);
            linkBtnText = item.findViewById(R.id.newsLinkBtnText);
        }
    }
}
