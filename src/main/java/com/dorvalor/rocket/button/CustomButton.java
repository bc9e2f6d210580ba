/*
 * Button that recomputes its left and right padding each time its text is set, giving shorter
 * labels wider padding scaled by a multiplier that SetCardinality can change.
 */
package com.dorvalor.rocket.button;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * android改变button的padding
 *
 */
public class CustomButton extends Button{
	public CustomButton(Context context) {
		super(context);
	}

	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Field initializers run only after super returns, so any setText call made inside the
		// superclass constructor saw cardinality 0; setting the text again here applies the factor
		// of 3.
		setText(getText());
	}

	public CustomButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setText(getText());
	}
	
	int padding;
	int cardinality=3;
	public void setText(CharSequence text,
			android.widget.TextView.BufferType type) {
		super.setText(text, type);  
		String tt = text.toString();
		int text_sum = tt.length();
		// Padding is (7 - length) * cardinality, so 2 characters with the default 3 give 15 on
		// each side; length 0 or above 6 keeps the previous padding.
		switch (text_sum) {
		case 1: 
			padding = 6 * cardinality;
			break;
		case 2: 
			padding = 5 * cardinality;
			break;
		case 3:
			padding = 4 * cardinality;
			break;
		case 4:
			padding = 3 * cardinality;
			break;
		case 5:
			padding = 2 * cardinality;
			break;
		case 6:
			padding = 1 * cardinality;
			break;
		default:
			break;
		} 
		this.setPadding(padding, 0, padding, 0);  
	}
	
	
	/**
	 * The new factor takes effect only at the next setText call.
	 */
	public void SetCardinality(int cardinality){
		this.cardinality=cardinality;
	}
 
}
