// Stand-in for play-services-maps (the map host, Google Play services, is absent here): see README.
package com.google.android.gms.maps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain map with no tiles: each marker is drawn as one solid circle with its title, placed
 * from the camera's target (the centre of the view) at a linear scale of 360 / (256 x 2^zoom)
 * degrees a pixel. A touch down on a draggable marker drags it: down starts the drag, each move
 * shifts the marker by the pixels moved, up ends it. The view's content description names the
 * markers shown.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    private static final float MARKER_RADIUS = 16;

    private final List<Marker> mMarkers = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private View mView;
    private LatLng mTarget = new LatLng(0, 0);
    private float mZoom = 2;
    private OnMarkerDragListener mOnMarkerDragListener;
    private Marker mDragged;
    private float mLastX;
    private float mLastY;

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    GoogleMap() {
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(28);
    }

    /** Only the one plain map is drawn, whatever the type. */
    public void setMapType(int type) {
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        mOnMarkerDragListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        changed();
        return marker;
    }

    /**
     * The camera jumps to the new target and zoom at once, unlike the real map, which animates the
     * move over time.
     */
    public void animateCamera(CameraUpdate update) {
        mTarget = update.mTarget;
        mZoom = update.mZoom;
        changed();
    }

    void setView(View view) {
        mView = view;
        changed();
    }

    private void changed() {
        if (mView == null) {
            return;
        }
        StringBuilder titles = new StringBuilder();
        for (Marker marker : mMarkers) {
            titles.append(titles.length() > 0 ? ", " : "").append(marker.getTitle());
        }
        mView.setContentDescription(titles.length() > 0 ? titles : null);
        mView.invalidate();
    }

    /**
     * Both axes share this one linear scale, so rows of latitude stay evenly spaced everywhere,
     * unlike the real map's Web Mercator projection, which stretches latitudes away from the
     * equator; at zoom 2 a pixel is 360 / 1024, about 0.35 degrees.
     */
    private double degreesPerPixel() {
        return 360 / (256 * Math.pow(2, mZoom));
    }

    private float x(LatLng position) {
        return mView.getWidth() / 2f
                + (float) ((position.longitude - mTarget.longitude) / degreesPerPixel());
    }

    private float y(LatLng position) {
        return mView.getHeight() / 2f
                - (float) ((position.latitude - mTarget.latitude) / degreesPerPixel());
    }

    void draw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xE8, 0xEF, 0xD8));
        for (Marker marker : mMarkers) {
            float x = x(marker.getPosition());
            float y = y(marker.getPosition());
            mPaint.setColor(marker == mDragged ? Color.rgb(0xE6, 0x7E, 0x22) : Color.rgb(0xD3, 0x2F, 0x2F));
            canvas.drawCircle(x, y, MARKER_RADIUS, mPaint);
            if (marker.getTitle() != null) {
                mPaint.setColor(Color.rgb(0x21, 0x21, 0x21));
                canvas.drawText(marker.getTitle(), x, y - MARKER_RADIUS - 10, mPaint);
            }
        }
    }

    boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            // A drag starts on the touch down itself, while the real map starts a marker drag only
            // after a long press.
            case MotionEvent.ACTION_DOWN:
                mDragged = markerAt(event.getX(), event.getY());
                if (mDragged == null) {
                    return false;
                }
                mLastX = event.getX();
                mLastY = event.getY();
                if (mOnMarkerDragListener != null) {
                    mOnMarkerDragListener.onMarkerDragStart(mDragged);
                }
                changed();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mDragged == null) {
                    return false;
                }
                moveDragged(event);
                if (mOnMarkerDragListener != null) {
                    mOnMarkerDragListener.onMarkerDrag(mDragged);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragged == null) {
                    return false;
                }
                moveDragged(event);
                Marker marker = mDragged;
                mDragged = null;
                changed();
                if (mOnMarkerDragListener != null) {
                    mOnMarkerDragListener.onMarkerDragEnd(marker);
                }
                return true;
            default:
                return mDragged != null;
        }
    }

    private Marker markerAt(float x, float y) {
        for (int i = mMarkers.size() - 1; i >= 0; i--) {
            Marker marker = mMarkers.get(i);
            if (marker.isDraggable()
                    && Math.hypot(x - x(marker.getPosition()), y - y(marker.getPosition())) <= 2 * MARKER_RADIUS) {
                return marker;
            }
        }
        return null;
    }

    private void moveDragged(MotionEvent event) {
        LatLng position = mDragged.getPosition();
        double degrees = degreesPerPixel();
        mDragged.setPosition(new LatLng(position.latitude - (event.getY() - mLastY) * degrees,
                position.longitude + (event.getX() - mLastX) * degrees));
        mLastX = event.getX();
        mLastY = event.getY();
        changed();
    }
}
