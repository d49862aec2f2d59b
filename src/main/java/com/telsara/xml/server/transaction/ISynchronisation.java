package com.telsara.xml.server.transaction;

/**
 * Registered through ICoordinator.registerSynchronisation. Both callbacks receive a reason string.
 */
public interface ISynchronisation {

	/**
	 * Called before the transaction completes.
	 */
	public void beforeCompletion(String reason);

	/**
	 * Called after the transaction completes.
	 * 
	 * @param committed
	 *            Whether the transaction was committed.
	 */
	public void afterCompletion(String reason, boolean committed);

}
