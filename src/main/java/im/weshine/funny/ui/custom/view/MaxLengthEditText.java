/*
 * Limits an EditText by a weighted length rather than by character count: each character below
 * 0x80 counts 1 and every other character counts 2. readAttributes reads the maxLength attribute,
 * doubles it so the limit is in half-width units, and installs the filter. The one-argument
 * constructor installs the filter with the default limit, which is not doubled.
 */
package im.weshine.funny.ui.custom.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;

import im.weshine.funny.R;

public class MaxLengthEditText extends AppCompatEditText {
    /**
     * Half of Integer.MAX_VALUE, so doubling it in readAttributes gives 2147483646 without
     * overflow.
     */
    private int maxLength = Integer.MAX_VALUE / 2;

    public MaxLengthEditText(Context context) {
        super(context);
        applyLengthFilter(context);
    }


    public MaxLengthEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs);
    }

    public MaxLengthEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        readAttributes(context, attrs);
    }

    /**
     * Replaces any existing filters with this one weighted-length filter.
     */
    private void applyLengthFilter(Context context) {

        setFilters(new InputFilter[]{new InputFilter.LengthFilter(24){
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                int destIndex = 0, byteCount = 0;
                // Counts existing text but the part being replaced (dstart to dend), stopping one
                // character past the limit.
                while (byteCount <= maxLength && destIndex < dest.length()) {
                    if (destIndex >= dstart && destIndex < dend) {
                        destIndex++;
                    } else if (dest.charAt(destIndex++) < 0x80) {
                        byteCount++;
                    } else {
                        byteCount += 2;
                    }
                }
                if (byteCount > maxLength) {
                    // If the existing text already exceeds the limit, nothing is inserted.
                    return "";
                } else {
                    int sourceIndex = 0;
                    while (byteCount <= maxLength && sourceIndex < source.length()) {
                        if (source.charAt(sourceIndex++) < 0x80) {
                            byteCount++;
                        } else {
                            byteCount += 2;
                        }
                    }
                    // The loop stops right after the character that crossed the limit, so that
                    // character is dropped. With maxLength 10 (attribute 5), existing text
                    // counting 8 and source "ab中", the count runs 9, 10, 12 and the filter returns
                    // "ab".
                    if (byteCount > maxLength) {
                        return source.subSequence(0, sourceIndex - 1);
                    } else {
                        return source.subSequence(0, sourceIndex);
                    }
                }
            }
        }});
    }


    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.MaxLengthEditText);
        maxLength = attributes.getInt(R.styleable.MaxLengthEditText_maxLength, Integer.MAX_VALUE / 2);
        // Doubling lets the attribute be given in full-width characters: 5 allows five CJK
        // characters or ten ASCII ones.
        maxLength *= 2;
        attributes.recycle();

        applyLengthFilter(context);
    }

}
