/*
 * A Date that prints as yyyy-MM-dd HH:mm:ss.SSS in the default time zone, building a new US-locale
 * formatter on each call.
 */
package com.drarinex.capture.inst;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Timestamp extends Date {
    public Timestamp(long millis) {
        super(millis);
    }

    @Override
    public String toString() {
        return (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)).format(this);
    }
}
