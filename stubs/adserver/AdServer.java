/*
 * Stand-in for the library's ad server, which can't be had here. Run it from the project's root,
 * as root (it listens on 127.0.0.1:80, the port that the library's URLs name):
 *
 *   java stubs/adserver/AdServer.java [data file, default stubs/adserver/ads.txt]
 *
 * Its publishers, networks, targeting and ads come from the data file. It prints one line per
 * request it answers: the status, the path and the query. Routes, as the library reads them:
 *   /p          the publisher's line: adnetworks and targeting; an unknown key gets bad_api_key
 *   /j and /a   the publisher's ads in turn (banner and instant ad), one line of key|value pairs;
 *               an unknown key or a publisher with no ads gets an empty body
 *   /img/N.png  the image of ad N, drawn here (N.gif for a GIF ad): one solid colour with its name
 *   /b/N and /d the beacon of ad N and the feedback and privacy calls: 200, recorded
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class AdServer {

  private static final String HOST = "http://ads.example";

  /** The /p line of each API key. */
  private final Map<String, String> publishers = new HashMap<>();
  private final List<Ad> ads = new ArrayList<>();
  /** The next ad of each route and key, served in turn. */
  private final Map<String, Integer> turns = new HashMap<>();

  private static final class Ad {
    String apiKey;
    String name;
    int type;
    int followup;
    int ttl;
    long expiresIn;
    Color colour;
    String link;
  }

  public static void main(final String[] args) throws IOException {
    System.setProperty("java.awt.headless", "true");
    final AdServer server = new AdServer();
    server.load(args.length > 0 ? args[0] : "stubs/adserver/ads.txt");
    final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
    http.setExecutor(Executors.newCachedThreadPool());
    http.createContext("/", server::handle);
    http.start();
    System.out.println("listening on http://127.0.0.1:80");
  }

  /**
   * Lines, tab-separated:
   * publisher KEY ENTRY... (the entries of its /p line)
   * ad KEY NAME TYPE FOLLOWUP TTL EXPIRES_IN_S COLOUR LINK
   */
  private void load(final String file) throws IOException {
    for (final String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
      final String[] f = line.split("\t");
      if (f[0].equals("publisher")) {
        publishers.put(f[1], line.substring(f[0].length() + f[1].length() + 2));
      } else if (f[0].equals("ad")) {
        final Ad ad = new Ad();
        ad.apiKey = f[1];
        ad.name = f[2];
        ad.type = Integer.parseInt(f[3]);
        ad.followup = Integer.parseInt(f[4]);
        ad.ttl = Integer.parseInt(f[5]);
        ad.expiresIn = Long.parseLong(f[6]);
        ad.colour = Color.decode(f[7]);
        ad.link = f[8];
        ads.add(ad);
      }
    }
  }

  private void handle(final HttpExchange exchange) throws IOException {
    final String path = exchange.getRequestURI().getPath();
    final Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
    final String apiKey = query.get("api");
    int status = 200;
    byte[] body = new byte[0];
    try {
      if (path.equals("/p")) {
        final String line = publishers.get(apiKey);
        body = text(line == null ? "bad_api_key" : line);
      } else if (path.equals("/j") || path.equals("/a")) {
        final int index = nextAd(path, apiKey);
        body = text(index < 0 ? "" : adLine(index));
      } else if (path.matches("/img/\\d+\\.(png|gif)")) {
        final String name = path.substring(5);
        final int index = Integer.parseInt(name.substring(0, name.indexOf('.')));
        body = image(ads.get(index), name.endsWith(".gif") ? "gif" : "png");
      } else if (path.matches("/b/\\d+") || path.equals("/d")) {
        body = text("ok");
      } else {
        status = 404;
        body = text("not found: " + path);
      }
    } catch (final RuntimeException e) {
      status = 500;
      body = text(e.toString());
    }
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream os = exchange.getResponseBody()) {
      os.write(body);
    }
    final String rawQuery = exchange.getRequestURI().getRawQuery();
    System.out.println(status + " " + path + (rawQuery == null ? "" : "?" + rawQuery));
  }

  /** @return the index of the next ad of the key on this route, or -1 where it has none */
  private synchronized int nextAd(final String route, final String apiKey) {
    final List<Integer> own = new ArrayList<>();
    for (int i = 0; i < ads.size(); i++) {
      if (ads.get(i).apiKey.equals(apiKey)) {
        own.add(i);
      }
    }
    if (own.isEmpty()) {
      return -1;
    }
    final String turnKey = route + " " + apiKey;
    final int turn = turns.getOrDefault(turnKey, 0);
    turns.put(turnKey, turn + 1);
    return own.get(turn % own.size());
  }

  private String adLine(final int index) {
    final Ad ad = ads.get(index);
    final long expires = System.currentTimeMillis() / 1000 + ad.expiresIn;
    return "link|" + ad.link
        + "\timage|" + HOST + "/img/" + index + (ad.type == 10 ? ".gif" : ".png")
        + "\tbeacon|" + HOST + "/b/" + index
        + "\tname|" + ad.name
        + "\texpires|" + expires
        + "\tttl|" + ad.ttl
        + "\tfollowup|" + ad.followup
        + "\ttype|" + ad.type;
  }

  /** A 320x50 banner in the ad's colour with its name, in black or white, whichever reads. */
  private static byte[] image(final Ad ad, final String format) throws IOException {
    final BufferedImage img = new BufferedImage(320, 50, BufferedImage.TYPE_INT_RGB);
    final Graphics2D g = img.createGraphics();
    g.setColor(ad.colour);
    g.fillRect(0, 0, 320, 50);
    final Color c = ad.colour;
    final double luminance = 0.299 * c.getRed() + 0.587 * c.getGreen() + 0.114 * c.getBlue();
    g.setColor(luminance > 140 ? Color.BLACK : Color.WHITE);
    g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
    g.drawString(ad.name, 10, 32);
    g.dispose();
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(img, format, out);
    return out.toByteArray();
  }

  private static byte[] text(final String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  private static Map<String, String> parseQuery(final String rawQuery) {
    final Map<String, String> query = new HashMap<>();
    if (rawQuery != null) {
      for (final String pair : rawQuery.split("&")) {
        final int eq = pair.indexOf('=');
        if (eq > 0) {
          query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
              URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
      }
    }
    return query;
  }
}
