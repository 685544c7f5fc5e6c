/*
 * Static helpers shared across the app: TV-mode and device-model checks, a depth-first view
 * search, and date parsing and formatting in one fixed pattern. It also guesses a MIME type from a
 * URL suffix, runs small list operations over Iterables using Predicate and Func, and replaces
 * regex matches through a callback.
 */
package com.welvinia.channelapp;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.welvinia.channelapp.func.Func;
import com.welvinia.channelapp.func.Predicate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util
{

    /**
     * The fixed US locale keeps parsing and formatting independent of the device's locale
     * settings.
     */
    private static final SimpleDateFormat mysqlDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    public static boolean isTV(Context context)
    {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // A missing service counts as not TV.
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static boolean isAmazonFireTV() {
        return Build.MODEL.startsWith("AFT");
    }

    /**
     * Searches pre-order: the view itself is tested before its children, the first match in child
     * order wins, and the result is null when nothing matches.
     */
    public static View findViewRecursive(View parent, Predicate<View> pred) {
        if(pred.test(parent)) return parent;
        if(parent instanceof ViewGroup) {
            ViewGroup parentVG = (ViewGroup) parent;
            for(int i = 0; i < parentVG.getChildCount(); i++) {
                View child = findViewRecursive(parentVG.getChildAt(i), pred);
                if(child != null) return child;
            }
        }
        return null;
    }


    public static boolean isNullOrEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Null input gives null rather than a ParseException; text that does not fit the pattern still
     * throws.
     */
    public static Date parseMysqlDate(String str) throws ParseException {
        return str == null ? null : mysqlDateFormat.parse(str);
    }

    public static String formatMysqlDate(Date date) {
        return date == null ? null : mysqlDateFormat.format(date);
    }

    /**
     * Only the literal suffix is checked, so a URL with a query string after .mp4 falls through to
     * application/octet-stream.
     */
    public static String getContentTypeByUrl(String url) {
        if(url.endsWith(".m3u8"))
            return "application/x-mpegURL";
        if(url.endsWith(".mp4"))
            return "application/mp4";
        return "application/octet-stream";
    }

    public static <T> List<T> filterList(Iterable<T> input, Predicate<T> predicate) {
        List<T> result = new ArrayList<>();
        for(T val : input) if(predicate.test(val)) result.add(val);
        return result;
    }

    public static <TInput, TOutput> List<TOutput> mapList(Iterable<TInput> input, Func<TOutput, TInput> mapper) {
        List<TOutput> result = new ArrayList<>();
        for(TInput val : input) result.add(mapper.run(val));
        return result;
    }

    public static <T> boolean some(Iterable<T> input, Predicate<T> predicate) {
        if(input != null) for(T val : input) if(predicate.test(val)) return true;
        return false;
    }

    public static <T> boolean all(Iterable<T> input, Predicate<T> predicate) {
        // Built on some: the result is true when no element fails the predicate, so empty or null
        // input gives true.
        return !some(input, val -> !predicate.test(val));
    }

    /**
     * Text between matches is copied unchanged and each match is replaced by the mapper's result.
     * For example, "a1b22" with pattern \d+ and a mapper returning "#" becomes "a#b#": the first
     * match covers 1..2 and the second 3..5, then the empty tail is appended.
     */
    public static String replaceBy(String input, Pattern regex, Func<String, Matcher> mapper) {
        final StringBuilder result = new StringBuilder();
        final Matcher matcher = regex.matcher(input);
        int partStart = 0;
        while(partStart < input.length() && matcher.find(partStart)) {
            result.append(input, partStart, matcher.start());
            result.append(mapper.run(matcher));
            partStart = matcher.end();
            matcher.reset();
        }
        result.append(input, partStart, input.length());
        return result.toString();
    }
}
