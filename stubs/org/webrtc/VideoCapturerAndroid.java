// Part of an in-process stand-in for the WebRTC engine (org.webrtc); no native code, no media.
package org.webrtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A stand-in camera pair: index 0 faces back (facing 0, has a flash), index 1 faces front (facing 1). */
public class VideoCapturerAndroid {
    public interface CameraErrorHandler {
        void onCameraError(String errorDescription);
    }

    public static class CaptureFormat {
        public final int width;
        public final int height;

        CaptureFormat(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private static final String[] NAMES = {
            "Camera 0, Facing back, Orientation 90", "Camera 1, Facing front, Orientation 270"};
    private static final int[][] SIZES = {{320, 240}, {352, 288}, {640, 480}, {960, 540}, {1280, 720}, {1920, 1080}};

    private final CameraErrorHandler errorHandler;
    private int camera;
    private boolean flashOn;

    private VideoCapturerAndroid(int camera, CameraErrorHandler errorHandler) {
        this.camera = camera;
        this.errorHandler = errorHandler;
    }

    public static int getDeviceCount() {
        return NAMES.length;
    }

    public static String getNameOfFrontFacingDevice() {
        return NAMES[1];
    }

    public static String getNameOfBackFacingDevice() {
        return NAMES[0];
    }

    public static VideoCapturerAndroid create(String name, CameraErrorHandler errorHandler) {
        int camera = name == null || name.isEmpty() ? 0 : Arrays.asList(NAMES).indexOf(name);
        return camera < 0 ? null : new VideoCapturerAndroid(camera, errorHandler);
    }

    /**
     * Returns the same fixed list of sizes for both cameras instead of querying the device camera
     * as the real capturer does.
     */
    public synchronized List<CaptureFormat> getSupportedFormats() {
        List<CaptureFormat> formats = new ArrayList<CaptureFormat>();
        for (int[] size : SIZES) {
            formats.add(new CaptureFormat(size[0], size[1]));
        }
        return formats;
    }

    /**
     * Runs switchDone at once on the caller's thread and always returns true, whereas the real
     * capturer switches on its camera thread.
     */
    public synchronized boolean switchCamera(Runnable switchDone) {
        camera = (camera + 1) % NAMES.length;
        flashOn = false;
        if (switchDone != null) {
            switchDone.run();
        }
        return true;
    }

    public synchronized int getCameraFacing() {
        return camera == 0 ? 0 : 1;
    }

    public synchronized boolean isCameraFlashOn() {
        return flashOn;
    }

    public synchronized boolean switchCameraFlash(boolean on) {
        if (camera != 0) {
            return false;
        }
        flashOn = on;
        return true;
    }

    public synchronized void dispose() {
        flashOn = false;
    }
}
