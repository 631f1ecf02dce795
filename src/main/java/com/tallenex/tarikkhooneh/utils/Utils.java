/*
 * Static helpers for an Android app: switching the app's locale and layout direction, lazily
 * cached fonts, styled snackbars, digit and number formatting, Gregorian-to-solar date conversion,
 * phone and email checks, and device and memory reporting. Four helpers read the same stored
 * "token_list" JSON through SharePrefUtility and decode it with Gson into a RegisterDetail, so
 * they agree on login state. Dates flow from getFormetedDate, which parses a "yyyy/MM/dd" string,
 * into getJalaliDateString, which builds a private SolarCalendar and formats its year, month and
 * day. The two Typeface fields are shared state filled on first use, and showSnackBar reads the
 * normal one.
 */
package com.tallenex.tarikkhooneh.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.model.RegisterDetail;
import com.tallenex.tarikkhooneh.utils.components.FontCache;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    /**
     * Filled by the first getTypefaceNormal call and reused after that, so later calls ignore the
     * Context they are given.
     */
    private static Typeface typeface = null;
    /**
     * Bold counterpart of typeface, filled by the first getTypefaceBold call.
     */
    private static Typeface typefaceBold = null;
    /**
     * Folder name appended under the public Pictures directory by getPicturesDirectory.
     */
    public static final String DIRECTORY_NAME = "PicChap";

    public Utils() {
    }

    /**
     * Sets the JVM default locale to fa-IR and pushes a fresh Configuration into the context's
     * resources, so every other configuration field starts from its default. On API 24 and up the
     * layout direction comes straight from the locale. On API 17 to 23 it comes from
     * configuration.locale, which setLocale has just assigned. Below API 17 only the locale field
     * is set and no layout direction is applied. A failure in updateConfiguration is printed and
     * swallowed, leaving the default locale changed but the resources not updated.
     */
    public static void setLocaleRTL(Context context) {
        Locale locale = new Locale("fa", "IR");
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocale(locale);
            configuration.setLayoutDirection(locale);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale);
            configuration.setLayoutDirection(configuration.locale);
        } else {
            configuration.locale = locale;
        }

        try {
            context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same steps as setLocaleRTL but with en-US, so calling one after the other simply overwrites
     * the earlier locale.
     */
    public static void setLocaleLTR(Context context) {
        Locale locale = new Locale("en", "US");
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocale(locale);
            configuration.setLayoutDirection(locale);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale);
            configuration.setLayoutDirection(configuration.locale);
        } else {
            configuration.locale = locale;
        }

        try {
            context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Looks the font up through FontCache only while the static field is still null, so the asset
     * is resolved once per process.
     */
    public static Typeface getTypefaceNormal(Context context) {
        if (typeface == null) {
            typeface = FontCache.getTypeface(context, "IRAN_Sans.ttf");
        }

        return typeface;
    }

    /**
     * Lazily loads the bold font the same way getTypefaceNormal loads the normal one, with its own
     * cached field.
     */
    public static Typeface getTypefaceBold(Context context) {
        if (typefaceBold == null) {
            typefaceBold = FontCache.getTypeface(context, "IRAN_Sans_Bold.ttf");
        }

        return typefaceBold;
    }

    // Converts Arabic-Indic and Persian digits to ASCII digits
    public static String toDecimal(String number) {
        // The output has the same length as the input, one char per input char, and chars outside
        // both ranges are copied unchanged.
        char[] chars = new char[number.length()];

        for (int i = 0; i < number.length(); ++i) {
            char ch = number.charAt(i);
            // 1632 minus 1584 is 48, the char '0', so 1632..1641 map to '0'..'9'; likewise 1776
            // minus 1728 is 48 for the second range.
            if (ch >= 1632 && ch <= 1641) {
                ch = (char) (ch - 1584);
            } else if (ch >= 1776 && ch <= 1785) {
                ch = (char) (ch - 1728);
            }
            chars[i] = ch;
        }

        return new String(chars);
    }

    /**
     * Does nothing when the context, the view or the message is missing. Any exception thrown
     * while styling is printed and swallowed, so a failing snackbar never reaches the caller.
     */
    public static void showSnackBar(View view, Context context, String message) {
        try {
            if (context != null && !TextUtils.isEmpty(message) && view != null) {
                Snackbar snackBar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
                snackBar.setActionTextColor(context.getResources().getColor(R.color.white));
                View sbView = snackBar.getView();
                sbView.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
                // The text view is found by its id inside the snackbar's own view, and the cast
                // assumes that id resolves to a TextView.
                TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                textView.setTextColor(context.getResources().getColor(R.color.white));
                textView.setTypeface(getTypefaceNormal(context));
                // Text is set to 10sp and allowed up to 10 lines, so long messages wrap instead of
                // being cut off at the default line limit.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0F);
                textView.setPaintFlags(Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                textView.setMaxLines(10);
                snackBar.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Takes the default locale's number format and forces ',' as the grouping separator. For
     * example, 1234567 becomes "1,234,567", while the digits and other symbols still follow the
     * default locale that setLocaleRTL or setLocaleLTR may have set.
     */
    public static String addThousandSeparator(long number) {
        DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(Locale.getDefault());
        DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();
        symbols.setGroupingSeparator(',');
        formatter.setDecimalFormatSymbols(symbols);
        return formatter.format(number);
    }

    /**
     * Converts through SolarCalendar and zero-pads month and day to two digits. For example, year
     * 1396, month 1 and day 1 give "1396/01/01".
     */
    public static String getJalaliDateString(Date date) {
        Locale locale = new Locale("en_US");
        Utils.SolarCalendar sc = new Utils.SolarCalendar(date);
        return String.valueOf(sc.year) + "/" + String.format(locale, "%02d", sc.month) + "/" + String.format(locale, "%02d", sc.date);
    }

    /**
     * Parses a Gregorian "yyyy/MM/dd" string and returns its solar form. On any parse or
     * conversion error the exception is printed and the initial empty string is returned.
     */
    public static String getFormetedDate(String date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
        String formetedDate = "";
        try {
            Date targetDate = simpleDateFormat.parse(date);
            formetedDate = getJalaliDateString(targetDate);
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return formetedDate;
    }

    public static boolean isValidEmail(String email) {
        String regExpn =
                "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
                        + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(regExpn);
        Matcher matcher = pattern.matcher(inputStr);

        if (matcher.matches())
            return true;
        else
            return false;
    }

    /**
     * Checks only the prefix and the length, not that the remaining chars are digits.
     * "09121234567" (11 chars) and "9121234567" (10 chars) both pass.
     */
    public static boolean isValidMobileNumber(String mobileNumber) {
        if (mobileNumber.startsWith("09") && mobileNumber.length() == 11) {
            return true;
        } else {
            return mobileNumber.startsWith("9") && mobileNumber.length() == 10;
        }
    }

    /**
     * Replaces one leading "0" with "98", or prepends "98" otherwise. Both "09121234567" and
     * "9121234567" become "989121234567".
     */
    public static String getMobileNumber(String mobileNumber) {
        if (mobileNumber.startsWith("0")) {
            mobileNumber = "98" + mobileNumber.substring(1, mobileNumber.length());
            return mobileNumber;
        } else {
            mobileNumber = "98" + mobileNumber;
            return mobileNumber;
        }
    }

    /**
     * Returns the platform's Settings.Secure.ANDROID_ID for this device.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Falls back to getGcmId when no advertising id is stored, so the result may still be empty if
     * neither value has been saved.
     */
    public static String getAdvertsimentId() {
        String adId = SharePrefUtility.getConfig("advertisingId", "");
        Log.d("advertisingId", "User:" + adId);
        if (TextUtils.isEmpty(adId)) {
            return getGcmId();
        }
        return adId;
    }

    /**
     * Dereferences the static SharePrefUtility.context, so that context must be set before this is
     * called. The same memory snapshot is sent as an Answers custom event named by the type
     * argument and written as four FirebaseCrash log lines tagged with the same type.
     */
    public static void sendMemoryToFabric(String type) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) SharePrefUtility.context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        Answers.getInstance().logCustom(new CustomEvent(type)
                        .putCustomAttribute("memoryInfo.availMem", memoryInfo.availMem)
                        .putCustomAttribute("memoryInfo.lowMemory", memoryInfo.lowMemory + "")
                        .putCustomAttribute("DeviceName", Utils.getDeviceName())
                        .putCustomAttribute("memoryInfo.threshold", memoryInfo.threshold));
        FirebaseCrash.log("memoryInfo.availMem " + type + "  " + memoryInfo.availMem);
        FirebaseCrash.log("memoryInfo.lowMemory " + type + "  " + memoryInfo.lowMemory);
        FirebaseCrash.log("DeviceName " + type + "  " + Utils.getDeviceName());
        FirebaseCrash.log("memoryInfo.threshold " + type + "  " + memoryInfo.threshold);
    }

    /**
     * Reads the stored "oneSignalToken" value, or "" when none is saved, and logs it at debug
     * level.
     */
    public static String getGcmId() {
        String gcmId = SharePrefUtility.getConfig("oneSignalToken", "");
        Log.d("oneSignalToken", "User:" + gcmId);
        return gcmId;
    }

    /**
     * Avoids repeating the maker's name when the model string already starts with it. For example,
     * maker "maker" and model "Z1" give "Maker Z1", while model "maker Z1" gives "Maker Z1" from
     * the model alone.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Unlike getDeviceName, this puts the model first and applies no capitalization or
     * de-duplication.
     */
    public static String getPhoneModel() {
        return Build.MODEL + " " + Build.MANUFACTURER;
    }

    /**
     * Uppercases only the first char and leaves the rest as is; null or empty input gives "".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Uses the decor view's window token, so the keyboard is hidden whichever view currently has
     * focus. A null activity is ignored.
     */
    public static void hideKeyboard(Activity mActivity) {
        if (mActivity != null) {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mActivity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * SHOW_IMPLICIT asks for the keyboard without forcing it. There is no null check here, unlike
     * hideKeyboard.
     */
    public static void showKeyboard(Activity mActivity, EditText editText) {
        InputMethodManager imm =
                (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Logged in means the stored "token_list" JSON exists and decodes to a RegisterDetail whose
     * token is non-empty.
     */
    public static boolean isUserLogin() {
        String temp = SharePrefUtility.getConfig("token_list", "");
        if (!TextUtils.isEmpty(temp)) {
            Gson gson = new Gson();
            RegisterDetail accountDetail = gson.fromJson(temp, new TypeToken<RegisterDetail>() {
            }.getType());
            if (!TextUtils.isEmpty(accountDetail.getToken())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the fino token only when both the main token and the fino token are non-empty,
     * otherwise "".
     */
    public static String userHasFinoToken() {
        String finoToken = "";
        String temp = SharePrefUtility.getConfig("token_list", "");
        if (!TextUtils.isEmpty(temp)) {
            Gson gson = new Gson();
            RegisterDetail accountDetail = gson.fromJson(temp, new TypeToken<RegisterDetail>() {
            }.getType());
            if (!TextUtils.isEmpty(accountDetail.getToken())
                    && !TextUtils.isEmpty(accountDetail.getFinotoken())) {
                finoToken = accountDetail.getFinotoken();
            }
        }
        return finoToken;
    }

    /**
     * Seeds a SHA1PRNG instance with the seed's bytes in the platform default charset and returns
     * its next int, which may be negative. Throws NoSuchAlgorithmException if no provider offers
     * SHA1PRNG.
     */
    public static int getUUID(String seed) throws NoSuchAlgorithmException {
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        random.setSeed(seed.getBytes());
        int randomInt = random.nextInt();
        return randomInt;
    }

    /**
     * Returns the stored token prefixed with "token ", or "" when no record or no token is stored.
     */
    public static String getToken() {
        String token = "";
        String temp = SharePrefUtility.getConfig("token_list", "");
        if (!TextUtils.isEmpty(temp)) {
            Gson gson = new Gson();
            RegisterDetail accountDetail = gson.fromJson(temp, new TypeToken<RegisterDetail>() {
            }.getType());
            if (!TextUtils.isEmpty(accountDetail.getToken())) {
                token = "token " + accountDetail.getToken() + "";
            }
        }

        return token;
    }

    /**
     * Returns the decoded record as stored, or null when "token_list" is empty.
     */
    public static RegisterDetail getTokenList() {
        RegisterDetail accountDetail = null;
        String temp = SharePrefUtility.getConfig("token_list", "");

        if (!TextUtils.isEmpty(temp)) {
            Gson gson = new Gson();
            accountDetail = gson.fromJson(temp, new TypeToken<RegisterDetail>() {
            }.getType());
        }

        return accountDetail;
    }

    /**
     * The flag defaults to true, so this stays true until firstTimeDone stores false.
     */
    public static boolean isFirstTime() {
        return SharePrefUtility.getConfigBoolean("first-time-run", true);
    }

    public static void firstTimeDone() {
        SharePrefUtility.saveBoolean("first-time-run", false);
    }

    /**
     * Returns the installed package's versionCode, or 0 if the package lookup fails.
     */
    public static int getAppVersion(Context context) {
        int versionCode = 0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * readLine strips line terminators and the lines are appended with no separator, so "a\nb"
     * becomes "ab". A null stream returns "". The finally block closes the stream even when
     * reading throws.
     */
    public static String streamToString(InputStream inputStream) throws IOException {
        String bufferedStrChunk = "";
        if (inputStream != null)
            try {
                StringBuilder stringBuilder = new StringBuilder();
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(inputStream)
                );

                while ((bufferedStrChunk = bufferedReader.readLine()) != null) {
                    stringBuilder.append(bufferedStrChunk);
                }
                bufferedReader.close();
                bufferedStrChunk = stringBuilder.toString();
            } finally {
                inputStream.close();
            }
        return bufferedStrChunk;
    }

    /**
     * The result always ends with a separator, so callers can append a file name directly.
     */
    public static String getPicturesDirectory() {
        return Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) + File.separator
                + DIRECTORY_NAME + File.separator;
    }

    /**
     * Converts a Gregorian Date into solar year, month and day by day-of-year arithmetic. Month
     * and weekday names are filled from fixed strings, but getJalaliDateString reads only the
     * numeric fields.
     */
    private static class SolarCalendar {
        public String strWeekDay;
        public String strMonth;
        /**
         * Holds the day of month once conversion ends, but during calcSolarCalendar it first holds
         * the Gregorian day of year.
         */
        int date;
        int month;
        int year;

        /**
         * Converts the current moment.
         */
        public SolarCalendar() {
            this.strWeekDay = "";
            this.strMonth = "";
            Date now = new Date();
            this.calcSolarCalendar(now);
        }

        public SolarCalendar(Date date) {
            this.strWeekDay = "";
            this.strMonth = "";
            this.calcSolarCalendar(date);
        }

        /**
         * Uses the deprecated Date getters, which read fields in the default time zone. Years
         * divisible by 4 use the leap table. The day of year is compared with a cut-off of 79, or
         * 80 for such years before 1996. Days past the cut-off fill six 31-day months (186 days)
         * and then 30-day months, with year gYear - 621. Earlier days are shifted by 10 or 11 into
         * months 10 to 12 of year gYear - 622.
         */
        private void calcSolarCalendar(Date date) {
            int gYear = date.getYear() + 1900;
            int gMonth = date.getMonth() + 1;
            int gDay = date.getDate();
            int weekDay = date.getDay();
            // Cumulative day counts before each Gregorian month; index gMonth - 1 plus gDay gives
            // the day of year.
            int[] gDaysInMonth = new int[]{0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
            int[] gDaysInMonthLeap = new int[]{0, 31, 60, 91, 121, 152, 182, 213, 244, 274, 305, 335}; //leap year
            if (gYear % 4 == 0) { //leap year
                this.date = gDaysInMonthLeap[gMonth - 1] + gDay;
                if (gYear < 1996) {//before 1996
                    if (this.date > 80) {//on or after the Persian new year
                        this.date -= 80;
                        if (this.date <= 186) {//spring and summer
                            // A remainder of 0 means the last day of a month. For example, 31
                            // gives month 1 day 31 and 62 gives month 2 day 31, rather than day 0
                            // of the next month.
                            if (this.date % 31 != 0) {
                                this.month = (this.date / 31) + 1;
                                this.date = this.date % 31;
                            } else {
                                this.month = this.date / 31;
                                this.date = 31;
                            }
                            this.year = gYear - 621;
                        } else {
                            // Past the 186 days of the first six months, 30-day months start at
                            // month 7. For example, 9 gives month 7 day 9 and 30 gives month 7 day
                            // 30.
                            this.date -= 186;//fall and winter
                            if (this.date % 30 != 0) {
                                this.month = (this.date / 30) + 7;
                                this.date = this.date % 30;
                            } else {
                                this.month = (this.date / 30) + 6;
                                this.date = 30;
                            }
                            this.year = gYear - 621;
                        }
                    } else {
                        // Shifting by 10 lets the day count continue month 10 onward. For example,
                        // 30 gives month 10 day 30 and 89 gives month 12 day 29.
                        this.date = this.date + 10;
                        if (this.date % 30 != 0) {
                            this.month = (this.date / 30) + 10;
                            this.date = this.date % 30;
                        } else {
                            this.month = (this.date / 30) + 9;
                            this.date = 30;
                        }
                        this.year = gYear - 622;
                    }
                } else {
                    if (this.date > 79) {//on or after the Persian new year
                        this.date -= 79;
                        if (this.date <= 186) {//spring and summer
                            if (this.date % 31 != 0) {
                                this.month = (this.date / 31) + 1;
                                this.date = this.date % 31;
                            } else {
                                this.month = this.date / 31;
                                this.date = 31;
                            }
                            this.year = gYear - 621;
                        } else {
                            this.date -= 186;//fall and winter
                            if (this.date % 30 != 0) {
                                this.month = (this.date / 30) + 7;
                                this.date = this.date % 30;
                            } else {
                                this.month = (this.date / 30) + 6;
                                this.date = 30;
                            }
                            this.year = gYear - 621;
                        }
                    } else {
                        this.date = this.date + 10;
                        if (this.date % 30 != 0) {
                            this.month = (this.date / 30) + 10;
                            this.date = this.date % 30;
                        } else {
                            this.month = (this.date / 30) + 9;
                            this.date = 30;
                        }
                        this.year = gYear - 622;
                    }
                }
            } else { // no leap
                // Worked example for a non-leap 2017: March 21 gives 59 + 21 = 80, past 79, so day
                // 1 of month 1 in 1396, and October 1 gives 274 - 79 - 186 = 9, so month 7 day 9.
                this.date = gDaysInMonth[gMonth - 1] + gDay;
                if (this.date > 79) {//on or after the Persian new year
                    this.date -= 79;
                    if (this.date <= 186) {//spring and summer
                        if (this.date % 31 != 0) {
                            this.month = (this.date / 31) + 1;
                            this.date = this.date % 31;
                        } else {
                            this.month = this.date / 31;
                            this.date = 31;
                        }
                        this.year = gYear - 621;
                    } else {
                        this.date -= 186;//fall and winter
                        if (this.date % 30 != 0) {
                            this.month = (this.date / 30) + 7;
                            this.date = this.date % 30;
                        } else {
                            this.month = (this.date / 30) + 6;
                            this.date = 30;
                        }
                        this.year = gYear - 621;
                    }
                } else {
                    // one extra day after 1996 in the year following a leap year
                    this.date = this.date + ((gYear > 1996 && gYear % 4 == 1) ? 11 : 10);
                    if (this.date % 30 != 0) {
                        this.month = (this.date / 30) + 10;
                        this.date = this.date % 30;
                    } else {
                        this.month = (this.date / 30) + 9;
                        this.date = 30;
                    }
                    this.year = gYear - 622;
                }
            }

            // Assigns a fixed name string for months 1 to 12; any other value leaves strMonth as
            // "".
            switch (this.month) {
                case 1:
                    this.strMonth = "\u0641\u0631\u0648\u0631\u062f\u064a\u0646";
                    break;
                case 2:
                    this.strMonth = "\u0627\u0631\u062f\u064a\u0628\u0647\u0634\u062a";
                    break;
                case 3:
                    this.strMonth = "\u062e\u0631\u062f\u0627\u062f";
                    break;
                case 4:
                    this.strMonth = "\u062a\u064a\u0631";
                    break;
                case 5:
                    this.strMonth = "\u0645\u0631\u062f\u0627\u062f";
                    break;
                case 6:
                    this.strMonth = "\u0634\u0647\u0631\u064a\u0648\u0631";
                    break;
                case 7:
                    this.strMonth = "\u0645\u0647\u0631";
                    break;
                case 8:
                    this.strMonth = "\u0622\u0628\u0627\u0646";
                    break;
                case 9:
                    this.strMonth = "\u0622\u0630\u0631";
                    break;
                case 10:
                    this.strMonth = "\u062f\u064a";
                    break;
                case 11:
                    this.strMonth = "\u0628\u0647\u0645\u0646";
                    break;
                case 12:
                    this.strMonth = "\u0627\u0633\u0641\u0646\u062f";
                    break;
                default:
                    break;
            }

            // Date.getDay counts 0 for Sunday through 6 for Saturday, and each index gets a fixed
            // name string; other values leave strWeekDay as "".
            switch (weekDay) {
                case 0:
                    this.strWeekDay = "\u064a\u06a9\u0634\u0646\u0628\u0647";
                    break;
                case 1:
                    this.strWeekDay = "\u062f\u0648\u0634\u0646\u0628\u0647";
                    break;
                case 2:
                    this.strWeekDay = "\u0633\u0647 \u0634\u0646\u0628\u0647";
                    break;
                case 3:
                    this.strWeekDay = "\u0686\u0647\u0627\u0631\u0634\u0646\u0628\u0647";
                    break;
                case 4:
                    this.strWeekDay = "\u067e\u0646\u062c \u0634\u0646\u0628\u0647";
                    break;
                case 5:
                    this.strWeekDay = "\u062c\u0645\u0639\u0647";
                    break;
                case 6:
                    this.strWeekDay = "\u0634\u0646\u0628\u0647";
                    break;
                default:
                    break;

            }
        }

    }
}
