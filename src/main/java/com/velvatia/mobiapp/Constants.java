package com.velvatia.mobiapp;

/**
 * utility class for constants that are separated by functions.
 */
public class Constants {
	
	/**
	 * constants for message notifications.
	 */
	public static final class Notification {
		/**
		 * Values 42 to 45 must stay distinct so each update kind can be told apart.
		 */
		public static final int UPDATE = 42;
		public static final int UPDATE_DEAL = 43;
		public static final int UPDATE_TASK = 44;
		public static final int UPDATE_PHOTO = 45;
	}

}
