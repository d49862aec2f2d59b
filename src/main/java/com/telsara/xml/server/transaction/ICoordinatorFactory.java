package com.telsara.xml.server.transaction;

/**
 * CoordinatorFactory.getInstance holds the single shared implementation of this interface.
 */
public interface ICoordinatorFactory {

	/**
	 * Gets an instance of the coordinator controller.
	 * 
	 * @param appName
	 *            The application name.
	 * @param timeout
	 *            Transaction timeout.
	 * @return The coordinator controller instance.
	 */
	public ICoordinator getCoordinator(String appName, int timeout);

}
