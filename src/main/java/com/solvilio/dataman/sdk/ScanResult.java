package com.solvilio.dataman.sdk;

import com.manateeworks.BarcodeScanner;
import com.solvilio.dataman.sdk.CommonData.SymbologyGroup;

/**
 * One decoded code together with the id of the read it belongs to. All codes of one frame share
 * the id. The symbology group stays null until it is set.
 */
class ScanResult {

    private int id;
    private BarcodeScanner.MWResult result;
    private SymbologyGroup symbologyGroup;

    ScanResult(int _id, BarcodeScanner.MWResult _result) {
        id = _id;
        result = _result;
        symbologyGroup = null;
    }

    public int getID() {
        return id;
    }

    public BarcodeScanner.MWResult getResult() {
        return result;
    }

    public SymbologyGroup getSymbologyGroup() {
        return symbologyGroup;
    }

    public void setSymbologyGroup(SymbologyGroup _symbologyGroup) {
        symbologyGroup = _symbologyGroup;
    }
}
