package com.talrovan.Intelsys.views.history;

import com.talrovan.Intelsys.stops.Stop;

/**
 * Taps in the stops list: the stop itself, or the travel that led to it.
 */
public interface HistoryListener {
    void onStopClicked(Stop stop);

    void onTravelClicked(Stop stop);
}
