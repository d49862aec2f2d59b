package com.telsara.core.xml;

import com.telsara.core.pooling.IObjectPool;
import com.telsara.core.pooling.IPoolableObjectFactory;
import com.telsara.core.pooling.managed.ManagedObjectPool;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

/**
 * Pool of identity Transformer objects. A returned Transformer is reset, so the output
 * properties set by one user do not carry over to the next.
 */
public class TransformerPool
{
	private TransformerFactory m_factory = TransformerFactory.newInstance();

	private IObjectPool m_pool = new ManagedObjectPool(new TransformerObjectFactory(), "Transformer Pool", "Pool of identity Transformers");

	/**
	 * Makes a new identity Transformer that belongs to no pool.
	 */
	public synchronized Transformer makeTransformer()
	{
		try
		{
			return m_factory.newTransformer();
		}
		catch(TransformerConfigurationException e)
		{
			throw new RuntimeException(e);
		}
	}

	public Transformer borrowTransformer()
	{
		try
		{
			return (Transformer)m_pool.borrowObject();
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public void returnTransformer(Transformer transformer)
	{
		try
		{
			m_pool.returnObject(transformer);
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	private class TransformerObjectFactory implements IPoolableObjectFactory
	{
		@Override
		public Object makeObject() throws Exception
		{
			return makeTransformer();
		}

		@Override
		public void destroyObject(Object object) throws Exception
		{
		}

		@Override
		public boolean validateObject(Object object)
		{
			return true;
		}

		@Override
		public void activateObject(Object object) throws Exception
		{
		}

		/** Restores the Transformer's default output properties and clears its parameters. */
		@Override
		public void passivateObject(Object object) throws Exception
		{
			((Transformer)object).reset();
		}
	}
}
