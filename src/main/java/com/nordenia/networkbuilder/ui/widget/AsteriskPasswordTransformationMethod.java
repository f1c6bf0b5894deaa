package com.nordenia.networkbuilder.ui.widget;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

/**
 * Masks a field with '*' (card number, CVV). Only the drawing changes: getText() still gives the
 * typed characters.
 */
public class AsteriskPasswordTransformationMethod extends PasswordTransformationMethod {

	@Override
	public CharSequence getTransformation(final CharSequence source, View view) {
		return new CharSequence() {
			public char charAt(int index) {
				return '*';
			}

			public int length() {
				return source.length();
			}

			public CharSequence subSequence(int start, int end) {
				return source.subSequence(start, end);
			}

			@Override
			public String toString() {
				StringBuilder masked = new StringBuilder();
				for (int i = 0; i < length(); i++)
					masked.append('*');
				return masked.toString();
			}
		};
	}
}
