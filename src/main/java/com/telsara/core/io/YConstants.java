package com.telsara.core.io;

final class YConstants
{

   static final int NULL = '\u0000';
   static final int LF = '\n';
   static final int CR = '\r';
   static final int EQ = '=';

   private YConstants()
   {
   }

}
