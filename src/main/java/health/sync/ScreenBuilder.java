/*
 * Builds a simple screen in code: a scrolling container holding one vertical column to which
 * titles, text and buttons are appended in call order. The constructor creates both containers
 * once. getRoot returns the outer scroll view, and clear empties only the column, so the same root
 * can be refilled. Sizes are given in dp and turned into pixels by dp.
 */
package health.sync;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class ScreenBuilder {
    private final Activity activity;
    private final LinearLayout content;
    private final View root;

    public ScreenBuilder(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        this.activity = activity;
        LinearLayout linearLayout = new LinearLayout(activity);
        // Each added view goes below the previous one.
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        this.content = linearLayout;
        ScrollView scrollView = new ScrollView(activity);
        scrollView.setBackgroundColor(Color.parseColor("#07172E"));
        // Lets the scroll view pad itself for the system bars so the content is not drawn beneath
        // them.
        scrollView.setFitsSystemWindows(true);
        int padding = dp(24);
        linearLayout.setPadding(padding, dp(40), padding, padding);
        scrollView.addView(linearLayout);
        this.root = scrollView;
    }

    /**
     * The clicked view is not used; the listener only runs the supplied action.
     */
    private static final void runClickAction(Function0 action, View view) {
        action.invoke();
    }

    /**
     * Bit 2 of mask marks primary as omitted, so a button defaults to the primary style.
     */
    public static /* synthetic */ void addButton$default(ScreenBuilder screenBuilder, String text, boolean primary, Function0 action, int mask, Object unused) {
        if ((mask & 2) != 0) {
            primary = true;
        }
        screenBuilder.addButton(text, primary, action);
    }

    /**
     * Bit 2 of mask marks muted as omitted, so text defaults to the normal colour.
     */
    public static /* synthetic */ void addText$default(ScreenBuilder screenBuilder, String text, boolean muted, int mask, Object unused) {
        if ((mask & 2) != 0) {
            muted = false;
        }
        screenBuilder.addText(text, muted);
    }

    /**
     * Multiplies by the display density and truncates toward zero, so with density 2.75 dp(24)
     * gives 66 pixels and dp(1) gives 2.
     */
    private final int dp(int value) {
        return (int) (value * this.activity.getResources().getDisplayMetrics().density);
    }

    public final void addButton(String text, boolean primary, final Function0 action) {
        Intrinsics.checkNotNullParameter(text, "text");
        Intrinsics.checkNotNullParameter(action, "action");
        Button button = new Button(this.activity);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(16.0f);
        // Centres the label both ways.
        button.setGravity(Gravity.CENTER);
        // A primary button's label uses the screen background colour and its fill uses the colour
        // a secondary button gives its label.
        button.setTextColor(Color.parseColor(primary ? "#07172E" : "#C8FF31"));
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(dp(14));
        gradientDrawable.setColor(Color.parseColor(primary ? "#C8FF31" : "#12284A"));
        button.setBackground(gradientDrawable);
        button.setOnClickListener(view -> runClickAction(action, view));
        // The width fills the parent; the height is fixed at 52dp.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52));
        // The top margin spaces each button away from whatever was added above it.
        layoutParams.topMargin = dp(12);
        button.setLayoutParams(layoutParams);
        this.content.addView(button);
    }

    public final void addText(String text, boolean muted) {
        Intrinsics.checkNotNullParameter(text, "text");
        TextView textView = new TextView(this.activity);
        textView.setText(text);
        textView.setTextSize(16.0f);
        textView.setLineSpacing(0.0f, 1.2f);
        textView.setTextColor(Color.parseColor(muted ? "#9FB0C8" : "#E8EEF6"));
        // Bottom padding rather than a margin gives the gap below each text block; titles use 16dp
        // instead.
        textView.setPadding(0, 0, 0, dp(12));
        this.content.addView(textView);
    }

    public final void addTitle(String text) {
        Intrinsics.checkNotNullParameter(text, "text");
        TextView textView = new TextView(this.activity);
        textView.setText(text);
        textView.setTextSize(26.0f);
        textView.setTextColor(Color.parseColor("#C8FF31"));
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setPadding(0, 0, 0, dp(16));
        this.content.addView(textView);
    }

    public final void clear() {
        this.content.removeAllViews();
    }

    public final View getRoot() {
        return this.root;
    }
}
