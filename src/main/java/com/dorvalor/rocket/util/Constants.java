package com.dorvalor.rocket.util;

/**
 * App-wide settings that screens share: the asset folders of the emoticons (MainActivity switches
 * them to the high-density ones) and the flag that asks the "me" page to reload.
 */
public class Constants {

	/**
	 * Not final, so the folder can be switched at run time.
	 */
	public static String PNG_EXPRESSION = "face/png";

	public static String GIF_EXPRESSION = "face/gif";

	/**
	 * Stays set until some screen clears it.
	 */
	public static boolean IS_Refresh = false;
}
