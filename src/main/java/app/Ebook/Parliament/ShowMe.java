/*
 * Writes info-level Logcat messages under one fixed tag only while showLog is true; the
 * two-argument form prefixes a label.
 */
package app.Ebook.Parliament;

import android.util.Log;

public class ShowMe {

    private static boolean showLog;
    private static String TAG_LOG = "bendebug";

    public static void log(String txt){
        if (showLog)Log.i(TAG_LOG, txt);
    }

    public static void log(String TAG,String txt){
        if (showLog)Log.i(TAG_LOG, TAG+" = "+txt);
    }
}
