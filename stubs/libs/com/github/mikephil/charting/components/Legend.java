// Stand-in for MPAndroidChart's Legend: when enabled the chart writes each labelled data set's label in its colour.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
