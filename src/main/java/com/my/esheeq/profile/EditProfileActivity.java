/*
 * Lets a signed-in user change their display name after re-entering their current password.
 * validateAndSave checks both fields against local rules and the password held in LoginPrefs.
 * updateUserInFirebase then finds the user's database record, either from a cached user_key or by
 * scanning all users for a matching username, and performUpdate writes the new name to
 * users/<key>. On success the name and key are cached locally, an analytics event is logged and
 * the screen closes; each failure path turns loading off and shows a toast.
 */
package com.my.esheeq.profile;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.my.esheeq.R;
import com.my.esheeq.utils.FirebaseManager;
import com.my.esheeq.utils.ToastHelper;

import java.util.HashMap;
import java.util.Map;

public class EditProfileActivity extends AppCompatActivity {

    private TextInputEditText nameEt, currentPassEt;
    private MaterialButton saveBtn;
    private ProgressBar progressBar;
    private SharedPreferences prefs;
    /**
     * The username from LoginPrefs, used to find the record when no user_key is cached and sent
     * with the analytics event; empty when none is stored.
     */
    private String userId;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_edit_account);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        nameEt = findViewById(R.id.edit_full_name);
        currentPassEt = findViewById(R.id.edit_current_password);
        saveBtn = findViewById(R.id.btn_save_profile);
        progressBar = findViewById(R.id.save_profile_spinner);

        prefs = getSharedPreferences("LoginPrefs", MODE_PRIVATE);
        if (prefs != null) {
            userId = prefs.getString("username", "");
        } else {
            userId = "";
        }

        // Pre-fills the field with the locally cached name, not the database value.
        nameEt.setText(prefs.getString("name", ""));

        saveBtn.setOnClickListener(v -> validateAndSave());

        View backBtn = findViewById(R.id.btn_back);
        if (backBtn != null) {
            backBtn.setOnClickListener(v -> finish());
        }
    }

    private void validateAndSave() {
        String name = (nameEt != null && nameEt.getText() != null) ? nameEt.getText().toString().trim() : "";
        String verifyPass = (currentPassEt != null && currentPassEt.getText() != null) ? currentPassEt.getText().toString().trim() : "";
        // Every check runs before returning, so both fields can show errors at once.
        boolean isValid = true;

        // 1. التحقق من الاسم (الطول والحالة الفارغة)
        if (name.isEmpty()) {
            if (nameEt != null) nameEt.setError("لا يمكن ترك حقل الاسم فارغ");
            isValid = false;
        } else if (name.length() < 2) {
            if (nameEt != null) nameEt.setError("الاسم يجب أن يكون حرفين على الأقل");
            isValid = false;
        }

        // 2. التحقق من كلمة المرور الحالية (إجباري لأي تعديل)
        String savedPass = prefs.getString("password", "");
        if (verifyPass.isEmpty()) {
            if (currentPassEt != null) currentPassEt.setError("لا يمكن ترك كلمة المرور فارغة");
            isValid = false;
        } else if (!verifyPass.equals(savedPass)) {
            if (currentPassEt != null) currentPassEt.setError("كلمة المرور الحالية غير صحيحة");
            isValid = false;
        }

        if (!isValid) return;

        // إذا تم تجاوز جميع الشروط، نقوم بالتحديث
        updateUserInFirebase(name);
    }


    private void updateUserInFirebase(String name) {
        try {
            setLoading(true);
            String storedFirebaseKey = prefs != null ? prefs.getString("user_key", null) : null;
            final Map<String, Object> updates = new HashMap<>();
            updates.put("name", name);

            // A cached user_key skips the lookup; otherwise the whole users list is fetched and
            // searched by username.
            if (storedFirebaseKey != null && !storedFirebaseKey.isEmpty()) {
                performUpdate(storedFirebaseKey, updates, name);
            } else if (userId != null && !userId.isEmpty()) {
                FirebaseManager.getInstance().searchAllUsers(new FirebaseManager.OnSingleValueListener() {
                    @Override
                    public void onDataReceived(DataSnapshot snapshot) {
                        String foundKey = null;
                        if (snapshot.exists()) {
                            for (DataSnapshot userSnap : snapshot.getChildren()) {
                                String val = userSnap.child("username").getValue(String.class);
                                // The first child whose username equals userId wins, and later
                                // duplicates are ignored.
                                if (val != null && val.equals(userId)) {
                                    foundKey = userSnap.getKey();
                                    break;
                                }
                            }
                        }
                        // Loading is switched off here only when no match is found; on a match,
                        // performUpdate's callbacks either close the screen or reset it.
                        if (foundKey != null) performUpdate(foundKey, updates, name);
                        else {
                            setLoading(false);
                            ToastHelper.show(EditProfileActivity.this, "لم يتم العثور على بيانات المستخدم.");
                        }
                    }
                    @Override
                    public void onError(DatabaseError e) {
                        setLoading(false);
                        ToastHelper.show(EditProfileActivity.this, "حدث خطأ في الاتصال بقاعدة البيانات.");
                    }
                });
            } else {
                setLoading(false);
                ToastHelper.show(this, "خطأ: اسم المستخدم غير متوفر محلياً.");
            }
        } catch (Exception e) {
            setLoading(false);
            ToastHelper.show(EditProfileActivity.this, "حدث خطأ غير متوقع.");
        }
    }

    private void performUpdate(String key, Map<String, Object> updates, String name) {
        FirebaseManager.getInstance().updateData("users/" + key, updates, new FirebaseManager.FirebaseCallback() {
            @Override
            public void onSuccess() {
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("name", name);
                    editor.putString("user_key", key); // Ensure we have the key for next time
                    editor.apply();
                }
                Bundle bundle = new Bundle();
                bundle.putString("username", userId);
                bundle.putString("action", "edit_name");
                mFirebaseAnalytics.logEvent("profile_updated", bundle);
                ToastHelper.show(EditProfileActivity.this, "تم تحديث الملف الشخصي بنجاح.");
                // Loading is left on because the activity closes.
                finish();
            }

            @Override
            public void onFailure(Exception e) {
                setLoading(false);
                ToastHelper.show(EditProfileActivity.this, "فشل التحديث، يرجى المحاولة لاحقاً.");
            }
        });
    }

    private void setLoading(boolean isLoading) {
        saveBtn.setEnabled(!isLoading);
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        saveBtn.setText(isLoading ? "" : "حفظ التغييرات");
    }
}
