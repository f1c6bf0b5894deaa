package com.nordenia.stencil.lib.ui.util;

import android.text.Editable;
import android.text.TextWatcher;

import com.nordenia.stencil.lib.ui.widget.PopupEditText;

/**
 * Keeps a name field to plain letters while the user types: each change is passed through
 * {@link ValidatorUtils#replaceChar} and the field is rewritten when that changes the text.
 */
public class EditTextWatcher implements TextWatcher {

	private final PopupEditText view;

	public EditTextWatcher(PopupEditText view) {
		this.view = view;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		String text = s.toString();
		String replaced = ValidatorUtils.replaceChar(text);
		if (!replaced.equals(text)) {
			// Rewriting the text calls this watcher again, which then finds nothing to change.
			view.setText(replaced);
			view.setSelection(replaced.length());
		}
	}

}
