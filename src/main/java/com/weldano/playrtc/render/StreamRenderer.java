package com.weldano.playrtc.render;

import android.opengl.GLSurfaceView;

import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

public class StreamRenderer implements VideoRenderer.Callbacks {

    protected VideoRendererGui rendererGui = null;
    protected GLSurfaceView surfaceView = null;

    private boolean mirror = false;
    private VideoRenderer.Callbacks renderer = null;

    public StreamRenderer(GLSurfaceView surface, boolean mirror, VideoRendererGui.RendererEvents rendererEvents) {
        super();

        // glsurfaceview
        this.surfaceView = surface;
        // The Runnable given to createInstance does nothing, so the view needs no callback from
        // the renderer setup.
        this.rendererGui = VideoRendererGui.createInstance(surface, new Runnable() {
            @Override
            public final void run() {
            }
        });
        this.mirror = mirror;
        // The view covers the whole surface, given as x, y, width and height in percent, and crops
        // to fill while keeping the aspect ratio.
        renderer = rendererGui.create(0, 0, 100, 100, VideoRendererGui.ScalingType.SCALE_ASPECT_FILL, mirror);
        rendererGui.setRendererEvents(renderer, rendererEvents);
    }

    public final void dispose() {
        if (rendererGui != null)
            rendererGui.dispose();

        rendererGui = null;
    }

    /**
     * dispose and release both clear rendererGui, so a second call to either one does nothing.
     */
    public final void release() {
        if (rendererGui != null)
            rendererGui.release();
        rendererGui = null;
    }

    @Override
    public boolean canApplyRotation() {
        return true;
    }

    @Override
    public void renderFrame(VideoRenderer.I420Frame frame) {
        // renderer is set only in the constructor and is never cleared, so frames are still
        // forwarded after dispose or release.
        renderer.renderFrame(frame);
    }
}
