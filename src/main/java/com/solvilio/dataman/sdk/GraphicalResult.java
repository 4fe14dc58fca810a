/*
 * Holds one graphical result, made of an integer id, raw image bytes and a graphics string, set
 * through either constructor or the setters and read back through the getters.
 */
package com.solvilio.dataman.sdk;

/**
 * This is a class used for encapsulation of graphical result details.
 */
class GraphicalResult {

    private int id;
    private byte [] imageData;
    private String imageGraphicsData;

    /**
     * Leaves imageData null but sets the graphics text to an empty string.
     */
    GraphicalResult() {
        id = 0;
        imageData = null;
        imageGraphicsData = "";
    }

    GraphicalResult(int _id, byte [] _imageData, String imageGraphicsData) {
        id = _id;
        imageData = _imageData;
        this.imageGraphicsData = imageGraphicsData;
    }

    /**
     * Stores the id and returns the value just stored.
     */
    public int setID(int _id) {
        id = _id;
        return id;
    }

    public int getID() {
        return id;
    }

    public void setImageData(byte[] _imageData) {
        imageData = _imageData;
    }

    public byte[] getImageData() {
        return imageData;
    }

    public void setImageGraphicsData(String _imageGraphicsData) {
        imageGraphicsData = _imageGraphicsData;
    }

    public String getImageGraphicsData() {
        return imageGraphicsData;
    }
}
