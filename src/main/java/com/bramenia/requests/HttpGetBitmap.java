package com.bramenia.requests;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.bramenia.HttpClientRequestable;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Makes a get request for a image and converts it into a Bitmap.
 */
public final class HttpGetBitmap implements HttpClientRequestable<Bitmap> {
	private final String url;
	private final float screenDensityFactor;
	
	public HttpGetBitmap(String url){
		this(url, 1.f);
	}
	
	public HttpGetBitmap(String url, float screenDensityFactor){
		this.url = url;
		this.screenDensityFactor = screenDensityFactor;
	}
	
	@Override
	public HttpUriRequest createHttpRequest() {
		return new HttpGet(url);
	}
	
	@Override
	public final Bitmap processResponse(InputStream is) throws IOException {
		Bitmap downloadedBmp = BitmapFactory.decodeStream(is);
		
		// Ensure we don't scale the bitmap if no screen-density-factor was provided, or if the body
		// is no image.
		if(downloadedBmp == null || screenDensityFactor == 1.f){
			return downloadedBmp;
		} 
		
		int width	= downloadedBmp.getWidth();
		int height	= downloadedBmp.getHeight();
		int optHeight = dipToPixel(height, screenDensityFactor);
		
		// The same ratio on both axes keeps the aspect ratio; e.g. height 33 at factor 1.5 gives
		// 50, a ratio of about 1.515.
		float scaleRatio = (float)optHeight / height;
		
		Matrix matrix = new Matrix();
		matrix.postScale(scaleRatio, scaleRatio);
		
		Bitmap bmp = Bitmap.createBitmap(downloadedBmp, 0, 0, width, height, matrix, true);
		// The source bitmap's pixels are released after the scaled copy is made. Where the scale
		// keeps the size, createBitmap returns the source itself, which stays.
		if(bmp != downloadedBmp)
			downloadedBmp.recycle();
	      
		return bmp;
	}
	
	/**
	 * Adds 0.5 then truncates, rounding non-negative values to the nearest pixel; 49.5 becomes 50.
	 */
	private static final int dipToPixel(int dip, float densityFactor) {
		return (int) ((dip * densityFactor) + 0.5f);
	}
	
	@Override
	public boolean useBufferedEntity() {
		return true;
	}
	
	@Override
	public final String getRequestUrl() {
		return url;
	}
}
