/*
 * Checks DeviceInfo, ByteUtils and Logger2 under Robolectric, setting device data and reading
 * logcat through Robolectric's shadows.
 */
package support.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import app.crypto.api.Logger2.LogLevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.text.DateFormat;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SupportUtilTest {
    @Test
    public void deviceInfoReportsNameSdkTimeAndCountry() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Robolectric's ShadowBuild values are what DeviceInfo reads as manufacturer and model.
        ShadowBuild.setManufacturer("abc");
        ShadowBuild.setModel("X1");
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setNetworkCountryIso("de");
        DeviceInfo info = new DeviceInfo(activity);

        // The manufacturer is capitalised and joined to the model: "abc" and "X1" give "Abc X1".
        assertEquals("Abc X1", info.getDeviceName());
        ShadowBuild.setModel("abc X1");
        // A model that already starts with the manufacturer, "abc X1", is not prefixed again and
        // still gives "Abc X1".
        assertEquals("Abc X1", info.getDeviceName());
        // The SDK level of the Robolectric run, as text.
        assertEquals("35", info.getSdkVersion());
        assertEquals("de", info.getNetworkCountryIso2(activity));
        // The date must parse with the default date-time format and lie within two seconds of now.
        long shown = DateFormat.getDateTimeInstance().parse(info.getDateTime()).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - shown) < 2000);
    }

    @Test
    public void byteUtilsFormatsHex() {
        byte[] bytes = { 0x0A, (byte) 0xFF };
        // Each byte gives two upper-case hex digits, so (byte) 0xFF is "FF", not a sign-extended
        // value.
        assertEquals("0AFF", ByteUtils.toHex(bytes));
        assertEquals("0x0AFF", ByteUtils.toHexWithPrefix(bytes));
        // The prefix comes once at the start and the separator only between bytes.
        assertEquals("0x0A:FF", ByteUtils.toHexWithSeparator(bytes, "0x", ":"));
        // An empty array gives "[none]" after the prefix.
        assertEquals("0x[none]", ByteUtils.toHexWithPrefix(new byte[0]));
    }

    @Test
    public void logger2SendsOnlyErrorsToLogcat() {
        Logger2 logger = new Logger2();
        logger.log(LogLevel.ERROR, "L2", "failed");
        logger.log(LogLevel.DEBUG, "L2", "quiet");
        logger.logThrowable(LogLevel.INFO, "L2", "quiet", new Exception());
        Logger2.error("L2", "static");
        Logger2.errorThrowable("L2", "recorded only", new Exception());

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("L2");
        // Only the two error calls without a throwable reach logcat; DEBUG, INFO and
        // errorThrowable add nothing under this tag.
        assertEquals(2, logs.size());
        assertEquals(Log.ERROR, logs.get(0).type);
        assertEquals("failed", logs.get(0).msg);
        assertEquals("static", logs.get(1).msg);
    }
}
