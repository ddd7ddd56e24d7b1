/*
 * Holds the app's active color palette in static fields and builds themed views from it. The
 * palette comes from a preset theme row plus an accent color, loaded by apply. Every builder reads
 * the fields when it runs, so a view built before a later apply keeps its old colors.
 */
package lol.yukichat.web;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Each THEMES row is read by position: index 0 is the lookup key, indexes 2 to 9 are hex colors,
 * and index 10 is "1" for a dark theme.
 */
final class Ui {
    // Preset themes, one row each.
    static final String[][] THEMES = {
        // key,      name,       accent,   bg,        text,      dim,       soft,      soft2,     line,      page,      dark
        {"light",   "Light",    "#ffd23f", "#ffffff", "#16181e", "#6b7080", "#f1f2f5", "#e6e8ec", "#d9dce2", "#f6f7f9", "0"},
        {"dark",    "Dark",     "#ffd23f", "#232429", "#ececf0", "#9a9cab", "#2e2f35", "#383940", "#383940", "#1c1d21", "1"},
        {"midnight","Midnight", "#7aa2ff", "#171e33", "#e6eaf5", "#8e98b8", "#202a45", "#283454", "#2a3554", "#121a2e", "1"},
        {"sakura",  "Sakura",   "#ff8fb3", "#fffafb", "#2a1a20", "#8b6f7a", "#f8edf1", "#f1dde4", "#ead3db", "#fbf3f6", "0"},
        {"forest",  "Forest",   "#7bd389", "#fbfdfb", "#15211a", "#62786a", "#edf3ee", "#dfe9e1", "#cfdcd2", "#f3f7f4", "0"},
    };
    // Accent presets.
    static final String[] ACCENTS = {
        "#ffd23f", "#ff8a3d", "#ff5c7a", "#ff8fb3", "#b18cff", "#7aa2ff", "#3ec7e0", "#7bd389",
    };

    static boolean DARK;
    /**
     * ACC_SOFT and ACC_TEXT stay 0 until apply has run once, because they exist only as values
     * derived from the accent.
     */
    static int ACC = 0xffffd23f, ON_ACC = 0xff16181e, ACC_SOFT, ACC_TEXT;
    /**
     * These defaults repeat the light row. RIPPLE is the tint used by press.
     */
    static int BG = 0xffffffff, TEXT = 0xff16181e, DIM = 0xff6b7080, SOFT = 0xfff1f2f5, SOFT2 = 0xffe6e8ec, LINE = 0xffd9dce2, PAGE = 0xfff6f7f9, RIPPLE = 0x22000000;
    /**
     * Starts empty, so the first apply never matches it and always loads the palette.
     */
    static String key = "";

    /**
     * An unknown or null key falls back to the first row, which is light.
     */
    static String[] theme(String k) {
        for (String[] t : THEMES) if (t[0].equals(k)) return t;
        return THEMES[0];
    }

    /** Positive f lightens toward white, negative darkens toward black, 0 is the same color. */
    static int shade(int c, float f) {
        // f must stay within -1..1 to keep each channel in 0..255. For example, 0xffd23f with f
        // 0.5 gives g 210 + 45 × 0.5, rounded to 233, and b 63 + 192 × 0.5 = 159. With f -0.5 it
        // gives r 255 × 0.5, rounded to 128.
        float r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
        if (f < 0) { r *= 1 + f; g *= 1 + f; b *= 1 + f; }
        else { r += (255 - r) * f; g += (255 - g) * f; b += (255 - b) * f; }
        return 0xff000000 | (Math.round(r) << 16) | (Math.round(g) << 8) | Math.round(b);
    }
    /**
     * Expects "#rrggbb". Six hex digits always fit in an int, and the alpha is then forced opaque.
     */
    static int color(String hex) { return 0xff000000 | Integer.parseInt(hex.substring(1), 16); }
    /**
     * Drops the alpha and zero-pads, so 0xff00000a becomes "#00000a".
     */
    static String hex(int c) { return String.format("#%06x", c & 0xffffff); }

    /** Load a theme + accent. Returns whether the palette changed since the last call. */
    static boolean apply(String themeKey, String accentHex) {
        String[] t = theme(themeKey);
        // A missing or malformed accent falls back to the theme's own accent in column 2.
        if (accentHex == null || !accentHex.matches("#[0-9a-fA-F]{6}")) accentHex = t[2];
        // An unknown theme key resolves to the light row here, so "foo" and "light" produce the
        // same cache key.
        String k = t[0] + accentHex;
        if (k.equals(key)) return false;
        key = k;
        DARK = t[10].equals("1");
        ACC = color(accentHex); BG = color(t[3]); TEXT = color(t[4]); DIM = color(t[5]);
        SOFT = color(t[6]); SOFT2 = color(t[7]); LINE = color(t[8]); PAGE = color(t[9]);
        // This is weighted luminance. For "#ff5c7a" it is (76.2 + 54.0 + 13.9) / 255 ≈ 0.57, which
        // gets white text. For "#ffd23f" it is about 0.81, which gets dark text.
        double lum = (((ACC >> 16) & 255) * 0.299 + ((ACC >> 8) & 255) * 0.587 + (ACC & 255) * 0.114) / 255.0;
        ON_ACC = lum > 0.6 ? 0xff16181e : 0xffffffff; // text sitting ON an accent fill
        ACC_SOFT = shade(ACC, DARK ? -0.72f : 0.82f); // a pale (or, on dark, deep) wash of the accent
        ACC_TEXT = DARK ? ACC : shade(ACC, -0.42f);   // accent-colored TEXT needs contrast
        RIPPLE = DARK ? 0x33ffffff : 0x22000000;
        return true;
    }

    /** A themed AlertDialog builder. */
    static AlertDialog.Builder dialog(Context c) {
        // Reads DARK at call time, so apply must run first for the dialog to match the palette.
        return new AlertDialog.Builder(c, DARK
            ? android.R.style.Theme_DeviceDefault_Dialog_Alert
            : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
    }

    /**
     * The cast truncates, so 13dp at density 1.5 gives 19 px, not 20.
     */
    static int dp(Context c, float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, c.getResources().getDisplayMetrics());
    }

    static GradientDrawable round(Context c, int color, float radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(c, radiusDp));
        return d;
    }

    /** A themed ripple over a rounded shape. */
    static RippleDrawable press(Context c, int color, float radiusDp) {
        // The mask is opaque black so that its alpha clips the ripple to the rounded shape, while
        // the content layer supplies the visible fill.
        return new RippleDrawable(ColorStateList.valueOf(RIPPLE),
            round(c, color, radiusDp), round(c, 0xff000000, radiusDp));
    }

    static ImageView icon(Context c, int resId, int color, int sizeDp) {
        ImageView v = new ImageView(c);
        v.setImageResource(resId);
        v.setImageTintList(ColorStateList.valueOf(color));
        v.setLayoutParams(new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        return v;
    }

    /** A borderless icon button with a round ripple. */
    static ImageView iconButton(Context c, int resId, int sizeDp, View.OnClickListener click) {
        ImageView v = icon(c, resId, TEXT, sizeDp);
        // The padding shrinks the drawn icon to about 22dp. For example, sizeDp 40 gives (40 − 22)
        // / 2 = 9dp on each side, using integer division.
        v.setPadding(dp(c, (sizeDp - 22) / 2), dp(c, (sizeDp - 22) / 2),
            dp(c, (sizeDp - 22) / 2), dp(c, (sizeDp - 22) / 2));
        // A transparent fill with a radius of half the size makes a circular ripple and no visible
        // background.
        v.setBackground(press(c, 0, sizeDp / 2f));
        v.setOnClickListener(click);
        return v;
    }

    static TextView text(Context c, String s, float sizeSp, int color, boolean medium) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sizeSp);
        t.setTextColor(color);
        if (medium) t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return t;
    }

    /** A Settings-style row: optional leading icon, a title over a smaller detail line, and a
     *  trailing value. Taps get a ripple; rows without {@code click} are inert labels. */
    static LinearLayout row(Context c, int icon, String title, String detail, String trailing, View.OnClickListener click) {
        LinearLayout row = new LinearLayout(c);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(c, 18), dp(c, 12), dp(c, 18), dp(c, 12));
        row.setMinimumHeight(dp(c, 56));
        // Radius 0 gives a full-width rectangular ripple. Without click the row has no background
        // and no listener.
        if (click != null) { row.setBackground(press(c, 0, 0)); row.setOnClickListener(click); }
        if (icon != 0) {
            ImageView v = icon(c, icon, TEXT, 22);
            ((LinearLayout.LayoutParams) v.getLayoutParams()).setMargins(0, 0, dp(c, 18), 0);
            row.addView(v);
        }
        LinearLayout texts = new LinearLayout(c);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView main = text(c, title, 16, TEXT, false);
        main.setSingleLine(true);
        main.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(main);
        if (detail != null && !detail.isEmpty()) {
            TextView sub = text(c, detail, 13, DIM, false);
            sub.setSingleLine(true);
            sub.setEllipsize(TextUtils.TruncateAt.END);
            texts.addView(sub);
        }
        // Zero width with weight 1 gives the text column all leftover space. This pushes the
        // trailing value to the end and lets the title ellipsize instead of overlapping it.
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // A null trailing adds nothing, but an empty string still adds a padded, empty TextView.
        if (trailing != null) {
            TextView value = text(c, trailing, 14, DIM, false);
            value.setPadding(dp(c, 12), 0, 0, 0);
            row.addView(value);
        }
        return row;
    }

    /** Rounded tile carrying the site's first letter. */
    static TextView badge(Context c, String host, int sizeDp) {
        String h = host.replaceFirst("^www\\.", "");
        String letter = h.isEmpty() ? "?" : h.substring(0, 1).toUpperCase();
        // The letter scales with the tile, so a 40dp tile gets 16.8sp text.
        TextView b = text(c, letter, 0.42f * sizeDp, TEXT, true);
        b.setGravity(Gravity.CENTER);
        b.setBackground(round(c, SOFT, sizeDp / 2f));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp));
        lp.setMargins(0, 0, dp(c, 16), 0);
        b.setLayoutParams(lp);
        return b;
    }

    /** An uppercase section heading for the settings list. */
    static TextView section(Context c, String title) {
        TextView t = text(c, title.toUpperCase(), 12, DIM, true);
        // Letter spacing is in ems, so 0.06 adds a small, size-relative gap between the uppercase
        // letters.
        t.setLetterSpacing(0.06f);
        t.setPadding(dp(c, 18), dp(c, 22), dp(c, 18), dp(c, 6));
        return t;
    }
}
