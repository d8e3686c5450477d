/*
 * Checks under Robolectric that ConnectionDetector.isConnectingToInternet reports the network
 * state set through TestSupport.connected.
 */
package com.elnozo.ofertasparati.Utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elnozo.ofertasparati.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectionDetectorTest {

    @Test
    public void sigueElEstadoDeLaRed() {
        // One detector is reused for both states, so the test passes only if it reads the network
        // state on each call rather than once when built.
        ConnectionDetector cd = new ConnectionDetector(RuntimeEnvironment.getApplication());
        TestSupport.connected(true);
        assertTrue(cd.isConnectingToInternet());
        TestSupport.connected(false);
        assertFalse(cd.isConnectingToInternet());
    }
}
