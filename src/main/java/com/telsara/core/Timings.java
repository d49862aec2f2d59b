/*
 * Records timestamped push and pop markers per thread while TIMINGS_SHOW is on, and prints them as
 * an indented trace. push and pop append to the calling thread's list in s_events. flush pairs
 * each pop with the latest unmatched push to print elapsed milliseconds, then drops the thread's
 * list. All access to the shared map goes through class-level synchronization.
 */
package com.telsara.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

public class Timings
{
    private static class Timing
    {
        public String m_message;
        public Long m_time;
        public boolean m_push;

        public Timing(String message, boolean push)
        {
            m_message = message;
            m_time = new Long(System.currentTimeMillis());
            m_push = push;
        }
    }

    private static Map<Thread, Vector<Timing>> s_events = new HashMap<Thread, Vector<Timing>>();

    private static synchronized void event(String message, boolean push)
    {
        if (!Configuration.TIMINGS_SHOW.getValue())
        {
            return;
        }
        Thread currentThread = Thread.currentThread();
        Vector<Timing> events = s_events.get(currentThread);
        if (events == null)
        {
            s_events.put(currentThread, events = new Vector<Timing>());
        }
        events.add(new Timing(message, push));
    }

    public static void push(String message)
    {
        event(message, true);
    }

    public static void pop(String message)
    {
        event(message, false);
    }

    /**
     * Prints the current thread's recorded events, indented by nesting depth,
     * when the total time reaches the configured filter.
     */
    public static synchronized void flush()
    {
        if (!Configuration.TIMINGS_SHOW.getValue())
        {
            return;
        }
        Thread currentThread = Thread.currentThread();
        Vector<Timing> events = s_events.get(currentThread);
        // This needs at least one event recorded for the current thread since the last flush; with
        // none, events is null here.
        Timing timingStart = (Timing)events.firstElement();
        Timing timingEnd = (Timing)events.lastElement();
        long total = timingEnd.m_time - timingStart.m_time;
        // When the span from the first to the last event is under TIMINGS_FILTER ms, the list is
        // kept rather than cleared, so later events add to the same trace.
        if (total < Configuration.TIMINGS_FILTER.getValue())
        {
            return;
        }
        Stack<Timing> stack = new Stack<Timing>();
        for (int i = 0,
                     len = events.size();
             i < len;
             i++)
        {
            Timing timing = (Timing)events.get(i);
            String mess = timing.m_message;
            int depth;
            if (timing.m_push)
            {
                // A push prints at the depth before it is pushed and a pop at the depth after it
                // is popped, so pairs line up. push A, push B, pop B, pop A prints A at 0 spaces,
                // B at 1, "B = n ms" at 1 and "A = m ms" at 0.
                depth = stack.size();
                stack.push(timing);
            } else
            {
                // A pop with no open push prints its message without a duration at depth 0.
                if (!stack.empty())
                {
                    Timing ref = stack.pop();
                    if (ref != null)
                    {
                        long delay = timing.m_time - ref.m_time;
                        mess += " = " + delay + "ms";
                    }
                }
                depth = stack.size();
            }
            for (int j = 0; j < depth; j++)
            {
                System.out.print(' ');
            }
            System.out.println(mess);
        }
        System.out.println();
        events.removeAllElements();
        s_events.remove(currentThread);
    }
}
