/*
 * Checks the package and runtime helpers against Robolectric's application. It covers package and
 * application info lookups, the cache directory, float packing, the log tag prefix and instant-app
 * detection.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RuntimeUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void packageHelperReadsThisPackage() throws Exception {
        PackageHelper helper = new PackageHelper(context);
        assertEquals(context.getPackageName(), helper.getPackageInfo(context.getPackageName(), 0).packageName);
        assertEquals(context.getPackageName(), helper.getApplicationInfo(context.getPackageName(), 0).packageName);
        // Robolectric's application is not an instant app.
        assertFalse(helper.isCallerInstantApp());
    }

    @Test
    public void runtimeHelpers() {
        // With false, the internal cache directory is returned.
        assertEquals(context.getCacheDir(), RuntimeUtils.getCacheDirectory(context, false));
        // The first float's bits fill the high 32 bits and the second's the low: 1f is 0x3F800000
        // and 2f is 0x40000000.
        assertEquals(0x3F80000040000000L, RuntimeUtils.packFloats(1f, 2f));
        assertEquals("TransportRuntime.X", RuntimeUtils.logGetTag("X"));
        assertFalse(RuntimeUtils.isInstantApp(context));
    }
}
