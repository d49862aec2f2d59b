/*
 * Parses a comma-separated list of names, each with an optional ";q=" weight, into two parallel
 * arrays sorted by descending weight at construction. After that the arrays are only read, so a
 * position returned by either indexOf stays valid for nameAt and qualityAt.
 */
package com.telsara.core;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class AcceptList
{
	private String[] m_names;
	private double[] m_qualities;
	
	
	
	public AcceptList(String acceptHeader)
	{
		if (acceptHeader == null)
		{
			m_names = new String[0];
			m_qualities = new double[0];
			return;
		}
		
		List<String> tokens = new ArrayList<String>();
		StringTokenizer tokenizer = new StringTokenizer(acceptHeader, ",");
		while(tokenizer.hasMoreTokens())
		{
			tokens.add(tokenizer.nextToken().trim());
		}
		
		m_names = new String[tokens.size()];
		m_qualities = new double[tokens.size()];
		for (int i=0; i< m_names.length; i++)
		{
			String token = tokens.get(i);
			// For "text/html;q=0.5" the name is "text/html" and the weight is 0.5; a token without
			// ";q=" gets 1.0.
			int sep = token.indexOf(";q=");
			if (sep == -1)
			{
				m_names[i] = token;
				m_qualities[i] = 1.0;
			}
			else
			{
				m_names[i] = token.substring(0, sep).trim();
				try
				{
					// An unparsable weight leaves the array's default of 0.0, so that name sorts
					// after any positive weight.
					m_qualities[i] = Double.valueOf(token.substring(sep + 3));
				}
				catch(NumberFormatException nfe)
				{
				}
			}
		}
		sort();
	}
	
	
	/**
	 * Swaps position i with any later entry of higher quality, moving the name too so both arrays
	 * stay paired; the result puts the highest quality first.
	 */
	private void sort()
	{
		for (int i=0; i<m_qualities.length; i++)
		{
			for (int j=i+1; j<m_qualities.length; j++)
			{
				if (m_qualities[i] < m_qualities[j])
				{
					double tmpq = m_qualities[i];
					m_qualities[i] = m_qualities[j];
					m_qualities[j] = tmpq;
					String tmpn = m_names[i];
					m_names[i] = m_names[j];
					m_names[j] = tmpn;
				}
			}
		}
	}
	
	
	public int size()
	{
		return m_names.length;
	}
	
	
	public String nameAt(int i)
	{
		return m_names[i];
	}
	
	
	public double qualityAt(int i)
	{
		return m_qualities[i];
	}
	
	
	public int indexOf(String name)
	{
		for (int i=0; i<m_names.length; i++)
		{
			if (m_names[i].equals(name))
			{
				return i;
			}
		}
		return -1;
	}
	
	
	public int indexOf(double quality)
	{
		for (int i=0; i<m_qualities.length; i++)
		{
			if (m_qualities[i] == quality)
			{
				return i;
			}
		}
		return -1;
	}
	
	
	public double qualityOf(String name)
	{
		int idx = indexOf(name);
		if (idx == -1)
		{
			return -1.0;
		}
		return m_qualities[idx];
	}
	
}
