/*
 * Base for one ad creative: it holds the metadata (target and beacon URLs, name, expiration,
 * download time, ttl, follow-up code), while subclasses supply the type code, the view and the
 * media bytes. writeTo serialises an item as one tab-separated header line built by toString
 * followed by the subclass's media bytes, and handleOnClick opens the target URL in a viewing
 * activity.
 */
package com.belsanor.aditem;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.IOException;
import java.io.OutputStream;

public abstract class AdItem {
	/**
	 * Type codes; the value returned by getType is the first field of toString.
	 */
	public static final int TEXT = 1000;
	public static final int HTML = 1010;
	public static final int BITMAP = 2000;
	public static final int ANIMATEDGIF = 2010;
	
	private String targetUrl = null;
	private String beaconUrl = null;
	private String name = null;
	private long expirationTime = 0;
	private long downloadTime = 0;
	private int ttl = 0;
	
	public abstract int getType();
	public abstract View getView(final Context context);
	public abstract void writeMediaToOutputStream(final OutputStream os) throws IOException;
	
	/**
	 * Follow-up codes; a new item starts with FOLLOWUP_NEWAD.
	 */
	public static final int FOLLOWUP_NEWAD = 0;
	public static final int FOLLOWUP_NOTHING = 10;
	public static final int FOLLOWUP_DISMISSANDQUIT = 20;

	private int followUp = FOLLOWUP_NEWAD;
	
	protected AdItem() { }
	
	public final void setTargetUrl(final String targetUrl) {
		this.targetUrl = targetUrl;
	}
	public final String getTarget() {
		return targetUrl;
	}
	public final void setBeaconUrl(final String beaconUrl) {
		this.beaconUrl = beaconUrl;
	}
	public final String getBeaconUrl() {
		return beaconUrl;
	}
	public final void setName(final String name) {
		// Tabs become spaces because toString uses tab as its field separator, e.g. "Big\tSale" is
		// stored as "Big Sale"; a null name throws NullPointerException here.
		this.name = name.replace("\t", " ");
	}
	public final String getName() {
		return name;
	}
	
	public final long getExpirationTime() {
		return expirationTime;
	}
	public final void setExpirationTime(final long expirationTime) {
		this.expirationTime = expirationTime;
	}
	
	public final long getDownloadTime() {
		return downloadTime;
	}
	public final void setDownloadTime(final long utc) {
		downloadTime = utc;
	}
	
	public final int getTtl() {
		return ttl;
	}
	public final void setTtl(final int ttl) {
		this.ttl = ttl;
	}
	
	public final int getFollowUp() {
		return followUp;
	}
	public final void setFollowUp(final int followUp) {
		this.followUp = followUp;
	}
	
	public final void writeTo(final OutputStream os) throws IOException {
		// Header line first, then the subclass's media; getBytes uses the platform default
		// charset.
		final String str = this.toString() + "\n";
		os.write(str.getBytes());
		writeMediaToOutputStream(os);
		os.flush();
	}
	
	@Override
	public final String toString() {
		// Field order: type, target, beacon, expiration, name, ttl, follow-up, download time;
		// unset string fields appear as "null".
		final StringBuilder str = new StringBuilder(String.valueOf(getType()));
		str.append('\t').append(getTarget());
		str.append('\t').append(getBeaconUrl());
		str.append('\t').append(String.valueOf(getExpirationTime()));
		str.append('\t').append(getName());
		str.append('\t').append(String.valueOf(getTtl()));
		str.append('\t').append(String.valueOf(getFollowUp()));
		str.append('\t').append(String.valueOf(getDownloadTime()));
		return str.toString();
	}
	
	public void handleOnClick(final Context context) {
		final String target = getTarget();

		Uri url;
		if (target.startsWith("http://") || target.startsWith("https://")) {
			url = Uri.parse(target);
		}
		else {
			url = Uri.parse("http://" + target);
		}
		
		final Intent intent = new Intent(Intent.ACTION_VIEW, url);
		/*
		 * From Constants docs:
		 * "This category can be placed in an Intent filter to match a Uri
		 * containing a type with "http" schemes."
		 * This can be put optionally, [...]
		 */
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		context.startActivity(intent);
	}
}
