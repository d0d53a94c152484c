/*
 * Drives a ColorInstrument end to end against a SpectroDevice and ChromaMinerServer. Every
 * callback appends to results, and next waits for and removes the oldest entry, so each step
 * expects exactly one instrument, scan, boolean or exception. connect builds a device with the
 * given counts and a white calibration at 0.8. scan queues one reading and requests a scan, and
 * calibrate scans each reading then submits them. The tests cover stored counts and correction,
 * connection failures, corrected spectra, calibration writes and rejections, failed scans and
 * disconnects, and calibration lapsing.
 */
package com.welnemex.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.welnemex.RealmManager;
import com.welnemex.SdkTest;
import com.welnemex.color.ColorScan;
import com.welnemex.error.VariableException;
import com.welnemex.stubs.ChromaMinerServer;
import com.welnemex.stubs.SpectroDevice;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.events.bluetooth.SpectralScanEvent;
import com.welnemex.therma.events.bluetooth.SpectroScanCountEvent;

import io.realm.Realm;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class InstrumentTest extends SdkTest {
    /**
     * Filled by every listener in arrival order and drained by next.
     */
    private final List<Object> results = new ArrayList<>();
    /**
     * Each connection state, recorded as newState:progress.
     */
    private final List<String> states = new ArrayList<>();
    /**
     * Which capture callback fired last: color or spectrum.
     */
    private String capture;
    private SpectroDevice device;
    /**
     * Shared scan listener that records the capture kind and the scan.
     */
    private final ColorInstrument.OnColorCaptureListener onScan = new ColorInstrument.OnColorCaptureListener() {
        @Override
        public void onColorCapture(ColorInstrument instrument, ColorScan scan) {
            capture = "color";
            results.add(scan);
        }

        @Override
        public void onSpectrumCapture(ColorInstrument instrument, ColorScan scan) {
            capture = "spectrum";
            results.add(scan);
        }
    };

    @After
    public void disconnect() {
        // Disconnects the device so its connection doesn't outlive the test.
        if (device != null) device.disconnect();
    }

    @Test
    public void connectStoresScanCountsAndCorrection() throws Exception {
        ColorInstrument instrument = (ColorInstrument) connect("SP0001", "Spectro", 1200, 1100);
        // The test expects one state reported with progress 100 and the final state reported with
        // null progress.
        assertTrue(states.contains("5:100.0"));
        assertEquals("6:null", states.get(states.size() - 1));
        // The instrument holds the last-calibration count that the device reported.
        assertEquals(1100, instrument.getScanCounts().getLastCalibrationScanCount());
        ChromaModuleInfo info = stored();
        // After connecting, the stored module holds the device's calibration sense values, white
        // at 0.8.
        assertArrayEquals(tile("white", 0.8f), SpectroInfo.parseCalibrationSenseValues(info), 1e-4f);
        assertEquals(1.25f, SpectroInfo.parseCorrectionFactor(SpectroInfo.parseSpectroInfo(info), info)[7], 1e-3f);
    }

    @Test
    public void connectFailsWithoutModule() throws Exception {
        // A missing module fails with 9014, SP0005 with -1, and a device reporting lifetime -1 and
        // last-calibrated 0 with 9900.
        assertEquals(9014, ((VariableException) connect("SP0404", "Spectro", 1200, 1100)).getCode());
        assertEquals(-1, ((VariableException) connect("SP0005", "Spectro", 1200, 1100)).getCode());
        assertEquals(9900, ((VariableException) connect("SP0001", "Spectro", -1, 0)).getCode());
    }

    @Test
    public void scanCorrectsTheModelsSpectrum() throws Exception {
        // The calibration was taken at the same 0.8 scale as the reading, so the corrected curve
        // should equal the green verification spectrum stored for the model.
        ColorScan scan = scan((ColorInstrument) connect("SP0001", "Spectro", 1200, 1100), tile("green", 0.8f));
        // The Spectro model reports through onSpectrumCapture.
        assertEquals("spectrum", capture);
        double[] green = SpectroInfo.parseVerification(SpectroInfo.parseSpectroInfo(stored()), "green_spectrum").getRawData();
        assertArrayEquals(green, scan.getSpectralCurve().getRawData(), 1e-3);
        assertMap(scan.toMap());
        // The device started at 1200, and this scan adds one.
        assertEquals(1201, scan.toMap().get("lifetime_scan_count"));
    }

    @Test
    public void proScansColorAndCalibratesWithWhiteAlone() throws Exception {
        // Last calibrated is 0.
        ColorInstrument instrument = (ColorInstrument) connect("SP0001", "ColorPro", 1200, 0);
        ColorScan scan = scan(instrument, tile("green", 0.8f));
        // ColorPro reports through onColorCapture with a 32-value curve, and it calibrates from a
        // white scan alone.
        assertEquals("color", capture);
        assertEquals(32, scan.getSpectralCurve().getRawData().length);
        assertMap(scan.toMap());
        assertEquals(true, calibrate(instrument, tile("white", 0.97f)));
    }

    @Test
    public void scanWithModeIsIncompatible() throws Exception {
        ((ColorInstrument) connect("SP0001", "Spectro", 1200, 1100)).requestColorScan(ColorInstrument.MeasurementModes.M1, onScan, results::add);
        // The shared constant itself is delivered, so identity holds.
        assertSame(VariableException.INCOMPATIBLE_MODE, next());
    }

    @Test
    public void calibrationWritesWhiteAndRereadsCounts() throws Exception {
        ColorInstrument instrument = (ColorInstrument) connect("SP0001", "Spectro", 1200, 0);
        // A last-calibrated count of 0 means the instrument starts uncalibrated.
        assertFalse(instrument.isCalibrated());
        assertEquals(true, calibrate(instrument, tile("white", 0.97f), tile("green", 0.97f), tile("blue", 0.97f)));
        // The device now holds the new white values.
        assertArrayEquals(tile("white", 0.97f), device.getCalibrationSenseValues(), 1e-4f);
        // Three scans took the count from 1200 to 1203, and that count is stored as last
        // calibrated; the instrument reads it back.
        assertEquals(1203, device.getLastCalibrated());
        assertEquals(1203, instrument.getScanCounts().getLastCalibrationScanCount());
        assertTrue(instrument.isCalibrated());
    }

    @Test
    public void calibrationErrorsChangeNothing() throws Exception {
        ColorInstrument instrument = (ColorInstrument) connect("SP0001", "Spectro", 1200, 1100);
        // A white tile at 0.5 is rejected with 9009.
        Object result = calibrate(instrument, tile("white", 0.5f), tile("green", 0.97f), tile("blue", 0.97f));
        assertEquals(9009, ((VariableException) result).getCode());
        // The device keeps its old white values and count.
        assertArrayEquals(tile("white", 0.8f), device.getCalibrationSenseValues(), 1e-4f);
        assertEquals(1100, device.getLastCalibrated());
        // Two scans throw at once, while three null scans fail through the error callback with -1.
        assertThrows(RuntimeException.class, () -> instrument.setCalibrationScans(Collections.nCopies(2, (ColorScan) null), null, null));
        instrument.setCalibrationScans(Collections.nCopies(3, (ColorScan) null), null, results::add);
        assertEquals(-1, ((VariableException) next()).getCode());
    }

    @Test
    public void failedScanAndDisconnectFailTheRequest() throws Exception {
        ColorInstrument instrument = (ColorInstrument) connect("SP0001", "Spectro", 1200, 1100);
        // No reading is queued, so this scan fails with 9016.
        instrument.requestColorScan(onScan, results::add);
        assertEquals(9016, ((VariableException) next()).getCode());
        instrument.requestColorScan(onScan, results::add);
        // Disconnecting while a scan is pending fails it with 9900.
        device.disconnect();
        assertEquals(9900, ((VariableException) next()).getCode());
        ((SpectroColorInstrument) instrument).onEvent(new SpectralScanEvent(device.device, new byte[64]));
        // The late 64-byte SpectralScanEvent above must be ignored after the request has failed.
        // Idling runs anything it posted, and the test passes if nothing throws.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void calibrationLapsesAfterThousandScans() throws Exception {
        ColorInstrument instrument = (ColorInstrument) connect("SP0001", "Spectro", 2000, 1000);
        // 1000 scans since calibration still count as calibrated; after one more scan, 1001, they
        // no longer do.
        assertTrue(instrument.isCalibrated());
        scan(instrument, tile("green", 0.8f));
        assertFalse(instrument.isCalibrated());
    }

    @Test
    public void storeSpectroScanCountsTellsWhenSenseValuesAreNeeded() {
        ChromaModuleInfo info = new ChromaModuleInfo();
        info.setSerialNumber("SP0009");
        // Returns false, yet afterwards the stored calibration parses with 0.8 at index 31.
        assertFalse(storeCounts(info, 1200, 0));
        assertEquals(0.8f, SpectroInfo.parseCalibrationSenseValues(info)[31], 0);
        assertFalse(storeCounts(info, 1300, 0));
        // A nonzero last-calibrated count makes it return true.
        assertTrue(storeCounts(info, 1400, 9));
        // The stored calibration bytes begin with the latest counts, readable through
        // SpectroScanCountEvent.
        assertEquals(1400, new SpectroScanCountEvent(null, info.getCalibration()).getLifetimeScanCount());
    }

    private static boolean storeCounts(ChromaModuleInfo info, int lifetime, int lastCalibrated) {
        // Eight bytes, lifetime then last calibrated, big-endian as SpectroScanCountEvent reads
        // them.
        byte[] data = ByteBuffer.allocate(8).putInt(lifetime).putInt(lastCalibrated).array();
        return SpectroInfo.storeSpectroScanCounts(info, new SpectroScanCountEvent(null, data), data);
    }

    private static void assertMap(Map<String, Object> map) {
        // 87 is the battery level that connect passes to the device.
        assertEquals(87f, map.get("battery"));
        // The two Lab values must differ.
        assertNotEquals(map.get("adjusted_lab"), map.get("adjusted_lab_10_degree"));
    }

    private Object connect(String serial, String model, int lifetime, int lastCalibrated) throws Exception {
        // Every device gets battery 87 and a white calibration at 0.8.
        device = new SpectroDevice("00:11:22:33:44:55", serial, model, 87, lifetime, lastCalibrated, tile("white", 0.8f));
        AbstractColorInstrument.connect(new BluetoothLeService(context), device.device, new ColorInstrument.DeviceConnectionListener() {
            @Override
            public void onStateChange(int oldState, int newState, Float progress) {
                states.add(newState + ":" + progress);
            }

            @Override
            public void onDeviceReady(ColorInstrument instrument) {
                results.add(instrument);
            }
        }, results::add);
        // Either the ready instrument or the connection error.
        return next();
    }

    private ColorScan scan(ColorInstrument instrument, float[] reading) throws Exception {
        device.queue(reading);
        // The scan goes through requestCalibration, and its result arrives through onScan as a
        // ColorScan.
        instrument.requestCalibration(onScan, results::add);
        return (ColorScan) next();
    }

    private Object calibrate(ColorInstrument instrument, float[]... readings) throws Exception {
        List<ColorScan> tiles = new ArrayList<>();
        for (float[] reading : readings) tiles.add(scan(instrument, reading));
        // The success flag or the error lands in results.
        instrument.setCalibrationScans(tiles, (inst, success) -> results.add(success), results::add);
        return next();
    }

    private Object next() throws InterruptedException {
        // Waits up to 20 seconds for any callback.
        await(() -> !results.isEmpty());
        return results.remove(0);
    }

    private ChromaModuleInfo stored() {
        // Reads the SP0001 module from the device Realm that connecting fills.
        return Realm.getInstance(RealmManager.newDeviceConfiguration()).where(ChromaModuleInfo.class).equalTo("serialNumber", "SP0001").findFirst();
    }

    private static float[] tile(String tile, float scale) throws Exception {
        // The reading for a tile scaled by the given factor, as ChromaMinerServer provides it.
        return ChromaMinerServer.tileReading(tile, scale);
    }
}
