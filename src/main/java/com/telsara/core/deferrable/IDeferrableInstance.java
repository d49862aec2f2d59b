package com.telsara.core.deferrable;

import com.telsara.core.ReasonException;

/**
 * Interface for objects that represent object instances that may be back by a
 * deferred instantiation, so that class instances need not be created
 * until/unless they are required.
 * <p>
 * 
 * 
 * 
 * @param <T> Type of underlying instance
 */
public interface IDeferrableInstance<T> {
	/**
	 * @return a deferred instance of type T
	 * 
	 * @throws ReasonException on error
	 */
	public T getDeferrableInstance() throws ReasonException;
}
