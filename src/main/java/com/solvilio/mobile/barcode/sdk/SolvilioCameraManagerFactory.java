/*
 * Chooses the camera manager for barcode scanning and keeps one shared instance in a static field.
 * getCameraManager uses the camera2-based manager on API 21 and later when the selected-facing
 * camera reports a hardware level at or above the lowest required level; otherwise it uses the
 * legacy manager. The cached instance is reused while the chosen kind stays the same and is
 * replaced when the choice switches. Without a context, only the cached instance, possibly null,
 * is returned.
 */
package com.solvilio.mobile.barcode.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Build;
import android.view.WindowManager;

import com.manateeworks.cameramanager.Camera2SolvilioCameraManager;
import com.manateeworks.cameramanager.CameraManager;
import com.manateeworks.cameramanager.SolvilioCameraManager;

import java.util.Arrays;

public class SolvilioCameraManagerFactory {

    private static final boolean FORCE_OLD_CAMERA_API = false;

    private static SolvilioCameraManager solvilioCameraManager = null;

    /**
     * Asks for LIMITED or better; LEVEL_3 is added only from API 24, where that constant exists.
     */
    private static boolean isCamera2Supported(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                return isHardwareLevelSupported(context, new int[]{CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED,
                        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL,
                        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3});
            } else {
                return isHardwareLevelSupported(context, new int[]{CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED,
                        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL});
            }
        } else {
            return false;
        }
    }

    /**
     * Support is checked again on every call with a context, which reads the camera
     * characteristics each time.
     */
    public static SolvilioCameraManager getCameraManager(Context context) {
        SolvilioCameraManager cameraManager = null;

        // Without a context the camera cannot be queried, so only the cached manager is returned.
        if (context == null) {
            return solvilioCameraManager;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isCamera2Supported(context)) {
            cameraManager = getCamera2CameraManager(context);
        } else {
            cameraManager = getLegacyCameraManager(context);
        }
        return cameraManager;
    }

    private static CameraManager getLegacyCameraManager(Context context) {

        // A null cache also fails instanceof, so the first call creates the manager; a cached
        // camera2 manager is replaced here too.
        if (!(solvilioCameraManager instanceof CameraManager)) {
            if (context == null) {
                return null;
            }
            WindowManager mgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Resources resources = context.getResources();

            solvilioCameraManager = new CameraManager(mgr, resources);
        }
        return (CameraManager) solvilioCameraManager;

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static Camera2SolvilioCameraManager getCamera2CameraManager(Context context) {

        // Same rule as the legacy getter: a missing or legacy cached instance is replaced by a new
        // camera2 manager.
        if (!(solvilioCameraManager instanceof Camera2SolvilioCameraManager)) {
            if (context == null) {
                return null;
            }

            WindowManager mgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Resources resources = context.getResources();
            android.hardware.camera2.CameraManager cm = (android.hardware.camera2.CameraManager)
                    context.getSystemService(Context.CAMERA_SERVICE);

            solvilioCameraManager = new Camera2SolvilioCameraManager(mgr, resources, cm);
        }
        return (Camera2SolvilioCameraManager) solvilioCameraManager;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static boolean isHardwareLevelSupported(Context context, int[] requiredHwLevels) {
        android.hardware.camera2.CameraManager manager = (android.hardware.camera2.CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

        try {
            CameraCharacteristics c = null;
            // Stops at the first camera facing the way USE_FRONT_CAMERA selects; if none does, c
            // keeps the characteristics of the last camera in the list.
            for (String id : manager.getCameraIdList()) {
                c = manager.getCameraCharacteristics(id);
                Integer lensFacing = c.get(CameraCharacteristics.LENS_FACING);
                if (lensFacing != null && ((lensFacing == CameraCharacteristics.LENS_FACING_BACK && !SolvilioCameraManager.USE_FRONT_CAMERA) || (lensFacing == CameraCharacteristics.LENS_FACING_FRONT && SolvilioCameraManager.USE_FRONT_CAMERA))) {
                    break;
                }
            }

            // Reached only when the device lists no cameras.
            if (c == null)
                return false;

            int deviceLevel;
            int[] sortedHwLevels;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                // Levels ordered from least to most capable, independent of their numeric constant
                // values.
                sortedHwLevels = new int[]{
                        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY,
                        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED,
                        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL,
                        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3
                };
            } else {
                sortedHwLevels = new int[]{
                        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY,
                        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED,
                        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL
                };
            }

            deviceLevel = c.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            // A direct match is enough; Arrays.binarySearch relies on requiredHwLevels being in
            // ascending numeric order.
            if (Arrays.binarySearch(requiredHwLevels, deviceLevel) >= 0)
                return true;

            // Walking up the capability order, reaching a required level before the device level
            // means the device is at or above it. For example, a LEGACY device with LIMITED
            // required stops at LEGACY first and returns false.
            for (int sortedlevel : sortedHwLevels) {
                if (Arrays.binarySearch(requiredHwLevels, sortedlevel) >= 0) {
                    return true;
                } else if (sortedlevel == deviceLevel) {
                    return false;
                }
            }
            return false;
        } catch (CameraAccessException e) {
            e.printStackTrace();
            return false;
        }
    }
}
