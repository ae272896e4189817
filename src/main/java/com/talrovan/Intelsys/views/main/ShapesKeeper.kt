/*
 * Keeps Google Maps polygons grouped by integer id; remove and removeAll erase each polygon from
 * the map before dropping its entry, and getAllShapes flattens every group into a new list.
 */
package com.talrovan.Intelsys.views.main

import com.google.android.gms.maps.model.Polygon

class ShapesKeeper {
    protected var shapes = HashMap<Int, List<Polygon>>()

    fun getAllShapes(): List<Polygon> {
        val list = ArrayList<Polygon>()
        for (polygons in shapes.values) {
            list.addAll(polygons)
        }
        return list
    }

    /**
     * Overwriting an id leaves its old polygons drawn, since only remove or removeAll erase them.
     */
    fun add(id: Int, shapes: List<Polygon>) {
        this.shapes[id] = shapes
    }

    fun getShapes(id: Int): List<Polygon>? {
        return shapes[id]
    }

    fun remove(id: Int) {
        val shapes = getShapes(id)
        if (shapes != null) {
            for (polygon in shapes) {
                polygon.remove()
            }
        }
        this.shapes.remove(id)
    }

    fun removeAll() {
        for (poly in getAllShapes()) {
            poly.remove()
        }
        shapes.clear()
    }
}
