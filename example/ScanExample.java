import com.welnemex.Variable;
import com.welnemex.bluetooth.AbstractColorInstrument;
import com.welnemex.bluetooth.ColorInstrument;
import com.welnemex.color.ColorScan;
import com.welnemex.stubs.ChromaMinerServer;
import com.welnemex.stubs.SpectroDevice;
import com.welnemex.therma.controllers.BluetoothLeService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Connects an instrument (the device stand-in) whose module the ChromaMiner stand-in serves, scans
 * twice, calibrates and tries a measurement mode. Robolectric is its host:
 * {@code mvn -B test -Dtest=ScanExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanExample {
    /**
     * Shared inbox for all callbacks: instruments, scans, strings and errors land here in arrival
     * order. Each step removes or clears what it consumed, so the next await counts from zero.
     */
    private final List<Object> results = new ArrayList<>();
    private final ColorInstrument.OnColorCaptureListener onScan = new ColorInstrument.OnColorCaptureListener() {
        @Override
        public void onColorCapture(ColorInstrument instrument, ColorScan scan) {
            results.add(scan);
        }

        @Override
        public void onSpectrumCapture(ColorInstrument instrument, ColorScan scan) {
            results.add(scan);
        }
    };

    @Test
    public void run() throws Exception {
        try (ChromaMinerServer server = new ChromaMinerServer()) {
            // Must run before connect, because the SDK builds every server URL from this
            // configuration.
            Variable.initialize(new Variable.Configuration(RuntimeEnvironment.getApplication(), server.getUrl()));
            SpectroDevice device = new SpectroDevice("00:11:22:33:44:55", "SP0001", "Spectro", 87, 1200, 0, tile("white", 1));
            // Five readings are queued, as many as the two colour scans and three calibration
            // scans requested below.
            device.queue(tile("green", 0.9f), tile("blue", 1.1f), tile("white", 0.97f), tile("green", 0.97f), tile("blue", 0.97f));

            AbstractColorInstrument.connect(new BluetoothLeService(RuntimeEnvironment.getApplication()), device.device,
                    new ColorInstrument.DeviceConnectionListener() {
                        @Override
                        public void onStateChange(int oldState, int newState, Float progress) {
                        }

                        @Override
                        public void onDeviceReady(ColorInstrument instrument) {
                            results.add(instrument);
                        }
                    }, e -> System.out.println("connection failed: " + e.getMessage()));
            await(1);
            // If nothing arrived before await gave up, results is empty and remove(0) throws
            // IndexOutOfBoundsException, ending the test.
            ColorInstrument instrument = (ColorInstrument) results.remove(0);
            System.out.println("ready: " + instrument.getSerial() + ", lifetime scans " + instrument.getScanCounts().getLifetimeScanCount());

            for (int i = 1; i <= 2; i++) {
                instrument.requestColorScan(onScan, e -> System.out.println("scan failed: " + e.getMessage()));
                await(1);
                ColorScan scan = (ColorScan) results.remove(0);
                System.out.println("scan " + i + ": Lab " + scan.getAdjustedLabColor().toMap() + " " + scan.toHex() + "\n  " + scan.toMap());
            }

            for (int i = 1; i <= 3; i++) {
                instrument.requestCalibration(onScan, e -> System.out.println("calibration scan failed: " + e.getMessage()));
                // Calibration scans are not removed, so results grows to 1, 2 and 3 and await
                // waits for the running total i.
                await(i);
            }
            List<ColorScan> tiles = new ArrayList<>();
            results.forEach(scan -> tiles.add((ColorScan) scan));
            // Cleared so that the calibration callback's string is the only entry when await(1)
            // returns.
            results.clear();
            instrument.setCalibrationScans(tiles, (inst, success) -> results.add("calibration result: " + success),
                    e -> results.add("calibration failed: " + e.getCode()));
            await(1);
            System.out.println(results.remove(0) + ", calibrated: " + instrument.isCalibrated());

            // Either the scan or the error is appended, and get(0) prints whichever came first.
            instrument.requestColorScan(ColorInstrument.MeasurementModes.M1, onScan, e -> results.add(e));
            await(1);
            System.out.println("scan with mode M1: " + results.get(0));
            device.disconnect();
        }
    }

    private static float[] tile(String tile, float scale) throws Exception {
        return ChromaMinerServer.tileReading(tile, scale);
    }

    private void await(int count) throws InterruptedException {
        // Polls every 10 ms for at most 30 s and returns quietly on timeout. idleMainLooper runs
        // work posted to the main looper, so callbacks delivered there, such as ThreadMode.MAIN
        // event handlers, can reach results.
        for (long end = System.currentTimeMillis() + 30000; results.size() < count && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
