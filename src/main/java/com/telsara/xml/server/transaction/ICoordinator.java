package com.telsara.xml.server.transaction;

import com.telsara.core.ReasonException;

/**
 * detachFromCurrentThread is the only method that declares no ReasonException. It can therefore be
 * called from a finally block without its own try/catch. Attachment applies to the calling thread
 * only.
 */
public interface ICoordinator {

	/**
	 * Register a transactional resource with the coordinator.
	 * 
	 * @throws ReasonException
	 *             Thrown if registering fails.
	 */
	public void registerResource(String ior) throws ReasonException;

	/**
	 * Gets the transaction's IOR.
	 * 
	 * @return The transaction IOR.
	 * @throws ReasonException
	 *             Thrown if getting the IOR fails.
	 */
	public String getIOR() throws ReasonException;

	/**
	 * Registers a synchronisation with the transaction.
	 * 
	 * @throws ReasonException
	 *             Thrown if registering fails.
	 */
	public void registerSynchronisation(ISynchronisation synchronisation) throws ReasonException;

	/**
	 * Attaches the coordinator to the current thread.
	 * 
	 * @throws ReasonException
	 *             Thrown if attaching fails.
	 */
	public void attachToCurrentThread() throws ReasonException;

	/**
	 * Detaches the coordinator from the current thread.
	 */
	public void detachFromCurrentThread();

}
