/*
 * Stand-in for AutoFitTextureView, the preview view of the barcode decoding library in package
 * com.manateeworks, which no repository serves. Written from this project's caller (PartialView).
 *
 * No surface is ever made for it (Robolectric's TextureView never reports one), so the view
 * reports its surface available itself: setting a listener posts
 * onSurfaceTextureAvailable(null, width, height) to the main looper. Listeners get no
 * SurfaceTexture.
 */
package com.manateeworks.cameramanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

public class AutoFitTextureView extends TextureView {

    public AutoFitTextureView(Context context) {
        super(context);
    }

    @Override
    public void setSurfaceTextureListener(final SurfaceTextureListener listener) {
        super.setSurfaceTextureListener(listener);
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onSurfaceTextureAvailable(null, getWidth(), getHeight());
                }
            });
        }
    }
}
