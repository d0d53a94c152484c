/*
 * Pairs a batch name with a Lab colour, both fixed at construction. SpectralColorScanIMPL returns
 * it as its BatchedLabColor.
 */
package com.welnemex.color;

public class BLC implements BatchedLabColor {
    private final String batch;
    private final LabColor labColor;

    public BLC(String batch, LabColor labColor) {
        this.batch = batch;
        this.labColor = labColor;
    }

    @Override
    public String getBatch() {
        return batch;
    }

    @Override
    public LabColor getLabColor() {
        return labColor;
    }
}
