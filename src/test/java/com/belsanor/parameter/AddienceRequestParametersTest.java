/*
 * Tests how AddienceRequestParameters builds and appends its query: parameters with a null value
 * are skipped, keys and values are URL-encoded, and the first separator depends on whether the url
 * already has a query.
 */
package com.belsanor.parameter;

import static org.junit.Assert.assertEquals;

import java.util.Iterator;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddienceRequestParametersTest {

  @Test
  public void appendsTheEncodedParametersThatHaveAValueToTheQuery() {
    ApiKeyParameters.setApiKey("a b&c");
    ApiKeyParameters.setLayoutSize(null);
    final AddienceRequestParameters params = AddienceRequestParameters.create(null);
    params.set("did", null);
    params.set("dsd", null);
    // "a b&c" encodes to a%20b%26c. With no '?' in the url the first separator is '?'; after
    // "?x=1" it is '&'.
    assertEquals("http://ads.example/p?api=a%20b%26c", params.appendRequestParameterTo("http://ads.example/p"));
    assertEquals("http://ads.example/b/1?x=1&api=a%20b%26c", params.appendRequestParameterTo("http://ads.example/b/1?x=1"));
  }

  @Test
  public void aKeySetToNullAndThenGivenAValueIsListedOnce() {
    final AddienceRequestParameters params = AddienceRequestParameters.create(null);
    final int size = params.size();
    // A key first set to null and then given a value must take a single slot, so size grows by one
    // and the iterator lists x once.
    params.set("x", null);
    params.setInt("x", 3);
    assertEquals(size + 1, params.size());
    int listed = 0;
    for (final Iterator<Map.Entry<String, String>> iter = params.iterator(); iter.hasNext();) {
      listed += iter.next().getKey().equals("x") ? 1 : 0;
    }
    assertEquals(1, listed);
  }
}
