package com.telsara.core.diagnostics;

import com.telsara.core.Configuration;
import com.telsara.core.Option;
import com.telsara.core.configuration.IConfigurationListener;
import com.telsara.core.management.IAttributeInfo;
import com.telsara.core.management.IManagedComponent;
import com.telsara.core.management.ManagementServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Diagnostics/debugging output utility.
 * <p>
 * 
 * Output is filtered per category by the class or package names configured
 * for that category.
 * 
 */
public class Diagnostics implements IManagedComponent {
	/**
	 * Initialize the diagnostics.
	 * <p>
	 * 
	 */
	public static void init() {
		// Creating the singleton reads the configuration, registers the option listeners and sets
		// the no-diagnostics flag.
		diagnostics();
	}

	/**
	 * {@link Diagnostics} is effectively a singleton as the diagnostic settings
	 * need to be consistent throughout a program. This method provides a
	 * reference to the singleton, which will lazy load the instance.
	 * <p>
	 * 
	 * @return singleton
	 */
	public static synchronized Diagnostics diagnostics() {
		// Runs under the Diagnostics class lock, the same lock that guards s_suppressionDone in
		// configLoaded.
		if (s_diagnostics == null) {
			s_diagnostics = new Diagnostics();
		}
		return s_diagnostics;
	}

	/**
	 * Sets the process name to "Coda " followed by the given LSV name.
	 * <p>
	 * 
	 * @param lsvName
	 *            name of the LSV
	 */
	public static void setLsvName(final String lsvName) {
		// For example "Payments" gives the process name "Coda Payments".
		setProcessName("Coda " + lsvName);
	}

	/**
	 * Sets the process name.
	 * <p>
	 * 
	 */
	public static void setProcessName(final String name) {
		s_prcoessName = name;
	}

	/**
	 * @return the process name
	 */
	public static String getProcessName() {
		return s_prcoessName;
	}
	
	/**
	 * The handler for messages.
	 * <p>
	 * Note: For optimum performance use a call such as:
	 * 
	 * <pre>
	 * if (Diagnostics.diagnosticsEnabled(aClass)) {
	 *   Diagnostics.diagnosticMessage(cat, &quot;Developer message here&quot;, aClass, null);
	 * }
	 * </pre>
	 * 
	 * @param category
	 *            one of {@link #ERROR}, {@link #WARNING}, {@link #INFORMATION},
	 *            or {@link #DEBUG}
	 * @param diagnosticString
	 *            the diagnostic string itself
	 * @param anObject
	 *            object containing the class name for the diagnostic or the
	 *            actual String containing the class name
	 * @param ex
	 *            a throwable for displaying stacktrace(s)
	 */
	public static void diagnosticMessage(final int category, final String diagnosticString, final Object anObject,
	    final Throwable ex) {
		// Tested before touching the singleton, so disabled diagnostics cost one static read. The
		// flag is false until the singleton exists, so the first call still creates it.
		if (s_noDiagnostics) {
			return;
		}

		final String className = getClassName(anObject);

		diagnostics().outputDiagnosticMessage(category, diagnosticString, className, ex);
	}

	/**
	 * A String is taken as the class name itself. Any other object stands for its runtime class.
	 * Null throws NullPointerException.
	 */
	private static String getClassName(final Object anObject) {
		final String className;
		if (anObject instanceof String) {
			className = (String)anObject;
		} else {
			className = anObject.getClass().getName();
		}
		return className;
	}

	/**
	 * The handler for messages.
	 * <p>
	 * Note: For optimum performance use a call such as:
	 * <pre>
	 * if (Diagnostics.diagnosticsEnabled(aClass)) {
	 *   Diagnostics.diagnosticMessage(cat, &quot;Developer message here&quot;, aClass, null);
	 * }
	 * </pre>
	 * 
	 * @param category
	 *            one of {@link #ERROR}, {@link #WARNING}, {@link #INFORMATION},
	 *            or {@link #DEBUG}
	 * @param diagnosticString
	 *            the diagnostic string itself
	 * @param aClass
	 *            the class that generated the diagnostic
	 * @param ex
	 *            a throwable for displaying stacktrace(s)
	 */
	public static void diagnosticMessage(final int category, final String diagnosticString, final Class<?> aClass,
	    final Throwable ex) {
		if (s_noDiagnostics) {
			return;
		}
		diagnostics().outputDiagnosticMessage(category, diagnosticString, aClass.getName(), ex);
	}

	/**
	 * The handler for messages. <b>Note:</b> for optimum performance use a guard 
	 * that includes a call to {@link #diagnosticsEnabled(String)}. 
	 * <p>
	 * 
	 * @param category
	 *            one of {@link #ERROR}, {@link #WARNING}, {@link #INFORMATION},
	 *            or {@link #DEBUG}
	 * @param diagnosticString
	 *            the diagnostic string itself
	 * @param anObject
	 *            the object (actual class or class name)
	 */
	public static void diagnosticMessage(final int category, final String diagnosticString, final Object anObject) {
		if (s_noDiagnostics) {
			return;
		}
		final String className = getClassName(anObject);

		diagnostics().outputDiagnosticMessage(category, diagnosticString, className, null);
	}

	/**
	 * The handler for messages.
	 * Note: for optimum performance use a guard 
	 * that includes a call to {@link #diagnosticsEnabled(String)}.
	 * <p>
	 * 
	 * @param category
	 *            one of {@link #ERROR}, {@link #WARNING}, {@link #INFORMATION},
	 *            or {@link #DEBUG}
	 * @param diagnosticString
	 *            the diagnostic string itself
	 * @param aClass
	 *            the class name that generated the diagnostic
	 */
	public static void diagnosticMessage(final int category, final String diagnosticString, final Class<?> aClass) {
		if (s_noDiagnostics) {
			return;
		}
		diagnostics().outputDiagnosticMessage(category, diagnosticString, aClass.getName(), null);
	}

	/**
	 * Query if {@link #ERROR} diagnostics are enabled for the given class.
	 * <p>
	 * 
	 * @param aClass
	 *            class name
	 * @return true if {@link #ERROR} category is enabled
	 */
	public static boolean diagnosticsEnabled(final Class<?> aClass) {
		// After accumulateLevels the ERROR areas include those of every higher category. A check
		// for ERROR is therefore true whenever any category is enabled for this name.
		final String className = aClass.getName();
		return !s_noDiagnostics && diagnostics().diagnosticsForThisArea(ERROR, className);
	}

	/**
	 * Query if diagnostics for the given category are enabled.
	 * <p>
	 * 
	 * @param category
	 *            category to be checked
	 * @param aClass
	 *            class name
	 * @return true if category is enabled
	 */
	public static boolean diagnosticsEnabled(final int category, final Class<?> aClass) {
		// Unlike the other overloads, this one does not consult s_noDiagnostics.
		return diagnostics().diagnosticsForThisArea(category, aClass.getName());
	}

	/**
	 * Query if {@link #ERROR} diagnostics are enabled for the given name.
	 * <p>
	 *
	 * @param namespace name
	 * @return true if {@link #ERROR} category is enabled
	 */
	public static boolean diagnosticsEnabled(final String namespace) {
		return !s_noDiagnostics && diagnostics().diagnosticsForThisArea(ERROR, namespace);
	}

	/**
	 * Query if diagnostics for the given category are enabled.
	 * <p>
	 *
	 * @param category
	 *            category to be checked
	 * @param namespace class namespace
	 * @return true if category is enabled
	 */
	public static boolean diagnosticsEnabled(final int category, final String namespace) {
		return !s_noDiagnostics && diagnostics().diagnosticsForThisArea(category, namespace);
	}

	/**
	 * Text equivalent for a category.
	 * <p>
	 * 
	 * @param category
	 *            to get the text for
	 * @return the textual equivalent for the {@link #ERROR},
	 *         {@link #WARNING}, {@link #INFORMATION},{@link #DEBUG}, or null
	 *         for invalid category
	 */
	public static String getCategoryText(final int category) {
		// Expects a category of zero or more. Values past DEBUG give null.
		if (category < CATEGORY_TEXT.length) {
			return CATEGORY_TEXT[category];
		} else {
			return null;
		}
	}

	/**
	 * Unique identifier for a category.
	 * <p>
	 * 
	 * @param category
	 *            to get the ID for
	 * @return the identifier for the {@link #ERROR},
	 *         {@link #WARNING}, {@link #INFORMATION},{@link #DEBUG}, or null
	 *         for invalid category
	 */
	public static String getCategoryId(final int category) {
		if (category < CATEGORY_ID.length) {
			return CATEGORY_ID[category];
		} else {
			return null;
		}
	}

	/**
	 * Get the integer identifier for a given category text. The match is an
	 * ignore case match.
	 * <p>
	 * 
	 * @param categoryText
	 *            to get the category integer identifier for
	 * @return the integer identifier for the {@link #ERROR},
	 *         {@link #WARNING}, {@link #INFORMATION},{@link #DEBUG}, 
	 * 		  default is {@link #ERROR}.
	 */
	public static int getCategory(final String categoryText) {
		// Null or unknown text falls back to ERROR. For example, "debug" gives 3.
		for (int category = 0; category < CATEGORY_TEXT.length; category++) {
			if (CATEGORY_TEXT[category].equalsIgnoreCase(categoryText)) {
				return category;
			}
		}
		return ERROR;
	}

	/**
	 * Package areas for the given category - the returned set is an
	 * unmodifiable set of class or package names.
	 * <p>
	 * 
	 * @param category
	 *            to retrieved the package areas for
	 * @return areas
	 */
	public static Set<String> getAreas(final int category) {
		// The view wraps the set current at call time. updateDiagnosticSettings replaces the sets,
		// so an earlier view keeps showing the old areas.
		return Collections.unmodifiableSet(diagnostics().getPackageAreas(category));
	}

	/**
	 * Sets the flag that switches all diagnostic output off.
	 */
	private static void setNoDiagnostics(final boolean noDiagnostics) {
		s_noDiagnostics = noDiagnostics;
	}

	/**
	 * Constructor private to prevent instance construction - use
	 * {@link #diagnostics()}.
	 * <p>
	 * 
	 */
	private Diagnostics() {
		initializeDiagnostics();
		// configLoaded runs the whole initialization again once the configuration has been loaded.
		Configuration.addConfigurationListener(Configuration.class, new IConfigurationListener() {
			public void configLoaded() {
				Diagnostics.this.configLoaded();
			}
		});
		ManagementServer.getInstance().registerManagedComponent(this);
	}

	/**
	 * Initialize or re-initialize the diagnostics settings. Calculates the
	 * package areas for Diagnostics to use.
	 * 
	 */
	private void initializeDiagnostics() {
		// A change to any of the five options below rebuilds the settings and empties the caches.
		final Option.OptionChangeListener listener = new Option.OptionChangeListener() {
			/**
			 * On change of value for an option used by {@link Diagnostics},
			 * re-read the diagnostic settings.
			 * <p>
			 * 
			 */
			public void onValueChange(final Option o, final Object oldValue, final Object newValue) {
				updateDiagnosticSettings();
				updateNoDiagnosticsFlag();
			}
		};

		if (!m_listenersAdded) {
			m_listenersAdded = true;
			Configuration.DIAGNOSTIC_SHOW_STACK_TRACE.addOptionChangeListener(listener);
			Configuration.DIAGNOSTIC_SHOW_TIMESTAMP.addOptionChangeListener(listener);
			Configuration.DIAGNOSTIC_SHOW_THREAD.addOptionChangeListener(listener);
			Configuration.DIAGNOSTIC_SHOW_THREAD_GROUP.addOptionChangeListener(listener);
			Configuration.DIAGNOSTIC_OUTPUT_CLASS_NAME.addOptionChangeListener(listener);
		}
		// Messages raised while the output is built (loading its options may parse resources,
		// which logs) are dropped rather than building a second Diagnostics.
		setNoDiagnostics(true);
		// The flag is derived from what updateDiagnosticSettings assigns, so this order is
		// required.
		updateDiagnosticSettings();
		updateNoDiagnosticsFlag();
	}

	/**
	 * Called on ConfigLoad to finish off initialization.
	 * <p>
	 * 
	 */
	private void configLoaded() {
		initializeDiagnostics();
		// Suppression is installed at most once per process, under the class lock. It wraps
		// whatever System.out and System.err are at that moment, for example the "system.out" file
		// stream set by ConsoleDiagnosticOutput. Whether a stream is wrapped depends on its list
		// being non-empty at the first load.
		synchronized (Diagnostics.class) {
			if (!s_suppressionDone) {
				s_suppressionDone = true;
				
				if (Configuration.SUPPRESS_OUTPUT_FROM.getNumberOfValues() != 0) {
					System.setOut(Suppressor.supressPrintStream(System.out, Configuration.SUPPRESS_OUTPUT_FROM));
				}
				if (Configuration.SUPPRESS_ERROR_FROM.getNumberOfValues() != 0) {
					System.setErr(Suppressor.supressPrintStream(System.err, Configuration.SUPPRESS_ERROR_FROM));
				}
			}
		}
	}
		
	
	/**
	 * Update the underlying diagnostic settings to those selected by the
	 * user(s).
	 * <p>
	 * 
	 */
	@SuppressWarnings("unchecked")
	private synchronized void updateDiagnosticSettings() {
		// Fresh caches on each update, since earlier hits and misses may not hold for the new
		// areas.
		m_hitCache = new Set[NUM_CATEGORIES];
		m_missCache = new Set[NUM_CATEGORIES];
		for (int i = 0; i < NUM_CATEGORIES; i++) {
			m_hitCache[i] = new HashSet();
			m_missCache[i] = new HashSet();
		}

		m_diagnosticAreas = new Set[NUM_CATEGORIES];

		// initialize options
		//
		final boolean showStackTrace = Configuration.DIAGNOSTIC_SHOW_STACK_TRACE.getValue();
		final boolean showTimestamp = Configuration.DIAGNOSTIC_SHOW_TIMESTAMP.getValue();
		final boolean showThread = Configuration.DIAGNOSTIC_SHOW_THREAD.getValue();
		final boolean showThreadGroup = Configuration.DIAGNOSTIC_SHOW_THREAD_GROUP.getValue();
		final String outputClassName = Configuration.DIAGNOSTIC_OUTPUT_CLASS_NAME.getValue();

		// On this early return every category has an empty area set, so no name matches, and
		// m_diagnosticSetting keeps its previous value, which is null on the first run.
		if (outputClassName == null) {
			// No output class configured - leave the settings unassigned.
			for (int i = 0; i < NUM_CATEGORIES; i++) {
				m_diagnosticAreas[i] = new HashSet<String>();
			}
			return;
		}

		// Each list holds only the names configured for that category until accumulateLevels
		// merges them.
		m_diagnosticAreas[ERROR] = loadPackageAreas(Configuration.DIAGNOSTIC_FOR_CLASS_OR_PACKAGE_NAMED_ERROR);
		m_diagnosticAreas[WARNING] = loadPackageAreas(Configuration.DIAGNOSTIC_FOR_CLASS_OR_PACKAGE_NAMED_WARNING);
		m_diagnosticAreas[INFORMATION] = loadPackageAreas(Configuration.DIAGNOSTIC_FOR_CLASS_OR_PACKAGE_NAMED_INFO);
		m_diagnosticAreas[DEBUG] = loadPackageAreas(Configuration.DIAGNOSTIC_FOR_CLASS_OR_PACKAGE_NAMED_DEBUG);

		// After this call, ERROR ⊇ WARNING ⊇ INFORMATION ⊇ DEBUG. For example, DEBUG {a.b} with
		// ERROR {x} leaves ERROR as {x, a.b}.
		accumulateLevels();
		
		// initialize default
		//
		if (Configuration.DIAGNOSTIC_CATEGORY.getValue() != null) {
			final int category = getCategory(Configuration.DIAGNOSTIC_CATEGORY.getValue());
			addDefaultPackages(category);
		} else if (Configuration.DIAGNOSTIC_FOR_CLASS_OR_PACKAGE_NAMED.getValue() != null) {
			final int category = WARNING;
			addDefaultPackages(category);
		} else if (Configuration.DIAGNOSTIC_CATEGORY.getValue() == null
		    && Configuration.DIAGNOSTIC_FOR_CLASS_OR_PACKAGE_NAMED.getValue() == null
		    && Configuration.DIAGNOSTIC_FOR_CLASS_OR_PACKAGE_NAMED_ERROR.getValue() == null
		    && Configuration.DIAGNOSTIC_FOR_CLASS_OR_PACKAGE_NAMED_WARNING.getValue() == null
		    && Configuration.DIAGNOSTIC_FOR_CLASS_OR_PACKAGE_NAMED_INFO.getValue() == null
		    && Configuration.DIAGNOSTIC_FOR_CLASS_OR_PACKAGE_NAMED_DEBUG.getValue() == null) {
			final int category = WARNING;
			addDefaultPackages(category);
		}

		// create and assign the diagnostic setting
		//
		m_diagnosticSetting = new DiagnosticSetting(showStackTrace, showTimestamp, showThread, showThreadGroup,
		    outputClassName);
	}

	/**
	 * Add the DIAGNOSTIC_FOR_CLASS_OR_PACKAGE_NAMED packages, or "com.telsara" if
	 * none are given, to the given category and all lower ones.
	 * <p>
	 * 
	 * @param category to add defaults for
	 */
	private void addDefaultPackages(int category) {
		final Set<String> defaults = loadPackageAreas(Configuration.DIAGNOSTIC_FOR_CLASS_OR_PACKAGE_NAMED);
		// Walking down to ERROR keeps the superset order between categories. For example,
		// INFORMATION with no names adds "com.telsara" to INFORMATION, WARNING and ERROR.
		for (int level = category; level >= ERROR; level--) {
			final Set<String> existingPackages = m_diagnosticAreas[level];
			if (defaults.size() == 0) {
				existingPackages.add("com.telsara");
			} else {
				addPackages(existingPackages, defaults);
			}
		}
	}

	/**
	 * Propagate missing package areas from higher diagnostic categories into the lower categories.
	 * <p>
	 */
	private void accumulateLevels() {
		// The order matters. DEBUG goes into INFORMATION first so that one pass carries it on to
		// WARNING and ERROR.
		addPackages(getPackageAreas(INFORMATION), getPackageAreas(DEBUG));
		addPackages(getPackageAreas(WARNING), getPackageAreas(INFORMATION));
		addPackages(getPackageAreas(ERROR), getPackageAreas(WARNING));
	}

	/**
	 * Helper to add missing entries from src into dest.
	 * <p>
	 * 
	 * @param destination adds missing entries to
	 * @param source augments with missing entries from 
	 */
	private void addPackages(final Set<String> destination, final Set<String> source) {
		final Iterator<String> it = source.iterator();
		while (it.hasNext()) {
			final String packageName = it.next();
			if (!destination.contains(packageName)) {
				destination.add(packageName);
			}
		}
	}

	/**
	 * @return package areas for diagnostic category of package areas.
	 * @param category area to use
	 */
	private Set<String> getPackageAreas(int category) {
		return m_diagnosticAreas[category];
	}
	
	/**
	 * Helper method to load the classes or package names selected for
	 * output into a set of package names.
	 * <p>
	 * 
	 * @return a set of package names for the specified category
	 */
	private Set<String> loadPackageAreas(final Option.StringOption option) {
		final Set<String> areas = new HashSet<String>();
		final int numberOfValues = option.getNumberOfValues();
		for (int index = 0; index < numberOfValues; index++) {
			// Duplicate names collapse in the set.
			final String forClassOrPackageNamed = option.getValue(index);
			areas.add(forClassOrPackageNamed);
		}
		return areas;
	}

	/**
	 * Switches diagnostics off when no diagnostic setting or areas have been
	 * set up.
	 */
	private void updateNoDiagnosticsFlag() {
		// updateDiagnosticSettings assigns the area array before any early return, so in practice
		// this flag follows m_diagnosticSetting alone.
		setNoDiagnostics(m_diagnosticSetting == null || m_diagnosticAreas == null);
	}

	/**
	 * Main internal handler for outputting a diagnostic message.
	 * <p>
	 * 
	 */
	private void outputDiagnosticMessage(final int category, final String diagnosticString, final String className,
	    final Throwable cause) {
		// The filter runs first, so rejected messages build no text.
		if (!diagnosticsForThisArea(category, className)) {
			return;
		}

		final PrintWriter aPrintWriter = m_diagnosticSetting.getPrintWriter(category);
		if (aPrintWriter == null) {
			// No diagnostics for this particular category are to be output.
			return;
		}

		final StringBuilder messageBuff = new StringBuilder();

		if (m_diagnosticSetting.showPrefix()) {
			messageBuff.append(PREFIX);
			// The line starts like "CODA DIAG W [time] /system/main/worker-1 : text", where each
			// part depends on its setting.
			messageBuff.append(CATEGORY_ID[category]);

			if (m_diagnosticSetting.showTimestamp()) {
				messageBuff.append(" [");
				messageBuff.append(new Date());
				messageBuff.append("]");
			}

			if (m_diagnosticSetting.showThread()) {
				if (m_diagnosticSetting.showThreadGroup()) {
					StringBuilder s = new StringBuilder();
					ThreadGroup g = Thread.currentThread().getThreadGroup();
					// Walks from the current group up to the root, inserting each name at the
					// front so the root comes first.
					while (g != null) {
						s.insert(0, "/" + g.getName());
						g = g.getParent();
					}
					s.append('/').append(Thread.currentThread().getName());
					messageBuff.append(" ").append(s);
				} else {
					messageBuff.append(" ");
					messageBuff.append(Thread.currentThread());
				}
			}

			messageBuff.append(" : ");
		}

		messageBuff.append(diagnosticString);

		if (cause != null) {
			messageBuff.append(" : PASSED EXCEPTION : ");
			messageBuff.append(cause);
		}
		
		// Created here only to capture the call path to this point for the optional trace.
		final Exception ourLocalException = m_diagnosticSetting.showStacktrace() ? new Exception() : null;

		// Keep the message and its stack traces together in the output.
		//
		synchronized (aPrintWriter) {
			aPrintWriter.println(messageBuff);

			if (cause != null) {
				aPrintWriter.println("CODA DIAG STACK TRACE FOR PASSED EXCEPTION :");
				cause.printStackTrace(aPrintWriter);
			}

			if (ourLocalException != null) {
				aPrintWriter.println("CODA DIAG STACK TRACE :");				
				ourLocalException.printStackTrace(aPrintWriter);
			}

			aPrintWriter.flush();
		}
	}

	/**
	 * Workout if diagnostics are wanted for the area defined by this Class.
	 * For a Class.getName("com.example.app.tests.cases.diagnostics") and 
	 * a diagnostic setting for com.example.app, then diagnostics should be enabled.
	 * <p>
	 * <p>
	 * Cache's the decision for quick retrieval later on.
	 * <p>
	 * The implementation is effectively:
	 * 
	 * <pre>
	 * while (aString != null &amp;&amp; !m_diagnosticArea.contains(aString)) {
	 * 	aString = getParentString(aString);
	 * }
	 * return aString != null;
	 * </pre>
	 * <p>
	 * 
	 * @return true if diagnostics are enabled
	 * 
	 * @param category to do diagnostics on
	 * @param aString with path/class name 
	 */
	private synchronized boolean diagnosticsForThisArea(final int category, final String aString) {
		// Synchronized because the caches are plain HashSets changed here. The recursive call
		// re-enters the same lock.
		final Set<String> hitCache = m_hitCache[category];
		if (hitCache.contains(aString)) {
			return true;
		}

		final Set<String> missCache = m_missCache[category];
		if (missCache.contains(aString)) {
			return false;
		}

		final Set<String> areas = getPackageAreas(category);
		// With no areas for the category every name misses.
		if (areas.size() == 0) {
			missCache.add(aString);
			return false;
		}

		if (areas.contains(aString)) {
			hitCache.add(aString);
			return true;
		}

		final String aParentString = getParentString(aString);
		if (aParentString == null) {
			missCache.add(aString);
			return false;
		}

		// Every name visited is cached. For "a.b.C" with area "a", the call ends with "a", "a.b"
		// and "a.b.C" all in the hit cache.
		if (diagnosticsForThisArea(category, aParentString)) {
			hitCache.add(aString);
			return true;
		} else {
			missCache.add(aString);
			return false;
		}
	}

	/**
	 * Work out name of the next most generic form of the given name. Strips
	 * components down to package level. Returns null if no parent string is to
	 * be found.
	 * <p>
	 * 
	 * @return most generic name type strippable
	 */
	private String getParentString(final String aString) {
		final int index = aString.lastIndexOf(".");
		// "com.telsara.X" gives "com.telsara". A name with no dot, or only a leading dot, gives null and
		// ends the climb.
		return index > 0 ? aString.substring(0, index) : null;
	}

	/**
	 * @see com.telsara.core.management.IManagedComponent#getType
	 */
	public String getType() {
		// These IManagedComponent methods delegate to the current setting, which exists only once
		// an output class is configured.
		return m_diagnosticSetting.getType();
	}

	/**
	 * @see com.telsara.core.management.IManagedComponent#getName
	 */
	public String getName() {
		return m_diagnosticSetting.getName();
	}

	/**
	 * @see com.telsara.core.management.IManagedComponent#getDescription
	 */
	public String getDescription() {
		return m_diagnosticSetting.getDescription();
	}

	/**
	 * @see com.telsara.core.management.IManagedComponent#getAttributes
	 */
	public IAttributeInfo[] getAttributes() {
		return m_diagnosticSetting.getAttributes();
	}

	/**
	 * @see com.telsara.core.management.IManagedComponent#getAttribute
	 */
	public Object getAttribute(final String name) {
		return m_diagnosticSetting.getAttribute(name);
	}

	/**
	 * @see com.telsara.core.management.IManagedComponent#setAttribute
	 */
	public boolean setAttribute(final String name, final Object value) {
		// This changes only the current setting. The next updateDiagnosticSettings builds a new
		// one from the configuration, and the change is lost.
		return m_diagnosticSetting.setAttribute(name, value);
	}

	/**
	 * Used internally to output the diagnostic being displayed
	 */
	private DiagnosticSetting m_diagnosticSetting;

	/**
	 * Set once the option change listener has been registered.
	 */
	private boolean m_listenersAdded;

	/**
	 * Set when diagnostics are not configured; checked first for performance.
	 */
	private static boolean s_noDiagnostics;

	/**
	 * Underlying mapping table between category and package areas. Stored in a
	 * set for searches.
	 */
	private Set<String>[] m_diagnosticAreas;

	/**
	 * Package accepted list to optimize access - contains package names per
	 * category.
	 */
	private Set<String>[] m_hitCache;

	/**
	 * Package not accepted list to optimize rejections - contains package names
	 * per category.
	 */
	private Set<String>[] m_missCache;

	/**
	 * Text for each category.
	 */
	private static final String[] CATEGORY_TEXT = {
	    "Error",
	    "Warning",
	    "Information",
	    "Debug"
	};

	/**
	 * Identifier for each category in the order with the same as listed
	 * {@link #CATEGORY_TEXT}
	 */
	private static final String[] CATEGORY_ID = {
	    "E",
	    "W",
	    "I",
	    "D"
	};

	/**
	 * Diagnostic category integer identifier - Error.
	 */
	public static final int ERROR = 0;

	/**
	 * Diagnostic category integer identifier - Warning.
	 */
	public static final int WARNING = 1;

	/**
	 * Diagnostic category integer identifier - Information.
	 */
	public static final int INFORMATION = 2;

	/**
	 * Diagnostic category integer identifier - Debugging.
	 */
	public static final int DEBUG = 3;

	/**
	 * Diagnostic category integer identifier - lowest.
	 */
	public static final int LOWEST = 0;

	/**
	 * Diagnostic category integer identifier - highest.
	 */
	public static final int HIGHEST = 3;

	/**
	 * Number of diagnostic categories this class uses. Required for array
	 * definition.
	 */
	private static final int NUM_CATEGORIES = CATEGORY_TEXT.length;

	/**
	 * Standard out stream for diagnostics. This is held locally as the user of
	 * the diagnostics can choose to override the system.out, which means that
	 * the diagnostics may vanish (and/or cause a rather strange loop).
	 */
	public static final PrintStream out = System.out;

	/**
	 * Standard err stream for diagnostics. This is held locally as the user of
	 * the diagnostics can choose to override the system.err, which means that
	 * the diagnostics may vanish (and/or cause a rather strange loop).
	 */
	public static final PrintStream err = System.err;

	/**
	 * The diagnostics object which is to be returned via
	 * {@link #diagnostics()}.
	 */
	private static Diagnostics s_diagnostics;

	/**
	 * First portion of output for each diagnostic line.
	 */
	private static final String PREFIX = "CODA DIAG ";
	
	private static String s_prcoessName = "Coda e-Products";
	
	/**
	 * Helper class to suppress output.
	 */
	private static final class Suppressor extends OutputStream {
		/**
		 * @param printStream to suppress output from
		 * @param option with the class name prefixes whose output shall not be printed
		 */
		public static PrintStream supressPrintStream(final PrintStream printStream, final Option.StringOption option) {
			// Each write goes through Suppressor, which decides from the call stack at that
			// moment.
			return new PrintStream(new Suppressor(printStream, option));
		}

		private Suppressor(final PrintStream printStream, final Option.StringOption option) {
			m_printStream = printStream;
			m_suppresses = option;
		}
		
		@Override
		public void write(final byte[] b, final int off, final int len) throws IOException {
			if (!suppress()) {
				m_printStream.write(b, off, len);
			}
		}
		
		@Override
		public void write(final byte[] b) throws IOException {
			if (!suppress()) {
				m_printStream.write(b);
			}
		}
		@Override
		public void write(final int b) {
			if (!suppress()) {
				m_printStream.write(b);
			}
		}
		
		/**
		 * @return true if any caller's class name starts with one of the
		 *         suppressed prefixes
		 */
		public boolean suppress() {
			// The list is read on every write, so later changes to the option's values apply. A
			// new Throwable is created per write.
			final int count = m_suppresses.getNumberOfValues();
			final StackTraceElement[] stack = (new Throwable()).getStackTrace();
			// A VM may omit stack frames and return an empty trace; output then passes through.
			if (stack == null || stack.length == 0) {
				return false;
			}
			
			for (int suppressIndex = 0; suppressIndex < count; ++suppressIndex) {
				final String suppress = m_suppresses.getValue(suppressIndex);
				for (final StackTraceElement element : stack) {
					final String className = element.getClassName();
					// Frames include java.io and this class itself. A prefix such as "java" or
					// "com.telsara.core.diagnostics" therefore suppresses every write.
					if (className.startsWith(suppress)) {
						return true;
					}
				}
			}
			return false;
		}
		
		private final PrintStream m_printStream;
		private final Option.StringOption m_suppresses;
	}
	
	/**
	 * Read and set only under the Diagnostics class lock in configLoaded.
	 */
	static private boolean s_suppressionDone;
}
