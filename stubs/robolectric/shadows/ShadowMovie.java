/*
 * Stand-in for the host's android.graphics.Movie, which Robolectric 4.18.1 lacks (there
 * Movie.decodeStream returns null): a Robolectric shadow, registered in robolectric.properties,
 * that decodes the GIF with javax.imageio and gives its width, height and duration (the sum of
 * the frame delays). Drawing draws nothing.
 */
package shadows;

import android.graphics.Movie;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Node;

@Implements(Movie.class)
public class ShadowMovie {

  private int width;
  private int height;
  private int duration;
  private int time = 0;

  @Implementation
  protected static Movie decodeStream(final InputStream is) {
    if (is == null) {
      return null;
    }
    final Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
    final ImageReader reader = readers.next();
    try (ImageInputStream iis = ImageIO.createImageInputStream(is)) {
      reader.setInput(iis);
      final int frames = reader.getNumImages(true);
      int duration = 0;
      for (int i = 0; i < frames; i++) {
        duration += frameDelayMs(reader, i);
      }
      final Movie movie = ReflectionHelpers.callConstructor(Movie.class,
          ReflectionHelpers.ClassParameter.from(long.class, 1L));
      final ShadowMovie shadow = Shadow.extract(movie);
      shadow.width = reader.getWidth(0);
      shadow.height = reader.getHeight(0);
      shadow.duration = duration;
      return movie;
    } catch (IOException | RuntimeException e) {
      return null;
    } finally {
      reader.dispose();
    }
  }

  /** The delay of a frame's graphic control extension, given in hundredths of a second. */
  private static int frameDelayMs(final ImageReader reader, final int frame) throws IOException {
    final Node root = reader.getImageMetadata(frame).getAsTree("javax_imageio_gif_image_1.0");
    for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeName().equals("GraphicControlExtension")) {
        return Integer.parseInt(n.getAttributes().getNamedItem("delayTime").getNodeValue()) * 10;
      }
    }
    return 0;
  }

  @Implementation
  protected int width() {
    return width;
  }

  @Implementation
  protected int height() {
    return height;
  }

  @Implementation
  protected int duration() {
    return duration;
  }

  @Implementation
  protected boolean setTime(final int relativeMilliseconds) {
    final boolean changed = (time != relativeMilliseconds);
    time = relativeMilliseconds;
    return changed;
  }
}
