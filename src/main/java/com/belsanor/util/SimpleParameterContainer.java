/*
 * Stores parameters as text and keeps parsed int and double copies beside them, so typed reads
 * usually avoid reparsing. Keys set to null are remembered separately, so they still count in
 * size, listing and iteration. inflateWith merges defaults from another container into this one.
 */
package com.belsanor.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SimpleParameterContainer implements ParameterContainer
{

  private Map<String, String>  parameters = new HashMap<String, String>();
  private Map<String, Integer> ivalues    = new HashMap<String, Integer>();
  private Map<String, Double>  dvalues    = new HashMap<String, Double>();
  /**
   * Every setter keeps this rule: a key is in parameters or in nullvalues, never both, and ivalues
   * or dvalues hold an entry only while it matches the key's current text.
   */
  private Set<String>          nullvalues = new HashSet<String>();

  public void set( final String key, final String value )
  {
    if ( value == null )
    {
      setNull( key );
      return;
    }
    parameters.put( key, value );
    nullvalues.remove( key );
    try
    {
      // For "42" both caches get an entry; "4.5" fails the int parse and lands only in dvalues;
      // "abc" stays in parameters alone.
      Integer ivalue = Integer.parseInt( value );
      ivalues.put( key, ivalue );
    }
    catch ( NumberFormatException e )
    {
      // Removing drops a number cached for the key's earlier value.
      ivalues.remove( key );
    }
    try
    {
      Double dvalue = Double.parseDouble( value );
      dvalues.put( key, dvalue );
    }
    catch ( NumberFormatException e )
    {
      dvalues.remove( key );
    }
  }

  private void setNull( final String key )
  {
    parameters.remove( key );
    ivalues.remove( key );
    dvalues.remove( key );
    nullvalues.add( key );
  }

  public String get( String key )
  {
    return parameters.get( key );
  }

  public String get( String key, String defaultValue )
  {
    String ret = get( key );
    return ret == null ? defaultValue : ret;
  }

  @Override
  public void setInt( String key, Integer value )
  {
    if ( value == null )
    {
      setNull( key );
      return;
    }
    ivalues.put( key, value );
    // Dropping the double cache makes getDouble reparse the text: setInt("n", 7) stores "7", which
    // reads back as 7.0.
    dvalues.remove( key );
    nullvalues.remove( key );
    parameters.put( key, String.valueOf( value ) );
  }

  @Override
  public Integer getInt( String key )
  {
    // A cache miss falls back to parsing the stored text; a missing or null key, or non-numeric
    // text, gives null.
    Integer ret = ivalues.get( key );
    if ( ret != null )
      return ret;
    String str = parameters.get( key );
    if ( str == null )
      return null;
    try
    {
      ret = Integer.parseInt( str );
    }
    catch ( NumberFormatException e )
    {
      return null;
    }
    return ret;
  }

  @Override
  public Integer getInt( String key, int defaultValue )
  {
    Integer ret = getInt( key );
    return ret == null ? defaultValue : ret;
  }

  @Override
  public void setDouble( String key, Double value )
  {
    if ( value == null )
    {
      setNull( key );
      return;
    }
    // The text comes from String.valueOf, so setDouble("n", 2.0) stores "2.0", and getInt("n")
    // then fails to parse it and returns null.
    dvalues.put( key, value );
    ivalues.remove( key );
    nullvalues.remove( key );
    parameters.put( key, String.valueOf( value ) );
  }

  @Override
  public Double getDouble( String key )
  {
    Double ret = dvalues.get( key );
    if ( ret != null )
      return ret;
    String str = parameters.get( key );
    if ( str == null )
      return null;
    try
    {
      ret = Double.parseDouble( str );
    }
    catch ( NumberFormatException e )
    {
      return null;
    }
    return ret;
  }

  @Override
  public Double getDouble( String key, double defaultValue )
  {
    Double ret = getDouble( key );
    return ret == null ? defaultValue : ret;
  }

  /**
   * @return the parameterlist
   */
  @Override
  public List<String> getAvailableParameterList()
  {
    List<String> params = new ArrayList<String>();
    params.addAll( parameters.keySet() );
    Iterator<String> iter = nullvalues.iterator();
    while ( iter.hasNext() )
      params.add( iter.next() );
    return params;
  }

  @Override
  public Iterator<Map.Entry<String, String>> iterator()
  {
    List<Map.Entry<String, String>> params = new ArrayList<Map.Entry<String, String>>();
    params.addAll( parameters.entrySet() );
    // A HashMap is used because it accepts null values, giving each null key an entry whose value
    // is null.
    Map<String, String> tempMap = new HashMap<String, String>( nullvalues.size() );
    Iterator<String> iter = nullvalues.iterator();
    while ( iter.hasNext() )
    {
      String item = iter.next();
      tempMap.put( item, null );
    }
    params.addAll( tempMap.entrySet() );
    return params.iterator();
  }

  @Override
  public int size()
  {
    return parameters.size() + nullvalues.size();
  }

  @Override
  public ParameterContainer inflateWith( ParameterContainer c ) throws NullPointerException
  {
    if ( c == null )
      throw new NullPointerException( "defaultParams are null" );
    List<String> defaultParamNames = c.getAvailableParameterList();
    for ( String current : defaultParamNames )
    {
      // A key is filled when this container has no text for it, which includes a key explicitly
      // set to null here; a default that is itself null is recorded through setNull.
      if ( get( current ) == null )
        set( current, c.get( current ) );
    }
    return this;
  }

}
