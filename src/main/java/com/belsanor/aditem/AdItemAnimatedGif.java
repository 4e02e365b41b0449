/*
 * Shows an animated GIF, held as a Movie, in a view that draws the frame for the elapsed time,
 * scales it to the view's width and requests the next draw at once, so the animation loops for as
 * long as the view is drawn. The layout size comes from the movie's dimensions, and no media bytes
 * are written.
 */
package com.belsanor.aditem;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belsanor.util.DensityUtil;

import java.io.IOException;
import java.io.OutputStream;

public final class AdItemAnimatedGif extends AdItem {
	private final Movie animatedGif;
	
	public AdItemAnimatedGif(final Movie movie) {
		animatedGif = movie;
	}
	
	@Override
	public final int getType() {
		return AdItem.ANIMATEDGIF;
	}
	
	public static final class AnimatedGifView extends View {
		private final Movie animatedGif;

		public AnimatedGifView(final Context context, final Movie movie) {
			super(context);
			
			animatedGif = movie;
		}
		
		/**
		 * 0 means not started; the first draw records the start time.
		 */
		private long animationStart = 0;
		@Override
	    protected final void onDraw(final Canvas canvas) {
			canvas.drawColor(Color.WHITE);
			
	        super.onDraw(canvas);

	        if (animatedGif != null) {
	            final long now = System.currentTimeMillis();

	            if(animationStart == 0){
	                animationStart = now;
	            }

	            // The lower bound of 1 keeps the modulo from dividing by zero when the movie
	            // reports no duration; e.g. 2,500 ms after the start of a 1,000 ms movie gives
	            // position 500.
	            final int duration = Math.max(animatedGif.duration(), 1);
	            final int movieTimePos = (int)((now - animationStart) % duration);

	            animatedGif.setTime(movieTimePos);

	            // The same factor on both axes keeps the aspect ratio, e.g. a 480 px wide view and
	            // a 240 px movie give 2.0.
	            final float scale = (float) this.getWidth() / animatedGif.width();
	            canvas.scale(scale, scale);
	            
	            animatedGif.draw(canvas, 0, 0);
	            // Requesting another draw right away is what keeps the animation running.
	            invalidate();
	       }
	    }
	} 
	

	@Override
	public final View getView(final Context context) {
		final View view = new AnimatedGifView(context, animatedGif);
		
		// The layout size is taken from the movie's size through DensityUtil.dipToPixel; onDraw
		// separately scales the frame to whatever width the view ends up with.
		final int width = DensityUtil.dipToPixel(animatedGif.width());
		final int height = DensityUtil.dipToPixel(animatedGif.height());
		
		ViewGroup.LayoutParams layout = view.getLayoutParams();
		// A freshly built View has no layout params, so the first branch is the one taken here.
		if (layout == null) {
			layout = new FrameLayout.LayoutParams(width, height);
		}
		else {
			layout.height = height;
			layout.width = width;
		}
		
		view.setLayoutParams(layout);
		
		return view;
	}
	
	@Override
	public final void writeMediaToOutputStream(final OutputStream os) throws IOException {
		// Nothing is written, so writeTo emits only the header line for this type.
		return;
	}
}
