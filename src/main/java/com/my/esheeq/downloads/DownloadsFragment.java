/*
 * Shows the app's download list and decides, from stored account data and storage or media
 * permission, whether the list can be seen. onCreateView binds the views and builds an adapter
 * over DownloadHelper's shared list. Each onResume then picks one of three states: restricted,
 * permission request, or list/empty. Once the list is shown, a callback on DownloadHelper
 * refreshes it on the UI thread. Row actions come back through the adapter's listener methods,
 * which delete after confirmation, open the video or its folder through FileProviderHelper URIs,
 * or pause, resume and retry through DownloadHelper. The state methods use views found in
 * onCreateView, so they need it to have run first.
 */
package com.my.esheeq.downloads;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.my.esheeq.MainActivity;
import com.my.esheeq.R;
import com.my.esheeq.adapter.DownloadsAdapter;
import com.my.esheeq.model.DownloadModel;
import com.my.esheeq.utils.DownloadHelper;
import com.my.esheeq.utils.FileProviderHelper;
import com.my.esheeq.utils.ToastHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadsFragment extends Fragment implements DownloadsAdapter.OnDownloadActionListener {

	/**
	 * Request code for requestStoragePermissions; onRequestPermissionsResult ignores results that
	 * carry any other code.
	 */
	private static final int PERMISSIONS_REQUEST_CODE = 101;

	private RecyclerView rvDownloads;
	private LinearLayout permissionLayout;
	private View emptyLayout;
	private MaterialButton btnGrantPermission;
	private View btnOpenMainFolder, btnGoToLogin;
	private DownloadsAdapter adapter;

	private ImageView stateIcon;
	private TextView emptyTitle, emptyDesc;
	private String currentUsername = "Null";

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_downloads, container, false);

		rvDownloads = view.findViewById(R.id.rv_downloads);
		permissionLayout = view.findViewById(R.id.permission_layout);
		emptyLayout = view.findViewById(R.id.empty_layout);
		btnGrantPermission = view.findViewById(R.id.btn_grant_permission);
		btnOpenMainFolder = view.findViewById(R.id.btn_open_downloads_folder);
		btnGoToLogin = view.findViewById(R.id.btn_go_to_login_downloads);

		stateIcon = view.findViewById(R.id.state_icon);
		emptyTitle = view.findViewById(R.id.empty_title_tv);
		emptyDesc = view.findViewById(R.id.empty_desc_tv);

		rvDownloads.setLayoutManager(new LinearLayoutManager(getContext()));
		// The adapter gets DownloadHelper's list object itself, not a snapshot, so later changes
		// to that list appear after notifyDataSetChanged.
		adapter = new DownloadsAdapter(DownloadHelper.getInstance().getDownloadList(), this);
		rvDownloads.setAdapter(adapter);

		btnGrantPermission.setOnClickListener(v -> requestStoragePermissions());
		btnOpenMainFolder.setOnClickListener(v -> openMainDownloadsFolder());

		// The login button is null-checked here and in every later use, so layouts without it
		// still work.
		if (btnGoToLogin != null) {
			btnGoToLogin.setOnClickListener(v -> {
				if (getActivity() instanceof MainActivity) {
					((MainActivity) getActivity()).switchFragment(R.id.navProfile);
				}
			});
		}

		return view;
	}

	private void openMainDownloadsFolder() {
		try {
			File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			File esheeqDir = new File(downloadsDir, "esheeq");

			// Creates the folder if it is missing so the exists check in openFolderInFileManager
			// can pass on first use.
			if (!esheeqDir.exists()) esheeqDir.mkdirs();
			openFolderInFileManager(esheeqDir);
		} catch (Exception e) {
			ToastHelper.show(getContext(), "تعذر فتح المجلد حالياً.");
		}
	}

	private void openFolderInFileManager(File folder) {
		if (folder != null && folder.exists()) {
			try {
				// The folder is shared through a content URI from FileProviderHelper, with read
				// access granted below.
				Uri folderUri = FileProviderHelper.getUriForFile(requireContext(), folder);
				Intent intent = new Intent(Intent.ACTION_VIEW);

				// نوع MIME الخاص بالمجلدات
				intent.setDataAndType(folderUri, "vnd.android.document/directory");
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// The chooser lets the user pick a file manager; if resolving the URI or starting
				// it throws, the catch shows a toast.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				startActivity(Intent.createChooser(intent, "تصفح المجلد بواسطة"));
			} catch (Exception e) {
				ToastHelper.show(getContext(), "تعذر فتح المجلد.");
			}
		} else {
			ToastHelper.show(getContext(), "المجلد غير موجود.");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so a change in login data, or a permission granted outside the
		// app, shows up when the user returns.
		checkMembershipAndShowUI();
	}

	private void checkMembershipAndShowUI() {
		// A detached fragment has no preferences to read, so the visible state is left as it is.
		if (getActivity() == null) return;
		SharedPreferences prefs = getActivity().getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
		currentUsername = prefs.getString("username", "Null");
		int userRole = prefs.getInt("admin", 0);

		// Role value 3 replaces all other states with the empty layout, the shield icon and
		// restriction texts, and skips the permission check entirely.
		if (userRole == 3) {
			rvDownloads.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
			permissionLayout.setVisibility(View.GONE);
			if (stateIcon != null) stateIcon.setImageResource(R.drawable.baseline_shield_24);
			if (emptyTitle != null) emptyTitle.setText("الحساب محظور");
			if (emptyDesc != null) emptyDesc.setText("عذراً، لقد تم تقييد وصولك لميزات التحميل بسبب مخالفة القوانين.");
			if (btnGoToLogin != null) btnGoToLogin.setVisibility(View.GONE);
			return;
		}

		// Every other role hides the login button before the permission-based choice below.
		if (btnGoToLogin != null) btnGoToLogin.setVisibility(View.GONE);

		if (checkStoragePermissions()) {
			showDownloadsList();
		} else {
			showPermissionRequestView();
		}
	}

	private boolean checkStoragePermissions() {
		// On API 33 and above only video media access is checked; older versions check read access
		// to external storage.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED;
		} else {
			return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		}
	}

	private void requestStoragePermissions() {
		List<String> permissionsToRequest = new ArrayList<>();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			permissionsToRequest.add(Manifest.permission.READ_MEDIA_VIDEO);
		} else {
			permissionsToRequest.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			// Write access is added only up to API 29, so API 30 to 32 ask for read access alone.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
				permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
		}
		requestPermissions(permissionsToRequest.toArray(new String[0]), PERMISSIONS_REQUEST_CODE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == PERMISSIONS_REQUEST_CODE) {
			// Only the first result decides. On API 28 the array is [read, write], so a granted
			// read alone shows the list. An empty array, as when the request is cancelled, counts
			// as denied.
			boolean allGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

			if (allGranted) {
				showDownloadsList();
			} else {
				ToastHelper.show(getContext(), "يرجى السماح بالصلاحيات لعرض التحميلات.");
			}
		}
	}

	private void showDownloadsList() {
		permissionLayout.setVisibility(View.GONE);
		updateEmptyState();

		// The callback may run off the main thread, so it posts to the UI thread and skips the
		// update once the fragment has no activity.
		DownloadHelper.getInstance().setListener(() -> {
			if (getActivity() != null) {
				getActivity().runOnUiThread(() -> {
					updateEmptyState();
					adapter.notifyDataSetChanged();
				});
			}
		});
		adapter.notifyDataSetChanged();
	}

	/**
	 * Shows the list, or the empty state with its icon and texts.
	 */
	private void updateEmptyState() {
		// Reads the shared list at call time, so the state matches whatever DownloadHelper holds
		// right now.
		boolean isEmpty = DownloadHelper.getInstance().getDownloadList().isEmpty();
		if (isEmpty) {
			rvDownloads.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
			if (stateIcon != null) stateIcon.setImageResource(R.drawable.baseline_file_download_24);
			if (emptyTitle != null) emptyTitle.setText("لا توجد تحميلات بعد");
			if (emptyDesc != null) emptyDesc.setText("ابدأ بتحميل حلقاتك المفضلة لتظهر هنا وتشاهدها لاحقاً.");
		} else {
			rvDownloads.setVisibility(View.VISIBLE);
			emptyLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Hides both the list and the empty layout so only the permission prompt remains.
	 */
	private void showPermissionRequestView() {
		permissionLayout.setVisibility(View.VISIBLE);
		rvDownloads.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.GONE);
	}

	@Override
	public void onDeleteDownload(DownloadModel model, int position) {
		showConfirmDeleteDialog(model, position);
	}

	private void showConfirmDeleteDialog(DownloadModel model, int position) {
		Dialog dialog = new Dialog(requireContext());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_delete_confirm);
		if (dialog.getWindow() != null) {
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		TextView title = dialog.findViewById(R.id.deleteTitle);
		TextView message = dialog.findViewById(R.id.deleteMessage);
		Button btnDelete = dialog.findViewById(R.id.btnDelete);
		Button btnCancel = dialog.findViewById(R.id.btnCancel);

		title.setText("حذف التحميل");
		message.setText("هل أنت متأكد من حذف هذا الفيديو؟ سيتم حذفه من القائمة ومن ذاكرة الجهاز.");

		btnDelete.setOnClickListener(v -> {
			// The row position passed in is not used; the model alone identifies what
			// DownloadHelper deletes.
			DownloadHelper.getInstance().deleteDownload(requireContext(), model);
			// Recomputes visibility so that deleting the last item switches to the empty layout at
			// once.
			updateEmptyState();
			dialog.dismiss();
			ToastHelper.show(getContext(), "تم الحذف بنجاح.");
		});
		btnCancel.setOnClickListener(v -> dialog.dismiss());
		dialog.show();
	}

	@Override
	public void onOpenDownload(DownloadModel model) {
		// A null or empty path returns silently, without a toast.
		if (model.getFilePath() == null || model.getFilePath().isEmpty()) return;
		File file = new File(model.getFilePath());
		if (file.exists()) {
			try {
				Uri videoUri = FileProviderHelper.getUriForFile(requireContext(), file);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The wildcard video type lets any video player answer; the read grant lets it
				// open the provider URI.
				intent.setDataAndType(videoUri, "video/*");
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(intent);
			} catch (Exception e) {
				ToastHelper.show(getContext(), "خطأ في فتح الفيديو.");
			}
		} else {
			ToastHelper.show(getContext(), "الملف غير موجود.");
		}
	}

	@Override
	public void onOpenFolder(DownloadModel model) {
		if (model.getFilePath() != null && !model.getFilePath().isEmpty()) {
			File file = new File(model.getFilePath());
			// Opens the parent folder of the file. A path with no parent gives null, which
			// openFolderInFileManager reports as a missing folder.
			openFolderInFileManager(file.getParentFile());
		}
	}

	@Override
	public void onPauseResumeDownload(DownloadModel model) {
		// الحالتان 1 و 0 توقف التحميل، والحالة 4 تستأنفه
		if (model.getStatus() == 1 || model.getStatus() == 0) {
			// Any other status falls through both branches, so the tap does nothing.
			DownloadHelper.getInstance().pauseDownload(requireContext(), model);
		}
		else if (model.getStatus() == 4) {
			DownloadHelper.getInstance().resumeDownload(requireContext(), model);
		}
	}

	@Override
	public void onRetryDownload(DownloadModel model) {
		// Retry uses the same resume call as the pause button, whatever the model's current
		// status.
		DownloadHelper.getInstance().resumeDownload(requireContext(), model);
	}
}
