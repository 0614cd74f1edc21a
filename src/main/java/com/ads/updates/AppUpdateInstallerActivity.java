/*
 * Shows a dialog-styled screen that checks an update package and then hands it to the system
 * installer. onCreate reads the APK path, target version, size and SHA-256 from the intent extras,
 * builds the layout in code and queues UpdateTask on a shared background executor. launchInstaller
 * runs only once verified is true; on Android O and later without install permission, it turns the
 * button into a permission request, and onResume continues after the user returns. The installer
 * opens with request code 4817, and onActivityResult judges success by whether the installed
 * version has reached targetVersion. Two flags are kept in the saved state so that a recreated
 * activity knows which step was pending.
 */
package com.ads.updates;

import androidx.core.content.FileProvider;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import util.UpdateUtils;

import app.update.HeightLimitedScrollView;
import app.update.UpdateActionListener;
import app.update.UpdateDialog;
import app.update.UpdateTask;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AppUpdateInstallerActivity extends Activity {
    /**
     * Static and single-threaded, so tasks from every instance of this activity run one at a time
     * in submission order, and the executor outlives any one activity.
     */
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    public File apkFile;
    public long apkSize;
    public Button backButton;
    public Button actionButton;
    public boolean installerOpened;
    public boolean permissionRequested;
    public String sha256;
    public TextView statusText;
    public TextView titleText;
    public long targetVersion;
    /**
     * Gates launchInstaller; it is not saved in the bundle.
     */
    public boolean verified;
    public boolean verifying;

    /**
     * Multiplies by display density and truncates toward zero, for example dp(26) at density 2.75
     * gives 71.5, stored as 71.
     */
    public final int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    public final void launchInstaller() {
        if (!verified) {
            return;
        }
        // canRequestPackageInstalls exists only from API 26, so below that this check is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
            statusText.setText("更新包已校验。请允许本应用安装更新，返回后继续安装。系统仍会要求你确认安装。");
            actionButton.setText("允许安装更新");
            actionButton.setOnClickListener(new UpdateActionListener(this, 3));
            return;
        }
        try {
            // Cleared first so that onResume does not start the installer a second time.
            permissionRequested = false;
            // The authority must match a FileProvider declared for this package, and apkFile must
            // lie under its configured paths; otherwise getUriForFile throws, and the catch below
            // handles it.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".app_updates", apkFile);
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Putting the URI in the ClipData as well lets the read grant cover it there too.
            intent.setClipData(ClipData.newRawUri("应用更新", uri));
            // Set before launching, so the state saved while the installer is on top records that
            // it is open.
            installerOpened = true;
            // 4817 is the request code for the system installer
            startActivityForResult(intent, 4817);
            statusText.setText("请在系统页面确认覆盖安装。应用数据会保留。");
            // The button stays disabled until onActivityResult sets it again.
            actionButton.setEnabled(false);
        } catch (Exception ignored) {
            installerOpened = false;
            statusText.setText("无法启动系统安装，请重试。");
            showContinueButton();
        }
    }

    public final void showContinueButton() {
        actionButton.setText("继续安装");
        actionButton.setEnabled(true);
        actionButton.setOnClickListener(new UpdateActionListener(this, 6));
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 4817) {
            return;
        }
        installerOpened = false;
        try {
            // Success is judged by version, not by resultCode, for example with target 120,
            // installed 120 means done and installed 119 means continue. If the version lookup
            // throws, this is treated as not installed.
            if (UpdateUtils.installedVersion(this) >= targetVersion) {
                titleText.setText("更新已安装");
                backButton.setVisibility(View.GONE);
                statusText.setText("更新已安装。");
                actionButton.setText("完成");
                actionButton.setEnabled(true);
                actionButton.setOnClickListener(new UpdateActionListener(this, 2));
            } else {
                statusText.setText("尚未完成覆盖安装，可继续安装或返回应用。");
                showContinueButton();
            }
        } catch (Exception ignored) {
            showContinueButton();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra("path");
        // A missing path becomes an empty File rather than null.
        apkFile = new File(path == null ? "" : path);
        // A missing version defaults to 0, so any installed version of 0 or more counts as
        // installed in onActivityResult.
        targetVersion = getIntent().getLongExtra("version", 0L);
        apkSize = getIntent().getLongExtra("size", 0L);
        sha256 = getIntent().getStringExtra("sha256");
        // Both flags come back from the saved state only when it exists, and are false on a fresh
        // start.
        permissionRequested = savedInstanceState != null && savedInstanceState.getBoolean("permission_requested");
        installerOpened = savedInstanceState != null && savedInstanceState.getBoolean("installer_opened");

        ScrollView scrollView = new HeightLimitedScrollView(this, 0.88f, Integer.MAX_VALUE);
        scrollView.setFillViewport(false);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(26), dp(24), dp(22));
        root.setBackground(UpdateDialog.createRoundedBackground(Color.parseColor(UpdateDialog.isDarkMode(this) ? "#20242B" : "#FFFFFF"), dp(28)));

        root.addView(UpdateDialog.createTextView(this, "应用更新", 13, UpdateDialog.accentColor(this)));
        titleText = UpdateDialog.createTextView(this, "准备安装更新", 24, UpdateDialog.textPrimaryColor(this));
        titleText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        UpdateDialog.addWithTopMargin(root, titleText, 12);
        // Divides bytes by 1,048,576 and shows one decimal, for example 15,728,640 bytes shows as
        // 15.0 MB; Locale.CHINA keeps the decimal point a period.
        UpdateDialog.addWithTopMargin(root, UpdateDialog.createTextView(this, "安装包 " + String.format(Locale.CHINA, "%.1f MB", apkSize / 1_048_576.0), 14, UpdateDialog.textSecondaryColor(this)), 8);

        statusText = UpdateDialog.createTextView(this, "", 16, UpdateDialog.textPrimaryColor(this));
        statusText.setLineSpacing(dp(6), 1f);
        UpdateDialog.addWithTopMargin(root, statusText, 24);

        // Stays disabled, with the checking label, until verification updates the screen.
        actionButton = UpdateDialog.createButton(this, "正在校验…", true);
        actionButton.setEnabled(false);
        actionButton.setOnClickListener(new UpdateActionListener(this, 4));
        UpdateDialog.addWithTopMargin(root, actionButton, 28);

        backButton = UpdateDialog.createButton(this, "返回应用", false);
        backButton.setOnClickListener(new UpdateActionListener(this, 5));
        UpdateDialog.addWithTopMargin(root, backButton, 8);
        scrollView.addView(root, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        setContentView(scrollView);
        // A transparent background, no decor padding and a 50% dim behind make the window float
        // like a dialog over the previous screen.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.dimAmount = 0.5f;
        getWindow().setAttributes(params);

        if (verifying) {
            return;
        }
        // verifying is not saved in the bundle, so a recreated activity queues verification again.
        verifying = true;
        statusText.setText("正在核对安装包与当前应用…");
        actionButton.setEnabled(false);

        // Package verification runs in the background
        EXECUTOR.execute(new UpdateTask(this, 0));
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Continues only when the package is verified and a permission request is pending, for
        // example on returning from the screen opened to allow installs.
        if (verified && permissionRequested) {
            permissionRequested = false;
            // Below O there is no per-app install permission, so the installer is launched
            // directly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageManager().canRequestPackageInstalls()) {
                launchInstaller();
            } else {
                statusText.setText("尚未允许安装更新，可重试或返回应用。");
                actionButton.setEnabled(true);
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Saving both flags lets a recreated activity resume the pending permission or installer
        // step.
        outState.putBoolean("permission_requested", permissionRequested);
        outState.putBoolean("installer_opened", installerOpened);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Width is the smaller of 420dp and the screen width minus 40dp, for example at density 2
        // a 1080px screen gives min(840, 1000) = 840, and a 720px screen gives 640. It is applied
        // in onStart, so it is set again each time the activity becomes visible.
        int width = Math.min(dp(420), getResources().getDisplayMetrics().widthPixels - dp(40));
        getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.CENTER);
    }
}
