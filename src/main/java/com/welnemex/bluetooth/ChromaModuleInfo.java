/*
 * A Realm record with one row per module serial number, holding the module's model, batch, info
 * data, calibration bytes and last-update time behind plain accessors.
 * ChromaMinerService.downloadChromaDevice fills it from the server's JSON, which Gson matches to
 * these field names.
 */
package com.welnemex.bluetooth;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The stored record of a module: its info.json ({@code data}) and the calibration bytes kept for
 * it (scan counts, calibration sense values and correction factors).
 */
public class ChromaModuleInfo extends RealmObject {
    /**
     * Primary key: no two stored records can share a serial number.
     */
    @PrimaryKey
    private String serialNumber;
    private String model;
    /**
     * The batch also keys the Alignment records and tags the batched Lab colours of scans.
     */
    private String batch;
    private byte[] data;
    private byte[] calibration;
    private long lastUpdatedAt;

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getBatch() {
        return batch;
    }

    public byte[] getData() {
        return data;
    }

    public byte[] getCalibration() {
        return calibration;
    }

    public void setCalibration(byte[] calibration) {
        this.calibration = calibration;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public long getLastUpdatedAt() {
        return lastUpdatedAt;
    }

    public void setLastUpdatedAt(long lastUpdatedAt) {
        this.lastUpdatedAt = lastUpdatedAt;
    }
}
