// Part of an in-process stand-in for the WebRTC engine (org.webrtc); no native code, no media.
package org.webrtc;

import android.opengl.GLSurfaceView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps the renderers and their event sinks of one view; frames are never drawn. */
public class VideoRendererGui {
    public enum ScalingType { SCALE_ASPECT_FILL }

    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }

    final GLSurfaceView surface;
    final Map<VideoRenderer.Callbacks, RendererEvents> renderers = new ConcurrentHashMap<VideoRenderer.Callbacks, RendererEvents>();

    private VideoRendererGui(GLSurfaceView surface) {
        this.surface = surface;
    }

    public static VideoRendererGui createInstance(GLSurfaceView surface, Runnable onReady) {
        VideoRendererGui gui = new VideoRendererGui(surface);
        if (onReady != null) {
            onReady.run();
        }
        return gui;
    }

    /**
     * Always null here, unlike the real class, which gives the view's EGL context.
     */
    public static Object getEGLContext() {
        return null;
    }

    public VideoRenderer.Callbacks create(int x, int y, int width, int height, ScalingType scaling, boolean mirror) {
        return new VideoRenderer.Callbacks() {
            @Override
            public void renderFrame(VideoRenderer.I420Frame frame) {
            }

            @Override
            public boolean canApplyRotation() {
                return true;
            }
        };
    }

    public void setRendererEvents(VideoRenderer.Callbacks renderer, RendererEvents events) {
        if (renderer != null && events != null) {
            renderers.put(renderer, events);
        }
    }

    public void dispose() {
        renderers.clear();
    }

    public void release() {
        renderers.clear();
    }
}
