/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: only the
 * member the game calls. Its DirectGraphics draws through MIDP 2.0's
 * Graphics.drawRegion, each flip as the matching Sprite transform.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor,
					int manipulation) {
				int transform = Sprite.TRANS_NONE;
				if((manipulation & 24576) == 24576) {
					transform = Sprite.TRANS_ROT180;
				} else if((manipulation & 8192) != 0) {
					transform = Sprite.TRANS_MIRROR;
				} else if((manipulation & 16384) != 0) {
					transform = Sprite.TRANS_MIRROR_ROT180;
				}
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
						transform, x, y, anchor);
			}
		};
	}

}
