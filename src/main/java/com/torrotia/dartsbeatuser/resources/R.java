package com.torrotia.dartsbeatuser.resources;

/**
 * Wrapper class for application resources.
 */
public final class R
{
	private R()
	{
	}

	/**
	 * Wrapper class for the drawable resources, see the Android R class for more information.
	 */
	public static final class drawable
	{
		public static final int notify_icon_small	= 0x7f05000c;

		private drawable()
		{
		}
	}

	/**
	 * Wrapper class for the raw resources, see the Android R class for more information.
	 */
	public static final class raw
	{
		public static final int boing	= 0x7f0a0000;

		private raw()
		{
		}
	}
}
