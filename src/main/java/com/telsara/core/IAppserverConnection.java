package com.telsara.core;

/**
 * The IAppserverConnection interface defines the contract that must be implemented by the application
 * server connections that a client has to the various servers.
 */
public interface IAppserverConnection
{
	/**
	 * Instructs the underlying connection to delegate to a transactional session, if it supports
	 * transactional work.
	 */
	public void setTransactedConnection();
}
