// Stand-in for the maps SDK's MapFragment (a platform android.app.Fragment, declared in a layout as
// <fragment android:name="com.google.android.gms.maps.MapFragment">). It shows a plain empty area and
// hands its one GoogleMap stand-in to getMapAsync callers on the main thread's next turn.
package com.google.android.gms.maps

import android.app.Fragment
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

@Suppress("DEPRECATION")
class MapFragment : Fragment() {

    private val map by lazy { GoogleMap { view } }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { setBackgroundColor(Color.rgb(0xE8, 0xEC, 0xE0)) }

    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }

    companion object {
        fun newInstance() = MapFragment()
    }
}
