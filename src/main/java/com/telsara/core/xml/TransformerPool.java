package com.telsara.core.xml;

import com.telsara.core.Configuration;
import com.telsara.core.configuration.IConfigurationListener;
import com.telsara.core.diagnostics.Diagnostics;
import com.telsara.core.pooling.IObjectPool;
import com.telsara.core.pooling.IPoolableObjectFactory;
import com.telsara.core.pooling.managed.ManagedObjectPool;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

/**
 * Pool of identity Transformer objects. A returned Transformer is reset, so the output
 * properties set by one user do not carry over to the next. The pool is rebuilt whenever
 * configuration names a TransformerFactory class.
 */
public class TransformerPool implements IConfigurationListener
{
	private TransformerFactory m_factory;

	private IObjectPool m_pool;

	public TransformerPool()
	{
		// Pick up initial value if any.
		Configuration.addConfigurationListener(Configuration.class, this);

		// Registering may already have built a pool from configuration; the default factory is
		// used only when it did not.
		if(m_pool == null)
		{
			m_factory = TransformerFactory.newInstance();
			m_pool = new ManagedObjectPool(new TransformerObjectFactory(), "Transformer Pool", "Pool of identity Transformers");

			Diagnostics.diagnosticMessage(2,"Using default Transformer Factory "+m_factory.getClass().getName(),this);
		}
	}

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

	@Override
	public void configLoaded()
	{
		if(Configuration.TRANSFORMER_FACTORY.hasValue())
		{
			try
			{
				// The class is loaded before the old pool is closed, so a bad class name leaves
				// the current pool in use.
				TransformerFactory factory = (TransformerFactory)Class.forName(Configuration.TRANSFORMER_FACTORY.getValue()).newInstance();

				if(m_pool != null)
				{
					try
					{
						m_pool.close();
					}
					catch(Exception e)
					{
						Diagnostics.diagnosticMessage(1,"Problem closing Pool",this);
					}
				}
				m_factory = factory;
				m_pool = new ManagedObjectPool(new TransformerObjectFactory(), "Transformer Pool", "Pool of identity Transformers");

				Diagnostics.diagnosticMessage(2,"Using Transformer Factory "+factory.getClass().getName(),this);
			}
			catch(Exception e)
			{
				Diagnostics.diagnosticMessage(1,"Problem with specified TransformerFactory using default",this);
			}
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
