package com.bravano.vvportal.viewer.push.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * Keyword field of the in-book search. A clear (x) icon shows at the right end while the field
 * holds text; tapping it empties the field and tells the SearchClearListener, which drops the
 * current search results.
 */
public class CustomSearchView extends EditText {

    private Drawable clearDrawable;
    private SearchClearListener searchClearListener;

    public CustomSearchView(Context context) {
        super(context);
        init();
    }

    public CustomSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        clearDrawable = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        // Sized to the line height so the icon fits the single-line field.
        int size = getLineHeight();
        clearDrawable.setBounds(0, 0, size, size);
        setSingleLine(true);

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showClearIcon(s.length() > 0);
            }
        });
        showClearIcon(getText().length() > 0);
    }

    public void setSearchTextListener(SearchClearListener listener) {
        searchClearListener = listener;
    }

    private void showClearIcon(boolean visible) {
        Drawable[] drawables = getCompoundDrawables();
        setCompoundDrawables(drawables[0], drawables[1], visible ? clearDrawable : null, drawables[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A release inside the icon's strip at the right end (inside the right padding) clears
        // the text.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
            int iconLeft = getWidth() - getPaddingRight() - clearDrawable.getBounds().width();
            if (event.getX() >= iconLeft) {
                setText("");
                if (searchClearListener != null) searchClearListener.clearText();
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Told when the user empties the field with the clear icon.
     */
    public interface SearchClearListener {
        void clearText();
    }
}
