/*
 * Keeps one shared ICoordinatorFactory in a static field, written by setInstance and read by
 * getInstance.
 */
package com.telsara.xml.server.transaction;

public class CoordinatorFactory {

	private static ICoordinatorFactory s_instance;

	public static ICoordinatorFactory getInstance() {
		// Null until setInstance has run.
		return s_instance;
	}

	public static void setInstance(ICoordinatorFactory instance) {
		s_instance = instance;
	}

}
