/*
 * Covers DBHelper on its own database: only the first saved user is reported as saved, and devices
 * are listed as flat string rows along with the priorities already taken.
 */
package com.callalor.mppt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {
    /**
     * The helper is built on the application that Robolectric provides for each test, so each test
     * starts with an empty install.
     */
    private final DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());

    @Test
    public void savesTheOneUser() {
        assertTrue(db.isNewInstall());
        assertEquals("", db.getCurrentUserName());
        assertTrue(db.saveUserDetails("Asha", "1 Main St", "Pune", "MH", "411001", "9800000000", "a@example.com"));
        assertEquals("Asha", db.getCurrentUserName());
        assertFalse(db.isNewInstall());
        // a second master row is stored but not reported as saved
        assertFalse(db.saveUserDetails("Ravi", "2 Hill Rd", "Pune", "MH", "411002", "9800000001", "r@example.com"));
        assertEquals("Asha", db.getCurrentUserName());
    }

    @Test
    public void listsDevicesAndTheirTakenPriorities() {
        assertEquals(0, db.getAllDevices().size());
        // getAllDevices returns ten strings per device. It starts with an id counting from 1 and
        // puts the date before the serial, an order unlike the arguments of saveProductDetails.
        assertTrue(db.saveProductDetails("M-40", "SN-7", "2026-01-02", "MPPT-A", "00:11:22:33:44:55", "shed", "true", "1", "5"));
        assertTrue(db.saveProductDetails("M-60", "SN-9", "2026-03-04", "MPPT-B", "66:77:88:99:AA:BB", "roof", "false", "2", "10"));
        assertEquals(Arrays.asList(
                "1", "M-40", "2026-01-02", "SN-7", "MPPT-A", "00:11:22:33:44:55", "shed", "true", "1", "5",
                "2", "M-60", "2026-03-04", "SN-9", "MPPT-B", "66:77:88:99:AA:BB", "roof", "false", "2", "10"),
                db.getAllDevices());
        // Priority 2 is held by the second device, while 3 is still free.
        assertFalse(db.isPriorityAvailable("2"));
        assertTrue(db.isPriorityAvailable("3"));
    }
}
