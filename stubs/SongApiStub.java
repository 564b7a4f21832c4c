/*
 * Stand-in for the song API and media servers, which can't be had here; not part of the app.
 * Serves at api_data's address the catalogue file given first, read at each request and
 * enciphered as ApiClient reads it, and under /media/ the files of the folder given second,
 * answering "bytes=N-" Range requests.
 * Run: java stubs/SongApiStub.java stubs/catalogue.json <media folder>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps serving after main returns, until its process is destroyed; the line it prints is what the
 * test waits for before sending requests, and a failed encipherment gets a 500 answer with the
 * exception text.
 */
public class SongApiStub {

    public static void main(String[] args) throws IOException {
        Path catalogue = Path.of(args[0]);
        Path media = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/api/songs", exchange -> {
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(md5("YOUR_API_KEY"), "AES"),
                        new IvParameterSpec(md5("YOUR_API_IV")));
                send(exchange, 200, Base64.getEncoder().encode(cipher.doFinal(Files.readAllBytes(catalogue))));
            } catch (Exception e) {
                send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/media/", exchange -> {
            Path file = media.resolve(exchange.getRequestURI().getPath().substring("/media/".length())).normalize();
            if (!file.startsWith(media) || !Files.isRegularFile(file)) {
                send(exchange, 404, new byte[0]);
                return;
            }
            byte[] bytes = Files.readAllBytes(file);
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = range != null && range.matches("bytes=\\d+-") ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            if (from > 0 && from < bytes.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
                send(exchange, 206, Arrays.copyOfRange(bytes, from, bytes.length));
                return;
            }
            send(exchange, 200, bytes);
        });
        server.start();
        System.out.println("SongApiStub serving " + catalogue + " and " + media + " on 127.0.0.1:8765");
    }

    private static byte[] md5(String text) throws Exception {
        return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
