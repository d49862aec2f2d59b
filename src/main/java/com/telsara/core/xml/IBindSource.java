/*
 * Extends the read-only path interface with writes: removing, setting strings, objects and lists,
 * and adding values, each again in a context-taking and a context-free form.
 */
package com.telsara.core.xml;

public interface IBindSource extends IBindReadOnly
{   					
    public void removeDataValue(Object context,String path);
	
	public void setDataValue(Object context,String path, String value);
	
    public void setDataObject(Object context,String path,Object data);
    
    public void setList(Object context,String path,Object[] values);
	
	public void add(Object context,String path,Object value);
    
    public void removeDataValue(String path);  

    public void setDataValue(String path, String value);	
    								
    public void setDataObject(String path,Object value);
    
    public void setList(String path,Object[] values);
		    
    public void add(String path,Object data);              
}
