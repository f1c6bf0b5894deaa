/*
 * Validates user input and cleans text for display. It checks names against a fixed set of
 * forbidden characters, delegates email checks to the library validator, strips accents by Unicode
 * decomposition, and runs validate() over a row of edit fields, moving focus to the first field
 * that fails.
 */
package com.nordenia.stencil.lib.ui.util;

import com.nordenia.leaplibrary.commons.utils.Validator;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.text.Normalizer;
import java.util.regex.Pattern;

public class ValidatorUtils {

    private static final String INVALIDCHARACTERS = "!$@#%*()[]{};:\"/?><~|`\u221a\u03a0\u00a3\u00a2\u20ac\u2022\u00b0\u00d7\u00f7^=\u2122\u00ae\u00a9\u00a7\u00b6\u2026&_\\\u03c0";

    /**
     * Null, text starting with '-' or '+', or text containing any character of INVALIDCHARACTERS
     * gives false; an empty string gives true.
     */
    public static boolean isValidStringName(String text) {
        boolean ret = false;
        if (text != null && !text.startsWith("-") && !text.startsWith("+")) {
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (INVALIDCHARACTERS.indexOf(c) != -1) {
                    return ret;
                }
            }
            ret = true;
        }
        return ret;
    }

    /**
     * This method checks whether a input email is valid
     */
    public static boolean isValidEmail(String emailInputData) {
        return Validator.isValidMail(emailInputData);
    }

    /**
     * Replaces unicode accented characters by basic latin letters in order to show correctly in the view
     */
    public static String replaceChar(String str) {
        String string = str.replaceAll("'", "");
        string = string.replaceAll("\ufffd", "a");
        string = string.replaceAll("\ufffd", "\ufffd");
        // NFD decomposition splits an accented letter into its base letter plus combining marks,
        // which this pattern then removes; for example "é" becomes "e".
        Pattern p = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        return p.matcher(Normalizer.normalize(string, Normalizer.Form.NFD)).replaceAll("");
    }

    /**
     * This method check the inputfiled is valid at the same time update the view
     */
    public static boolean check(PopupEditText[] validatedViews, boolean focus) {

        boolean pass = true;
        int i = 0;
        // The loop stops at the first view whose validation fails, so i ends one past that view.
        while (i < validatedViews.length && pass) {
            PopupEditText view = validatedViews[i];
            pass = view.validate();
            i++;
        }

        if (!pass) {
            if (focus) {
                // i - 1 is the index of the first failing view.
                validatedViews[i - 1].requestFocus();
            }
            // The remaining views are still validated so each can update its own error state, but
            // they no longer change the result.
            while (i < validatedViews.length) {
                PopupEditText view = validatedViews[i++];
                view.validate();
            }
        }
        // The result is true when some view failed and false when all passed.
        return !pass;
    }

}
