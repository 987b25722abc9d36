/*
 * Scales sizes from a 1080x1920 reference layout to the real screen through one lazily created
 * instance; before setSize runs every stored size is zero, so getWidth gives 0 and the text
 * getters give 8.
 */
package com.melmedex.ebanhui.util;

public class EbhSizeHelper {

	private static EbhSizeHelper helper;
	private float screamWidth;
	private float screamHeight;
	private float textL, textM, textS;

	private EbhSizeHelper() {
	}

	public static EbhSizeHelper getHelper() {
		if (helper == null) {
			helper = new EbhSizeHelper();
		}
		return helper;
	}

	public void setSize(float width, float height) {

		this.screamWidth = width;
		this.screamHeight = height;

		// For a 720-wide screen: textL 16, textM about 10.67, textS about 5.33, which getTextS
		// raises to the 8 floor.
		textL = 24 * width / 1080;
		textM = 16 * width / 1080;
		textS = 8 * width / 1080;

	}

	public float getTextS() {
		return Math.max(textS, 8f);
	}

	public float getTextM() {
		return Math.max(textM, 8f);
	}

	public float getTextL() {
		return Math.max(textL, 8f);
	}

	public float getWidth(float width) {
		return width / 1080 * screamWidth;
	}

	public float getHeight(float height) {
		return height / 1920 * screamHeight;
	}
}
