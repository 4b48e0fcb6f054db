// Stand-in for the Google Maps model class Circle: a circle on the map; the map draws it until remove() is called.
package com.google.android.gms.maps.model;

public final class Circle {
    private final Runnable remover;

    /** The map makes circles; remover takes this circle off the map. */
    public Circle(Runnable remover) {
        this.remover = remover;
    }

    public void remove() {
        remover.run();
    }
}
