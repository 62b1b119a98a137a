/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only
 * the member the game calls. DirectUtils hands out the one that draws.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

	// Draw the image at x, y; manipulation 8192 flips it horizontally, 16384 vertically
	void drawImage(Image img, int x, int y, int anchor, int manipulation);

}
