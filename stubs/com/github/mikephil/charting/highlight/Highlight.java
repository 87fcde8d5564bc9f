/* Stand-in for MPAndroidChart 2.x's Highlight (not served): a highlighted entry's x-index and data set. */
package com.github.mikephil.charting.highlight;

public class Highlight {

    private final int xIndex;
    @SuppressWarnings("unused")
    private final int dataSetIndex;

    public Highlight(int xIndex, int dataSetIndex) {
        this.xIndex = xIndex;
        this.dataSetIndex = dataSetIndex;
    }

    public int getXIndex() {
        return xIndex;
    }
}
