package com.lorlarix.bmm823.Util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.lorlarix.bmm823.R;

/**
 * Text field with a trailing clear icon that appears only while it has focus and holds text. The
 * outside touch and focus listeners are kept here and called after the icon logic.
 */
public class ClearEditText extends AppCompatEditText
        implements TextWatcher,
        View.OnTouchListener, View.OnFocusChangeListener {

	// Icon de Remoçao no lado direito
	private Drawable clearIcon;

	private OnTouchListener touchListener;
	private OnFocusChangeListener focusListener;

	public ClearEditText(Context context) {
		super(context);
		init();
	}

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// The icon must exist before setClearIconVisible, which reads it, and before any listener
		// below can fire.
		clearIcon = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.clear));
		DrawableCompat.setTint(clearIcon, Color.parseColor("#80000000"));
		clearIcon.setBounds(0, 0, 40, 40);
		setClearIconVisible(false);

		// These go through super because this class's overrides only store the outside listener
		// and would not register it.
		super.setOnTouchListener(this);
		super.setOnFocusChangeListener(this);
		addTextChangedListener(this);
	}

	private void setClearIconVisible(boolean visible) {
		clearIcon.setVisible(visible, false);
		setCompoundDrawables(null, null, visible ? clearIcon : null, null);
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if (hasFocus) {

			setClearIconVisible(getText().length() > 0);
		} else {

			setClearIconVisible(false);
		}
		if (focusListener != null)
			focusListener.onFocusChange(view, hasFocus);
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before,
					int count) {
		// Text that changes while unfocused, including setText from code, leaves the icon hidden.
		if (isFocused()) {
			setClearIconVisible(s.length() > 0);
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		final int x = (int) event.getX();
		// Toque sobre o ícone visível: limpa o texto ao soltar
		if (clearIcon.isVisible()
				&& x > getWidth() - getPaddingRight()
				- clearIcon.getIntrinsicWidth()) {
			// Every event inside the icon zone is consumed, DOWN included, so the following UP
			// arrives here. Only UP clears the text and the error.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				setError(null);
				setText(null);
			}
			return true;
		}
		return touchListener != null && touchListener.onTouch(view, event);

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
								  int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void setOnTouchListener(OnTouchListener l) {
		touchListener = l;
	}

	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener f) {
		focusListener = f;
	}

}
