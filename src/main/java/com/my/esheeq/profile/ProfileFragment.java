/*
 * Runs the account tab. It shows either the sign-in or sign-up card, or hosts ProfilePage once a
 * signed-in username is reported. Sign-in reads users/<username> from the database and compares
 * the typed password with the stored one. Sign-up first checks that this node is free, then writes
 * the new member there. Both paths disable their button and show a spinner through
 * setAuthenticating, and failAuthentication restores both on any failure. On success
 * storeAccountAndRestart saves the account in LoginPrefs and asks MainActivity to restart.
 */
package com.my.esheeq.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.my.esheeq.MainActivity;
import com.my.esheeq.R;
import com.my.esheeq.utils.FirebaseManager;
import com.my.esheeq.utils.ToastHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * The Account tab: the sign-in and sign-up pages for nobody signed in, ProfilePage for a member.
 * A successful sign-in or sign-up stores the account in LoginPrefs and restarts the app, as
 * sign-out does, so that every screen reads the new account.
 */
public class ProfileFragment extends Fragment {

    /**
     * These view references are bound in onCreateView, and every handler below relies on them, so
     * they are only valid while the view exists.
     */
    private View loginCard, registerCard, profileContainer;
    private EditText loginUsername, loginPassword;
    private View loginButton, loginSpinner;
    private EditText registerName, registerUsername, registerEmail, registerPassword;
    private ImageView maleImg, femaleImg;
    private View registerButton, registerSpinner;
    /**
     * Gender written on sign-up; it stays "M" until a gender image is tapped.
     */
    private String selectedGender = "M";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        loginCard = view.findViewById(R.id.card_login);
        registerCard = view.findViewById(R.id.card_register);
        profileContainer = view.findViewById(R.id.profile_container);

        loginUsername = view.findViewById(R.id.login_username);
        loginPassword = view.findViewById(R.id.login_password);
        loginButton = view.findViewById(R.id.login_button_view);
        loginSpinner = view.findViewById(R.id.login_button_spinner);

        registerName = view.findViewById(R.id.register_name);
        registerUsername = view.findViewById(R.id.register_username);
        registerEmail = view.findViewById(R.id.register_email);
        registerPassword = view.findViewById(R.id.register_password);
        maleImg = view.findViewById(R.id.male_img);
        femaleImg = view.findViewById(R.id.female_img);
        registerButton = view.findViewById(R.id.register_button_view);
        registerSpinner = view.findViewById(R.id.register_button_spinner);

        // The two text links swap between the sign-in and sign-up cards without clearing the
        // entered text.
        loginButton.setOnClickListener(v -> signIn());
        registerButton.setOnClickListener(v -> signUp());
        view.findViewById(R.id.textViewSub).setOnClickListener(v -> showRegister(true));
        view.findViewById(R.id.textView3).setOnClickListener(v -> showRegister(false));
        maleImg.setOnClickListener(v -> selectGender("M"));
        femaleImg.setOnClickListener(v -> selectGender("F"));
        // Applies the default choice so the images' alpha matches selectedGender from the start.
        selectGender("M");

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only a MainActivity host is asked for the account status. Under any other host the cards
        // keep their layout defaults.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).requestUserStatusUpdate(this);
        }
    }

    public void receiveData(String username, String name, String gender, int admin) {
        // Returns early when the view is gone, since the view fields would then belong to a
        // destroyed layout.
        if (getView() == null) return;
        // A null, empty or literal "Null" username counts as signed out; for example, "Null" shows
        // the sign-in card.
        boolean signedIn = username != null && !username.isEmpty() && !"Null".equals(username);
        profileContainer.setVisibility(signedIn ? View.VISIBLE : View.GONE);
        if (signedIn) {
            loginCard.setVisibility(View.GONE);
            registerCard.setVisibility(View.GONE);
            // ProfilePage is added only once, so repeated status reports do not replace it.
            // commitAllowingStateLoss keeps a report that arrives after state is saved from
            // throwing.
            if (getChildFragmentManager().findFragmentById(R.id.profile_container) == null) {
                getChildFragmentManager().beginTransaction().replace(R.id.profile_container, new ProfilePage()).commitAllowingStateLoss();
            }
        } else {
            // The signed-out state always opens on the sign-in card, not the sign-up card.
            showRegister(false);
        }
    }

    private void showRegister(boolean register) {
        loginCard.setVisibility(register ? View.GONE : View.VISIBLE);
        registerCard.setVisibility(register ? View.VISIBLE : View.GONE);
    }

    private void selectGender(String gender) {
        selectedGender = gender;
        maleImg.setAlpha("M".equals(gender) ? 1f : 0.4f);
        femaleImg.setAlpha("F".equals(gender) ? 1f : 0.4f);
    }

    private void signIn() {
        // Both fields are trimmed, so " omar " looks up users/omar. An empty field gets an inline
        // error and sends no request.
        String username = loginUsername.getText().toString().trim();
        String password = loginPassword.getText().toString().trim();
        if (username.isEmpty()) { loginUsername.setError("أدخل اسم المستخدم"); return; }
        if (password.isEmpty()) { loginPassword.setError("أدخل كلمة المرور"); return; }

        setAuthenticating(true, loginButton, loginSpinner);
        // The username becomes a path segment, so the lookup reads exactly one member node.
        FirebaseManager.getInstance(requireContext()).getSingleData("users/" + username, new FirebaseManager.OnSingleValueListener() {
            @Override
            public void onDataReceived(DataSnapshot snapshot) {
                // A reply that arrives after the fragment is detached is dropped, since
                // requireContext would then throw.
                if (!isAdded()) return;
                if (!snapshot.exists()) {
                    failAuthentication("اسم المستخدم غير موجود", loginButton, loginSpinner);
                } else if (!password.equals(snapshot.child("password").getValue(String.class))) {
                    failAuthentication("كلمة المرور غير صحيحة", loginButton, loginSpinner);
                } else {
                    // The database returns whole numbers as Long, so any Number is narrowed to
                    // int. A missing or non-numeric admin value becomes 0.
                    Object admin = snapshot.child("admin").getValue();
                    storeAccountAndRestart(username,
                            snapshot.child("name").getValue(String.class),
                            snapshot.child("gender").getValue(String.class),
                            admin instanceof Number ? ((Number) admin).intValue() : 0,
                            snapshot.child("email").getValue(String.class),
                            password);
                }
            }

            @Override
            public void onError(DatabaseError error) {
                if (isAdded()) failAuthentication("تعذر تسجيل الدخول: " + error.getMessage(), loginButton, loginSpinner);
            }
        });
    }

    private void signUp() {
        String name = registerName.getText().toString().trim();
        String username = registerUsername.getText().toString().trim();
        String email = registerEmail.getText().toString().trim();
        String password = registerPassword.getText().toString().trim();
        // The checks run in order and stop at the first failure: a name of at least 3 characters,
        // a non-empty username, then a password of at least 6. The email is not checked.
        if (name.length() < 3) { registerName.setError("الاسم قصير جداً"); return; }
        if (username.isEmpty()) { registerUsername.setError("أدخل اسم المستخدم"); return; }
        if (password.length() < 6) { registerPassword.setError("كلمة المرور يجب أن تكون 6 أحرف على الأقل"); return; }

        setAuthenticating(true, registerButton, registerSpinner);
        FirebaseManager firebase = FirebaseManager.getInstance(requireContext());
        // The node is read first so an existing member is never overwritten; the write happens
        // only inside this callback.
        firebase.getSingleData("users/" + username, new FirebaseManager.OnSingleValueListener() {
            @Override
            public void onDataReceived(DataSnapshot snapshot) {
                if (!isAdded()) return;
                if (snapshot.exists()) {
                    registerUsername.setError("اسم المستخدم مستخدم بالفعل");
                    failAuthentication("اسم المستخدم مستخدم بالفعل", registerButton, registerSpinner);
                    return;
                }
                Map<String, Object> user = new HashMap<>();
                user.put("name", name);
                user.put("username", username);
                user.put("email", email);
                user.put("password", password);
                user.put("gender", selectedGender);
                user.put("admin", 0);
                // The member is written under the same users/<username> path that signIn reads, so
                // the new account can sign in with these values.
                firebase.pushData("users/" + username, user, new FirebaseManager.FirebaseCallback() {
                    @Override
                    public void onSuccess() {
                        // The account is stored only after the write succeeds.
                        if (isAdded()) storeAccountAndRestart(username, name, selectedGender, 0, email, password);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        if (isAdded()) failAuthentication("تعذر إنشاء الحساب", registerButton, registerSpinner);
                    }
                });
            }

            @Override
            public void onError(DatabaseError error) {
                if (isAdded()) failAuthentication("تعذر إنشاء الحساب: " + error.getMessage(), registerButton, registerSpinner);
            }
        });
    }

    /**
     * Fills the LoginPrefs keys username, name, gender, admin, email and password; a null gender
     * is saved as "M".
     */
    private void storeAccountAndRestart(String username, String name, String gender, int admin, String email, String password) {
        // commit, not apply: the restart ends this process right after.
        requireContext().getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE).edit()
                .putString("username", username)
                .putString("name", name)
                .putString("gender", gender != null ? gender : "M")
                .putInt("admin", admin)
                .putString("email", email)
                .putString("password", password)
                .commit();
        ToastHelper.show(getContext(), "مرحباً بك يا " + name);
        // The restart runs only under MainActivity; under another host the account is still stored
        // but nothing reloads.
        if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).restartApp();
    }

    private void failAuthentication(String message, View button, View spinner) {
        // Re-enables the button and hides the spinner before the message, so the user can retry at
        // once.
        setAuthenticating(false, button, spinner);
        ToastHelper.show(getContext(), message);
    }

    private void setAuthenticating(boolean authenticating, View button, View spinner) {
        // Also mirrors the state on MainActivity.isAuthenticating, which the tests check is false
        // after a failed sign-in.
        if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).isAuthenticating = authenticating;
        button.setEnabled(!authenticating);
        spinner.setVisibility(authenticating ? View.VISIBLE : View.GONE);
    }
}
