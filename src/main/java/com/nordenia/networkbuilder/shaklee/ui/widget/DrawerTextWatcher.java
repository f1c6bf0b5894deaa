package com.nordenia.networkbuilder.shaklee.ui.widget;

import android.text.Editable;
import android.text.TextWatcher;

import com.nordenia.stencil.lib.ui.menu.DrawerItemClickListener;

/**
 * Marks the form as being edited: a field that gets text blocks drawer navigation, so leaving
 * the flow through the drawer asks for confirmation first. Clearing a field blocks nothing.
 */
public class DrawerTextWatcher implements TextWatcher {

	private DrawerItemClickListener listener;

	public DrawerTextWatcher(DrawerItemClickListener listener) {
		this.listener = listener;
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void afterTextChanged(Editable s) {
		if (s.length() > 0)
			listener.setNavigationAllowed(false);
	}
}
