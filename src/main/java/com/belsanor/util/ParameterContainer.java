/*
 * Declares a store of string values by key that can also be read and written as Integer or Double,
 * listed, counted, iterated and merged with another container's defaults.
 */
package com.belsanor.util;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public interface ParameterContainer
{

  public abstract void set( String key, String value );
  
  public abstract String get( String key );

  public abstract String get( String key, String defaultValue );
  
  public abstract void setInt( String key, Integer value );
  
  public abstract Integer getInt( String key );

  public abstract Integer getInt( String key, int defaultValue );
  
  public abstract void setDouble( String key, Double value );
  
  public abstract Double getDouble( String key );
  
  public abstract Double getDouble( String key, double defaultValue );

  public abstract List<String> getAvailableParameterList();
  
  public int size();
  
  public abstract Iterator<Map.Entry<String, String>> iterator();

  /**
   * Declared to throw NullPointerException; SimpleParameterContainer does so when defaultParams is
   * null.
   */
  public ParameterContainer inflateWith( ParameterContainer defaultParams ) throws NullPointerException;

}
