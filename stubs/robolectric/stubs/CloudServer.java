/*
 * Stand-in for the recognition cloud at api.gardanex.com, which can't be reached here: an HTTP and
 * an HTTPS server on loopback (the HTTPS one with the certificate in stubs/cloud.p12), reached
 * through a loopback proxy that the JVM's standard proxy settings point at, with the same file as
 * trust store. It checks the key it was started with, the service code and the data, and answers
 * from them, Base64-encoded as the cloud does. Handwriting: it can't read strokes, so it answers
 * the candidate stored by an earlier call with store=1 for the same data. Vehicle card: it decodes
 * the photo and, when asked to crop, cuts out the part that differs from the photo's border; it
 * reads no text.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class CloudServer {
   public static final String HOST = "api.gardanex.com";
   private static final String KEYSTORE = "stubs/cloud.p12";
   private static final String PASSWORD = "gardanex-stub";
   /** Handwriting codes for chns, chnt and en, as HandApi sends them. */
   private static final List<String> HAND_CODES = Arrays.asList("d4b92957-78ed-4c52-a004-ac3928b054b5",
         "05a7d172-ad21-4749-be0f-bfa4166d4da0", "f01d64a2-bd96-4554-8bcc-81d221f314a4");
   private static final String VEHICLE_CARD_CODE = "8b2d5e51-3c1f-4a70-9f0e-6e4f0a7c2d19";
   private static final String[] VEHICLE_CARD_FIELDS = {"plateno", "vehicletype", "owner", "veaddress",
         "usecharacter", "engineno", "model", "vin", "registerdate", "issuedate"};

   private final String key;
   private final Map<String, String> stored = new ConcurrentHashMap<>();
   private final HttpServer http;
   private final HttpsServer https;
   private final ServerSocket proxy;

   private CloudServer(String key) throws Exception {
      this.key = key;
      InetAddress loopback = InetAddress.getLoopbackAddress();
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(KEYSTORE)) {
         keyStore.load(in, PASSWORD.toCharArray());
      }
      KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keys.init(keyStore, PASSWORD.toCharArray());
      SSLContext tls = SSLContext.getInstance("TLS");
      tls.init(keys.getKeyManagers(), null, null);

      http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
      https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
      https.setHttpsConfigurator(new HttpsConfigurator(tls));
      http.createContext("/", this::handle);
      https.createContext("/", this::handle);
      http.start();
      https.start();
      proxy = new ServerSocket(0, 50, loopback);
      daemon(this::acceptProxyConnections);
   }

   /**
    * Starts the stand-in with the API key it accepts, and points this JVM's proxy and trust store
    * settings at it.
    */
   public static CloudServer start(String key) throws Exception {
      CloudServer server = new CloudServer(key);
      String port = String.valueOf(server.proxy.getLocalPort());
      System.setProperty("http.proxyHost", "127.0.0.1");
      System.setProperty("http.proxyPort", port);
      System.setProperty("https.proxyHost", "127.0.0.1");
      System.setProperty("https.proxyPort", port);
      System.setProperty("javax.net.ssl.trustStore", KEYSTORE);
      System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
      System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
      return server;
   }

   public void stop() throws IOException {
      proxy.close();
      http.stop(0);
      https.stop(0);
   }

   private static void daemon(Runnable work) {
      Thread thread = new Thread(work);
      thread.setDaemon(true);
      thread.start();
   }

   // ---- the proxy: CONNECT tunnels to the HTTPS server, plain requests go to the HTTP server

   private void acceptProxyConnections() {
      while (!proxy.isClosed()) {
         try {
            Socket client = proxy.accept();
            daemon(() -> relay(client));
         } catch (IOException closed) {
            return;
         }
      }
   }

   private void relay(Socket client) {
      try (Socket c = client) {
         InputStream in = c.getInputStream();
         ByteArrayOutputStream head = new ByteArrayOutputStream();
         for (int b; !head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n") && (b = in.read()) != -1; ) {
            head.write(b);
         }
         String requestLine = head.toString(StandardCharsets.ISO_8859_1).split("\r\n", 2)[0];
         String target = requestLine.split(" ")[1];
         boolean tunnel = requestLine.startsWith("CONNECT ");
         if (!(tunnel ? target.equals(HOST + ":443") : target.startsWith("http://" + HOST + "/"))) {
            c.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            return;
         }
         InetSocketAddress upstreamAddress = (tunnel ? https : http).getAddress();
         try (Socket upstream = new Socket(upstreamAddress.getAddress(), upstreamAddress.getPort())) {
            if (tunnel) {
               c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            } else {
               upstream.getOutputStream().write(head.toByteArray());
            }
            daemon(() -> pipe(in, upstream));
            pipe(upstream.getInputStream(), c);
         }
      } catch (IOException | RuntimeException ignored) {
      }
   }

   private static void pipe(InputStream from, Socket to) {
      try {
         OutputStream out = to.getOutputStream();
         byte[] buffer = new byte[8192];
         for (int n; (n = from.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
            out.flush();
         }
         to.shutdownOutput();
      } catch (IOException ignored) {
      }
   }

   // ---- the cloud

   private void handle(HttpExchange exchange) throws IOException {
      String answer;
      try (InputStream in = exchange.getRequestBody()) {
         answer = answer(exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()),
               new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))).toString();
      } catch (Exception e) {
         answer = "{\"code\":\"400\",\"result\":" + JSONObject.quote("bad request: " + e.getMessage()) + "}";
      }
      byte[] body = Base64.getEncoder().encode(answer.getBytes(StandardCharsets.UTF_8));
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
         out.write(body);
      }
   }

   private static Map<String, String> query(String raw) {
      Map<String, String> query = new HashMap<>();
      for (String pair : raw == null ? new String[0] : raw.split("&")) {
         int eq = pair.indexOf('=');
         query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
               eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
      return query;
   }

   private static JSONObject error(int code, String reason) throws org.json.JSONException {
      return new JSONObject().put("code", String.valueOf(code)).put("result", reason);
   }

   private JSONObject answer(String path, Map<String, String> query, JSONObject request) throws Exception {
      if (!key.equals(query.get("key"))) {
         return error(101, "invalid key");
      }
      String code = query.get("code");
      byte[] data;
      try {
         data = Base64.getDecoder().decode(request.optString("data").replaceAll("\\s", ""));
      } catch (IllegalArgumentException e) {
         return error(103, "data is not Base64");
      }
      if (path.endsWith("/hand/line")) {
         return HAND_CODES.contains(code) ? handwriting(code, request, query.get("whitelist"))
               : error(102, "unknown code " + code);
      }
      if (path.endsWith("/ocr/vehiclecard/recg")) {
         return VEHICLE_CARD_CODE.equals(code) ? vehicleCard(data, request.optInt("crop") == 1)
               : error(102, "unknown code " + code);
      }
      return error(104, "no service at " + path);
   }

   private JSONObject handwriting(String code, JSONObject request, String whitelist) throws Exception {
      String strokes = code + "\n" + request.optString("data");
      if (request.optInt("store") == 1 && request.has("result")) {
         stored.put(strokes, request.getString("result"));
      }
      String candidate = stored.getOrDefault(strokes, "");
      if (whitelist != null && !whitelist.isEmpty()) {
         StringBuilder allowed = new StringBuilder();
         candidate.codePoints().filter(c -> whitelist.indexOf(c) >= 0).forEach(allowed::appendCodePoint);
         candidate = allowed.toString();
      }
      return new JSONObject().put("code", "0").put("result", candidate);
   }

   private static JSONObject vehicleCard(byte[] photo, boolean crop) throws Exception {
      BufferedImage image = ImageIO.read(new ByteArrayInputStream(photo));
      if (image == null) {
         return error(103, "data is not an image");
      }
      JSONObject card = new JSONObject();
      for (String field : VEHICLE_CARD_FIELDS) {
         card.put(field, "");
      }
      card.put("cropped_image", crop ? cropCard(image) : "null");
      return new JSONObject().put("code", "0")
            .put("result", "card " + image.getWidth() + "x" + image.getHeight() + ", no text read")
            .put("vehicleCard", card);
   }

   /** The bounding box of the pixels unlike the border's colour, as Base64 JPEG; "null" when none. */
   private static String cropCard(BufferedImage image) throws IOException {
      int border = image.getRGB(0, 0);
      int left = image.getWidth(), top = image.getHeight(), right = -1, bottom = -1;
      for (int y = 0; y < image.getHeight(); y++) {
         for (int x = 0; x < image.getWidth(); x++) {
            int rgb = image.getRGB(x, y);
            int distance = Math.abs((rgb >> 16 & 255) - (border >> 16 & 255))
                  + Math.abs((rgb >> 8 & 255) - (border >> 8 & 255)) + Math.abs((rgb & 255) - (border & 255));
            if (distance > 60) {
               left = Math.min(left, x);
               right = Math.max(right, x);
               top = Math.min(top, y);
               bottom = Math.max(bottom, y);
            }
         }
      }
      if (right < 0) {
         return "null";
      }
      BufferedImage card = new BufferedImage(right - left + 1, bottom - top + 1, BufferedImage.TYPE_INT_RGB);
      card.getGraphics().drawImage(image.getSubimage(left, top, card.getWidth(), card.getHeight()), 0, 0, null);
      ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
      ImageIO.write(card, "jpg", jpeg);
      return Base64.getEncoder().encodeToString(jpeg.toByteArray());
   }
}
