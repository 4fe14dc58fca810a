package com.solvilio.mobile.barcode.sdk;

import android.graphics.Bitmap;

/**
 * One read result, filled in by ReadResultsParser. Fields the result XML does not give stay null
 * (goodRead stays false).
 */
public class ReadResult {

    private String readString;
    private String xml;
    private Bitmap image;
    private String imageGraphics;
    private boolean goodRead;
    private ReaderDevice.Symbology symbology;

    ReadResult() {
    }

    /**
     * The decoded text of the code.
     */
    public String getReadString() {
        return readString;
    }

    void setReadString(String readString) {
        this.readString = readString;
    }

    /**
     * The whole result document for the first result; for a sub-result, the XML of that part.
     */
    public String getXml() {
        return xml;
    }

    void setXml(String xml) {
        this.xml = xml;
    }

    /**
     * The image the code was read from, when images are enabled.
     */
    public Bitmap getImage() {
        return image;
    }

    void setImage(Bitmap image) {
        this.image = image;
    }

    /**
     * The SVG drawn over the image, when image graphics are enabled.
     */
    public String getImageGraphics() {
        return imageGraphics;
    }

    void setImageGraphics(String imageGraphics) {
        this.imageGraphics = imageGraphics;
    }

    public boolean isGoodRead() {
        return goodRead;
    }

    void setGoodRead(boolean goodRead) {
        this.goodRead = goodRead;
    }

    public ReaderDevice.Symbology getSymbology() {
        return symbology;
    }

    void setSymbology(ReaderDevice.Symbology symbology) {
        this.symbology = symbology;
    }
}
