package com.telsara.core.diagnostics.java;

import com.telsara.core.diagnostics.Diagnostics;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** A class that implements the java.util.logging Handler as registered
 * in the configuration
 *
 */
public class CodaLogHandler extends Handler {
    /**
     * The source class name is used as the namespace, and the thrown value may be null.
     */
    public void publish(LogRecord log) {
// need to translate Java Level into a Coda category : remember coda->java is one-to many!
        Diagnostics.diagnosticMessage(this.javaToCoda(log.getLevel()),
                log.getMessage(),
                log.getSourceClassName(),
                log.getThrown());
    }

    /**
     * SEVERE (1000) maps to 0, WARNING (900) to 1, and INFO (800) to 2. CONFIG (700) and anything
     * lower map to 3. Values in between round down, so 850 gives 2.
     */
    private int javaToCoda(Level in)
    {
        // what the Java Level truly represents is an int, so we use some ranges for logging
        // NB since there are no triaged Java Levels, best we can do is to use (a) the lowest and (b) the
        // highest as defaults...
        int value = in.intValue();

        // if the value is very very large then we go highest...
        if (value >= Level.SEVERE.intValue()) return 0;
        if (value >= Level.WARNING.intValue()) return 1;
        if (value >= Level.INFO.intValue()) return 2;
        // finest and below...
        return 3;
    }

    public void flush() {
        // no-op
    }

    public void close() throws SecurityException {
        // no-op
    }

    /** Creates all Java Logger instances that have been configured for Coda
     * <p> This method MUST be called at the beginning of the program else
     * some logging will be missed!</p>
     */
    public static void initialise() {
        // Hmm, we need to make sure we register with all configured Loggers
        CodaLogHandler handler = new CodaLogHandler();
        // make up a set so that we don't double-up on logger names
        Set<String> done = new HashSet<String>();
        // Categories are walked from 3 down to 0 and `done` keeps only the first sighting. An area
        // configured under several categories therefore gets the most verbose Java level among
        // them.
        int pos = 3;

        while (pos >= 0)
        {
            Set <String> areas = Diagnostics.getAreas(pos);

            Iterator <String> areaNames = areas.iterator();
            while (areaNames.hasNext())
            {
                String areaName = areaNames.next();

                // only if we have not seen this area before...
                if (done.add(areaName))
                {
                    // then register
                    Logger.getLogger(areaName).setLevel(codaToJava(pos));
                    Logger.getLogger(areaName).addHandler(handler);
                }
            }
            pos--; // then go down the categories...
        }
    }

    /**
     * Any category outside 0..3 maps to SEVERE.
     */
    private static Level codaToJava(int in)
    {
        // we "map" between the Coda int and Java's Level definitions in a semantically correct
        // way even though the Levels themselves are just actually integers.
        switch (in)
        {
            // nb we always allow through warnings and errors
            case 0: return Level.SEVERE; // at a pinch - of the configured java Levels - so does Severe
            case 1: return Level.WARNING; // of the configured java Levels - so does Warning
            case 2: return Level.INFO;  // of the configured java Levels - so does Info
            // FINEST lets every standard Java level through to the handler.
            case 3: return Level.FINEST;   // lowest - all the rest... TODO - rethink whether Level.Finest is correct here...
            default: return Level.SEVERE; // use the severe level as default
        }

    }

}
