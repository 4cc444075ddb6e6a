/*
 * Writes a file into the app's files directory, gets a content URI for it from the app's
 * FileProvider authority, and reads the same text back through the ContentResolver.
 */
package com.callalor.mppt;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class GenericFileProviderTest {

    @Test
    public void sharesAnAppFileThroughTheContentResolver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "history.csv");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("day,kWh\n1,4.2\n".getBytes(StandardCharsets.UTF_8));
        }
        Uri uri = FileProvider.getUriForFile(app, "com.callalor.mppt.fileprovider", file);
        // The expected URI shows the files directory is exposed under the path name files.
        assertEquals("content://com.callalor.mppt.fileprovider/files/history.csv", uri.toString());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertEquals("day,kWh\n1,4.2\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
