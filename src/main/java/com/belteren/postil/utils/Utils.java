/*
 * Static helpers for tracking lookups, auto-check scheduling, stored settings and assorted device,
 * file and view tasks. loadDataForItemWithId queries the primary JSON endpoint and cleans the
 * itemcodeinfo text. It then stores that text as the item's status, reports no change, or hands
 * the item to loadDataForItemFallbackWithId, which turns the other endpoint's HTML into plain
 * text. Both methods report through ItemDataLoader. setAutoCheckStatus stores the auto-check flag
 * and arms a one-shot alarm that wakes UpdaterReceiver after the configured number of hours.
 */
package com.belteren.postil.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.belteren.postil.JsonRequest;
import com.belteren.postil.PostilApplication;
import com.belteren.postil.R;
import com.belteren.postil.models.PostItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Helper class with a lot of different functions
 */
public class Utils {

    private static final String TAG = "Utils";

    /**
     * Preference keys for the auto-check flag, its interval in hours and the home-screen sort
     * order.
     */
    private static final String AUTO_CHECK_KEY = "AUTO_CHECK_KEY";
    private static final String AUTO_CHECK_INTERVAL_KEY = "AUTO_CHECK_INTERVAL_KEY";
    private static final String SORT_TYPE_KEY = "SORT_TYPE_KEY";

    /**
     * The item number is appended to the query string as-is, without URL encoding.
     */
    public static final String POST_URL = "http://www.israelpost.co.il/itemtrace.nsf/trackandtraceOnOJSON?OpenAgent&client=OnO2016&itemcode=";

    public static final String POST_URL_FALLBACK = "http://www.israelpost.co.il/itemtrace.nsf/trackandtraceJSON?openagent&lang=HE&itemcode=";

    /**
     * With Volley's DefaultRetryPolicy these give two attempts: the first with a 30 000 ms
     * timeout, then a retry with 30 000 + 30 000 × 1 = 60 000 ms.
     */
    private static final int DEFAULT_MAX_RETRIES = 1;
    private static final int DEFAULT_TIMEOUT_MS = 30000;
    private static final float DEFAULT_BACKOFF_MULT = 1f;

    /**
     * Values stored by setSortType; getSortType falls back to SORT_TYPE_NAME when nothing is
     * saved.
     */
    public static final int SORT_TYPE_NAME = 100;
    public static final int SORT_TYPE_NUMBER = 101;
    public static final int SORT_TYPE_DATE = 102;

    /**
     * Load data for item from main source
     * @param context Context instance
     * @param item which we want to load
     * @param itemDataLoader listener for completion
     */
    public static void loadDataForItemWithId(final Context context, final PostItem item,
                                             final ItemDataLoader itemDataLoader) {
        String url = POST_URL + item.number;
        Log.d(TAG, "loadDataForItemWithId: " + url);

        JsonRequest jsObjRequest = new JsonRequest(Request.Method.GET, url,
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Set as soon as any response arrives, so the check time advances even when the
                // result ends in itemLoadFail or leaves the status unchanged.
                item.dateChecked = new Date().getTime();
                try {
                    // JSONObject.get throws JSONException when the key is missing, so a response
                    // without itemcodeinfo reaches the catch below and reports itemLoadFail.
                    if (response != null && response.get("itemcodeinfo") != null) {
                        String reg = response.getString("itemcodeinfo");
                        Log.d(TAG, "itemcodeinfo: " + reg);
                        // remove \
                        reg = reg.replace("\\", "");
                        Log.d(TAG, "itemcodeinfo: after " + reg);

                        // Script bodies are emptied but the empty tags remain, so a response that
                        // contained a script still counts as markup in the check that follows.
                        reg = removeScriptContent(reg);

                        boolean containedHTMLTag = false;
                        // Html.fromHtml drops tags and decodes entities. If the plain text differs
                        // from the input (for example, "<b>x</b>" becomes "x"), the primary answer
                        // is treated as markup and the fallback endpoint is used instead.
                        String textOfHtmlString = Html.fromHtml(reg).toString();
                        if (!textOfHtmlString.equals(reg)) {
                            containedHTMLTag = true;
                        }
                        if (containedHTMLTag) {
                            loadDataForItemFallbackWithId(context, item, itemDataLoader);
                        } else if (reg.contains(context.getString(R.string.not_responding)) ||
                                reg.contains(context.getString(R.string.post_overload)) ||
                                reg.toLowerCase().contains(context.getString(R.string.post_problem)) ||
                                reg.toLowerCase().contains(context.getString(R.string.post_error))) {
                            // Busy or error messages from the service count as a successful load
                            // with the status untouched, so callers comparing old and new status
                            // see no change.
                            if (itemDataLoader != null) {
                                itemDataLoader.itemLoaded(item);
                            }
                        } else if (reg.contains(context.getString(R.string.not_allowed_1)) ||
                                reg.contains(context.getString(R.string.not_allowed_2))) {
                            // These two messages also send the item to the fallback endpoint,
                            // which then calls the listener itself.
                            loadDataForItemFallbackWithId(context, item, itemDataLoader);
                        } else {
                            // A no-data message becomes the status only when the item has none
                            // yet, which keeps the last real status; null and empty both count as
                            // none here.
                            if (reg.contains(context.getString(R.string.no_data_to_show))) {
                                // do nothing if we already have a status
                                if (item.status == null || item.status.length() == 0) {
                                    item.status = reg;
                                }
                            } else {
                                item.status = reg;
                            }
                            if (itemDataLoader != null) {
                                // Any other text has by now replaced the status and is reported as
                                // loaded.
                                itemDataLoader.itemLoaded(item);
                            }
                        }
                    } else {
                        if (itemDataLoader != null) {
                            itemDataLoader.itemLoadFail(item);
                        }
                    }
                } catch (Exception e) {
                    // Any exception while parsing, including one from the listener call above, is
                    // reported as a failure.
                    if (itemDataLoader != null) {
                        itemDataLoader.itemLoadFail(item);
                    }
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    error.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Network errors and timeouts report failure once the retry policy is used up.
                if (itemDataLoader != null) {
                    itemDataLoader.itemLoadFail(item);
                }
            }
        }
        );
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                DEFAULT_TIMEOUT_MS,
                DEFAULT_MAX_RETRIES,
                DEFAULT_BACKOFF_MULT
        ));
        // Caching is turned off here so every check fetches fresh data; the fallback request
        // leaves Volley's default caching in place.
        jsObjRequest.setShouldCache(false);
        PostilApplication.getQ().add(jsObjRequest);
    }

    /**
     * Secondary way to load info for item
     * @param context Context instance
     * @param item which we want to load
     * @param itemDataLoader listener for completion
     */
    public static void loadDataForItemFallbackWithId(final Context context, final PostItem item,
                                                     final ItemDataLoader itemDataLoader) {
        // The extra query parameters are sent unchanged with every fallback request.
        String url = POST_URL_FALLBACK + item.number + "&sKod2=skod2&_=1462278813348";
        JsonRequest jsObjRequest = new JsonRequest(Request.Method.GET, url,
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                item.dateChecked = new Date().getTime();
                try {
                    if (response != null && response.get("itemcodeinfo") != null) {
                        String reg = response.getString("itemcodeinfo");
                        reg = removeScriptContent(reg);

                        // Unlike the primary path, only the two busy messages are treated as no
                        // change here; error texts become the status.
                        if (reg.contains(context.getString(R.string.not_responding)) ||
                                reg.contains(context.getString(R.string.post_overload))) {
                            if (itemDataLoader != null) {
                                itemDataLoader.itemLoaded(item);
                            }
                        } else {
                            // Line breaks are removed before HTML parsing so source line breaks do
                            // not reach the text, and trailing whitespace left after parsing is
                            // cut.
                            reg = reg.replace("\n", "");
                            reg = reg.replace("\r", "");
                            String urlResult = Html.fromHtml(reg).toString();
                            urlResult = urlResult.replaceAll("\\s+$", "");

                            // Same no-data rule as the primary path, except that an empty status
                            // counts as present, so only a null status is replaced.
                            if(urlResult.contains(context.getString(R.string.no_data_to_show))) {
                                // do nothing if we already have a status
                                if (item.status == null) {
                                    item.status = urlResult;
                                }
                            } else {
                                item.status = urlResult;
                            }

                            if (itemDataLoader != null) {
                                itemDataLoader.itemLoaded(item);
                            }
                        }
                    } else {
                        if (itemDataLoader != null) {
                            itemDataLoader.itemLoadFail(item);
                        }
                    }
                } catch (Exception e) {
                    if (itemDataLoader != null) {
                        itemDataLoader.itemLoadFail(item);
                    }
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    error.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (itemDataLoader != null) {
                    itemDataLoader.itemLoadFail(item);
                }
            }
        }
        );
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                DEFAULT_TIMEOUT_MS,
                DEFAULT_MAX_RETRIES,
                DEFAULT_BACKOFF_MULT
        ));
        PostilApplication.getQ().add(jsObjRequest);
    }

    /**
     * Save and set alarm for auto check status
     * @param status true for activating, false otherwise
     * @param context Context instance
     */
    public static void setAutoCheckStatus(boolean status, Context context) {
        Calendar cal = Calendar.getInstance();

        // commit writes synchronously, so UpdaterReceiver sees the new flag when the alarm fires.
        getSharedPreference().edit()
                .putBoolean(AUTO_CHECK_KEY, status).commit();
        Intent intent = new Intent(Contextor.getInstance().getContext(), UpdaterReceiver.class);

        // An equal intent with the same request code yields the same PendingIntent, so the cancel
        // below removes any alarm set by an earlier call before a new one is armed.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Defaults.BROADCAST_TAG, intent, 0);
        AlarmManager am =
                (AlarmManager) Contextor.getInstance().getContext().getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
        if (status) {
            // Converts hours to milliseconds: the default of 2 gives 1000 × 60 × 60 × 2 = 7 200
            // 000 ms. The product is computed in int before widening, so it stays exact only up to
            // 596 hours.
            long timeToAdd = 1000 * 60 * 60 * getIntervalCheck();
            // The alarm fires once; CheckerIntentService calls this method again with true when a
            // run finishes, which sets the next alarm.
            am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + timeToAdd, pendingIntent);
        }
    }

    /**
     * @return current interval for check wrapped inside of auto check option
     */
    public static int getIntervalCheck() {
        // Defaults to 2 hours when no interval has been saved.
        return getSharedPreference().getInt(AUTO_CHECK_INTERVAL_KEY, 2);
    }

    /**
     * @param interval interval in hours
     */
    public static void setIntervalCheck(int interval) {
        // A new interval takes effect only the next time setAutoCheckStatus arms an alarm, since
        // that is where this value is read.
        getSharedPreference().edit()
                .putInt(AUTO_CHECK_INTERVAL_KEY, interval).commit();
    }

    /**
     * @param sortType type from sort which is used for home screen
     */
    public static void setSortType(int sortType) {
        getSharedPreference().edit()
                .putInt(SORT_TYPE_KEY, sortType).commit();
    }

    /**
     * @return type from sort which is used for home screen
     */
    public static int getSortType() {
        return getSharedPreference().getInt(SORT_TYPE_KEY, SORT_TYPE_NAME);
    }

    /**
     * @return returns auto check status
     */
    public static boolean getAutoCheckStatus() {
        // Auto-check is on by default when nothing is saved.
        return getSharedPreference().getBoolean(AUTO_CHECK_KEY, true);
    }

    /**
     * The preference helpers above all use this file; getPremiumStatus, getFirstRun and
     * setFirstRun open the same file through the context they are given.
     */
    public static SharedPreferences getSharedPreference() {
        return Contextor.getInstance().getContext().getSharedPreferences(Defaults.SHARED_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Helper function for removing scripts from records
     * if it hadn't succeeded the original text will be returned
     * @param html text which we want to clean
     * @return clean text
     */
    public static String removeScriptContent(String html) {
        if (html != null) {
            // Non-greedy with DOTALL, so each script block is matched separately even across line
            // breaks: "a<script>x\ny</script>b<script>z</script>" becomes
            // "a<script></script>b<script></script>". Only tags written exactly as lowercase
            // <script> with no attributes match.
            String regex = "<script>(.*?)</script>";
            Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
            Matcher matcher = pattern.matcher(html);

            if (matcher.find()) html = matcher.replaceAll("<script></script>");
        } else {
            // Null input is returned as null.
            html = null;
        }
        return html;
    }

    /**
     * @param context Context instance for which we want to check status
     * @return true if there are internet connection, false otherwise.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network yields false rather than an error.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * @param context Context instance
     * @return version name from package
     */
    public static String getVersionName(Context context) {
        // Stays empty when the package lookup fails.
        String nameStr = "";
        try {
            PackageInfo pInfo =
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            nameStr = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return nameStr;
    }

    /**
     * @return info about device
     */
    public static String getDeviceInfo() {
        // Null build fields become empty strings, so the text contains no "null" entries.
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String deviceModel = Build.MODEL == null ? "" : Build.MODEL;
        String deviceManuf = Build.BRAND == null ? "" : Build.BRAND;
        String deviceVers =
                Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;

        return "\nDevice info:\n" + manufacturer + "\n" + deviceModel + "\n" + deviceManuf + "\n" + deviceVers;
    }

    /**
     * Helper function for setting font for any type of text view
     * @param v View which we want to set the font
     * @param fontName name in assets
     */
    public static void setFontForTextView(View v, String fontName) {
        // The typeface is loaded from assets again on every call.
        Typeface myTypeface = Typeface.createFromAsset(
                Contextor.getInstance().getContext().getAssets(), fontName);
        if (v instanceof TextView) {
            ((TextView) v).setTypeface(myTypeface);
        }
        // Button and RadioButton extend TextView, so the first check already applies the font to
        // them; these checks set the same typeface again.
        if (v instanceof Button) {
            ((Button) v).setTypeface(myTypeface);
        }
        if (v instanceof RadioButton) {
            ((RadioButton) v).setTypeface(myTypeface);
        }
    }

    /**
     * Helper for creating and save file to device with given data
     */
    public static String writeToFile(Context context, String data) {
        String result = null;
        try {
            Calendar cal = Calendar.getInstance();
            int day = cal.get(Calendar.DAY_OF_MONTH);
            // Calendar months are zero-based, so 1 is added to get 1 to 12.
            int month = cal.get(Calendar.MONTH) + 1;
            int year = cal.get(Calendar.YEAR);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);
            int second = cal.get(Calendar.SECOND);

            // The parts are joined without zero padding, so two writes in the same second produce
            // the same name and the second overwrites the first.
            String fullPath = day + "_" + month + "_" + year + "_" + hour + "_" + minute+ "_" + second;
            String path = Environment.getExternalStorageDirectory() + "/IsraelPostBackup_" + fullPath;
            File file = new File(path);
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                // getBytes encodes with the platform default charset.
                outputStream.write(data.getBytes());
            }
            // Only the file name, not the full path, goes back to the caller; on IOException the
            // result stays null.
            result = file.getName();
        } catch (IOException e) {
            Log.e(TAG, "File write failed: " + e.toString());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Read data from file with given path
     * @param path where file is located
     * @return data from file
     */
    public static String readFromFile(String path) {
        File file = new File(path);
        StringBuilder text = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                // A newline follows every line, including the last, so a file without a trailing
                // newline comes back with one.
                text.append('\n');
            }
            br.close();
        }
        catch (IOException e) {
            // On a read error, whatever text was gathered so far is returned; a missing file
            // yields an empty string.
            e.printStackTrace();
        }
        return text.toString();
    }

    /**
     * Read premium status
     */
    public static boolean getPremiumStatus(Context context){
        SharedPreferences settings = context.getSharedPreferences(Defaults.SHARED_PREFS, 0);
        // Written by InAppChecker after a successful inventory query; false until then.
        return settings.getBoolean("PREMIUM", false);
    }

    public static boolean getFirstRun(Context context) {
        SharedPreferences settings = context.getSharedPreferences(Defaults.SHARED_PREFS, Context.MODE_PRIVATE);
        // True until setFirstRun has stored false.
        return settings.getBoolean("FIRST", true);
    }

    public static void setFirstRun(Context context) {
        SharedPreferences settings = context.getSharedPreferences(Defaults.SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("FIRST", false);
        editor.apply();
    }

    /**
     * Helper function which return path from content
     */
    public static String getPath(final Context context, final Uri uri) {
        // Content URI
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            // Asks the content resolver for the media file path column and returns its value from
            // the first row.
            String[] projection = { MediaStore.Images.Media.DATA };
            Cursor cursor;
            try {
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                if (cursor != null) {
                    try {
                        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        if (cursor.moveToFirst()) {
                            return cursor.getString(column_index);
                        }
                    } finally {
                        // The cursor is closed on every path out of this block, including the
                        // return above.
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                // A failed query returns null instead of throwing.
                return null;
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            // For file URIs, the path part of the URI is the file path itself.
            return uri.getPath();
        }
        return null;
    }

    /**
     * This method converts dp unit to equivalent pixels, depending on device density.
     *
     * @param dp A value in dp (density independent pixels) unit. Which we need to convert into pixels
     * @param context Context to get resources and device specific display metrics
     * @return A float value to represent px equivalent to dp depending on device density
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // 160 dpi is the baseline density, where 1 dp equals 1 px; at 480 dpi, 10 dp gives 10 × 3
        // = 30 px.
        return dp * (metrics.densityDpi / 160f);
    }

    /**
     * This method converts device specific pixels to density independent pixels.
     *
     * @param px A value in px (pixels) unit. Which we need to convert into dp
     * @param context Context to get resources and device specific display metrics
     * @return A float value to represent dp equivalent to px value
     */
    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Inverse of convertDpToPixel: at 480 dpi, 30 px gives 30 / 3 = 10 dp.
        return px / (metrics.densityDpi / 160f);
    }

    /**
     * Callbacks for both load methods; the item passed back is the same object given to the load
     * call, already updated in place.
     */
    public interface ItemDataLoader {
        void itemLoaded(PostItem item);
        void itemLoadFail(PostItem item);
    }
}
