package com.nordenia.networkbuilder.shaklee.ui.widget;

import android.text.Editable;
import android.text.TextWatcher;

import com.nordenia.stencil.lib.ui.widget.PopupEditText;

/**
 * Keeps a phone field to digits: any other character typed or pasted is dropped. Like the NIN
 * formatter, it removes itself while it rewrites the text and leaves the cursor at the end.
 */
public class PhoneTextWatcher implements TextWatcher {

	private PopupEditText editText;

	public PhoneTextWatcher(PopupEditText editText) {
		this.editText = editText;
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void afterTextChanged(Editable s) {
		String digits = s.toString().replaceAll("[^0-9]", "");
		if (!digits.equals(s.toString())) {
			editText.removeTextChangedListener(this);
			editText.setText(digits);
			editText.setSelection(digits.length());
			editText.addTextChangedListener(this);
		}
	}
}
