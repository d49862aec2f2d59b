package com.telsara.xml;

import com.telsara.core.FileUtil;
import com.telsara.core.diagnostics.Diagnostics;
import com.telsara.xml.router.Router;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Provides access to the native code library.
 * 
 */
public class NativeCode {
	private static final String LIBRARY_NAME_32 = "coda-xml-win32-x86";
	private static final String LIBRARY_NAME_64 = "coda-xml-win32-amd64";
	private static final String SYSTEM_PROPERTY_NATIVE_LIBRARY_PATH = "com.telsara.core.native.library.path";
	private static final String[] WINDOWS_OFFICE_TRUSTED_LOCATIONS = { "C:\\Program Files\\Microsoft Office\\Templates" };

	private static final Object s_syncLock = new Object();
	private static volatile boolean s_isLoaded = false;
	private static boolean s_loadResult = false;

	/**
	 * Loads the native C++ code. This code may unpack the native libraries into the temporary directory, and/or
	 * into the configured Coda native library directory, which involves writing to disk, so might cause a
	 * significant delay. The load is only attempted once; later calls return the first result.
	 * 
	 * @return true if the libraries were loaded successfully, false if they were not (possibly the library files were
	 *         not accessible or writeable, their creation failed, or the program was not running on a windows platform).
	 */
	public static boolean load() {
		// s_isLoaded is set once doLoad has finished, even if it throws, so a load that fails or
		// throws is never retried, and later calls return the stored result.
		if (!s_isLoaded) {
			synchronized (s_syncLock) {
				if (!s_isLoaded) {
					try {
						s_loadResult = doLoad();
					} finally {
						s_isLoaded = true;
					}
				}
			}
		}
		return s_loadResult;
	}

	private static boolean doLoad() {
		// first, should we use the 32 or 64 bit versions? 
		String osDataModel = System.getProperty("sun.arch.data.model");
		if (osDataModel == null) {
			// try for IBM
			osDataModel = System.getProperty("com.ibm.vm.bitmode");
		}

		// The literal comes first, so a null property from both lookups falls through to the
		// unknown branch rather than failing.
		if ("32".equals(osDataModel)) {
			// running a 32 bit VM, always load the 32 bit version
			return loadNativeDLL(LIBRARY_NAME_32, true);
		} else if ("64".equals(osDataModel)) {
			// running a 64 bit VM, always load the 64 bit version
			return loadNativeDLL(LIBRARY_NAME_64, true);
		} else {
			// unknown, let's try to load either one
			boolean result = loadNativeDLL(LIBRARY_NAME_64, false) || loadNativeDLL(LIBRARY_NAME_32, false);
			// When the data model is unknown, 64-bit is tried first and 32-bit only if that fails.
			// A link error is then logged at level 3, because one of the two is expected not to
			// match the VM.
			if (!result) {
				Diagnostics.diagnosticMessage(0, "Failed to load native implementation (tried both 32 and 64): ", NativeCode.class);
			}
			return result;
		}
	}

	/**
	 * Load the named DLL
	 * @param name the library name, without version and extension
	 * @param reportLinkError whether a link failure is reported as an error rather than a warning
	 * @return true if the DLL was loaded, false otherwise
	 */
	private static boolean loadNativeDLL(String name, boolean reportLinkError) {
		// Search order is: preinstalled path, trusted locations, configured library path, temp
		// directory. The first location that yields a file wins.
		try {
			File dllFile = null;
			// The file on disk carries the version suffix, but the bundled resource is looked up
			// by bare name (see extract). A file already present under this name is reused without
			// checking its contents.
			String dllFileName = name + '-' + Router.CODA_VERSION + ".dll";

			// location of a preinstalled native implementation, where appropriate
			String preinstalledPath = System.getProperty(SYSTEM_PROPERTY_NATIVE_LIBRARY_PATH);

			// location to write native implementation to, if required
			String codaLibraryPath = Configuration.NATIVE_LIBRARY_PATH.getValue();

			// if the SYSTEM_PROPERTY_NATIVE_LIBRARY_PATH system property is set we'll first try to load the
			// native library from there
			if ((preinstalledPath != null) && (preinstalledPath.length() > 0)) {
				File candidate = new File(preinstalledPath, dllFileName);
				if (candidate.canRead()) {
					// library is present at the above location - we'll use this
					dllFile = candidate;
				}
			}

			// check MS Office trusted locations, for desktop installations
			if (dllFile == null) {
				dllFile = findInMsOfficeTrustedLocations(dllFileName);
			}

			// if the library path is configured, we'll use that to check for the library (then write it there, if not present)
			if (dllFile == null) {
				// Once a configured path is set, dllFile is never null after this block. A failed
				// extraction there raises IOException and the temp directory is not tried.
				if ((codaLibraryPath != null) && (codaLibraryPath.length() > 0)) {
					dllFile = new File(codaLibraryPath, dllFileName);
					if (!dllFile.exists()) {
						extract(dllFile, name);
					}
				}
			}

			// if not already found, unpack to temp directory
			if (dllFile == null) {
				String tmpDir = System.getProperty("java.io.tmpdir");
				dllFile = new File(tmpDir, dllFileName);
				// An existing file in the temp directory is loaded as is. Only a missing file is
				// extracted.
				if (!dllFile.exists()) {
					extract(dllFile, name);
				}
			}

			// the library has been extracted if required, now we can load it
			System.load(dllFile.getCanonicalPath());
			Diagnostics.diagnosticMessage(3, "Loaded native implementation: " + name, NativeCode.class);
			return true;
		} catch (IOException eIO) {
			// Covers both extraction and canonical path failures. These are always logged at level
			// 0, whatever reportLinkError says.
			Diagnostics.diagnosticMessage(0, "Failed to set up native code " + name + ": " + eIO.getMessage(), NativeCode.class);
		} catch (UnsatisfiedLinkError e) {
			// might not be an error i.e. if both 32 and 64 bit versions are tried,
			// the version we're trying to load now may not match - just warn
			Diagnostics.diagnosticMessage(reportLinkError ? 0 : 3, "Failed to load native implementation " + name + ": "
					+ e.getMessage(), NativeCode.class);
		}
		return false;
	}

	private static File findInMsOfficeTrustedLocations(String dllFileName) {
		if (isWindows()) {
			for (String location : WINDOWS_OFFICE_TRUSTED_LOCATIONS) {
				File candidate = new File(location, dllFileName);
				if (candidate.canRead()) {
					return candidate;
				}
			}
		}

		return null;
	}

	private static boolean isWindows() {
		String os = System.getProperty("os.name");
		// Substring match, so any os.name containing "Windows" counts.
		return (os.indexOf("Windows") != -1);
	}

	/**
	 * Write out the named DLL resource to the given file.
	 * @param dllFile the file to write the DLL to 
	 * @param name the name of the resource (excluding the '.dll' extension)
	 * @throws IOException
	 */
	private static void extract(File dllFile, String name) throws IOException {
		// The false flag truncates any partial file left by an earlier attempt instead of
		// appending to it.
		OutputStream output = new FileOutputStream(dllFile, false);
		InputStream input = NativeCode.class.getResourceAsStream('/' + name + ".dll");
		try {
			FileUtil.copy(input, output);
		} catch (IOException e) {
			// A partial file would be loaded as is by the next run, so it is removed.
			dllFile.delete();
			throw e;
		}
	}
}
