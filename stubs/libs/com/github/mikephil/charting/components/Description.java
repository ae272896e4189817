// Stand-in for MPAndroidChart's Description; this plain chart has no description text to draw.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
