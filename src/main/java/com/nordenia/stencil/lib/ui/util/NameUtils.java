package com.nordenia.stencil.lib.ui.util;

import java.util.StringTokenizer;

public class NameUtils {

    /**
     * Pairs are applied in array order and match anywhere in the text, including inside words.
     * File extensions are dropped, and the inserted commas mark word breaks for
     * addSpacesBetweenWords.
     */
    private final static String[][] REPLACESTRINGS = {{".mp4", ""}, {".pdf", ""}, {"LIMU", ",LIMU,"}, {"LEAN", ",LEAN,"}, {"ORIGINAL", "ORIGINAL,"}, {"ata", "at,a,"}, {"and", ",and,"}};

    public static String beautifyCatalogName(String text) {
        // Keeps only the text before the first dot, so "a.b.pdf" becomes "a".
        String ret = text.split("\\.")[0];
        // Drops a prefix of digits followed by "LIMUHD-". For example "12LIMUHD-Sales-Deck"
        // becomes "Sales-Deck".
        String[] splitted = ret.split("\\d+LIMUHD-");
        ret = splitted.length > 1 ? splitted[1] : splitted[0];
        String formattedText = ret.replace('-', ',');
        return addSpacesBetweenWords(formattedText);
    }

    /**
     * Prepare name to beautify text
     */
    public static String beautifyName(String text) {

        for (int i = 0; i < REPLACESTRINGS.length; i++) {
            text = text.replace(REPLACESTRINGS[i][0], REPLACESTRINGS[i][1]);
        }

        return addSpacesBetweenWords(text);
    }

    /**
     * This method adds spaces between words. Words are split before upper case letters, for example:
     * ThisIsAName is converted to This Is A Name. If the text contains commas, only the part after the last comma is
     * split by upper case letters, and commas are turned into spaces.
     *
     * @param text input text
     * @return return formatted text with spaces
     */
    private static String addSpacesBetweenWords(String text) {

        String rest = "";

        String textWithoutToken;
        int indexToken = text.indexOf(',');
        if (indexToken < 0) {
            char[] chars = text.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                if (Character.isUpperCase(chars[i])) {
                    // String.replace changes every occurrence of the letter, so a repeated capital
                    // gets extra commas. For example "AbAc" becomes ",,Ab,,Ac", and those extra
                    // commas are collapsed or skipped below.
                    text = text.replace("" + chars[i], "," + chars[i]);
                }
            }
        } else {

            // Only the segment after the last comma is split on capitals. For example
            // ",LIMU,SalesDeck" ends as "LIMU Sales Deck".
            textWithoutToken = text.substring(indexToken + 1, text.length());
            // Keep only the part after the last comma
            int index = textWithoutToken.indexOf(',');
            while (index >= 0) {
                textWithoutToken = textWithoutToken.substring(index + 1, textWithoutToken.length());
                index = textWithoutToken.indexOf(',');
            }

            rest = textWithoutToken;
            char[] chars = textWithoutToken.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                if (Character.isUpperCase(chars[i])) {
                    textWithoutToken = textWithoutToken.replace("" + chars[i], "," + chars[i]);
                }
            }
            if (rest.length() != 0) {
                // Prevent exception if the rest string is empty
                text = text.replace(rest, textWithoutToken);
            }
        }

        // Prevent multiple tokens together
        text = text.replace(", ,", ",");
        text = text.replace(",,", ",");

        // StringTokenizer skips empty tokens, so any leftover runs of commas still yield single
        // spaces.
        StringTokenizer tokenizer = new StringTokenizer(text, ",");

        String result = "";
        while (tokenizer.hasMoreTokens()) {
            result += (" " + tokenizer.nextToken());
        }

        return result.trim();
    }

}
