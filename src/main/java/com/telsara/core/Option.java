/*
 * Describes one named, typed configuration option and reads its current value from an Options
 * store. Options attaches an option through setOptions, which also fixes the qualified name. The
 * typed getters in the nested subclasses forward to the protected getValueAs methods. These ask
 * the passed-in or attached Options and otherwise fall back to the default value, after first
 * throwing if the option is required. The nested type classes for directories, files and URLs
 * normalise path separators and check the value when it is validated.
 */
package com.telsara.core;

import com.telsara.core.types.IType;
import com.telsara.core.types.TypeBoolean;
import com.telsara.core.types.TypeInteger;
import com.telsara.core.types.TypeShort;
import com.telsara.core.types.TypeString;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class Option {
	public final String		name;
	public final IType<?>	type;
	/**
	 * Returned whenever no Options is available. It must be of the wrapper type the matching
	 * getter casts to, such as an Integer for getValueAsInt, or a ClassCastException follows.
	 */
	public final Object		defaultVal;
	public final boolean	required;
	public final boolean	multipleValues;
	/**
	 * Null until setOptions is called. The no-argument getters and getNumberOfValues read it, and
	 * hasValue requires it to be set.
	 */
	private Options			m_options;
	private String			m_qualifiedName;
	/**
	 * Copy-on-write, so fireValueChange iterates a snapshot and a listener added while firing does
	 * not disturb the loop.
	 */
	private final List<OptionChangeListener> m_listeners = new CopyOnWriteArrayList<OptionChangeListener>();

	/**
	 * Told each time Options sets a value of the option.
	 */
	public interface OptionChangeListener {
		void onValueChange(Option option, Object oldValue, Object newValue);
	}

	public Option(String name, IType<?> type, Object defaultVal,
			boolean required, boolean multipleValues) {
		this.name = name;
		this.type = type;
		this.defaultVal = defaultVal;
		this.required = required;
		this.multipleValues = multipleValues;
	}

	/**
	 * Called when attaching. For base namespace "app" and name "timeout", the qualified name
	 * becomes "app.timeout".
	 */
	protected void setOptions(Options options) {
		m_options = options;
		m_qualifiedName = options.getBaseNamespace() + "." + name;
	}

	public void addOptionChangeListener(OptionChangeListener listener) {
		m_listeners.add(listener);
	}

	/**
	 * For a multi-valued option oldValue is the earlier list, or null, and newValue a new list that
	 * holds the earlier values followed by the new ones.
	 */
	protected void fireValueChange(Object oldValue, Object newValue) {
		// Listeners run in the order they were added, on the caller's thread; an exception from
		// one stops the rest.
		for (OptionChangeListener listener : m_listeners) {
			listener.onValueChange(this, oldValue, newValue);
		}
	}

	protected Options getOptions() {
		return m_options;
	}

	protected boolean isAttached() {
		return (m_options != null);
	}

	/**
	 * An explicit options argument is used instead of the attached one. With null, the default is
	 * returned, unless checkOption has already thrown for a required option.
	 */
	protected String getValueAsString(Options options) {
		checkOption(options);

		if (options != null) {
			return options.getOptionAsString(this);
		}
		return (String) defaultVal;
	}

	protected String getValueAsString() {
		return getValueAsString(m_options);
	}

	protected String getValueAsString(Options options, int index) {
		checkOption(options);

		// Without an Options the index is ignored, and the single default is returned for every
		// index.
		if (options != null) {
			return options.getOptionAsString(this, index);
		}
		return (String) defaultVal;
	}

	protected String getValueAsString(int index) {
		return getValueAsString(m_options, index);
	}

	protected boolean getValueAsBoolean(Options options) {
		checkOption(options);

		if (options != null) {
			return options.getOptionAsBoolean(this);
		}
		return ((Boolean)defaultVal).booleanValue();
	}
	
	public String getQualifiedName() {
		return m_qualifiedName;
	}

	protected boolean getValueAsBoolean() {
		return getValueAsBoolean(m_options);
	}

	protected boolean getValueAsBoolean(Options options, int index) {
		checkOption(options);

		if (options != null) {
			return options.getOptionAsBoolean(this, index);
		}
		return ((Boolean)defaultVal).booleanValue();
	}

	protected boolean getValueAsBoolean(int index) {
		return getValueAsBoolean(m_options, index);
	}

	protected int getValueAsInt(Options options) {
		checkOption(options);

		if (options != null) {
			return options.getOptionAsInt(this);
		}
		return ((Integer)defaultVal).intValue();
	}

	protected int getValueAsInt() {
		return getValueAsInt(m_options);
	}

	protected int getValueAsInt(Options options, int index) {
		checkOption(options);

		if (options != null) {
			return options.getOptionAsInt(this, index);
		}
		return ((Integer)defaultVal).intValue();
	}

	protected int getValueAsInt(int index) {
		return getValueAsInt(m_options, index);
	}


    protected short getValueAsShort(Options options)
    {
        checkOption(options);

        if (options != null)
        {
            return options.getOptionAsShort(this);
        }
        return ((Short)defaultVal).shortValue();
    }

    protected short getValueAsShort()
    {
        return getValueAsShort(m_options);
    }

    protected short getValueAsShort(Options options, int index)
    {
        checkOption(options);

        if (options != null)
        {
            return options.getOptionAsShort(this, index);
        }
        return ((Short)defaultVal).shortValue();
    }

    protected short getValueAsShort(int index)
    {
        return getValueAsShort(m_options, index);
    }

	/**
	 * Calls the attached Options directly, so setOptions must have run first.
	 */
	public boolean hasValue()
	{
		return m_options.hasValue(this);
	}

	/**
	 * Returns 0 when the option is detached and not required. A required detached option throws
	 * from checkOption instead.
	 */
	public int getNumberOfValues()
	{
		checkOption();
		if( m_options!=null)
		{
			return m_options.getNumberOfOptionValues( this);
		}
		else
		{
			return 0;
		}
	}


	/**
	 * Prints the stack trace to standard error and then throws, so the report appears even where a
	 * caller catches the exception.
	 */
	private void checkOption(Options options) {
		if (options == null && required) {
			RuntimeException e = new RuntimeException("Option '" + name + "' has not been loaded.");
			e.printStackTrace(System.err);
			throw e;
		}
	}

	private void checkOption() {
		checkOption(m_options);
	}

	/**
	 * Typed view whose getValue overloads each forward to the matching getValueAsBoolean, so
	 * defaultVal must be a Boolean.
	 */
	public static class BooleanOption extends Option
	{
		public BooleanOption(String name, TypeBoolean type, Boolean defaultVal, boolean required, boolean multipleValues)
		{
			super(name, type, defaultVal, required, multipleValues);
		}
		
		public boolean getValue(Options options)
		{
			return super.getValueAsBoolean(options);
		}
		
		public boolean getValue()
		{
			return super.getValueAsBoolean();
		}
		
		public boolean getValue(Options options, int index)
		{
			return super.getValueAsBoolean(options, index);
		}
		
		public boolean getValue(int index)
		{
			return super.getValueAsBoolean(index);
		}
	}

    /**
     * Same forwarding pattern as BooleanOption, backed by getValueAsShort, so the default must be
     * a Short.
     */
    public static class ShortOption extends Option
    {
        public ShortOption(String name, TypeShort type, Short defaultVal, boolean required, boolean multipleValues)
        {
            super(name, type, defaultVal, required, multipleValues);
        }
        
        public short getValue(Options options)
        {
            return super.getValueAsShort(options);
        }
        
        public short getValue()
        {
            return super.getValueAsShort();
        }
        
        public short getValue(Options options, int index)
        {
            return super.getValueAsShort(options, index);
        }
        
        public short getValue(int index)
        {
            return super.getValueAsShort(index);
        }
    }

	public static class StringOption extends Option
	{
		public StringOption(String name, TypeString type, String defaultVal, boolean required, boolean multipleValues)
		{
			super(name, type, defaultVal, required, multipleValues);
		}
		
		public String getValue(Options options)
		{
			return super.getValueAsString(options);
		}
		
		public String getValue()
		{
			return super.getValueAsString();
		}
		
		public String getValue(Options options, int index)
		{
			return super.getValueAsString(options, index);
		}
		
		public String getValue(int index)
		{
			return super.getValueAsString(index);
		}
		
		/**
		 * Checks if any of the values passed are one of the options specified
		 * @param testValues a list of potential values
		 * @return true if any value passed as a test value is one of the option values.
		 */
		public boolean contains(String[] testValues)
		{
			// Compares every stored value with every test value, ignoring case, and stops at the
			// first match. For values [Red, Blue] and tests [blue] it returns true. A detached
			// optional option has no values, so the result is false.
			final int values = getNumberOfValues();
			final int tvalues = testValues.length;
			
			for(int i=0;i<values;i++)
			{
				for(int t=0;t<tvalues;t++)
				{
					if(getValue(i).equalsIgnoreCase(testValues[t]))
					{
						return true;
					}
				}
			}
			
			return false;
		}
		
		public boolean contains(String value)
		{
			return contains(new String[] {value});
		}
	}

	/**
	 * Same forwarding pattern as BooleanOption, backed by getValueAsInt, so the default must be an
	 * Integer.
	 */
	public static class IntegerOption extends Option
	{
		public IntegerOption(String name, TypeInteger type,
				Integer defaultVal, boolean required, boolean multipleValues)
		{
			super(name,type,defaultVal,required,multipleValues);
		}
		
		public int getValue(Options options)
		{
			return super.getValueAsInt(options);
		}
		
		public int getValue()
		{
			return super.getValueAsInt();
		}
		
		public int getValue(Options options, int index)
		{
			return super.getValueAsInt(options, index);
		}
		
		public int getValue(int index)
		{
			return super.getValueAsInt(index);
		}
	}
	
	/**
	 * String option whose type normalises the text to a directory path ending in a separator.
	 */
	public static class DirectoryOption extends StringOption
	{
		public DirectoryOption(String name, String defaultVal, boolean required, boolean multipleValues,boolean mustExist)
		{
			super(name, new TypeDirectory(mustExist), defaultVal, required, multipleValues);
		}
		/**
		 * Sets mustExist to true, so validation requires the directory to exist.
		 */
		public DirectoryOption(String name, String defaultVal, boolean required, boolean multipleValues)
		{
			this( name, defaultVal, required, multipleValues, true);
		}
		/**
		 * An option type for holding a directory path.  The path may be absolute or
		 * relative to the working directory.
		 */
		public static class TypeDirectory extends TypeString
		{
			/**
			 * When true, validate requires the parsed path to name an existing directory.
			 */
			private final boolean	m_mustExist;

			public TypeDirectory(boolean mustExist) {
				super(1023, false, -1);

				// Check the directory exists, if necessary.
				m_mustExist = mustExist;
			}

			public TypeDirectory() {
				this(true);
			}


			public String parseString(	Locale locale,
										String value,
										boolean conservative,
										String field) throws ReasonException {
				// The base TypeString parse runs first, and a null result is passed through
				// without normalising.
				value = super.parseString(locale, value, conservative, field);
				if (value == null) {
					return null;
				}

				// Forward slashes become the platform separator and a trailing separator is added.
				// On Windows "logs/out" becomes "logs\out\", and on Unix it becomes "logs/out/".
				value = value.replace('/', File.separatorChar);

				// Always ensure that last character is a slash
				final int len = value.length();
				if (value.charAt(len - 1) != File.separatorChar) {
					value += File.separatorChar;
				}

				return value;
			}


			/**
			 * Base validation runs first. The directory check is a live file system lookup, so its
			 * result can change between calls. A missing path or a plain file fails, with the path
			 * as the message argument.
			 */
			public void validate(Object parsedValue) throws ReasonException
			{
				super.validate(parsedValue);
				if( m_mustExist)
				{
					File dir = new File((String)parsedValue);
					if (!dir.isDirectory()) {
						throw new ReasonException(":%CORE_EMSG_DIRECTORY_CHECK:$", new Object[] {parsedValue});
					}
				}
			}
		}
	}

	/**
	 * String option whose type normalises separators and requires the path to exist.
	 */
	public static class FileOption extends StringOption {
		public FileOption(String name, String defaultVal, boolean required,
                          boolean multipleValues) {
			super(name, new TypeFile(), defaultVal, required, multipleValues);
		}

		/**
		 * An option type for holding a file path.  The path may be absolute or
		 * relative to the working directory.
		 */
		public static class TypeFile extends TypeString {
			public TypeFile() {
				super(1023, false, -1);
			}

			
			public String parseString(	Locale locale,
										String value,
										boolean conservative,
										String field) throws ReasonException
			{
				value = super.parseString(locale, value, conservative, field);
				if (value == null)
				{
					return null;
				}

				// Only the separators change; unlike TypeDirectory, no trailing separator is
				// added.
				value = value.replace('/', File.separatorChar);

				return value;
			}


			/**
			 * The existence check cannot be turned off, and File.exists is true for directories as
			 * well as files.
			 */
			public void validate(Object parsedValue) throws ReasonException {
				super.validate(parsedValue);
				File file = new File((String)parsedValue);
				if (!file.exists()) {
					throw new ReasonException(":%CORE_EMSG_FILE_LOAD:$", new Object[] {parsedValue});
				}
			}
		}
	}

	/**
	 * String option whose value must be a URL that can be opened.
	 */
	public static class URLOption extends StringOption {
		public URLOption(String name, String defaultVal, boolean required,
                         boolean multipleValues) {
			super(name, new TypeURL(), defaultVal, required, multipleValues);
		}

		/**
		 * An option type for holding a URL, which must be openable to be valid.
		 */
		public static class TypeURL extends TypeString {
			public TypeURL() {
				super(1023, false, -1);
			}

			/**
			 * Validation opens and closes a stream to the URL, so it does network or file I/O. A
			 * malformed URL, an unreachable host and any other Throwable are all reported as the
			 * same ReasonException.
			 */
			public void validate(Object parsedValue) throws ReasonException {
				super.validate(parsedValue);
				try {
					new URL((String)parsedValue).openStream().close();
				} catch (Throwable e) {
					throw new ReasonException(":%CORE_INVALID_OPTION:$", new Object[] {parsedValue});
				}
			}
		}
	}
}
