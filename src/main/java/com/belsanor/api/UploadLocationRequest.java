/*
 * Reports location as an HTTP GET whose parameters go onto the same fixed server path that
 * UploadAdNetworkFeedback uses; the reply stream is not read, and processResponse returns null.
 */
package com.belsanor.api;

import com.belsanor.parameter.AddienceRequestParameters;
import com.bramenia.HttpClientRequestable;

import java.io.InputStream;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public final class UploadLocationRequest implements HttpClientRequestable<Object> {

  private final String url;

  protected UploadLocationRequest(final AddienceRequestParameters httpParams) {

    // The URL is fixed at construction, so parameters added to httpParams afterwards are not sent.
    this.url = httpParams.appendRequestParameterTo(UploadLocationRequest.rootUrl);
  }

  public final boolean useBufferedEntity() {
    return false;
  }

  private static final String rootUrl = "http://www.adserver.example/d";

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
