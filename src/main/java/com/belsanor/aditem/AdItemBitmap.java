/*
 * Ad item for a static bitmap: it is shown in an ImageView that is centered unscaled when the
 * screen is wider than the image, and its media is written out as PNG.
 */
package com.belsanor.aditem;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.belsanor.util.DensityUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class AdItemBitmap extends AdItem {
	private final BitmapDrawable drawableBmp;
	
	public AdItemBitmap(final BitmapDrawable bmp) {
		drawableBmp = bmp;
	}
	
	@Override
	public final int getType() {
		return AdItem.BITMAP;
	}
	
	@Override
	public final ImageView getView(final Context context) {
		final ImageView img = new ImageView(context);
        img.setImageDrawable(drawableBmp);
        // Example: a 300 px wide image on a 720 px screen is centered unscaled; otherwise the
        // ImageView's default FIT_CENTER scaling applies.
        if (DensityUtil.SCREEN_WIDTH > drawableBmp.getIntrinsicWidth()) {
        	img.setScaleType(ImageView.ScaleType.CENTER);
		}
        return img;
	}
	
	@Override
	public final void writeMediaToOutputStream(final OutputStream os) throws IOException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final Bitmap bmp = drawableBmp.getBitmap();
		// The whole PNG is compressed into memory first, then written to the stream in a single
		// write.
		bmp.compress(Bitmap.CompressFormat.PNG, 100 /* ignored for PNG */, baos);
		
		os.write(baos.toByteArray());
		os.flush();
	}
	
}
