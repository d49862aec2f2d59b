/*
 * Read-only access to data addressed by string paths: existence checks, string values, objects and
 * lists, each offered both with an explicit context object and without one.
 */
package com.telsara.core.xml;

public interface IBindReadOnly 
{
    /**
     * Reserved characters and the "." token used inside path strings; the interface itself
     * attaches no behaviour to them.
     */
    public static final char INDIRECTION = '*';
    public static final char LITERAL_START = '[';
    public static final char LITERAL_END = ']';
    public static final String THIS_NODE = ".";
    public static final char NEGATE = '!';
    public static final char IS_BLANK = '@';
    public static final char LINKED_ANCESTOR = '^'; 
    
    public String getChildName(Object context,Object value);
    
    public boolean dataExists(Object context,String path);
    
    public String getDataValue(Object context,String path);

    public Object getDataObject(Object context,String path);
    
    public Object[] getList(Object context,String path);
    
    public boolean dataExists(String path);                            
                                                          
    public String getDataValue(String path);  
    
    public Object getDataObject(String path);
    
    public Object[] getList(String path);
}
