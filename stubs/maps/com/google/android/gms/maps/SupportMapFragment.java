// Stand-in for play-services-maps (the map host, Google Play services, is absent here): see README.
package com.google.android.gms.maps;

import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/** Shows the plain view that its GoogleMap draws and drags markers on. */
public class SupportMapFragment extends Fragment {
    private final GoogleMap mMap = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext()) {
            @Override
            protected void onDraw(Canvas canvas) {
                mMap.draw(canvas);
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return mMap.onTouchEvent(event);
            }
        };
        mMap.setView(view);
        return view;
    }

    /** Hands the map to the callback later on the main thread, as the map host does. */
    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(mMap));
    }
}
