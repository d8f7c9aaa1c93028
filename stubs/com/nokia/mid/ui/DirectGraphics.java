/*
 * Stand-in for the Nokia UI API's DirectGraphics (com.nokia.mid.ui), which no registry serves.
 * Only the members the game calls; DirectUtils gives the working implementation on MIDP Graphics.
 */
package com.nokia.mid.ui;

/**
 * Nokia's DirectGraphics also declares pixel, image and triangle methods.
 */
public interface DirectGraphics {
    /** Sets the colour of later Graphics primitives; MIDP cannot blend them, so the alpha is dropped. */
    void setARGBColor(int argbColor);

    /** Fills a polygon with an ARGB colour, blended over what is drawn already. */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
