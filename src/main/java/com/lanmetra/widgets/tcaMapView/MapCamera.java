/*
 * A mutable camera position; MapView reads these fields each time it projects a pin.
 */
package com.lanmetra.widgets.tcaMapView;

/**
 * Where a {@link MapView} looks: the centre and the zoom level (Web Mercator levels, 0 shows the
 * whole world in 256dp).
 */
public class MapCamera {
    public double latitude;
    public double longitude;
    public float zoom;

    public MapCamera() {
    }
}
