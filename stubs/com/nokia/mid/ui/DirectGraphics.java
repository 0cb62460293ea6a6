// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the mirrored
// image draw the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Nokia's interface also declares pixel and polygon methods and the flip constants.
 */
public interface DirectGraphics {
    /**
     * Draws the whole image mirrored: 8192 left-right, 16384 top-bottom, both together as a half
     * turn. The anchor places the mirrored image.
     */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
