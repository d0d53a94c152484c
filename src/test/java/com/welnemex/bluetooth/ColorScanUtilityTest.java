/*
 * Tests ColorScanUtility against ChromaMinerServer. Module lookup stores what it downloads and
 * reuses it. Spectro downloads repeat only when the server's file is newer. Download failures
 * carry distinct codes, and measurement modes come from the batch string.
 */
package com.welnemex.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.welnemex.RealmManager;
import com.welnemex.SdkTest;
import com.welnemex.error.CalibrationException;
import com.welnemex.stubs.ChromaMinerServer;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ColorScanUtilityTest extends SdkTest {
    @Test
    public void getChromaModuleInfoDownloadsDeviceAndAlignmentOnce() throws Exception {
        assertEquals("B21", ColorScanUtility.getChromaModuleInfo("SP0001").get().getBatch());
        Realm realm = Realm.getInstance(RealmManager.newDeviceConfiguration());
        // The first lookup also stores the Alignment for the module's batch.
        assertNotNull(realm.where(Alignment.class).equalTo("batch", "B21").findFirst());
        assertEquals("SP0001", ColorScanUtility.getChromaModuleInfo("SP0001").get().getSerialNumber());
        // The second lookup is served from the database, so the server saw only one request.
        assertEquals(1, Collections.frequency(server.requests, "GET devices/SP0001"));
        // An unknown serial fails with code 404.
        assertEquals(404, failure(ColorScanUtility.getChromaModuleInfo("SP0404")).getCode());
    }

    @Test
    public void downloadSpectroInfoStoresItAndDownloadsAgainOnlyWhenModified() throws Exception {
        List<Float> progress = new ArrayList<>();
        ChromaModuleInfo info = ColorScanUtility.downloadSpectroInfoAsync(context, "SP0001", progress::add).get();
        // Progress must end at 100.
        assertEquals(100f, progress.get(progress.size() - 1), 0);
        assertEquals("Spectro", info.getModel());
        // The download stores enough to parse the model's version afterwards by serial alone.
        assertEquals("1.2.0", SpectroInfo.parseAnnVersion("SP0001").getNumber());

        ColorScanUtility.downloadSpectroInfoAsync(context, "SP0001", null).get();
        // An unchanged file isn't fetched a second time.
        assertEquals(1, Collections.frequency(server.requests, "GET spectro/SP0001.zip"));
        File model = new File(ChromaMinerServer.DATA, "spectro/SP0001/spectro.pb");
        long modified = model.lastModified();
        try {
            // Moves the server's model file a minute into the future so it looks modified; the
            // finally block restores the time so later tests see the original.
            model.setLastModified(System.currentTimeMillis() + 60000);
            ColorScanUtility.downloadSpectroInfoAsync(context, "SP0001", null).get();
        } finally {
            model.setLastModified(modified);
        }
        assertEquals(2, Collections.frequency(server.requests, "GET spectro/SP0001.zip"));
    }

    @Test
    public void downloadErrors() throws Exception {
        // SP0002 fails with CalibrationException and SP0003 with code 9014.
        assertTrue(failure(ColorScanUtility.downloadSpectroInfoAsync(context, "SP0002", null)) instanceof CalibrationException);
        assertEquals(9014, failure(ColorScanUtility.downloadSpectroInfoAsync(context, "SP0003", null)).getCode());
        ChromaModuleInfo stored = new ChromaModuleInfo();
        stored.setSerialNumber("SP0002");
        Realm.getInstance(RealmManager.newDeviceConfiguration()).insertOrUpdate(stored);
        // Once a module holding only its serial is stored, the same serial fails with code -1
        // instead.
        assertEquals(-1, failure(ColorScanUtility.downloadSpectroInfoAsync(context, "SP0002", null)).getCode());
    }

    @Test
    public void parseAnnVersionDefaultsWithoutVersion() {
        ChromaModuleInfo info = new ChromaModuleInfo();
        info.setData("{}".getBytes());
        // Data without a version parses as 0.0.0.
        assertEquals("0.0.0", SpectroInfo.parseAnnVersion(info).getNumber());
    }

    @Test
    public void extractMeasurementMode() {
        // A batch without $$ has no mode. After $$ the suffix names the mode, and an unknown
        // suffix throws.
        assertNull(ColorScanUtility.extractMeasurementMode("Spectro", "B21"));
        assertEquals(ColorInstrument.MeasurementModes.M2, ColorScanUtility.extractMeasurementMode("Spectro", "B21$$M2"));
        assertThrows(IllegalArgumentException.class, () -> ColorScanUtility.extractMeasurementMode("Spectro", "B1$$M"));
    }
}
