/*
 * Stand-in for the ChipsEditText library (com.kpbird.chipsedittext.ChipsEditText), which is not served.
 * An auto-complete field of comma-separated recipients. Each entry followed by a comma becomes a chip:
 * "value" (name and value alike) or "value(name)", drawn from convertViewToDrawable. Deleting into a
 * chip removes the whole chip. Only the members the app calls are here.
 */
package com.kpbird.chipsedittext;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ChipsEditText extends MultiAutoCompleteTextView {

    public static String TAG = "ChipsEditText";

    private final List<Chip> mChips = new ArrayList<Chip>();
    private OnChipActionsListener mListener;
    private boolean mUpdating;

    public ChipsEditText(Context context) {
        super(context);
        init();
    }

    public ChipsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChipsEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setTokenizer(new CommaTokenizer());
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mUpdating) {
                    return;
                }
                mUpdating = true;
                // A chip whose text was partly deleted goes as a whole.
                for (ChipSpan span : s.getSpans(0, s.length(), ChipSpan.class)) {
                    int start = s.getSpanStart(span);
                    int end = s.getSpanEnd(span);
                    if (!s.subSequence(start, end).toString().equals(span.mText)) {
                        s.removeSpan(span);
                        s.delete(start, end);
                    }
                }
                mUpdating = false;
                if (completeEntries(s.toString()).size() != mChips.size()) {
                    setChips();
                }
            }
        });
    }

    public void setOnChipActionsListener(OnChipActionsListener listener) {
        mListener = listener;
    }

    public List<Chip> getChips() {
        return mChips;
    }

    /**
     * Turns every entry followed by a comma into a chip and tells the listener which chips came
     * and went. Text after the last comma stays as it is.
     */
    public void setChips() {
        String text = getText().toString();
        String rest = text.substring(text.lastIndexOf(',') + 1).trim();
        List<Chip> old = new ArrayList<Chip>(mChips);
        mChips.clear();
        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (String entry : completeEntries(text)) {
            int open = entry.indexOf('(');
            Chip chip = open > 0 && entry.endsWith(")")
                    ? new TextChip(entry.substring(open + 1, entry.length() - 1), entry.substring(0, open).trim())
                    : new TextChip(entry, entry);
            int start = builder.length();
            builder.append(entry);
            Object drawable = convertViewToDrawable(createChipView(chip));
            if (drawable != null) {
                builder.setSpan(new ChipSpan((Drawable) drawable, entry), start, builder.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            builder.append(", ");
            mChips.add(chip);
            if (!old.remove(chip) && mListener != null) {
                mListener.onChipAdded(chip);
            }
        }
        builder.append(rest);
        mUpdating = true;
        setText(builder);
        setSelection(builder.length());
        mUpdating = false;
        if (mListener != null) {
            for (Chip chip : old) {
                mListener.onChipRemoved(chip);
            }
        }
    }

    /** Draws the view into a bitmap; returns null when the view has no size. */
    public Object convertViewToDrawable(View view) {
        int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        return drawable;
    }

    /** A picked suggestion is written the way setChips reads it back. */
    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        if (selectedItem instanceof Chip) {
            Chip chip = (Chip) selectedItem;
            return ContactValidator.isEmailValid(chip.getValue()) || chip.getValue().equals(chip.getName())
                    ? chip.getValue() : chip.getValue() + "(" + chip.getName() + ")";
        }
        return super.convertSelectionToString(selectedItem);
    }

    private View createChipView(Chip chip) {
        TextView view = new TextView(getContext());
        view.setText(chip.getName());
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize());
        view.setTextColor(Color.BLACK);
        int padding = (int) (getTextSize() / 3);
        view.setPadding(padding * 2, padding, padding * 2, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.LTGRAY);
        background.setCornerRadius(getTextSize());
        view.setBackgroundDrawable(background);
        return view;
    }

    /** The trimmed, non-empty entries that are followed by a comma. */
    private static List<String> completeEntries(String text) {
        List<String> entries = new ArrayList<String>();
        for (String entry : text.substring(0, text.lastIndexOf(',') + 1).split(",")) {
            if (!entry.trim().isEmpty()) {
                entries.add(entry.trim());
            }
        }
        return entries;
    }

    public static class ContactValidator {
        public static boolean isEmailValid(String value) {
            return value != null && Patterns.EMAIL_ADDRESS.matcher(value).matches();
        }

        public static boolean isPhoneValid(String value) {
            return value != null && Patterns.PHONE.matcher(value).matches();
        }
    }

    private static class ChipSpan extends ImageSpan {
        final String mText;

        ChipSpan(Drawable drawable, String text) {
            super(drawable);
            mText = text;
        }
    }

    private static class TextChip implements Chip {
        private final String mName;
        private final String mValue;

        TextChip(String name, String value) {
            mName = name;
            mValue = value;
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public String getValue() {
            return mValue;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Chip && mName.equals(((Chip) obj).getName())
                    && mValue.equals(((Chip) obj).getValue());
        }

        @Override
        public String toString() {
            return mName + ":" + mValue;
        }
    }
}
