/*
 * Without the Bluetooth LE feature the service broadcasts only BOOT_ABORT and stops itself.
 */
package com.callalor.mppt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import java.util.Collections;

public class NoBluetoothLeTest extends AppRun {

    @Test
    public void abortsAndStopsWithoutBluetoothLe() throws Exception {
        start(false);
        await(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(Collections.singletonList("BOOT_ABORT"), broadcasts);
    }
}
