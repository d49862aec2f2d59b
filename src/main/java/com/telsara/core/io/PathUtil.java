package com.telsara.core.io;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PathUtil
{

   private static final String PARENT = "..";
   private static final String SEPARATOR = "/";


   /**
    * Given an absolute path, this will eliminate any section of the path where
    * the path contains a parent path ".." immediately after that section.
    *
    * @param path a real path
    * @return the sanitised path with all instances of parents following their respective children removed.
    */
   public static String sanitise(final String path)
   {

      // Paths with no ".." anywhere are returned unchanged without splitting.
      if (path.indexOf(PARENT) == -1)
      {
         return path;
      }
      // An absolute path splits with a leading "" element, which keeps the leading slash on
      // rejoin. For example, "/a/b/../c" gives ["", "a", "b", "..", "c"], which becomes "/a/c".
      final List<String> parts = new ArrayList<String>(Arrays.asList(path.split(SEPARATOR)));
      for (int i = 0, l = parts.size(); i < l; i++)
      {
         if (parts.get(i).equals(PARENT))
         {
            // A ".." directly after the leading "" of an absolute path is treated the same way.
            if (i == 0 || (i == 1 && parts.get(0).isEmpty()))
            {
               // A ".." with no preceding part cannot be removed, so the whole original path is
               // returned. This covers "a/../../b", which reaches a ".." at index 0 after the
               // first removal.
               return path;
            }
            parts.remove(i);
            parts.remove(i - 1);
            // step back so the element now at i - 1 is examined next
            i -= 2;
            // Keeps the loop bound in step with the list, which is now two shorter.
            l -= 2;
         }
      }
      final StringBuilder b = new StringBuilder(path.length());
      for (int i = 0, l = parts.size(); i < l; i++)
      {
         b.append(parts.get(i));
         if (i + 1 < l)
         {
            b.append('/');
         }
      }
      final String result = b.toString();
      return result.isEmpty() && path.startsWith(SEPARATOR) ? SEPARATOR : result;

   }

}
