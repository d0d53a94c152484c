/*
 * Reads and writes a spectro module's stored data: Gson parses the module's JSON info blob for the
 * ANN version, model order and structures, verification tile spectra and tolerances. A separate
 * calibration byte array holds the scan count bytes, 32 big-endian sense floats at offset 8 and 32
 * correction factors at offset 136. The two store methods change that array on the
 * ChromaModuleInfo and then persist it in a Realm transaction. storeSpectroScanCounts builds the
 * array when none exists, and storeSpectroCalibrationSense returns early when the array is too
 * short.
 */
package com.welnemex.bluetooth;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welnemex.RealmManager;
import com.welnemex.Variable;
import com.welnemex.bluetooth.spectro.VTensorFlow;
import com.welnemex.color.SpectralCurve;
import com.welnemex.therma.events.bluetooth.SpectroScanCountEvent;
import com.welnemex.util.Version;
import com.welnemex.util.json.JSONSerializer;

import io.realm.Realm;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SpectroInfo {

	/**
	 * A null value selects the default "ann_order".
	 */
	static final String USE_LEGACY_ANN_ORDER = null;

	/**
	 * Parses the whole info byte blob as one JSON object.
	 */
	static JsonObject parseSpectroInfo(ChromaModuleInfo info) {
		byte[] data = info.getData();
		Gson gson = new GsonBuilder().create();
		return gson.fromJson(new InputStreamReader(new ByteArrayInputStream(data)), JsonObject.class);

	}

	/**
	 * Loads the first module info with this serial number from the device Realm, then reads its
	 * version.
	 */
	public static Version parseAnnVersion(String spectroSerialNumber) {
		try (Realm realm = Realm.getInstance(RealmManager.newDeviceConfiguration())) {
			return parseAnnVersion(realm.where(ChromaModuleInfo.class).equalTo("serialNumber", spectroSerialNumber).findFirst());
		}
	}

	static Version parseAnnVersion(ChromaModuleInfo info) {
		try (InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(info.getData()))) {
			JsonObject data = new GsonBuilder().create().fromJson(isr, JsonObject.class);
			// The version block supplies the "descr", "version" and "name" strings.
			if (data.has("version")) {
				JsonObject version = data.getAsJsonObject("version");
				String description = version.get("descr").getAsString();
				String number = version.get("version").getAsString();
				String name = version.get("name").getAsString();
				return new Version(description, number, name);
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		// Returned both when the JSON has no "version" block and when closing the reader throws.
		return new Version("description", "0.0.0", "default");
	}

	/**
	 * Writes the calibration sense values at offset 8 and the white tile
	 * correction factors at offset 136 of the calibration bytes, then persists
	 * the module info.
	 */
	static void storeSpectroCalibrationSense(final ChromaModuleInfo info, final JsonObject data, final float[] spectrumSense) {
		// The sense floats start at offset 8, so 32 floats need a calibration array of at least
		// 136 bytes.
		if (info.getCalibration().length < (spectrumSense.length * 4) + 8) {
			Log.e("Variable-SDK", "cannot store spectro calibration. mismatched array lengths");
			return;
		}

		// Inference gets a copy, so the spectrumSense values written below keep whatever the
		// inference does to its input array.
		float[] spectrumSenseClone = new float[spectrumSense.length];
		System.arraycopy(spectrumSense, 0, spectrumSenseClone, 0, spectrumSenseClone.length);

		// Runs the models in the default "ann_order" and stops before correction, giving raw
		// spectra to compare with the white tile.
		float[] rawSpectra = VTensorFlow.runInference(Variable.instance().getConfiguration().getApplicationContext(), info.getSerialNumber(), toTensorFlowModels(data, USE_LEGACY_ANN_ORDER), spectrumSenseClone, null, SpectroColorInstrument.FLAG_EXIT_TENSOR_FLOW_BEFORE_CORRECTION);
		// A ByteBuffer writes big-endian by default, 4 bytes per float, which is the order the
		// parse methods read back.
		ByteBuffer senseValueBuf = ByteBuffer.allocate(4 * spectrumSense.length);

		for (int i = 0; i < spectrumSense.length; i++) {
			senseValueBuf.putFloat(spectrumSense[i]);
		}

		ByteBuffer correctionFactorBuf = ByteBuffer.allocate(4 * rawSpectra.length);
		float[] tile = parseVerificationF(data, "white_spectrum");
		// Each factor is the white tile value divided by the raw value, so tile 0.9 over raw 0.75
		// gives 1.2.
		for (int i = 0; i < tile.length; i++) {
			correctionFactorBuf.putFloat(tile[i] / rawSpectra[i]);
		}

		// Sense values fill offset 8 onward, and correction factors fill offset 136 onward.
		System.arraycopy(senseValueBuf.array(), 0, info.getCalibration(), 8, senseValueBuf.capacity());
		System.arraycopy(correctionFactorBuf.array(), 0, info.getCalibration(), 136, correctionFactorBuf.capacity());

		try (Realm realm = Realm.getInstance(RealmManager.newDeviceConfiguration())) {
			realm.executeTransaction(r -> r.insertOrUpdate(info));
		}
	}

	/**
	 * Stores the scan counts, creating default calibration bytes if none exist.
	 *
	 * @return whether a calibration is needed
	 */
	static boolean storeSpectroScanCounts(final ChromaModuleInfo info, final SpectroScanCountEvent event, byte[] data) {
		boolean needsCal = true;
		// With no stored calibration, a calibration is needed only when the device reports a
		// nonzero last calibrated scan count.
		if (info.getCalibration() == null || info.getCalibration().length == 0) {
			needsCal = event.getLastCalibratedScanCount() != 0;
			// The new layout is the scan count bytes, then 32 default sense floats of 0.8, then 32
			// default correction factors of 1.
			info.setCalibration(new byte[data.length + (4 * 32) + (4 * 32)]);
			ByteBuffer buf = ByteBuffer.wrap(info.getCalibration());
			for (byte b : data) {
				buf.put(b);
			}
			for (int i = 0; i < 32; i++) {
				buf.putFloat(0.8f);
			}
			for (int i = 0; i < 32; i++) {
				buf.putFloat(1f);
			}

		} else {
			// Decodes the stored scan counts from the start of the calibration bytes, and needs a
			// calibration only when the device count is higher.
			SpectroScanCountEvent storedEvent = new SpectroScanCountEvent(null, info.getCalibration());
			needsCal = storedEvent.getLastCalibratedScanCount() < event.getLastCalibratedScanCount();
			// Overwrites only the leading scan count bytes, so the stored sense values and
			// correction factors are kept.
			System.arraycopy(data, 0, info.getCalibration(), 0, data.length);
		}

		try (Realm realm = Realm.getInstance(RealmManager.newDeviceConfiguration())) {
			realm.executeTransaction(r -> r.insertOrUpdate(info));
		}
		return needsCal;
	}

	static List<VTensorFlow.ModelInfo> toTensorFlowModels(JsonObject data, String alternateAnnOrderName) {
		List<VTensorFlow.ModelInfo> models = new ArrayList<>();
		JsonArray annOrder = null;
		// An alternate order is used only when a non-null name is given and that name is found
		// under "alternate_ann_orders"; otherwise "ann_order" is used.
		if (!Objects.equals(alternateAnnOrderName, USE_LEGACY_ANN_ORDER) && data.has("alternate_ann_orders")) {
			JsonObject alternates = data.getAsJsonObject("alternate_ann_orders");
			if (alternates.has(alternateAnnOrderName)) {
				annOrder = alternates.getAsJsonArray(alternateAnnOrderName);
			}
		}

		if (annOrder == null) {
			annOrder = data.getAsJsonArray("ann_order");
		}

		JsonObject structures = data.getAsJsonObject("ann_structure");

		for (int i = 0; i < annOrder.size(); i++) {
			String name = annOrder.get(i).getAsString();
			// An order entry "a1" becomes model file "a1.pb", paired with the "ann_structure"
			// entry of the same name.
			String fileName = String.format("%s.pb", name);
			models.add(new VTensorFlow.ModelInfo(fileName, structures.getAsJsonObject(name)));
		}
		return models;
	}

	public static float[] parseCorrectionFactor(JsonObject spectroInfo, ChromaModuleInfo info) {
		if (!spectroInfo.has("verification_tile_data") || info.getCalibration() == null) {
			Log.w("Variable-SDK", "Unable to parseCorrectionFactor logical condition failed");
			return null;
		}
		float[] data = new float[32];
		// Reads 32 big-endian floats, 128 bytes, starting at offset 136.
		ByteBuffer.wrap(info.getCalibration(), 136, 128).asFloatBuffer().get(data);
		return data;
	}

	static float[] parseCalibrationSenseValues(ChromaModuleInfo info) {
		if (info.getCalibration() == null) {
			Log.w("Variable-SDK", "unable to parseCalibrationSenseValues.... logical condition failed");
			return null;
		}

		float[] data = new float[32];
		// Reads 32 big-endian floats, 128 bytes, starting at offset 8.
		ByteBuffer.wrap(info.getCalibration(), 8, 128).asFloatBuffer().get(data);
		return data;
	}

	/**
	 * Returns null when the tile data or the requested type is absent.
	 */
	static SpectralCurve parseVerification(JsonObject spectroInfo, String type) {
		if (!spectroInfo.has("verification_tile_data")) {
			return null;
		}

		JsonObject verificationTileData = spectroInfo.getAsJsonObject("verification_tile_data");
		if (!verificationTileData.has(type)) {
			return null;
		}

		JsonArray arr = verificationTileData.getAsJsonArray(type);

		// The curve starts at 400 with step 10, so 31 values span 400 to 700.
		return new SpectralCurve(JSONSerializer.toDoubles(arr), 400, 10);
	}

	static float[] parseVerificationF(JsonObject spectroInfo, String type) {

		if (!spectroInfo.has("verification_tile_data")) {
			return null;
		}

		JsonObject verificationTileData = spectroInfo.getAsJsonObject("verification_tile_data");
		if (!verificationTileData.has(type)) {
			return null;
		}

		JsonArray arr = verificationTileData.getAsJsonArray(type);

		return JSONSerializer.toFloats(arr);
	}

	/**
	 * Returns the number stored under key, or orElse when the key is absent.
	 */
	public static double getTolerance(JsonObject spectroInfo, String key, double orElse) {
		if (!spectroInfo.has(key)) {
			return orElse;
		}

		return spectroInfo.get(key).getAsDouble();
	}

}
