package com.oplus.host.server;

import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Stand-in for the maker's update server, on the JDK's HTTP server. It answers the app's checks
 * from a catalog folder of update files ({@link Catalog}), serves those files by GET (Range answered
 * by 206), and appends each feedback or statistics post, decrypted, as one line to
 * {@code feedback.log} in the catalog folder. Requests and replies are sealed as the app's crypto
 * classes do it: the server's own RSA key pair (made at start) unwraps the AES key of the request's
 * protectedKey header (scene CRYPTO_SCENE under the app URL, opex under /opex/), which decrypts the
 * request and encrypts the reply.
 */
public class UpdateServer {
    private static final List<String> FEEDBACK = Arrays.asList("Download_Feedback", "Result_Feedback",
            "Zip_Download_Fb", "Zip_Feedback", "Resource_Download_Feedback", "Resource_Result_Feedback",
            "Push_Feedback", "statistics");
    private static UpdateServer running;

    public final KeyPair keys;
    public final Catalog catalog;
    private final HttpServer http;

    private UpdateServer(int port, File dir) throws Exception {
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        catalog = new Catalog(dir, "http://localhost:" + port + "/files/");
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    /**
     * Starts the server on the port once per process, over the folder (null: a new empty one); later calls give the
     * running one.
     */
    public static synchronized UpdateServer start(int port, File dir) throws Exception {
        if (running == null) {
            if (dir == null) {
                dir = Files.createTempDirectory("sau-server").toFile();
            }
            dir.mkdirs();
            running = new UpdateServer(port, dir);
            System.out.println("update server: http://localhost:" + port + "/ over " + dir.getAbsolutePath());
        }
        return running;
    }

    /** The public key, as the device's app-feature rows carry it. */
    public String publicKey() {
        return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/files/")) {
                serveFile(exchange, new File(catalog.dir, path.substring("/files/".length())));
                return;
            }
            String name = path.substring(path.lastIndexOf('/') + 1);
            boolean opex = path.startsWith("/opex/");
            byte[] key = sessionKey(exchange.getRequestHeaders().getFirst("protectedKey"), opex ? "opex" : "CRYPTO_SCENE");
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject request = new JSONObject(decrypt(opex ? body : new JSONObject(body.getString("params")), key));
            JSONObject reply;
            if (FEEDBACK.contains(name)) {
                log(name, request);
                reply = opex ? new JSONObject().put("code", 200) : new JSONObject().put("resultCode", 1);
            } else {
                reply = catalog.answer(name, request);
            }
            System.out.println("update server: " + path + " -> " + (reply == null ? 404 : 200));
            if (reply == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                send(exchange, 200, encrypt(reply.toString(), key).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            System.out.println("update server: " + path + " -> 500 " + e);
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** The AES key of the scene, RSA-unwrapped: the header holds the Base64 text of the key. */
    private byte[] sessionKey(String header, String scene) throws Exception {
        String wrapped = new JSONObject(header).getJSONObject(scene).getString("protectedKey");
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        return Base64.decode(new String(rsa.doFinal(Base64.decode(wrapped, Base64.NO_WRAP)), StandardCharsets.US_ASCII),
                Base64.NO_WRAP);
    }

    private static Cipher aes(int mode, byte[] key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    private static String decrypt(JSONObject sealed, byte[] key) throws Exception {
        byte[] iv = Base64.decode(sealed.getString("iv"), Base64.NO_WRAP);
        byte[] plain = aes(Cipher.DECRYPT_MODE, key, iv).doFinal(Base64.decode(sealed.getString("cipher"), Base64.NO_WRAP));
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static String encrypt(String plain, byte[] key) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        byte[] cipher = aes(Cipher.ENCRYPT_MODE, key, iv).doFinal(plain.getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("cipher", Base64.encodeToString(cipher, Base64.NO_WRAP))
                .put("iv", Base64.encodeToString(iv, Base64.NO_WRAP)).toString();
    }

    private synchronized void log(String name, JSONObject request) throws IOException {
        try (Writer out = new FileWriter(new File(catalog.dir, "feedback.log"), true)) {
            out.write(System.currentTimeMillis() + " " + name + " " + request + "\n");
        }
    }

    /** A catalog file by GET; a "Range: bytes=N-" request gets the rest from N with 206. */
    private static void serveFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        long from = range != null && range.startsWith("bytes=") ? Long.parseLong(range.substring(6, range.indexOf('-'))) : 0;
        long length = file.length() - from;
        if (from > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (file.length() - 1) + "/" + file.length());
        }
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, length);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(from);
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
        System.out.println("update server: GET " + file.getName() + " from " + from + " -> " + (from > 0 ? 206 : 200));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
