/*
 * Builds styled Android views in code (text, buttons, inputs, cards, rows, status pills and whole
 * pages) and keeps page content clear of the system bars and the soft keyboard. Every button made
 * here records its style in a weak map and gets a touch listener. On touch release that button
 * becomes the one highlighted button of its activity, and the button highlighted before it is
 * repainted from its recorded style. A page root pads itself from window insets, and focused
 * fields ask their nearest ScrollView, more than once, to scroll them into view while the keyboard
 * and layout settle. Sizes given to helpers here are in dp and go through dp().
 */
package com.ralrovo.controller;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.WeakHashMap;

public final class Ui {
    /**
     * Fill of the highlighted button; markSelected pairs it with a darker border.
     */
    private static final int SELECTED_BLUE = Color.rgb(25, 103, 210);
    /**
     * Keys are weak, so these maps do not keep buttons or activities alive. The activity map's
     * value is itself a WeakReference, because a strong button would reach its activity through
     * its context and stop that key from ever being dropped.
     */
    private static final WeakHashMap<Button, Integer> BUTTON_STYLES = new WeakHashMap<>();
    private static final WeakHashMap<Activity, WeakReference<Button>> ACTIVE_BUTTONS = new WeakHashMap<>();
    /**
     * Style codes stored per button; restoreButtonStyle treats a missing entry like STYLE_PRIMARY.
     */
    private static final int STYLE_PRIMARY = 1;
    private static final int STYLE_SECONDARY = 2;
    private static final int STYLE_DANGER = 3;

    private Ui() {
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel: at density 2.75, 8 dp gives 22 px.
     */
    public static int dp(Context c, int value) {
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }

    /**
     * The single-argument setTextSize reads the size as sp.
     */
    public static TextView text(Context c, String value, int sp, boolean bold) {
        TextView t = new TextView(c);
        t.setText(value);
        t.setTextSize(sp);
        t.setTextColor(Color.rgb(23, 33, 27));
        t.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setPadding(dp(c, 2), dp(c, 2), dp(c, 2), dp(c, 2));
        return t;
    }

    /**
     * The minimum sizes are zeroed so the button sizes to its text plus padding instead of
     * platform minimums.
     */
    public static Button button(Context c, String value) {
        Button b = new Button(c);
        b.setText(value);
        b.setTextSize(11);
        b.setAllCaps(false);
        b.setGravity(Gravity.CENTER);
        b.setMaxLines(2);
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setPadding(dp(c, 7), dp(c, 5), dp(c, 7), dp(c, 5));
        b.setTextColor(Color.WHITE);
        b.setBackground(round(Color.rgb(11, 107, 58), dp(c, 8)));
        // Without a state list animator, the button gets no press elevation or shadow animation
        // over the flat background.
        b.setStateListAnimator(null);
        registerSelectableButton(c, b, STYLE_PRIMARY);
        return b;
    }

    /**
     * Starts from a primary button so it keeps the selection touch listener, then overrides the
     * colours.
     */
    public static Button secondaryButton(Context c, String value) {
        Button b = button(c, value);
        b.setTextColor(Color.rgb(5, 91, 47));
        b.setBackground(round(Color.rgb(218, 240, 227), dp(c, 8), Color.rgb(190, 222, 203), dp(c, 1)));
        // Replaces the primary entry so restoreButtonStyle repaints this button with secondary
        // colours.
        BUTTON_STYLES.put(b, STYLE_SECONDARY);
        return b;
    }

    public static Button dangerButton(Context c, String value) {
        Button b = button(c, value);
        b.setTextColor(Color.rgb(160, 25, 25));
        b.setBackground(round(Color.rgb(255, 235, 235), dp(c, 8), Color.rgb(236, 185, 185), dp(c, 1)));
        // Replaces the primary entry so the danger colours come back after deselection.
        BUTTON_STYLES.put(b, STYLE_DANGER);
        return b;
    }

    private static void registerSelectableButton(Context c, Button b, int style) {
        BUTTON_STYLES.put(b, style);
        // Returns false so the event still reaches the button's normal handling and click
        // listeners still fire; only an enabled button is highlighted.
        b.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP && v.isEnabled()) markSelected(b);
            return false;
        });
    }

    /**
     * Keeps at most one tracked highlight per activity. Selecting the same button again leaves it
     * highlighted. If no activity is found, the button is painted but not tracked, so no later
     * selection will restore it.
     */
    public static void markSelected(Button selected) {
        if (selected == null) return;
        Activity activity = findActivity(selected.getContext());
        if (activity != null) {
            WeakReference<Button> previousRef = ACTIVE_BUTTONS.get(activity);
            Button previous = previousRef == null ? null : previousRef.get();
            // The old highlight is repainted only while it is still referenced and differs from
            // the new one.
            if (previous != null && previous != selected) restoreButtonStyle(previous);
            ACTIVE_BUTTONS.put(activity, new WeakReference<>(selected));
        }
        selected.setTextColor(Color.WHITE);
        selected.setBackground(round(SELECTED_BLUE, dp(selected.getContext(), 8), Color.rgb(15, 79, 170), dp(selected.getContext(), 1)));
    }

    /**
     * These colours must match the ones set in button, secondaryButton and dangerButton, or a
     * deselected button will look different from a fresh one.
     */
    private static void restoreButtonStyle(Button b) {
        Integer style = BUTTON_STYLES.get(b);
        if (style == null) style = STYLE_PRIMARY;
        if (style == STYLE_SECONDARY) {
            b.setTextColor(Color.rgb(5, 91, 47));
            b.setBackground(round(Color.rgb(218, 240, 227), dp(b.getContext(), 8), Color.rgb(190, 222, 203), dp(b.getContext(), 1)));
        } else if (style == STYLE_DANGER) {
            b.setTextColor(Color.rgb(160, 25, 25));
            b.setBackground(round(Color.rgb(255, 235, 235), dp(b.getContext(), 8), Color.rgb(236, 185, 185), dp(b.getContext(), 1)));
        } else {
            b.setTextColor(Color.WHITE);
            b.setBackground(round(Color.rgb(11, 107, 58), dp(b.getContext(), 8)));
        }
    }

    /**
     * Unwraps the ContextWrapper chain until an Activity turns up. A context with no Activity
     * anywhere in its chain gives null.
     */
    private static Activity findActivity(Context c) {
        Context current = c;
        while (current instanceof ContextWrapper) {
            if (current instanceof Activity) return (Activity) current;
            current = ((ContextWrapper) current).getBaseContext();
        }
        return current instanceof Activity ? (Activity) current : null;
    }

    public static EditText edit(Context c, String hint) {
        EditText e = new EditText(c);
        e.setHint(hint);
        e.setTextSize(14);
        e.setSingleLine(true);
        e.setPadding(dp(c, 10), dp(c, 7), dp(c, 10), dp(c, 7));
        e.setBackground(round(Color.WHITE, dp(c, 8), Color.rgb(205, 216, 209), dp(c, 1)));
        // Only gaining focus starts the scroll retries; losing focus does nothing.
        e.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) return;
            // Retry while the keyboard animates in and the layout settles.
            view.postDelayed(() -> revealFocusedField(view), 90);
            view.postDelayed(() -> revealFocusedField(view), 280);
            view.postDelayed(() -> revealFocusedField(view), 520);
        });
        return e;
    }

    public static LinearLayout card(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setPadding(dp(c, 9), dp(c, 7), dp(c, 9), dp(c, 7));
        l.setBackground(round(Color.WHITE, dp(c, 10), Color.rgb(224, 230, 226), dp(c, 1)));
        return l;
    }

    public static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    /**
     * Zero width with a weight makes this view take its share of the leftover width in a
     * horizontal LinearLayout.
     */
    public static View space(Context c, int weight) {
        View v = new Space(c);
        v.setLayoutParams(new LinearLayout.LayoutParams(0, 1, weight));
        return v;
    }

    /**
     * A fixed 40×38 dp back button that calls the activity's onBackPressed, followed by a title
     * with weight 1 that fills the rest of the row.
     */
    public static LinearLayout topBar(Activity a, String title) {
        LinearLayout bar = row(a);
        bar.setPadding(dp(a, 7), dp(a, 3), dp(a, 7), dp(a, 3));
        Button back = secondaryButton(a, "‹");
        back.setTextSize(21);
        back.setOnClickListener(v -> a.onBackPressed());
        bar.addView(back, new LinearLayout.LayoutParams(dp(a, 40), dp(a, 38)));
        TextView t = text(a, title, 17, true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(a, 38), 1);
        lp.setMargins(dp(a, 7), 0, 0, 0);
        bar.addView(t, lp);
        return bar;
    }

    public static TextView status(Context c, String value) {
        TextView tv = text(c, remoteStatusLabel(value), 10, true);
        tv.setTextColor(Color.WHITE);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(dp(c, 7), dp(c, 3), dp(c, 7), dp(c, 3));
        // The large corner radius makes the fill a pill shape.
        tv.setBackground(round(statusColor(value), dp(c, 50)));
        return tv;
    }

    public static int statusColor(String value) {
        // Matching ignores case. Null becomes an empty string, which like any unlisted value falls
        // to the default colour.
        String status = value == null ? "" : value.toUpperCase(Locale.ROOT);
        switch (status) {
            case "SUCCESS":
                return Color.rgb(22, 132, 71);
            case "PROCESSING":
                return Color.rgb(21, 101, 192);
            case "RETRY_WAIT":
                return Color.rgb(214, 139, 0);
            case "FAILED":
                return Color.rgb(198, 40, 40);
            case "BLOCKED":
                return Color.rgb(120, 20, 20);
            case "SUBMITTED":
                return Color.rgb(0, 121, 107);
            case "NO_OFFER":
                return Color.rgb(93, 64, 55);
            case "UNMATCHED":
                return Color.rgb(239, 108, 0);
            case "ALREADY_RECOMMENDED":
                return Color.rgb(0, 131, 143);
            case "ERROR":
                return Color.rgb(183, 28, 28);
            case "QUEUED":
                return Color.rgb(106, 27, 154);
            case "UNCONFIRMED":
                return Color.rgb(96, 80, 50);
            case "INVALID":
                return Color.rgb(173, 20, 87);
            default:
                return Color.rgb(84, 110, 122);
        }
    }

    /**
     * Turns a status code into a label. For example, "no_offer" is upper-cased to "NO_OFFER" and
     * becomes "N" + "o_offer", giving "No_offer". Underscores stay, except in the two codes
     * handled first.
     */
    private static String remoteStatusLabel(String value) {
        if (value == null || value.isEmpty()) return "Unknown";
        String status = value.toUpperCase(Locale.ROOT);
        if ("ALREADY_RECOMMENDED".equals(status)) return "Already recommended";
        if ("RETRY_WAIT".equals(status)) return "Retry waiting";
        return status.substring(0, 1) + status.substring(1).toLowerCase(Locale.ROOT);
    }

    public static GradientDrawable round(int color, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radius);
        return d;
    }

    public static GradientDrawable round(int fill, int radius, int stroke, int strokeWidth) {
        GradientDrawable d = round(fill, radius);
        // setStroke takes the width first and then the colour.
        d.setStroke(strokeWidth, stroke);
        return d;
    }

    public static void margin(View v, int top) {
        addMargin(v, 0, top, 0, 0);
    }

    /**
     * Layout params that are not LinearLayout params are replaced with MATCH_PARENT width and
     * WRAP_CONTENT height, so any earlier size is lost. All four margins are overwritten and given
     * in dp.
     */
    public static void addMargin(View v, int l, int t, int r, int b) {
        ViewGroup.LayoutParams current = v.getLayoutParams();
        LinearLayout.LayoutParams p = current instanceof LinearLayout.LayoutParams
                ? (LinearLayout.LayoutParams) current
                : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(dp(v.getContext(), l), dp(v.getContext(), t), dp(v.getContext(), r), dp(v.getContext(), b));
        v.setLayoutParams(p);
    }

    /**
     * Puts the window in adjust-resize mode and then pads the root from window insets.
     */
    public static void keepAboveNavigationBar(View root) {
        Activity activity = findActivity(root.getContext());
        if (activity != null) activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The original padding is saved once, so each inset pass adds to this base instead of
        // piling up.
        int left = root.getPaddingLeft();
        int top = root.getPaddingTop();
        int right = root.getPaddingRight();
        int bottom = root.getPaddingBottom();
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            int statusBar;
            int navigationBar;
            int ime;
            // From API 30, the bottom padding is the larger of the navigation bar and the part of
            // the keyboard that overlaps this view.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                statusBar = insets.getInsets(WindowInsets.Type.statusBars()).top;
                navigationBar = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
                android.graphics.Insets imeInsets = insets.isVisible(WindowInsets.Type.ime())
                        ? insets.getInsets(WindowInsets.Type.ime())
                        : android.graphics.Insets.NONE;
                ime = overlappingImeHeight(activity, v, imeInsets.bottom);
                navigationBar = Math.max(navigationBar, ime);
            } else {
                statusBar = insets.getSystemWindowInsetTop();
                navigationBar = insets.getSystemWindowInsetBottom();
            }
            v.setPadding(left, top + statusBar, right, bottom + navigationBar);
            // The new padding changes the layout, so a focused field is revealed now and again
            // after 180 ms.
            View focused = v.findFocus();
            if (focused != null) {
                focused.post(() -> revealFocusedField(focused));
                focused.postDelayed(() -> revealFocusedField(focused), 180);
            }
            return insets;
        });
        // Asks for insets now and once more after the next layout pass, in case the view was not
        // yet attached.
        root.requestApplyInsets();
        root.post(root::requestApplyInsets);
    }

    // Returns how much of the keyboard actually covers the view, not the full keyboard height.
    private static int overlappingImeHeight(Activity activity, View view, int imeBottom) {
        if (activity == null || imeBottom <= 0) return 0;
        try {
            int screenBottom;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Rect bounds = activity.getWindowManager().getCurrentWindowMetrics().getBounds();
                screenBottom = bounds.bottom;
            } else {
                screenBottom = view.getResources().getDisplayMetrics().heightPixels;
            }
            int[] xy = new int[2];
            view.getLocationOnScreen(xy);
            // Example: screen bottom 2400 and keyboard 900 leave 1500 visible. A view ending at
            // 2400 overlaps by 900, which is capped at the keyboard height. A view ending at 1400
            // gives a negative result, clamped to 0.
            int contentVisibleBottom = screenBottom - imeBottom;
            int contentBottom = xy[1] + view.getHeight();
            return Math.max(0, Math.min(imeBottom, contentBottom - contentVisibleBottom));
        } catch (Throwable ignored) {
            return imeBottom;
        }
    }

    private static void revealFocusedField(View field) {
        // The delayed calls may run after focus has moved, so a field that is no longer focused is
        // skipped.
        if (field == null || !field.isFocused()) return;
        ViewParent parent = field.getParent();
        ScrollView scroll = null;
        while (parent != null) {
            if (parent instanceof ScrollView) {
                scroll = (ScrollView) parent;
                break;
            }
            parent = parent.getParent();
        }
        Rect rectangle = new Rect();
        field.getDrawingRect(rectangle);
        // Extends the rectangle 72 dp below the field, so the content under it shows as well.
        rectangle.bottom += dp(field.getContext(), 72);
        field.requestRectangleOnScreen(rectangle, true);
        if (scroll == null) return;
        // Lets children draw into the bottom padding that the keyboard inset adds, instead of
        // being clipped there.
        scroll.setClipToPadding(false);
        Rect viewport = new Rect();
        field.getDrawingRect(viewport);
        // Converts the field's bounds into the scroll view's content coordinates, so they can be
        // compared with scrollY.
        scroll.offsetDescendantRectToMyCoords(field, viewport);
        int visibleTop = scroll.getScrollY();
        int visibleBottom = visibleTop + scroll.getHeight() - scroll.getPaddingBottom();
        int margin = dp(field.getContext(), 28);
        // Example: scrollY 0, height 1000, bottom padding 300 gives visibleBottom 700. At density
        // 2 the margin is 56 px, so a field ending at 800 scrolls to 800 + 56 − 700 = 156.
        if (viewport.bottom + margin > visibleBottom) {
            int target = viewport.bottom + margin - (scroll.getHeight() - scroll.getPaddingBottom());
            scroll.smoothScrollTo(0, target);
        } else if (viewport.top - margin < visibleTop) {
            // A field above the visible area is scrolled to 28 dp above its top, never past 0.
            scroll.smoothScrollTo(0, Math.max(0, viewport.top - margin));
        }
    }

    /**
     * Builds a vertical page root whose own padding is the base for the inset padding, with the
     * top bar as its first child; callers add content after it.
     */
    public static LinearLayout page(Activity a, String title) {
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.rgb(245, 247, 246));
        root.setPadding(dp(a, 9), dp(a, 4), dp(a, 9), dp(a, 12));
        keepAboveNavigationBar(root);
        root.addView(topBar(a, title));
        return root;
    }

    /**
     * Smaller, greyer, non-bold text for secondary information.
     */
    public static TextView muted(Context c, String value) {
        TextView t = text(c, value, 11, false);
        t.setTextColor(Color.rgb(89, 104, 95));
        return t;
    }
}
