/*
 * Reads device facts for display: the network country code, the current date and time in default
 * locale format, a readable device name, and the SDK level as text.
 */
package support.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class DeviceInfo {

    /**
     * The context is neither used nor stored.
     */
    public DeviceInfo(Context context) {

    }

    public String getNetworkCountryIso2(Activity activity) {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getNetworkCountryIso();
    }

    public String getDateTime() {
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        Date date = Calendar.getInstance().getTime();
        return dateFormat.format(date);
    }

    /**
     * Returns the consumer friendly device name
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Case-sensitive prefix test avoids repeating the maker: maker "abc" with model "abc 7"
        // gives "Abc 7", while model "Q1" gives "Abc Q1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Null or empty gives ""; only the first character is uppercased, the rest stays as is.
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


    public String getSdkVersion(){
        return Integer.toString(Build.VERSION.SDK_INT);
    }

}
