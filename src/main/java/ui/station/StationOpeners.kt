package ui.station

import android.app.Activity
import app.charging.StationId

/** Opens the station screen from the map, the activity given first. */
fun openStation(activity: Activity, station: StationId) = activity.startStationActivity(station)
