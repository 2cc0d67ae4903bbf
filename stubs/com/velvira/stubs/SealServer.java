/*
 * Stand-in for the seal server: a small HTTP server on 127.0.0.1 (any free port) answering
 * POST /api/tags/authenticate and /api/tags/confirm, and GET /cdn/<image>, from the seal
 * registry stubs/seals.json and the image files next to it. Confirmations are recorded.
 */
package com.velvira.stubs;

import android.content.Context;
import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velvira.SecurityUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class SealServer {

    private static final File DIR = new File("stubs", "seals.json").isFile() ? new File("stubs") : new File("../stubs");

    /**
     * Bodies of the confirmations received, in order.
     */
    public final List<JSONObject> confirmations = Collections.synchronizedList(new ArrayList<JSONObject>());

    private JSONObject seals;
    private HttpServer server;
    private String baseUrl;

    /**
     * Reads the registry and starts the server; returns its base URL.
     */
    public String start() throws IOException, JSONException {
        seals = new JSONObject(new String(Files.readAllBytes(new File(DIR, "seals.json").toPath()), StandardCharsets.UTF_8)).getJSONObject("seals");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/tags/", this::api);
        server.createContext("/cdn/", this::image);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        return baseUrl;
    }

    /**
     * Points the app's settings API_URL and CDN_URL at this server.
     */
    public void pointAppAt(Context context) {
        context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit()
                .putString("API_URL", baseUrl + "/api")
                .putString("CDN_URL", baseUrl + "/cdn")
                .commit();
    }

    public void stop() {
        server.stop(0);
    }

    private void api(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"POST".equals(exchange.getRequestMethod()) || !(path.endsWith("/authenticate") || path.endsWith("/confirm"))) {
            send(exchange, 404, null, new byte[0]);
            return;
        }
        JSONObject answer;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String serial = request.optString("serialNumber");
            JSONObject seal = seals.optJSONObject(serial);
            if (path.endsWith("/confirm")) {
                confirmations.add(request);
            }
            if (seal == null) {
                answer = new JSONObject().put("Error", "Unknown seal " + serial);
            } else if (path.endsWith("/confirm")) {
                answer = new JSONObject().put("serialNumber", serial).put("C", request.optString("C"))
                        .put("isAuthentic", request.optBoolean("isAuthentic")).put("N", seal.getString("N"));
            } else {
                // U is the UUID the tag carries: the registered one when the tag matches, else one made from its signature.
                String tagUuid = seal.getBoolean("matches") ? serial
                        : UUID.nameUUIDFromBytes(Base64.decode(request.getString("signature"), Base64.DEFAULT)).toString();
                answer = new JSONObject()
                        .put("S", SecurityUtils.uuidToEncodedString(serial))
                        .put("U", SecurityUtils.uuidToEncodedString(tagUuid))
                        .put("C", seal.getString("C"))
                        .put("N", seal.getString("N"))
                        .put("MoreInfoUrl", baseUrl + seal.getString("moreInfo"));
            }
        } catch (JSONException ex) {
            send(exchange, 400, null, new byte[0]);
            return;
        }
        send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void image(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/cdn/".length());
        for (Iterator<String> it = seals.keys(); it.hasNext(); ) {
            if (name.equals(seals.optJSONObject(it.next()).optString("image"))) {
                send(exchange, 200, "image/png", Files.readAllBytes(new File(DIR, name).toPath()));
                return;
            }
        }
        send(exchange, 404, null, new byte[0]);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
