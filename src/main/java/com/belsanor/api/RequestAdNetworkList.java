/*
 * Fetches the ad network list with an HTTP GET to a fixed server path carrying the request
 * parameters. It turns the one-line reply into one AdNetworkContext for each network that the
 * server lists and that is also in the installed set. processResponse reads only the first line
 * and checks it for errors. processLine splits it into tab-separated key:value entries, and
 * processRawEntry stores each one in a SimpleParameterContainer, rewriting the adnetworks entry
 * into parallel comma lists of ids and keys. Location, keywords, demographics and the screen value
 * from the constructor are then copied into every context.
 */
package com.belsanor.api;

import android.location.Location;

import com.belsanor.parameter.AddienceRequestParameters;
import com.belsanor.util.SimpleParameterContainer;
import com.bramenia.HttpClientRequestable;
import com.bramenia.HttpResponseContentException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

class RequestAdNetworkList implements HttpClientRequestable<ArrayList<AdNetworkContext>> {

  private final String url;

  /**
   * Ids of the networks present in the app; only networks in this set survive the filtering in
   * processRawEntry, so a network the server lists but the app lacks never reaches a context.
   */
  private final Set<Integer> installedAdNetworks;

  /**
   * Value of the "dsd" request parameter, read once here and passed unchanged to every context
   * built from the reply.
   */
  private final String screenDimension;

  protected RequestAdNetworkList(final AddienceRequestParameters httpParams, final Set<Integer> installedAdNetworks) {
    this.installedAdNetworks = installedAdNetworks;
    // The URL is fixed here as a String, so parameters added to httpParams after construction are
    // not sent.
    this.url = httpParams.appendRequestParameterTo(RequestAdNetworkList.rootUrl);
    this.screenDimension = httpParams.get("dsd");
  }

  private static final String rootUrl = "http://www.adserver.example/p";

  public final boolean useBufferedEntity() {
    return false;
  }

  public final HttpUriRequest createHttpRequest() {
    return new HttpGet(this.url);
  }

  public final ArrayList<AdNetworkContext> processResponse(final InputStream is) throws IOException,
  HttpResponseContentException, InvalidApiKeyException {

    // Only the first line of the reply is read; anything after it is ignored.
    final BufferedReader reader = new BufferedReader(new InputStreamReader(is), 2048);

    SimpleParameterContainer alldata = null;
    final String line;

    // A missing or empty first line is treated as a content error, not as an empty list.
    if (((line = reader.readLine()) == null) || (line.length() <= 0)) {
      throw new HttpResponseContentException("No data in response from "
          + RequestAdNetworkList.class.getSimpleName());
    }

    // The key-error marker is checked before parsing, so it wins even if the same line also
    // carries network data.
    if (line.indexOf("bad_api_key") > -1) {
      throw new InvalidApiKeyException("Invalid api key");
    }

    alldata = RequestAdNetworkList.processLine(line, this.installedAdNetworks);

    // processRawEntry writes these keys from the adnetworks entry only when at least one listed
    // network is installed, so a reply naming only uninstalled networks fails here instead of
    // yielding an empty list.
    if (alldata.get(RequestAdNetworkList.RESPONSEENTRY_NETWORKID) == null) {
      throw new HttpResponseContentException("Missing data for key '"
          + RequestAdNetworkList.RESPONSEENTRY_NETWORKID + "'");
    }
    if (alldata.get(RequestAdNetworkList.RESPONSEENTRY_NETWORKAPIKEY) == null) {
      throw new HttpResponseContentException("Missing data for key '"
          + RequestAdNetworkList.RESPONSEENTRY_NETWORKAPIKEY + "'");
    }

    Location location = null;
    final String lat = alldata.get(RequestAdNetworkList.RESPONSEENTRY_LAT);
    final String lon = alldata.get(RequestAdNetworkList.RESPONSEENTRY_LON);
    // A location is built only when both coordinates are present and parse; e.g. lat "52.5" with
    // lon "x" hits the catch and leaves location null, so no context gets a location.
    if ((lat != null) && (lon != null)) {
      try {
        final double latitude = Double.parseDouble(lat);
        final double longitude = Double.parseDouble(lon);
        location = new Location("ADSWHIRL");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
      } catch (final NumberFormatException e) {
        location = null;
      }
    }

    String[] keywords;
    if (alldata.get(RequestAdNetworkList.RESPONSEENTRY_KEYWORDS) != null) {
      // e.g. "sport, news" becomes ["sport", "news"]; the same array instance is given to every
      // context built below.
      keywords = alldata.get(RequestAdNetworkList.RESPONSEENTRY_KEYWORDS).split(",");
      for (int i = 0; i < keywords.length; i++) {
        keywords[i] = keywords[i].trim();
      }
    } else {
      keywords = null;
    }

    final String networksIds = alldata.get(RequestAdNetworkList.RESPONSEENTRY_NETWORKID);
    final String networkApikeys = alldata.get(RequestAdNetworkList.RESPONSEENTRY_NETWORKAPIKEY);

    final ArrayList<AdNetworkContext> adContexts = new ArrayList<AdNetworkContext>(10);

    if ((networksIds == null) || (networkApikeys == null)) {
      return adContexts;
    }

    // Ids and keys are parallel comma lists, so index x of one pairs with index x of the other; a
    // length mismatch means the pairing cannot hold, and the whole reply is rejected.
    final String[] networksIdsData = alldata.get(RequestAdNetworkList.RESPONSEENTRY_NETWORKID).split(",");
    final String[] networkApikeysData = alldata.get(RequestAdNetworkList.RESPONSEENTRY_NETWORKAPIKEY).split(",");
    if (networksIdsData.length != networkApikeysData.length) {
      throw new HttpResponseContentException("Mismatched data for keys '"
          + RequestAdNetworkList.RESPONSEENTRY_NETWORKID + "' and '"
          + RequestAdNetworkList.RESPONSEENTRY_NETWORKAPIKEY + "'");
    }
    for (int x = 0; x < networksIdsData.length; x++) {
      final int networkId;
      try {
        // One non-numeric id aborts the whole list instead of skipping that network.
        networkId = Integer.parseInt(networksIdsData[x].trim());
      } catch (final NumberFormatException e) {
        throw new HttpResponseContentException("Invalid data for key '"
            + RequestAdNetworkList.RESPONSEENTRY_NETWORKID + "'");
      }
      // The targeting values are raw strings from the reply, null when absent, and are the same
      // for every network in the list.
      adContexts.add(new AdNetworkContext(networkId,
          networkApikeysData[x], keywords,
          // Demographics
          alldata.get(RequestAdNetworkList.RESPONSEENTRY_AGE),
          alldata.get(RequestAdNetworkList.RESPONSEENTRY_GENDER),
          alldata.get(RequestAdNetworkList.RESPONSEENTRY_ZIP),
          alldata.get(RequestAdNetworkList.RESPONSEENTRY_EDUCATION),
          alldata.get(RequestAdNetworkList.RESPONSEENTRY_ETHNIC),
          alldata.get(RequestAdNetworkList.RESPONSEENTRY_INCOME),
          alldata.get(RequestAdNetworkList.RESPONSEENTRY_MARITAL),
          alldata.get(RequestAdNetworkList.RESPONSEENTRY_SEXUALITY),
          alldata.get(RequestAdNetworkList.RESPONSEENTRY_POLITICAL),
          location, this.screenDimension));
    }

    return adContexts;

  }

  private static final SimpleParameterContainer processLine(final String line, final Set<Integer> installedAdNetworks) {

    // Entries are separated by tabs; e.g. "lat:1.5\tkeywords:a,b" yields the two entries "lat:1.5"
    // and "keywords:a,b".
    final String[] data = RequestAdNetworkList.entryDelimiter.split(line);

    final SimpleParameterContainer entries = new SimpleParameterContainer();

    for (final String entry : data) {
      processRawEntry(entry, entries, installedAdNetworks);
    }

    return entries;
  }

  private static final Pattern entryDelimiter = Pattern.compile("\t");

  /* Splits a "key:value" entry; the ad networks entry is filtered down to the installed networks */
  private static final void processRawEntry(final String entry, final SimpleParameterContainer parameters,
      final Set<Integer> installedAdNetworks) {

    // The split is on every colon and only keyValue[1] is kept, so a value that itself contains a
    // colon keeps only the text before that colon.
    final String[] keyValue = RequestAdNetworkList.keyValueDelimiter.split(entry);

    // some entries don't have values
    if ((keyValue.length < 2) || (keyValue[1].trim().length() == 0)) {
      return;
    }

    // The networks key matches in any letter case; its value has the form "5|k1,7|k2",
    // comma-separated id|key pairs.
    if (keyValue[0].equalsIgnoreCase(RequestAdNetworkList.RESPONSEENTRY_NETWORKS)) {

      final String[] networks = RequestAdNetworkList.valueDelimiter.split(keyValue[1]);

      final StringBuilder networkIds = new StringBuilder();
      final StringBuilder networkKeys = new StringBuilder();

      for (final String networkData : networks) {
        final String[] idNkey = networkData.split("\\|");

        // A pair with a blank key or a non-integer id is dropped silently here, unlike the id
        // check in processResponse, which throws.
        if ((idNkey.length < 2) || (idNkey[1].trim().length() == 0)) {
          continue;
        }

        final int networkId;
        try {
          networkId = Integer.parseInt(idNkey[0].trim());
        } catch (final NumberFormatException e) {
          continue;
        }

        // Example: installed {5} and value "5|k1,7|k2" give networkIds "5" and networkKeys "k1";
        // both builders grow in the same step, so their lists keep equal length.
        if (installedAdNetworks.contains(networkId)) {

          if (networkIds.length() > 0) {
            networkIds.append(",");
          }
          networkIds.append(idNkey[0].trim());

          if (networkKeys.length() > 0) {
            networkKeys.append(",");
          }
          networkKeys.append(idNkey[1].trim());
        }
      }

      // Nothing is stored when no pair survived, which leaves both keys absent for the
      // missing-data checks in processResponse.
      if (networkIds.length() > 0) {
        parameters.set(RequestAdNetworkList.RESPONSEENTRY_NETWORKID, networkIds.toString());
      }
      if (networkKeys.length() > 0) {
        parameters.set(RequestAdNetworkList.RESPONSEENTRY_NETWORKAPIKEY, networkKeys.toString());
      }
    } else {
      // else add the entry
      parameters.set(keyValue[0], keyValue[1].trim());
    }
  }

  private static final Pattern keyValueDelimiter = Pattern.compile(":");
  private static final Pattern valueDelimiter = Pattern.compile(",");

  /**
   * networkIds and networkKeys are the keys under which processRawEntry stores its filtered lists;
   * the other keys are read as they come from the reply.
   */
  private static final String RESPONSEENTRY_NETWORKS = "adnetworks";
  private static final String RESPONSEENTRY_NETWORKID = "networkIds";
  private static final String RESPONSEENTRY_NETWORKAPIKEY = "networkKeys";
  private static final String RESPONSEENTRY_LAT = "lat";
  private static final String RESPONSEENTRY_LON = "lon";
  private static final String RESPONSEENTRY_KEYWORDS = "keywords";
  private static final String RESPONSEENTRY_AGE = "age";
  private static final String RESPONSEENTRY_GENDER = "gen";
  private static final String RESPONSEENTRY_ZIP = "zip";
  private static final String RESPONSEENTRY_EDUCATION = "edu";
  private static final String RESPONSEENTRY_ETHNIC = "eth";
  private static final String RESPONSEENTRY_INCOME = "inc";
  private static final String RESPONSEENTRY_MARITAL = "mar";
  private static final String RESPONSEENTRY_SEXUALITY = "sex";
  private static final String RESPONSEENTRY_POLITICAL = "pol";

  /**
   * Returns the URL fixed at construction, the same one createHttpRequest sends.
   */
  public final String getRequestUrl() {
    return this.url;
  }

}
