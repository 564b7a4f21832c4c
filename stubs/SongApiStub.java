/*
 * Stand-in for the song API and media servers, which can't be had here. Not part of the app.
 *
 * Serves on loopback, at the port and path that the app's api_data string names
 * (http://127.0.0.1:8765/api/songs), the catalogue JSON file given first, enciphered as the app's
 * ApiClient reads it: Base64 of AES/CBC/PKCS5Padding, with the MD5 of the key and of the iv that
 * SongDataFetcher passes. The file is read at every request. Under /media/ it serves the files of
 * the folder given second, answering Range requests.
 *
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
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            if (range != null && range.matches("bytes=\\d+-\\d*")) {
                String[] ends = range.substring("bytes=".length()).split("-", -1);
                int from = Integer.parseInt(ends[0]);
                int to = ends[1].isEmpty() ? bytes.length - 1 : Math.min(Integer.parseInt(ends[1]), bytes.length - 1);
                // A range that the file can't answer gets the whole file.
                if (from <= to) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
                    send(exchange, 206, Arrays.copyOfRange(bytes, from, to + 1));
                    return;
                }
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
