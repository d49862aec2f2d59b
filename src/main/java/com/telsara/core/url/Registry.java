package com.telsara.core.url;

import com.telsara.core.net.UrlHandlerRegistry;

public class Registry {

	/**
	 * Static method initialising the URL handler registry.
	 */
	public static void init() {
		// Delegates entirely to UrlHandlerRegistry.initialise.
		UrlHandlerRegistry.initialise();
	}
}
