/*
 * Builds the app's screens in code from one Context: it supplies typography, dp conversion,
 * width-based sizes, and factories for layouts, text, buttons, inputs, cards, avatars, a
 * single-choice dialog and icons drawn on a 24-unit grid. The constructor loads four weights of
 * the bundled font once, and every factory reuses them. All sizes pass through dp(), and the size
 * helpers reread the configuration on each call. Buttons, clickable views and dialog options share
 * actionBackground(), which layers state-dependent rounded shapes under a ripple. Their icons come
 * from glyph(), which greys itself out when the host view is disabled.
 */
package ru.cyvalio.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;
import java.util.function.IntConsumer;

final class Ui {
    /**
     * Colours are ARGB ints with full alpha; code that needs the accent, tint or canvas colour
     * reads them through accent(), tint() and canvas() near the end of the class.
     */
    static final int INK = 0xFF102D46;
    static final int CANVAS = 0xFFEDF3F8;
    static final int BLUE = 0xFF1D63B1;
    static final int PALE = 0xFFE2EEF9;
    static final int WHITE = 0xFFFFFFFF;
    static final int MUTED = 0xFF466177;
    static final int LINE = 0xFFD3DFE9;
    static final int ALERT = 0xFFA6273B;
    /**
     * Minimum touch size in dp; button() and iconButton() convert it with dp() before using it as
     * the minimum height or width.
     */
    static final int TOUCH = 48;
    /**
     * Used for view construction, asset loading and reading the current configuration and display
     * density.
     */
    private final Context context;
    private final Typeface regular;
    private final Typeface medium;
    private final Typeface bold;
    private final Typeface brand;

    Ui(Context context) {
        this.context = context;
        // Weights 400, 600, 700 and 800: regular serves plain text and inputs, medium serves
        // strong text and buttons, bold serves the dialog heading, and brand is only handed out
        // through brand().
        regular = font(400);
        medium = font(600);
        bold = font(700);
        brand = font(800);
    }

    /**
     * All weights come from the same variable font file: the 'wght' variation picks the instance,
     * setWeight tells the framework which weight it is, and the sans-serif family is the fallback
     * if the asset cannot be loaded.
     */
    private Typeface font(int weight) {
        return new Typeface.Builder(context.getAssets(), "fonts/manrope.ttf")
                .setFallback("sans-serif")
                .setFontVariationSettings("'wght' " + weight)
                .setWeight(weight)
                .build();
    }

    Typeface medium() { return medium; }
    Typeface bold() { return bold; }
    Typeface brand() { return brand; }

    /**
     * Read on every call rather than cached, so the helpers below follow configuration changes of
     * this context.
     */
    int widthDp() { return context.getResources().getConfiguration().screenWidthDp; }
    /** Текущий множитель Android-шрифта. */
    float fontScale() { return context.getResources().getConfiguration().fontScale; }
    /**
     * Same breakpoints as gutter(): under 360dp gives 20, 600dp and wider gives 24, and anything
     * else gives 22; a 411dp-wide phone gets 22.
     */
    int iconDp() { return widthDp() < 360 ? 20 : widthDp() >= 600 ? 24 : 22; }
    /**
     * Under 360dp gives 12, 600dp and wider gives 24, and otherwise 16.
     */
    int gutter() { return widthDp() < 360 ? 12 : widthDp() >= 600 ? 24 : 16; }
    /**
     * True only when both hold: the width is under 460dp and the font scale is at least 1.35. For
     * example, 411dp at scale 1.5 gives true, and 600dp at any scale gives false.
     */
    boolean compactLargeText() { return widthDp() < 460 && fontScale() >= 1.35f; }
    /**
     * Rounds to the nearest pixel; at density 2.75, dp(48) is 132 and dp(1) is 3.
     */
    int dp(float value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }

    LinearLayout column() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /** Колонка, ширина которой не превышает maxWidthDp. */
    LinearLayout contentColumn(int maxWidthDp) {
        LinearLayout layout = new LinearLayout(context) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                // Caps the width offered by the parent at maxWidthDp and then forces it as
                // EXACTLY. On a wide screen the column takes exactly the cap, and on a narrow one
                // it takes the whole offered width.
                int width = Math.min(MeasureSpec.getSize(widthSpec), dp(maxWidthDp));
                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
            }
        };
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    LinearLayout row() {
        LinearLayout layout = new LinearLayout(context);
        // Keeps LinearLayout's default horizontal orientation and centres the children vertically.
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * sizeSp uses setTextSize's default scaled-pixel unit, so it grows with the user's font scale.
     * The line spacing adds 3dp, and font padding is turned off so the box hugs the glyphs.
     */
    TextView text(CharSequence value, int sizeSp, int color, boolean strong) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        view.setLineSpacing(dp(3), 1.0f);
        view.setTypeface(strong ? medium : regular);
        return view;
    }

    /**
     * The child fills the parent's width, wraps its height and sits topDp below the previous
     * child.
     */
    void add(LinearLayout parent, View view, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp);
        parent.addView(view, params);
    }

    void pad(View view, int left, int top, int right, int bottom) {
        view.setPadding(dp(left), dp(top), dp(right), dp(bottom));
    }

    /**
     * Adds a full-width divider one dp tall.
     */
    void rule(LinearLayout parent) {
        View line = new View(context);
        line.setBackgroundColor(LINE);
        parent.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)));
    }

    GradientDrawable surface(int fill, int radiusDp, Integer stroke) {
        return surface(fill, radiusDp, stroke, 1);
    }

    /**
     * stroke may be null for a borderless shape; strokeDp is the border width in dp, which is 1
     * through the public overload.
     */
    private GradientDrawable surface(int fill, int radiusDp, Integer stroke, int strokeDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(dp(radiusDp));
        if (stroke != null) shape.setStroke(dp(strokeDp), stroke);
        return shape;
    }

    /** Фон действия: у обычной кнопки фокус — кольцо акцентного цвета, у основного
     *  действия — белое кольцо. Маска ripple повторяет тот же контур. */
    RippleDrawable actionBackground(int fill, int radiusDp, Integer stroke) {
        // An action counts as dark only when its fill equals BLUE exactly; this comparison does
        // not go through accent().
        boolean darkAction = fill == BLUE;
        StateListDrawable rest = new StateListDrawable();
        // States are matched in the order they were added, so the disabled shape wins over the
        // focused one. A disabled dark action gets a grey fill, while other actions keep their
        // fill.
        rest.addState(new int[] { -android.R.attr.state_enabled },
                surface(darkAction ? 0xFFDDE4EB : fill, radiusDp, stroke));
        // The focused shape swaps the normal border for a 2dp ring.
        rest.addState(new int[] { android.R.attr.state_focused },
                surface(fill, radiusDp, darkAction ? WHITE : accent(), 2));
        rest.addState(new int[] {}, surface(fill, radiusDp, stroke));
        // For a light action the accent's RGB gets alpha 0x26, so 0xFF1D63B1 becomes 0x261D63B1. A
        // dark action gets translucent white instead.
        int ripple = darkAction ? 0x38FFFFFF : (0x26000000 | (accent() & 0x00FFFFFF));
        return new RippleDrawable(ColorStateList.valueOf(ripple), rest,
                surface(WHITE, radiusDp, null));
    }

    /**
     * Plain-text button with no icons.
     */
    Button button(String label, boolean filled, Runnable action) {
        return button(label, filled, null, null, action);
    }

    Button button(String label, boolean filled, Icon leading, Icon trailing, Runnable action) {
        Button button = new Button(context);
        button.setText(label);
        button.setTextSize(14);
        button.setAllCaps(false);
        button.setLetterSpacing(0);
        // Enabled text is white on filled buttons and accent on outlined ones; any other state
        // uses MUTED.
        button.setTextColor(new ColorStateList(
                new int[][] {{ android.R.attr.state_enabled }, {}},
                new int[] { filled ? WHITE : accent(), MUTED }));
        button.setTypeface(medium);
        // Both the View minimum and the TextView minimum are set, because each enforces its own
        // floor. The width minimums are zeroed so that short labels are not widened.
        button.setMinimumHeight(dp(TOUCH));
        button.setMinHeight(dp(TOUCH));
        button.setMinimumWidth(0);
        button.setMinWidth(0);
        pad(button, 12, 8, 12, 8);
        // Removes the default state-list animator so that pressing does not animate elevation over
        // the flat background.
        button.setStateListAnimator(null);
        // A filled button uses accent() as its fill, which equals BLUE, so it takes the
        // dark-action path in actionBackground.
        button.setBackground(actionBackground(filled ? accent() : WHITE, 12,
                filled ? null : LINE));
        setButtonIcons(button, leading, trailing, filled ? WHITE : accent());
        // action must be non-null; it is called on each click without a check.
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Relative drawables: leading sits at the start side and trailing at the end side, so they
     * swap in right-to-left layouts. Calling this again replaces both icons, and null removes one.
     */
    void setButtonIcons(Button button, Icon leading, Icon trailing, int color) {
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(
                leading == null ? null : glyph(leading, color), null,
                trailing == null ? null : glyph(trailing, color), null);
        button.setCompoundDrawablePadding(dp(7));
    }

    ImageButton iconButton(Icon kind, String description, Runnable action) {
        ImageButton button = new ImageButton(context);
        // The glyph keeps its intrinsic iconDp size and is centred unscaled inside the 48dp
        // minimum square.
        button.setImageDrawable(glyph(kind, accent()));
        button.setScaleType(ImageView.ScaleType.CENTER);
        // The same text serves as the accessibility label and the long-press tooltip.
        button.setContentDescription(description);
        button.setTooltipText(description);
        button.setMinimumWidth(dp(TOUCH));
        button.setMinimumHeight(dp(TOUCH));
        button.setBackground(actionBackground(WHITE, 12, LINE));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Shows a modal list with one button per option. When icons is non-null it must have at least
     * options.length entries. A selected index outside the range marks no option, and the callback
     * receives the tapped index.
     */
    void choose(String title, String[] options, Icon[] icons, int selected,
            IntConsumer action) {
        ScrollView scroll = new ScrollView(context);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout box = column();
        box.setBackgroundColor(canvas());
        pad(box, 18, 18, 18, 14);
        scroll.addView(box);
        // The dialog is created before the options are built because their click lambdas capture
        // it to dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(scroll)
                .create();
        TextView heading = text(title, 24, INK, true);
        heading.setTypeface(bold);
        // Accessibility headings exist only from API 28, so older devices skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            heading.setAccessibilityHeading(true);
        add(box, heading, 0);
        for (int index = 0; index < options.length; index++) {
            boolean isSelected = index == selected;
            // An effectively final copy of the loop index, for capture by the lambda.
            int selectedIndex = index;
            Button option = button(options[index], false,
                    icons == null ? null : icons[index], isSelected ? Icon.CHECK : null, () -> {
                // The dialog is dismissed before the callback runs, so the callback can open
                // another dialog.
                dialog.dismiss();
                action.accept(selectedIndex);
            });
            option.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            option.setSelected(isSelected);
            // Replaces the background set by button() with a radius of 11. The selected option
            // gets a tint fill with an accent border. Because tint() is not BLUE, its focus ring
            // stays accent-coloured.
            option.setBackground(actionBackground(isSelected ? tint() : WHITE, 11,
                    isSelected ? accent() : LINE));
            // The first option sits 14dp below the heading, and the others sit 6dp apart.
            add(box, option, index == 0 ? 14 : 6);
        }
        add(box, button("Отмена", false, dialog::dismiss), 12);
        dialog.show();
        // The window title is set after show() and only if the window exists.
        if (dialog.getWindow() != null) dialog.getWindow().setTitle(title);
    }

    /**
     * type takes InputType flags, and limit caps the character count through the only input
     * filter, replacing any default filters. A multiline field grows to at most five lines and
     * starts its text at the top-start corner.
     */
    EditText input(String description, int type, int limit, boolean multiline) {
        EditText field = new EditText(context);
        field.setContentDescription(description);
        field.setSingleLine(!multiline);
        field.setInputType(type);
        field.setTextSize(16);
        field.setTypeface(regular);
        field.setTextColor(INK);
        field.setHintTextColor(MUTED);
        field.setMinimumHeight(dp(50));
        if (multiline) {
            field.setMaxLines(5);
            field.setGravity(Gravity.TOP | Gravity.START);
        }
        field.setFilters(new InputFilter[] { new InputFilter.LengthFilter(limit) });
        StateListDrawable background = new StateListDrawable();
        // A focused field turns white with a 2dp accent ring. Otherwise it shows a light fill with
        // a 1dp LINE border.
        background.addState(new int[] { android.R.attr.state_focused },
                surface(WHITE, 11, accent(), 2));
        background.addState(new int[] {}, surface(0xFFF5F8FB, 11, LINE));
        field.setBackground(background);
        // Padding is set after the background, so these values are the ones that stay.
        pad(field, 13, 11, 13, 11);
        return field;
    }

    /**
     * A white rounded container with a border. clickable() later replaces the background of a card
     * passed to it, but not its padding.
     */
    LinearLayout card() {
        LinearLayout card = column();
        card.setBackground(surface(WHITE, 16, LINE));
        pad(card, 16, 15, 16, 15);
        return card;
    }

    /**
     * Makes any view act as a button: it becomes keyboard-focusable, is announced as a Button and
     * gets the ripple background with a radius of 16. That background replaces whatever background
     * the view had.
     */
    void clickable(View view, Runnable action) {
        view.setFocusable(true);
        buttonRole(view);
        view.setBackground(actionBackground(WHITE, 16, LINE));
        view.setOnClickListener(value -> action.run());
    }

    /** TalkBack объявляет представление как кнопку. */
    void buttonRole(View view) {
        // Replaces any accessibility delegate the view already had.
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View target, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(target, info);
                info.setClassName(Button.class.getName());
            }
        });
    }

    TextView avatar(String source, int sizeDp) {
        StringBuilder initials = new StringBuilder();
        // Takes the first code point of each of the first two non-empty words, so "alpha beta
        // gamma" gives "AB". Working with code points keeps characters outside the BMP whole.
        for (String word : source.trim().split("\\s+")) {
            if (!word.isEmpty()) {
                initials.appendCodePoint(word.codePointAt(0));
                if (initials.codePointCount(0, initials.length()) == 2) break;
            }
        }
        // A blank or whitespace-only source leaves no initials, so "D" is shown. The initials are
        // uppercased with the root locale so the result does not depend on the device language. A
        // null source throws.
        TextView avatar = text(initials.length() == 0 ? "D" : initials.toString().toUpperCase(Locale.ROOT),
                sizeDp < 48 ? 13 : 18, accent(), true);
        // Overrides the sp size that text() set with the same number in dp, so avatar letters
        // ignore the font scale and fit the fixed circle.
        avatar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp < 48 ? 13 : 18);
        avatar.setGravity(Gravity.CENTER);
        // A radius of half the side turns the square into a circle; for example, sizeDp 40 gives
        // radius 20.
        avatar.setBackground(surface(tint(), sizeDp / 2, null));
        avatar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        avatar.setLayoutParams(new LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp)));
        return avatar;
    }

    ImageView icon(Icon kind, int color) {
        ImageView view = new ImageView(context);
        view.setImageDrawable(glyph(kind, color));
        // Decorative only; the host control carries the description.
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    Drawable glyph(Icon kind, int color) {
        // The intrinsic size is computed once, when the glyph is created, so later width changes
        // do not resize an existing glyph.
        int size = dp(iconDp());
        return new Drawable() {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Path path = new Path();
            private int alpha = 255;

            @Override
            public void draw(Canvas canvas) {
                canvas.save();
                canvas.translate(getBounds().left, getBounds().top);
                // Maps the 24-unit design grid onto the bounds. Every coordinate below, and the
                // 1.75 stroke width, is in grid units and scales with the icon.
                canvas.scale(getBounds().width() / 24.0f, getBounds().height() / 24.0f);
                // Disabled views get a fixed grey. setAlpha runs after setColor because setColor
                // also replaces the paint's alpha.
                paint.setColor(isEnabled() ? color : 0xFF748798);
                paint.setAlpha(alpha);
                paint.setStrokeWidth(1.75f);
                // The style is reset on every draw because the MORE case switches the shared paint
                // to FILL.
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                switch (kind) {
                    case SEARCH:
                        canvas.drawCircle(10, 10, 5.7f, paint);
                        canvas.drawLine(14.5f, 14.5f, 19.5f, 19.5f, paint);
                        break;
                    case FEED:
                        canvas.drawRoundRect(4, 4, 20, 20, 3, 3, paint);
                        canvas.drawLine(8, 9, 16, 9, paint);
                        canvas.drawLine(8, 13, 16, 13, paint);
                        canvas.drawLine(8, 17, 13, 17, paint);
                        break;
                    case CHATS:
                        // path is shared by every case, so each case resets it before drawing.
                        path.reset();
                        path.moveTo(5, 16); path.lineTo(4, 20); path.lineTo(9, 18); path.lineTo(17, 18);
                        path.quadTo(20, 18, 20, 15); path.lineTo(20, 7); path.quadTo(20, 4, 17, 4);
                        path.lineTo(7, 4); path.quadTo(4, 4, 4, 7); path.lineTo(4, 13);
                        path.quadTo(4, 15, 5, 16);
                        canvas.drawPath(path, paint);
                        canvas.drawLine(8, 9, 16, 9, paint);
                        canvas.drawLine(8, 13, 13, 13, paint);
                        break;
                    case BELL:
                        path.reset();
                        path.moveTo(4, 17); path.lineTo(6, 14); path.lineTo(6, 10);
                        path.cubicTo(6, 2, 18, 2, 18, 10); path.lineTo(18, 14); path.lineTo(20, 17);
                        path.close();
                        canvas.drawPath(path, paint);
                        canvas.drawArc(9, 17, 15, 22, 15, 150, false, paint);
                        break;
                    case MORE:
                        paint.setStyle(Paint.Style.FILL);
                        canvas.drawCircle(5, 12, 1.5f, paint);
                        canvas.drawCircle(12, 12, 1.5f, paint);
                        canvas.drawCircle(19, 12, 1.5f, paint);
                        break;
                    case BACK:
                    case FORWARD:
                    case DOWN:
                        // All three cases share one right-pointing chevron: BACK rotates it 180
                        // degrees and DOWN rotates it 90 degrees about the grid centre. The
                        // save/restore pair undoes the rotation.
                        if (kind == Icon.BACK) canvas.rotate(180, 12, 12);
                        if (kind == Icon.DOWN) canvas.rotate(90, 12, 12);
                        path.reset();
                        path.moveTo(9, 5.5f);
                        path.cubicTo(11.65f, 8.6f, 13.8f, 10.8f, 16.35f, 12);
                        path.cubicTo(13.8f, 13.2f, 11.65f, 15.4f, 9, 18.5f);
                        canvas.drawPath(path, paint);
                        break;
                    case VIDEO:
                        canvas.drawRoundRect(3, 6.5f, 15, 17.5f, 2.5f, 2.5f, paint);
                        path.reset(); path.moveTo(15, 10.5f); path.lineTo(21, 7.5f);
                        path.lineTo(21, 16.5f); path.lineTo(15, 13.5f);
                        canvas.drawPath(path, paint);
                        break;
                    case COMMUNITY:
                    // CONTACTS reuses the COMMUNITY drawing.
                    case CONTACTS:
                        canvas.drawCircle(10, 8, 3.2f, paint);
                        canvas.drawArc(3.5f, 13, 16.5f, 22, 180, 180, false, paint);
                        canvas.drawArc(13, 5, 19, 11, -75, 150, false, paint);
                        canvas.drawArc(13, 13.5f, 21, 21.5f, 270, 89, false, paint);
                        break;
                    case MEDICINE:
                        canvas.drawRoundRect(3.8f, 3.8f, 20.2f, 20.2f, 4.5f, 4.5f, paint);
                        canvas.drawLine(12, 8.5f, 12, 15.5f, paint);
                        canvas.drawLine(8.5f, 12, 15.5f, 12, paint);
                        break;
                    case CALENDAR:
                        canvas.drawRoundRect(4, 5.5f, 20, 20, 2.7f, 2.7f, paint);
                        canvas.drawLine(4, 10, 20, 10, paint);
                        canvas.drawLine(8, 4, 8, 7.5f, paint);
                        canvas.drawLine(16, 4, 16, 7.5f, paint);
                        canvas.drawLine(8, 14.5f, 11, 14.5f, paint);
                        canvas.drawLine(14, 14.5f, 16, 14.5f, paint);
                        break;
                    case PROFILE:
                        canvas.drawCircle(12, 7.5f, 3.5f, paint);
                        canvas.drawArc(4.5f, 13, 19.5f, 23, 180, 180, false, paint);
                        break;
                    case FILE:
                        canvas.drawRoundRect(6, 3.5f, 18, 20.5f, 2.5f, 2.5f, paint);
                        canvas.drawLine(9, 9, 15, 9, paint);
                        canvas.drawLine(9, 13, 15, 13, paint);
                        break;
                    case GLOBE:
                        canvas.drawCircle(12, 12, 8, paint);
                        canvas.drawOval(8.5f, 4, 15.5f, 20, paint);
                        canvas.drawLine(4.5f, 12, 19.5f, 12, paint);
                        break;
                    case EYE_OPEN:
                    case EYE_CLOSED:
                        path.reset(); path.moveTo(3, 12);
                        // The open eye is a closed almond shape with a pupil; the closed eye is
                        // only the lower lid curve with three lashes.
                        if (kind == Icon.EYE_OPEN) {
                            path.cubicTo(8.3f, 5, 15.7f, 5, 21, 12);
                            path.cubicTo(15.7f, 19, 8.3f, 19, 3, 12);
                            path.close(); canvas.drawCircle(12, 12, 2.5f, paint);
                        } else {
                            path.cubicTo(8.3f, 17.8f, 15.7f, 17.8f, 21, 12);
                            canvas.drawLine(7.4f, 15.2f, 6.2f, 17.1f, paint);
                            canvas.drawLine(12, 16.3f, 12, 18.4f, paint);
                            canvas.drawLine(16.6f, 15.2f, 17.8f, 17.1f, paint);
                        }
                        canvas.drawPath(path, paint);
                        break;
                    case CHECK:
                        path.reset(); path.moveTo(6.6f, 12.2f); path.lineTo(10.2f, 15.5f); path.lineTo(17.4f, 8.4f);
                        canvas.drawPath(path, paint);
                        break;
                }
                // Every Icon value has a case; a value without one would draw nothing.
                canvas.restore();
            }

            @Override public int getIntrinsicWidth() { return size; }
            @Override public int getIntrinsicHeight() { return size; }
            // The stored alpha is applied on the next draw.
            @Override public void setAlpha(int value) { alpha = value; invalidateSelf(); }
            @Override public void setColorFilter(ColorFilter value) {
                paint.setColorFilter(value); invalidateSelf();
            }
            @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
            // Returning true reports a change on every state update, so the view redraws and picks
            // the enabled or disabled colour.
            @Override protected boolean onStateChange(int[] state) {
                invalidateSelf(); return true;
            }
            // Declaring the drawable stateful makes the hosting views pass their state to it.
            @Override public boolean isStateful() { return true; }
            private boolean isEnabled() {
                // Scans the state set for state_enabled, which is only present while the host view
                // is enabled.
                for (int state : getState()) {
                    if (state == android.R.attr.state_enabled) return true;
                }
                // Пустой набор состояний считается включённым.
                return getState().length == 0;
            }
        };
    }

    /**
     * Each value selects one drawing in glyph(); the same chevron and people drawings are shared
     * by several values.
     */
    enum Icon {
        SEARCH, FEED, CHATS, BELL, MORE, BACK, FORWARD, DOWN, VIDEO, COMMUNITY,
        MEDICINE, CALENDAR, CONTACTS, PROFILE, FILE, GLOBE, EYE_OPEN, EYE_CLOSED, CHECK
    }

    /**
     * accent() returns BLUE, so filled buttons are treated as dark actions. Changing this colour
     * would take them off that path, because actionBackground compares against BLUE directly.
     */
    int accent() { return BLUE; }
    int tint() { return PALE; }
    int canvas() { return CANVAS; }
}
