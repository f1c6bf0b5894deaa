package com.nordenia.leaplibrary.commons.utils;

import java.util.Hashtable;
import java.util.Vector;

/**
 * All the split helpers require non-null input.
 */
public class StringUtil {
    /**
     * Divide un string usando el caracter delimitador, devolviendo
     * los elementos en un hashtable
     * @param data String a ser dividido
     * @param splitChar caracter delimitador
     * @return hashtable con las partes del string
     */
    public static final Hashtable<String,String> splitToHashtable(String data, char splitChar) {
        // Each piece is both key and value, so duplicate pieces collapse into one entry and order
        // is lost. For example, "a, b ,a" gives {a, b}.
        Hashtable<String,String> result = new Hashtable<String,String>();
        String working = data.trim();
        int index = working.indexOf(splitChar);
        String tmp = "";
        while (index != -1) {
            // A delimiter at the start gives an empty piece "". Every piece is trimmed.
            tmp = (index > 0)? working.substring(0,index).trim() : "";
            result.put(tmp, tmp);
            working = working.substring(index+1).trim();
            index = working.indexOf(splitChar);
        }
        // The text after the last delimiter is always added. A trailing delimiter therefore adds
        // "", and input with no delimiter gives a single piece.
        result.put(working, working);
        return result;
    }

    /**
     * Divide un string usando el caracter delimitador, devolviendo
     * los elementos en un Vector
     * @param data String a ser dividido
     * @param splitChar caracter delimitador
     * @return Vector con las partes del string
     */
    public static final Vector<String> splitToVector(String data, char splitChar) {
        // Splits the same way as splitToHashtable but keeps order and duplicates. For example,
        // "a,,b," gives [a, "", b, ""].
        Vector<String> result = new Vector<String>();
        String working = data.trim();
        int index = working.indexOf(splitChar);
        String tmp = "";
        while (index != -1) {
            tmp = (index > 0)? working.substring(0,index).trim() : "";
            result.addElement(tmp);
            working = working.substring(index+1).trim();
            index = working.indexOf(splitChar);
        }
        result.addElement(working);
        return result;
    }
    /*
     * Receives a string and a delimeter, returns an array of strings
     * created by splitting the input string by the delimeter. If the
     * delimeter is not found, an array of length 1 containing the
     * whole string is returned. A leading delimeter is ignored.
     */
    public static String[] splitToArray(String strString,
                                        String strDelimiter) {
        int iOccurrances = 0;
        int iIndexOfInnerString = 0;
        int iIndexOfDelimiter = 0;
        int iCounter = 0;
        if (strString == null) {
            throw new IllegalArgumentException("Input string cannot be null.");
        }
        if (strDelimiter == null || strDelimiter.length() <= 0) {
            throw new IllegalArgumentException("Delimeter cannot be null or empty.");
        }
        // Only one leading delimiter is dropped. A trailing one is then ensured so that every
        // piece ends at a delimiter. Pieces are not trimmed. For example, ",a,,b" becomes "a,,b,"
        // and gives [a, "", b]; "" gives [""].
        if (strString.startsWith(strDelimiter)) {
            strString = strString.substring(strDelimiter.length());
        }
        if (!strString.endsWith(strDelimiter)) {
            strString += strDelimiter;
        }
        // first pass counts the pieces, second pass copies them
        while ((iIndexOfDelimiter = strString.indexOf(strDelimiter, iIndexOfInnerString)) != -1) {
            iOccurrances += 1;
            // The search resumes after the whole delimiter, so matches of a multi-character
            // delimiter never overlap.
            iIndexOfInnerString = iIndexOfDelimiter + strDelimiter.length();
        }
        String[] strArray = new String[iOccurrances];
        iIndexOfInnerString = 0;
        iIndexOfDelimiter = 0;
        while ((iIndexOfDelimiter = strString.indexOf(strDelimiter, iIndexOfInnerString)) != -1) {
            strArray[iCounter] = strString.substring(iIndexOfInnerString, iIndexOfDelimiter);
            iIndexOfInnerString = iIndexOfDelimiter + strDelimiter.length();
            iCounter += 1;
        }
        return strArray;
    }

}
