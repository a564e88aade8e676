package com.king.googlead;

public final class R {
	public static final class drawable {
		public static final int companion_close_button_icon=2130837569;
	}
}
