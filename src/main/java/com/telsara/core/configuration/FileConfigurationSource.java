package com.telsara.core.configuration;

import com.telsara.core.ReasonException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A configuration source holding properties, given directly or read from a properties file.
 */
public class FileConfigurationSource
{
    private static final String FILE_LOAD = ":%CORE_EMSG_FILE_LOAD:$";

    private final Properties m_properties;

    /**
     * The properties object itself is used, not a copy.
     */
    public FileConfigurationSource(Properties p_properties)
    {
        m_properties = p_properties;
    }

    /**
     * @param p_fileName the properties file to read
     * @throws ReasonException when the file cannot be read
     */
    public FileConfigurationSource(String p_fileName) throws ReasonException
    {
        m_properties = new Properties();
        try
        {
            InputStream in = new FileInputStream(p_fileName);
            try
            {
                m_properties.load(in);
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            throw new ReasonException(FILE_LOAD, new Object[] { p_fileName });
        }
    }

    public Properties getProperties()
    {
        return m_properties;
    }
}
