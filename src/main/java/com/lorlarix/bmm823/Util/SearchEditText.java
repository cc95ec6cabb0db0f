/*
 * A text field with a tinted icon on the right; a touch that lifts on the icon clears the text and
 * any error. It registers itself as its own touch, focus and text listener. Listeners that callers
 * set go into separate fields and are called after its own handling. Focus and text changes only
 * set the icon visible again.
 */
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

import com.lorlarix.bmm823.App;
import com.lorlarix.bmm823.R;

/**
 * Like ClearEditText, but the icon is shown at all times, whatever the focus or text. It is tinted
 * with App.accentColor1.
 */
public class SearchEditText extends AppCompatEditText
        implements
        TextWatcher,
        View.OnTouchListener, View.OnFocusChangeListener {

	// Icon de Remoçao no lado direito
	private Drawable clearIcon;

	/**
	 * Listeners set by callers, stored by the overridden setters so they do not replace this
	 * view's own; null when none was set.
	 */
	private OnTouchListener touchListener;
	private OnFocusChangeListener focusListener;

	public SearchEditText(Context context) {
		super(context);
		init();
	}

	public SearchEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SearchEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// The R.drawable.clear icon is tinted and given its bounds below before it is attached.
		clearIcon = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.clear));
		// Color.parseColor throws IllegalArgumentException if App.accentColor1 is not a valid
		// color string, so construction would fail.
		DrawableCompat.setTint(clearIcon, Color.parseColor(App.accentColor1));
		// The bounds start at -12, -5 and end at 40, 40. This gives a 52 by 45 icon shifted left
		// and up from the usual origin.
		clearIcon.setBounds(-12, -5, 40, 40);
		setClearIconVisible(true);

		// Calls go to super because the overrides below only store outside listeners; this view
		// stays its own listener.
		super.setOnTouchListener(this);
		super.setOnFocusChangeListener(this);
		addTextChangedListener(this);
	}

	private void setClearIconVisible(boolean visible) {
		clearIcon.setVisible(visible, false);
		// setCompoundDrawables draws the icon with the bounds set in init, not its intrinsic size.
		setCompoundDrawables(null, null, visible ? clearIcon : null, null);
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if (hasFocus) {

			// Both focus branches show the icon, so focus changes only matter to the outside
			// listener.
			setClearIconVisible(true);
		} else {

			setClearIconVisible(true);
		}
		if (focusListener != null)
			focusListener.onFocusChange(view, hasFocus);
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before,
					int count) {
		// Runs only while the field has focus, so text set from code without focus leaves the icon
		// unchanged.
		if (isFocused()) {
			setClearIconVisible(true);
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// x is in view coordinates. For example, with width 600, right padding 20 and an intrinsic
		// icon width of 48, only x above 532 counts as the icon.
		final int x = (int) event.getX();
		// Toque sobre o ícone visível: limpa o texto ao soltar
		if (clearIcon.isVisible()
				&& x > getWidth() - getPaddingRight()
				- clearIcon.getIntrinsicWidth()) {
			// The hit zone uses the intrinsic width, not these bounds. Every event in it is
			// consumed, and only UP clears text and error.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				setError(null);
				setText(null);
			}
			return true;
		}
		// Touches away from the icon go to the caller's listener. With none set, false lets the
		// view handle them normally.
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
		// Stored instead of passed to super, so the view keeps getting touches itself and forwards
		// the ones it does not use.
		touchListener = l;
	}

	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener f) {
		// Called from onFocusChange after the icon has been updated.
		focusListener = f;
	}

}
