package com.belsanor.parameter;

import static org.junit.Assert.assertEquals;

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
    assertEquals("http://ads.example/p?api=a%20b%26c", params.appendRequestParameterTo("http://ads.example/p"));
    assertEquals("http://ads.example/b/1?x=1&api=a%20b%26c", params.appendRequestParameterTo("http://ads.example/b/1?x=1"));
  }
}
