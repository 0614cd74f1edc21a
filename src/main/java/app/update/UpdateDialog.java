/*
 * Builds a custom update dialog entirely in code: the constructor creates one vertical view tree
 * with header, title, optional subtitle, a height-capped changelog, a hidden progress panel and a
 * button area, and onCreate wraps it in an outer height-capped scroll view. Callers fill it
 * through setTitle, setSubtitle, setMessage and setButton; showProgress swaps the changelog for
 * the progress panel, after which setMessage writes to the progress text. Static helpers derive
 * colors from the night-mode flag and convert dp with the screen density, and onStart sizes the
 * window.
 */
package app.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 更新对话框：标题、更新内容、进度面板与按钮共用同一容器。
 * 圆角 28dp、填充式按钮，内容区限高并可滚动。
 */
public final class UpdateDialog extends Dialog {

    public final Activity activity;

    public final LinearLayout root;
    public final HeightLimitedScrollView scrollView;
    public final TextView titleView;
    public final TextView subtitleView;
    public final TextView changelogLabel;
    public final TextView changelogText;
    public final LinearLayout progressPanel;
    public final TextView progressTitle;
    public final TextView percentView;
    public final TextView progressMessage;
    public final LinearLayout buttonContainer;
    public final ProgressBarView progressBar;

    public Button primaryButton;
    public Button secondaryButton;
    /**
     * True once showProgress has run; decides whether setMessage targets the progress text or the
     * changelog.
     */
    public boolean showingProgress;
    /**
     * Shown as the percent label when showProgress is called in determinate mode; nothing in this
     * class changes it, so callers set it first.
     */
    public int progressPercent;

    public UpdateDialog(Activity activity) {
        // FEATURE_NO_TITLE must be requested before setContentView, which onCreate calls later.
        super(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
        this.activity = activity;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // 24dp on three sides and 20dp at the bottom; the 28dp rounded background gives the card
        // its shape because onCreate makes the window itself transparent.
        root.setPadding(dp(activity, 24), dp(activity, 24), dp(activity, 24), dp(activity, 20));
        boolean dark = isDarkMode(activity);
        root.setBackground(createRoundedBackground(Color.parseColor(dark ? "#20242B" : "#FFFFFF"), dp(activity, 28)));

        LinearLayout topRow = new LinearLayout(activity);
        topRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView badge = createTextView(activity, "↑", 25, accentColor(activity));
        badge.setGravity(Gravity.CENTER);
        // Switching the badge to DIP units keeps the arrow fixed to its 44dp box regardless of the
        // user's font scale.
        badge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
        // The arrow is decorative, so accessibility services skip it.
        badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        badge.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        badge.setBackground(createRoundedBackground(surfaceColor(activity), dp(activity, 14)));
        topRow.addView(badge, new LinearLayout.LayoutParams(dp(activity, 44), dp(activity, 44)));

        TextView source = createTextView(activity, "应用更新", 13, textSecondaryColor(activity));
        source.setLetterSpacing(0.06f);
        LinearLayout.LayoutParams sourceParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        sourceParams.setMarginStart(dp(activity, 12));
        topRow.addView(source, sourceParams);
        root.addView(topRow);

        titleView = createTextView(activity, "发现新版本", 24, textPrimaryColor(activity));
        titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        addWithTopMargin(root, titleView, 18);

        subtitleView = createTextView(activity, "", 14, textSecondaryColor(activity));
        subtitleView.setLineSpacing(dp(activity, 3), 1.0f);
        addWithTopMargin(root, subtitleView, 8);
        // Hidden until setSubtitle receives non-empty text.
        subtitleView.setVisibility(View.GONE);

        changelogLabel = createTextView(activity, "更新内容", 12, textSecondaryColor(activity));
        addWithTopMargin(root, changelogLabel, 22);

        // The changelog region grows with its text up to 27% of the screen height or 220dp,
        // whichever is smaller, and scrolls beyond that.
        scrollView = new HeightLimitedScrollView(activity, 0.27f, 220);
        scrollView.setFillViewport(false);
        scrollView.setClipToPadding(false);
        changelogText = createTextView(activity, "", 15, textPrimaryColor(activity));
        changelogText.setLineSpacing(dp(activity, 6), 1.0f);
        // Selectable text lets the user copy the release notes.
        changelogText.setTextIsSelectable(true);
        scrollView.addView(changelogText, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        addWithTopMargin(root, scrollView, 8);

        progressPanel = new LinearLayout(activity);
        progressPanel.setOrientation(LinearLayout.VERTICAL);
        progressPanel.setPadding(dp(activity, 16), dp(activity, 16), dp(activity, 16), dp(activity, 16));
        progressPanel.setBackground(createRoundedBackground(surfaceColor(activity), dp(activity, 16)));
        LinearLayout progressTop = new LinearLayout(activity);
        progressTop.setGravity(Gravity.CENTER_VERTICAL);
        progressTitle = createTextView(activity, "", 15, textPrimaryColor(activity));
        progressTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // Zero width with weight 1 gives the title all space left after the percent label.
        progressTop.addView(progressTitle, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        percentView = createTextView(activity, "", 20, accentColor(activity));
        percentView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        LinearLayout.LayoutParams percentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        percentParams.setMarginStart(dp(activity, 8));
        progressTop.addView(percentView, percentParams);
        progressPanel.addView(progressTop);
        progressBar = new ProgressBarView(activity);
        // The bar is 6dp tall; ProgressBarView rounds it with a radius of half its height.
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 6));
        barParams.topMargin = dp(activity, 14);
        progressPanel.addView(progressBar, barParams);
        progressMessage = createTextView(activity, "", 13, textSecondaryColor(activity));
        progressMessage.setLineSpacing(dp(activity, 3), 1.0f);
        addWithTopMargin(progressPanel, progressMessage, 10);
        addWithTopMargin(root, progressPanel, 22);
        progressPanel.setVisibility(View.GONE);

        buttonContainer = new LinearLayout(activity);
        buttonContainer.setOrientation(LinearLayout.VERTICAL);
        addWithTopMargin(root, buttonContainer, 24);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // The header title is a custom view because FEATURE_NO_TITLE removes the window's own
        // title, so the text is copied across.
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setMessage(String message) {
        // Once showProgress has switched modes, messages describe progress and leave the changelog
        // text as it was.
        if (showingProgress) {
            progressMessage.setText(message);
        } else {
            changelogText.setText(message);
        }
    }

    public void setSubtitle(String text) {
        subtitleView.setText(text);
        // Empty text collapses the view with GONE so it takes no space; a null argument throws
        // NullPointerException at length().
        subtitleView.setVisibility(text.length() == 0 ? View.GONE : View.VISIBLE);
    }

    public void showProgress(String title, boolean indeterminate) {
        showingProgress = true;
        scrollView.setVisibility(View.GONE);
        changelogLabel.setVisibility(View.GONE);
        progressPanel.setVisibility(View.VISIBLE);
        progressTitle.setText(title);
        // The mode must be set before restartAnimation, which reads it to decide whether to
        // animate; invalidate redraws a determinate bar right away.
        progressBar.indeterminate = indeterminate;
        progressBar.restartAnimation();
        progressBar.invalidate();
        // Determinate mode shows progressPercent, so 0 becomes "0%"; indeterminate mode hides the
        // label.
        percentView.setVisibility(indeterminate ? View.GONE : View.VISIBLE);
        if (!indeterminate) {
            percentView.setText(progressPercent + "%");
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The outer scroll view caps the whole card at 88% of the screen height with no dp
        // ceiling, so tall content on short screens scrolls instead of being cut off.
        HeightLimitedScrollView dialogRoot = new HeightLimitedScrollView(activity, 0.88f, Integer.MAX_VALUE);
        dialogRoot.setFillViewport(false);
        dialogRoot.setVerticalScrollBarEnabled(false);
        dialogRoot.setBackgroundColor(Color.TRANSPARENT);
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        dialogRoot.addView(root, rootParams);
        setContentView(dialogRoot);
        Window window = getWindow();
        if (window != null) {
            // A transparent window background lets the rounded root corners show; dimming behind
            // is added explicitly at 50%.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.dimAmount = 0.5f;
            window.setAttributes(attrs);
            // Removing decor padding keeps the card's edges at the window bounds set in onStart.
            window.getDecorView().setPadding(0, 0, 0, 0);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        Window window = getWindow();
        if (window != null) {
            int margin = dp(activity, 40);
            int cap = dp(activity, 420);
            int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            // Width is the screen minus 40dp, capped at 420dp. Example at density 3 on a 1080px
            // screen: min(1260, 960) = 960px; on wide screens the 420dp cap wins.
            window.setLayout(Math.min(cap, screenWidth - margin), WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }
    }

    public static Button createButton(Activity activity, String text, boolean isPositive) {
        Button button = new Button(activity);
        button.setText(text);
        button.setTextSize(15.0f);
        button.setAllCaps(false);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // TextView.setMinHeight and View.setMinimumHeight are separate minimums, so both are set
        // to keep the button at least 52dp tall.
        button.setMinHeight(dp(activity, 52));
        button.setMinimumHeight(dp(activity, 52));
        button.setPadding(dp(activity, 16), dp(activity, 12), dp(activity, 16), dp(activity, 12));
        int fillColor = isPositive ? accentColor(activity) : surfaceColor(activity);
        int textColor = isPositive ? (isDarkMode(activity) ? 0xff102332 : Color.WHITE) : textPrimaryColor(activity);
        // The first matching state set wins, so the disabled entry must precede the empty default
        // set; the drawable below follows the same order.
        button.setTextColor(new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]},
                new int[]{textSecondaryColor(activity), textColor}
        ));
        StateListDrawable background = new StateListDrawable();
        // Disabled buttons use the neutral surface fill whatever their role.
        background.addState(new int[]{-android.R.attr.state_enabled}, createRoundedBackground(surfaceColor(activity), dp(activity, 14)));
        background.addState(new int[0], createRoundedBackground(fillColor, dp(activity, 14)));
        // The white rounded mask only shapes the ripple, confining the press effect to the 14dp
        // corners.
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x22000000),
                background,
                createRoundedBackground(Color.WHITE, dp(activity, 14))
        ));
        // Clearing the state list animator removes the default press elevation change of platform
        // buttons.
        button.setStateListAnimator(null);
        return button;
    }

    public static int accentColor(Activity activity) {
        // The palette depends on a substring check of the package name and on night mode, giving
        // four accent colors.
        boolean isRocketApp = activity.getPackageName().contains("rocket");
        boolean dark = isDarkMode(activity);
        return Color.parseColor(isRocketApp ? (dark ? "#91B5FF" : "#245FD5") : (dark ? "#6DDBC2" : "#087F6B"));
    }

    public static int textPrimaryColor(Activity activity) {
        return Color.parseColor(isDarkMode(activity) ? "#F2F4F7" : "#19202B");
    }

    public static int textSecondaryColor(Activity activity) {
        return Color.parseColor(isDarkMode(activity) ? "#B6C0CC" : "#616E7C");
    }

    public static int surfaceColor(Activity activity) {
        return Color.parseColor(isDarkMode(activity) ? "#2D3540" : "#F1F5F8");
    }

    public static boolean isDarkMode(Activity activity) {
        // Only the NIGHT_YES bits count; undefined or NIGHT_NO modes give the light palette.
        return (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public static int dp(Activity activity, int dp) {
        // Rounds to the nearest pixel: density 2.75 and 14dp give 38.5, rounded to 39.
        return Math.round(activity.getResources().getDisplayMetrics().density * dp);
    }

    public static void addWithTopMargin(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Same rounding as dp, using the parent's resources; the child is always full width and
        // wraps its height.
        params.topMargin = Math.round(topDp * parent.getResources().getDisplayMetrics().density);
        parent.addView(child, params);
    }

    public static GradientDrawable createRoundedBackground(int color, int radius) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(radius);
        return background;
    }

    public static TextView createTextView(Activity activity, String text, int sp, int color) {
        TextView view = new TextView(activity);
        view.setText(text);
        // The size is in sp, so it follows the user's font scale unless a caller changes the unit
        // later.
        view.setTextSize(sp);
        view.setTextColor(color);
        // Dropping font padding makes margins set in dp match the visible spacing between texts.
        view.setIncludeFontPadding(false);
        return view;
    }

    public void setButton(final int which, String text, final DialogInterface.OnClickListener listener) {
        // Only BUTTON_POSITIVE becomes the filled primary button; negative, neutral or any other
        // code fills the single secondary slot.
        boolean isPositive = which == DialogInterface.BUTTON_POSITIVE;
        Button button = createButton(activity, text, isPositive);
        // DialogButtonListener calls the listener first, then dismisses this dialog.
        button.setOnClickListener(new DialogButtonListener(this, listener, which));

        if (which == DialogInterface.BUTTON_POSITIVE) {
            primaryButton = button;
        } else {
            secondaryButton = button;
        }
        // The container is rebuilt from both slots on every call, so the primary button sits on
        // top regardless of call order, and a repeated code replaces the earlier button.
        buttonContainer.removeAllViews();
        if (primaryButton != null) {
            buttonContainer.addView(primaryButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        if (secondaryButton != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if (primaryButton != null) {
                // The 8dp gap appears only when a primary button is above.
                params.topMargin = dp(activity, 8);
            }
            buttonContainer.addView(secondaryButton, params);
        }
    }

}
