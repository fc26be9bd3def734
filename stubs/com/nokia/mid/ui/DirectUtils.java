/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: only
 * createImage, as a mutable MIDP 2.0 image filled with the colour's RGB (a
 * MIDP 2.0 mutable image has no transparency).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

	public static Image createImage(int width, int height, int argb) {
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		g.setColor(argb & 0xFFFFFF);
		g.fillRect(0, 0, width, height);
		return image;
	}
}
