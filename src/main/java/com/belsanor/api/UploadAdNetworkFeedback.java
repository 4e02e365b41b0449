/*
 * Sends ad network feedback as an HTTP GET to a fixed server path with the given parameters
 * appended to the URL; no reply data is used, because processResponse returns null without reading
 * the stream.
 */
package com.belsanor.api;

import com.belsanor.parameter.AddienceRequestParameters;
import com.bramenia.HttpClientRequestable;

import java.io.InputStream;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Uploads ad network feedback data to the server.
 */
class UploadAdNetworkFeedback implements HttpClientRequestable<Object> {

  private final String url;

  protected UploadAdNetworkFeedback(final AddienceRequestParameters httpParams) {

    this.url = httpParams.appendRequestParameterTo(UploadAdNetworkFeedback.rootUrl);
  }

  public final boolean useBufferedEntity() {
    return false;
  }

  private static final String rootUrl = "http://www.adserver.example/d";

  /**
   * Public names for the event, network and duration parameters; nothing in this class reads them
   * itself.
   */
  public static final String PARAM_EVENT = "act";

  public static final String PARAM_NETWORK = "network";

  public static final String PARAM_DURATION = "durtn";

  public final HttpUriRequest createHttpRequest() {
    return new HttpGet(this.url);
  }

  public final Object processResponse(final InputStream is) {
    return null;
  }

  public final String getRequestUrl() {
    return this.url;
  }

}
