/*
 * Represents one log entry stamped with its creation time and renders it as a single text line.
 * toString joins a level name, the date formatted through one shared formatter, the class name and
 * the message.
 */
package com.nordenia.leaplibrary.impl.entities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Log {

    // Static Members
    private final static SimpleDateFormat sdf =
        new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());

    // Public Members
    public Date date = new Date();
    public String message;
    public String className;
    public int level;

    // Constructors
    public Log() {
        this.message = "";
        this.className = "";
        this.level = 0;
    }

    public Log(String message, String className, int level) {
        this.message = message;
        this.className = className;
        this.level = level;
    }

    /**
     * Always logs at ERROR, and because getMessage can return null, toString may print null as the
     * message.
     */
    public Log(Exception exception) {
        this.message = exception.getMessage();
        this.className = exception.getClass().getName();
        this.level = 1;
    }

    // Overridden Methods
    @Override
    public String toString() {
        // For level 2, class A and message m, this yields INFO [MM/dd/yyyy HH:mm:ss] [A] m.
        String logString = this.getLevelName() + " [" + this.getDateToShow()
                           + "]" + " [" + this.className + "] " + this.message;

        return logString;
    }

    // Helper Methods
    // Levels: 0 = DEBUG, 1 = ERROR, 2 = INFO
    private String getLevelName() {
        return this.level == 0 ? "DEBUG" :
               this.level == 1 ? "ERROR" :
               this.level == 2 ? "INFO" : "UNKNOWN";
    }

    private String getDateToShow() {
        // SimpleDateFormat is not thread-safe and this instance is static, so format calls are
        // serialized on it.
        synchronized (sdf) {
            return sdf.format(this.date);
        }
    }

}
