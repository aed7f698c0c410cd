/*
 * Shows a video stream on an OpenGL surface whose measured size is set by the caller rather than
 * by the layout. Each constructor copies the requested size, then builds a PlayRTCVideoRenderer
 * bound to this view, with a RendererEventsHandler that passes frame resolution changes on to an
 * observer. When a VideoFrameObserver is set it receives the frame size and the
 * VideoRendererObserver is not called; otherwise the renderer observer gets the size and the
 * rotation. Visibility, pause, resume and teardown are thin wrappers over the view and the
 * renderer.
 */
package com.weldano.playrtc.util.ui;

import android.content.Context;
import android.graphics.Point;
import android.opengl.GLSurfaceView;

import com.weldano.playrtc.render.StreamRenderer;
import com.weldano.playrtc.util.logging.PlayRTCLogger;

import org.webrtc.VideoRendererGui;

/**
 * GLSurfaceView that renders a video stream at a fixed display size
 * and reports frame resolution changes to an observer.
 */
public class PlayRTCVideoView extends GLSurfaceView {

    public interface VideoRendererObserver {
        void onFrameResolutionChanged(PlayRTCVideoView videoView, int videoWidth, int videoHeight, int rotation);
    }
    
    public interface VideoFrameObserver {
    	void onFrameSize(Point videoSize);
    }
    
    public class PlayRTCVideoRenderer extends StreamRenderer {

        public PlayRTCVideoRenderer(GLSurfaceView surfaceView, boolean mirror, RendererEventsHandler eventsHandler) {
            super(surfaceView, mirror, eventsHandler);
            // The view is kept in the inherited surfaceView field as well as being passed to the
            // superclass constructor.
            this.surfaceView = surfaceView;
        }

        @Override
        public boolean canApplyRotation() {
            // Always true for this renderer, whatever the frame or view size.
            return true;
        }

    }

    /**
     * An inner, non-static class, so it reads the enclosing view's observer fields at the moment
     * each resolution change arrives.
     */
    public final class RendererEventsHandler implements VideoRendererGui.RendererEvents {

        @Override
        public final void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
        	
            // The frame observer takes precedence: with both observers set, only it is notified
            // and the rotation value is not passed on.
            if(frameObserver != null) {
            	Point videoSize = new Point();
            	videoSize.x = videoWidth;
            	videoSize.y = videoHeight;
            	
            	frameObserver.onFrameSize(videoSize);
            } else if(rendererObserver != null) {
                rendererObserver.onFrameResolutionChanged(PlayRTCVideoView.this, videoWidth, videoHeight, rotation);
            }
        }

        @Override
        public final void onFirstFrameRendered() {
        }


    }

    private static final String TAG = PlayRTCVideoView.class.getSimpleName();
    private PlayRTCVideoRenderer renderer = null;
    private Point viewSize = null;
    private boolean mirror = false;
    private VideoRendererObserver rendererObserver = null;
    private VideoFrameObserver frameObserver = null;

    public PlayRTCVideoView(Context context, Point videoSize) {
        super(context);
        
        // The coordinates are copied into a new Point, so later changes to the caller's Point do
        // not resize the view.
        viewSize = new Point();
        viewSize.x = videoSize.x;
        viewSize.y = videoSize.y;
        mirror = false;

        RendererEventsHandler eventsHandler = new RendererEventsHandler();
        renderer = new PlayRTCVideoRenderer(this, mirror, eventsHandler);
    }

    public PlayRTCVideoView(Context context, Point videoSize, boolean shouldMirror) {
        super(context);
        
        viewSize = new Point();
        viewSize.x = videoSize.x;
        viewSize.y = videoSize.y;
        mirror = shouldMirror;

        RendererEventsHandler eventsHandler = new RendererEventsHandler();
        renderer = new PlayRTCVideoRenderer(this, mirror, eventsHandler);
    }

    public void dispose() {
        renderer.dispose();
    }

    public PlayRTCVideoRenderer getVideoRenderer() {
        return renderer;
    }

    public void hide(long delayMillis) {
        // Negative delays are clamped, so hide(-50) posts with a delay of 0; the Runnable runs on
        // the view's UI thread.
        long delay = delayMillis < 0 ? 0 : delayMillis;
        postDelayed(new Runnable() {

            @Override
            public final void run() {
                setVisibility(GONE);
            }
        }, delay);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both measure specs are ignored, so a parent offering 1080x1920 still gets exactly
        // viewSize, for example 640x480.
        super.setMeasuredDimension(viewSize.x, viewSize.y);
    }
    
    public void pause() {
        PlayRTCLogger.infoTo((byte) 3, TAG, "onPause...");
        // GLSurfaceView.onPause and onResume pause and resume the view's rendering thread.
        super.onPause();
    }
    
    public void release() {
        renderer.release();
    }
    
    public void resume() {
        PlayRTCLogger.infoTo((byte) 3, TAG, "onResume...");
        super.onResume();
    }

    public void setVideoFrameObserver(VideoFrameObserver observer) {
        frameObserver = observer;
    }
    
    /**
     * Same name as the other overload; the type of the argument decides which observer field is
     * set.
     */
    public void setVideoFrameObserver(VideoRendererObserver observer) {
        rendererObserver = observer;
    }

    public void show(long delayMillis) {
        // Same clamping as hide, so show(-10) makes the view visible on the next pass of the UI
        // message queue.
        long delay = delayMillis < 0 ? 0 : delayMillis;
        postDelayed(new Runnable() {

            @Override
            public final void run() {
                setVisibility(VISIBLE);
            }
        }, delay);
    }
    
    public void updateDisplaySize(Point videoSize) {
        // Only the stored size changes; onMeasure applies it on the next measure pass.
        viewSize.x = videoSize.x;
        viewSize.y = videoSize.y;
    }    
}
