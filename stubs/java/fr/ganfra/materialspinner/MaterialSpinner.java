// Small stand-in for fr.ganfra:material-spinner, written from this project's callers.
package fr.ganfra.materialspinner;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * A spinner with an optional hint (XML attribute app:ms_hint) and an error line under it.
 * With a hint, the hint is row 0 of what is shown: getAdapter(), getSelectedItemPosition() and
 * setSelection(int) count it (0 = nothing chosen, item i sits at i + 1), while the positions handed
 * to the OnItemSelectedListener and taken by getItemAtPosition(int) are item indexes, the hint
 * being -1. Without a hint nothing is shifted.
 */
public class MaterialSpinner extends AppCompatSpinner {

    // Tag of the views made for the hint row.
    private static final Object HINT_VIEW = new Object();

    private String hint;
    private boolean multiline = true;
    private CharSequence error;
    private TextPaint errorPaint;
    private int basePaddingBottom;
    private OnItemSelectedListener listener;
    // The position last handed to the listener.
    private int notified = INVALID_POSITION;

    public MaterialSpinner(Context context) {
        super(context);
        init(context, null);
    }

    public MaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaterialSpinner);
        hint = a.getString(R.styleable.MaterialSpinner_ms_hint);
        a.recycle();
        // An adapter from android:entries was set by the superclass before the hint was known.
        if (hint != null && getAdapter() != null) {
            setAdapter(getAdapter());
        }
        basePaddingBottom = getPaddingBottom();
        errorPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        errorPaint.setColor(Color.RED);
        errorPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
        super.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // One call per change, as a device makes it (Robolectric calls again on layout).
                if (position == notified) {
                    return;
                }
                notified = position;
                // A new choice clears the error shown for the old one.
                if (error != null) {
                    setError(null);
                }
                if (listener != null) {
                    listener.onItemSelected(parent, view, hint != null ? position - 1 : position, id);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                notified = INVALID_POSITION;
                if (listener != null) {
                    listener.onNothingSelected(parent);
                }
            }
        });
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        notified = INVALID_POSITION;
        super.setAdapter(hint != null && adapter != null ? new HintAdapter(adapter) : adapter);
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public Object getItemAtPosition(int position) {
        if (hint == null) {
            return super.getItemAtPosition(position);
        }
        return position == -1 ? hint : super.getItemAtPosition(position + 1);
    }

    /**
     * Shows the message in red under the spinner; null removes it.
     */
    public void setError(CharSequence error) {
        this.error = error;
        int room = error != null ? (int) Math.ceil(errorPaint.getFontSpacing()) : 0;
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), basePaddingBottom + room);
        invalidate();
    }

    /**
     * Whether the hint row may wrap onto several lines; item rows come from the caller's adapter.
     */
    public void setMultiline(boolean multiline) {
        this.multiline = multiline;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (error != null) {
            canvas.drawText(error, 0, error.length(), getPaddingLeft(),
                    getHeight() - basePaddingBottom - errorPaint.descent(), errorPaint);
        }
    }

    private View hintView(int layout, ViewGroup parent) {
        TextView view = (TextView) LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        view.setText(hint);
        view.setSingleLine(!multiline);
        view.setTag(HINT_VIEW);
        return view;
    }

    // A view made for the hint row is not handed to the wrapped adapter for reuse.
    private static View reusable(View convertView) {
        return convertView != null && convertView.getTag() == HINT_VIEW ? null : convertView;
    }

    /**
     * Shows the hint as row 0 and item i of the given adapter as row i + 1.
     */
    private class HintAdapter extends BaseAdapter {
        private final SpinnerAdapter items;

        HintAdapter(SpinnerAdapter items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.getCount() + 1;
        }

        // The hint row holds no item, so getSelectedItem() is null while the hint is chosen: the
        // screens read null as "nothing chosen" before indexing arrays with position - 1.
        @Override
        public Object getItem(int position) {
            return position == 0 ? null : items.getItem(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position == 0) {
                return hintView(android.R.layout.simple_spinner_item, parent);
            }
            return items.getView(position - 1, reusable(convertView), parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (position == 0) {
                return hintView(android.R.layout.simple_spinner_dropdown_item, parent);
            }
            return items.getDropDownView(position - 1, reusable(convertView), parent);
        }
    }
}
