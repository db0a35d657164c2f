package fr.quamedex.patv_mobile.Models;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates on the wire are "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" in UTC. Dates on screen are a medium date
 * with a short time, in the device's locale and time zone.
 */
public class TimeFormatter {

    private static SimpleDateFormat getServerFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Reads a server date, e.g. "2020-01-31T10:15:30.000Z".
     */
    public static Date getDate(String time) throws ParseException {
        return getServerFormat().parse(time);
    }

    /**
     * Writes a date the way the server reads it.
     */
    public static String getTimeRepresentation(Date date) {
        return getServerFormat().format(date);
    }

    public static String getRepresentation(Date date) {
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
        format.setTimeZone(TimeZone.getDefault());
        return format.format(date);
    }

    public static String getRepresentation(long millis) {
        return getRepresentation(new Date(millis));
    }
}
