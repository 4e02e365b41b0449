/*
 * Builds ad items from two sources. The first is the tab-separated key|value line an ad request
 * returns, for which the image or animated GIF is downloaded at once. The second is a stored
 * stream made of one tab-separated header line followed by raw image bytes. Both paths create the
 * media object first and then fill the same fields: target, beacon, name, expiration, ttl,
 * follow-up and download time. The stored path parses its header into a private AdItem subclass
 * that only carries those fields, then copies them onto the restored bitmap item.
 */
package com.belsanor.aditem;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Movie;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.belsanor.util.DensityUtil;
import com.belsanor.util.SimpleParameterContainer;
import com.bramenia.HttpResponseContentException;
import com.bramenia.BrameNia;
import com.bramenia.requests.HttpGetAnimatedGif;
import com.bramenia.requests.HttpGetBitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;

public final class AdItemFactory {
	private static final Pattern responseDataDelimiter = Pattern.compile("\t");
	/**
	 * The pipe is escaped because Pattern reads a bare | as alternation.
	 */
	private static final Pattern responseKeyValueDelimiter = Pattern.compile("\\|");
	
	private static final Pattern permanentStorageDataDelimiter = Pattern.compile("\t");
	
	private static final String KEY_TARGET = "link";
	private static final String KEY_IMGURL = "image";
	private static final String KEY_BEACON = "beacon";
	private static final String KEY_NAME = "name";
	private static final String KEY_EXPIRES = "expires";
	private static final String KEY_TTL = "ttl";
	private static final String KEY_FOLLOWUP = "followup";
	private static final String KEY_TYPE = "type";
	
	private static final int TYPE_IMAGE = 0;
	private static final int TYPE_ANIMATEDGIF = 10;
	
    /**
     * Each tab-separated segment must split into exactly two pieces, so a segment with no pipe,
     * with two pipes, or with an empty value such as 'name|' fails the whole response (split drops
     * the trailing empty piece). Target and beacon are required here, and the image URL is checked
     * inside the type branch.
     */
    public static final AdItem createFromRequestResponse(String responseStr) throws HttpResponseContentException {
    	String[] data = responseDataDelimiter.split(responseStr);
    	
    	// Separate Parameters from the response data
    	SimpleParameterContainer params = new SimpleParameterContainer();
    	
    	for(String keyvalue : data) {
	    	String[] keyvalueData = responseKeyValueDelimiter.split(keyvalue);
	    	if(keyvalueData.length != 2)
	    		throw new HttpResponseContentException("Wrong format for parameter '"+keyvalue+"' in ad request response");
	    	
	    	params.set(keyvalueData[0].trim(), keyvalueData[1].trim());
    	}
    	
    	// Check for mandatory parameters
    	if(params.get(KEY_TARGET) == null)
    		throw new HttpResponseContentException("Missing parameter '"+KEY_TARGET+"' in ad request response: '"+responseStr+"'");
    	if(params.get(KEY_BEACON) == null)
    		throw new HttpResponseContentException("Missing parameter '"+KEY_BEACON+"' in ad request response: '"+responseStr+"'");
    	
    	// Determine ad item type
    	final int type = params.getInt(KEY_TYPE, TYPE_IMAGE);
    	
    	AdItem adItem;
    	// Only type 10 selects the animated GIF path. A missing type defaults to 0, and every
    	// other value, such as 5, falls to the bitmap path.
    	switch(type) {
    	case TYPE_ANIMATEDGIF:
    	{
    		String imgUrl = params.get(KEY_IMGURL);
    		if(imgUrl == null)
    			throw new HttpResponseContentException("Missing parameter '"+KEY_IMGURL+"' in ad request response: '"+responseStr+"'");
    		
    		Movie movie;
    		// Catching Throwable also catches the null-result RuntimeException raised below, so
    		// any download problem reaches the caller only as HttpResponseContentException, with
    		// the cause attached.
    		try {
				movie = BrameNia.startRequest(new HttpGetAnimatedGif(imgUrl));
				if(movie == null)
					throw new RuntimeException("Received <null> movie.");
			}
    		catch (Throwable t) {
				throw new HttpResponseContentException("Failed to download gif from '"+imgUrl+"'", t);
			}
    		
    		adItem = new AdItemAnimatedGif(movie);
    		break;
    	}
    	default:
    	{
    		String imgUrl = params.get(KEY_IMGURL);
    		if(imgUrl == null)
    			throw new HttpResponseContentException("Missing parameter '"+KEY_IMGURL+"' in ad request response: '"+responseStr+"'");
    		
			Bitmap bmp;
			try {
				bmp = BrameNia.startRequest( new HttpGetBitmap(imgUrl, DensityUtil.getDensityFactor()) );
				if(bmp == null)
					throw new RuntimeException("Received <null> bmp.");
			}
			catch (Throwable e) {
				throw new HttpResponseContentException("Failed to download image from '"+imgUrl+"'", e);
			}
    		final BitmapDrawable drawable = new BitmapDrawable(bmp);
    		
    		adItem = new AdItemBitmap(drawable);
    		break;
    	}
    	}
    	
    	// Populate basic ad item data
    	adItem.setTargetUrl(params.get(KEY_TARGET));
		adItem.setBeaconUrl(params.get(KEY_BEACON));
    	adItem.setName(params.get(KEY_NAME));
    	// Expires arrives in seconds, and multiplying by 1000L does the arithmetic in long, so
    	// 1500 becomes 1500000. An absent value stays 0, which the stored-item path treats as
    	// never expiring.
    	adItem.setExpirationTime(params.getInt(KEY_EXPIRES, 0)*1000L);
    	adItem.setTtl(params.getInt(KEY_TTL, 0));
    	adItem.setFollowUp(params.getInt(KEY_FOLLOWUP, AdItem.FOLLOWUP_NEWAD));
    	adItem.setDownloadTime(System.currentTimeMillis());
    	
    	return adItem;
    }
    
    /**
     * Returns null, rather than throwing, for a stream without a valid header, an expired ad, a
     * non-bitmap type, or bytes BitmapFactory cannot decode. Read errors still propagate.
     * Everything after the header's newline is read to the end as image data.
     */
    public static final AdItem createFromPermanentStorageInputStream(InputStream is) throws Exception {
    	AdItemHeader adHeader = readHeader(is);
    	if(adHeader == null)
    		return null;
    	
    	final long expirationTime = adHeader.getExpirationTime();
    	// An expiration of 0 or less means no expiry, so only positive times are compared with the
    	// clock.
    	if(expirationTime > 0 && System.currentTimeMillis() > expirationTime)
    		return null; // ad is already expired
    	
    	AdItem adItem;
    	switch(adHeader.getType()) {
    	// Only a bitmap ad is restored; every other stored type yields null.
    	case AdItem.BITMAP:
    		final ByteArrayOutputStream data = new ByteArrayOutputStream();
    		
			final byte[] buffer = new byte[4096];
			int len;
			while((len = is.read(buffer)) != -1)
				data.write(buffer, 0, len);
    		
    		final Bitmap bmp = BitmapFactory.decodeByteArray(data.toByteArray(), 0, data.size());
    		if(bmp != null) {
	    		adItem = new AdItemBitmap( new BitmapDrawable(bmp) );
    		}
    		else {
    			adItem = null;
    		}
    		break;
    	default:
    		adItem = null;
    		break;
    	}
    	
    	if(adItem != null) {
	    	adItem.setTargetUrl(adHeader.getTarget());
			adItem.setBeaconUrl(adHeader.getBeaconUrl());
			adItem.setExpirationTime(adHeader.getExpirationTime());
	    	adItem.setName(adHeader.getName());
	    	adItem.setTtl(adHeader.getTtl());
	    	adItem.setFollowUp(adHeader.getFollowUp());
	    	// The stored download time is kept rather than reset to now.
	    	adItem.setDownloadTime(adHeader.getDownloadTime());
    	}
    	
    	return adItem;
    }
    
    /**
     * Reads single bytes up to the first newline, which leaves the stream at the image data; a
     * stream that ends first yields null. The line is decoded with the default charset and needs
     * exactly eight fields: type, target, beacon, expiration, name, ttl, follow-up and download
     * time. An empty last field is dropped by split and fails this count. Any parse failure
     * returns null.
     */
    private static final AdItemHeader readHeader(InputStream is) throws IOException {
    	String headerData = null;
    	
    	final byte[] buffer = new byte[4096];
    	int currentByte;
    	int len = 0;
    	
    	while((currentByte = is.read()) != -1) {
    		if(currentByte == '\n') {
    			headerData = new String(buffer, 0, len);
    			break;
    		}
    		
    		buffer[len++] = (byte)currentByte;
    	}
    	
    	if(headerData == null)
    		return null;
    	
    	String[] header = permanentStorageDataDelimiter.split(headerData);
    	
    	if(header.length != 8)
    		return null;
    	
    	try {
	    	final String targetUrl = header[1];
	    	// An empty field or the literal text 'null' restores as a null beacon, and the name
	    	// field below is treated the same way.
	    	final String beaconUrl = (header[2].length() == 0 || header[2].equals("null"))? null : header[2];
	    	
	    	AdItemHeader adHeader = new AdItemHeader(targetUrl, beaconUrl);
	    	
	    	adHeader.setType(Integer.parseInt(header[0]));
	    	
	    	// Times below the threshold are taken as seconds, so a stored 1500 becomes 1500000,
	    	// while 0 stays 0 and still means no expiry.
	    	long expirationTime = Long.parseLong(header[3]);
	    	if(expirationTime < 1327800000000L) // if this is saved in secs instead of millisec, multiply by 1000
	    		expirationTime *= 1000;
	    	adHeader.setExpirationTime( expirationTime );
	    	
	    	final String name = (header[4].length() == 0 || header[4].equals("null"))? null : header[4];
	    	adHeader.setName(name);
	    	
	    	adHeader.setTtl(Integer.parseInt(header[5]));
	    	adHeader.setFollowUp(Integer.parseInt(header[6]));
	    	
	    	long downloadTime = Long.parseLong(header[7]);
	    	if(downloadTime < 1327800000000L) // if this is saved in secs instead of millisec, multiply by 1000
	    		downloadTime *= 1000;
	    	adHeader.setDownloadTime(downloadTime);
	    	
	    	return adHeader;
    	}
    	catch(Exception e) {
    		return null;
    	}
    }
    
    /**
     * Carries the parsed header values until they are copied onto the real item. getType returns
     * the stored type, -1 until set, and there is no media or view.
     */
    private static final class AdItemHeader extends AdItem {
    	private int type = -1;
    	
    	protected AdItemHeader(String targetUrl, String beaconUrl) {
    		super();
	    	setTargetUrl(targetUrl);
			setBeaconUrl(beaconUrl);
    	}
    	
		public final void setType(int type) {
			this.type = type;
		}
		
    	@Override
		public final int getType() {
			return type;
		}
    	
		@Override
		public void writeMediaToOutputStream(OutputStream os)
				throws IOException {
			return;
		}

		@Override
		public final View getView(Context context) {
			return null;
		}
    }
}
