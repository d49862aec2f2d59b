package com.telsara.core;

/**
 * The IRouterConnectionSet interface defines the contract for containing a collection of IAppserverConnection's.
 */
public interface IRouterConnectionSet
{
  /**
   * Returns a copy of the collection of IAppserverConnection's managed by this wrapper.
   */
	public IAppserverConnection[] getConnectionSet();

  /**
   * Adds an instance of a IAppserverConnection to this collection instance.
   * @param conn The IAppserverConnection to add to this collection instance.
   */
	public void addConnection( IAppserverConnection conn );

  /**
   * Removes an instance of IAppserverConnection from this collection instance.
   * @param conn The IAppserverConnection to remove from this collection instance.
   */
	public void removeConnection( IAppserverConnection conn );
}
