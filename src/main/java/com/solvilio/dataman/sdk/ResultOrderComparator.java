package com.solvilio.dataman.sdk;

import com.manateeworks.BarcodeScanner;

import java.util.Comparator;

/**
 * Orders the codes of one frame by position, top to bottom and then left to right, using each
 * code's first corner (p1). Codes without a location sort after those with one.
 */
class ResultOrderComparator implements Comparator<BarcodeScanner.MWResult> {

    @Override
    public int compare(BarcodeScanner.MWResult a, BarcodeScanner.MWResult b) {
        boolean aLocated = a.locationPoints != null && a.locationPoints.p1 != null;
        boolean bLocated = b.locationPoints != null && b.locationPoints.p1 != null;
        if (!aLocated || !bLocated) {
            return Boolean.compare(!aLocated, !bLocated);
        }
        int byRow = Float.compare(a.locationPoints.p1.y, b.locationPoints.p1.y);
        if (byRow != 0) {
            return byRow;
        }
        return Float.compare(a.locationPoints.p1.x, b.locationPoints.p1.x);
    }
}
