package com.bramenia.requests;

import com.bramenia.HttpClientRequestable;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.ByteArrayBuffer;

/**
 * Makes a get request and converts response data into a byte[]. <p>
 * 
 * Although this request will work with images and animated gifs, you should use:
 * <ul>
 * <li>{@link HttpGetBitmap} for static image, or</li>
 * <li>{@link HttpGetAnimatedGif} for animated gifs</li>
 * </ul>
 * 
 */
public final class HttpGetByteArray implements HttpClientRequestable<byte[]> {
	final String url; 
	
	public HttpGetByteArray(String url){
		this.url = url; 
	}
	
	@Override
	public final HttpUriRequest createHttpRequest() {
		return new HttpGet(url);
	}
	
	@Override
	public final byte[] processResponse(InputStream is) throws IOException {
		// Bytes are read one at a time; the 128-byte buffer keeps each read from going to the
		// underlying stream.
		BufferedInputStream bis = new BufferedInputStream(is, 128);
		ByteArrayBuffer ba = new ByteArrayBuffer(128); 
		int currentByte = 0; 
		
		// read() returns 0..255, or -1 at the end, so the cast back to byte is lossless; an empty
		// body yields an empty array.
		while((currentByte = bis.read()) != -1){
			ba.append((byte)currentByte);
		}
		
		return ba.toByteArray();
	}

	@Override
	public final boolean useBufferedEntity() {
		return false;
	}
	
	@Override
	public final String getRequestUrl() {
		return url;
	}
}
