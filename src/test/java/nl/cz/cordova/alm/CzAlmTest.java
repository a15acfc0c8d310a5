/*
 * Runs under Robolectric so Android calls such as getFilesDir work on the JVM, and checks what
 * CordovaHost.call returns for an unknown action and for getFileLocation.
 */
package nl.cz.cordova.alm;

import static org.junit.Assert.assertEquals;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CzAlmTest {

    @Test
    public void registeredPluginAnswersThroughThePluginManager() throws Exception {
        CordovaHost host = new CordovaHost();

        PluginResult unknown = host.call("noSuchAction", "[]");
        // getStatus returns an int, so each expected status is compared by its ordinal.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), unknown.getStatus());

        PluginResult location = host.call("getFileLocation", "[]");
        assertEquals(PluginResult.Status.OK.ordinal(), location.getStatus());
        assertEquals("file://" + host.app.getFilesDir().getAbsolutePath() + "/", location.getStrMessage());
    }
}
