package com.welnemex.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the ChromaMiner server, on 127.0.0.1 and an ephemeral port. From {@link #DATA} it
 * serves {@code devices/{serial}} and {@code alignments/{batch}} as their .json files, and
 * {@code spectro/{serial}.zip} as that file or as the folder {@code spectro/{serial}/} zipped on
 * request, with the newest file's time as Last-Modified. Anything else is 404.
 */
public class ChromaMinerServer implements Closeable {
    /** The data folder that ships with the stand-in, relative to the project. */
    public static final File DATA = new File("stubs/chromaminer/data");
    
    /** Each request as "METHOD path". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    public ChromaMinerServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Sense values that the shipped module's model turns into {@code scale} times a verification
     * tile's spectrum (its model computes {@code (sense - 0.2) * 1.25}).
     *
     * @param tile white, green or blue
     */
    public static float[] tileReading(String tile, float scale) throws IOException {
        JsonArray spectrum = JsonParser.parseString(Files.readString(new File(DATA, "spectro/SP0001/info.json").toPath()))
                .getAsJsonObject().getAsJsonObject("verification_tile_data").getAsJsonArray(tile + "_spectrum");
        float[] sense = new float[spectrum.size()];
        for (int i = 0; i < sense.length; i++) {
            sense[i] = spectrum.get(i).getAsFloat() * scale / 1.25f + 0.2f;
        }
        return sense;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        requests.add(exchange.getRequestMethod() + " " + path);
        File file = new File(DATA, path.startsWith("spectro/") ? path : path + ".json");
        File folder = new File(DATA, path.replaceAll("\\.zip$", ""));
        byte[] body = null;
        long modified = 0;
        if (file.isFile()) {
            body = Files.readAllBytes(file.toPath());
            modified = file.lastModified();
        } else if (path.startsWith("spectro/") && path.endsWith(".zip") && folder.isDirectory()) {
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                for (File entry : folder.listFiles()) {
                    out.putNextEntry(new ZipEntry(entry.getName()));
                    out.write(Files.readAllBytes(entry.toPath()));
                    modified = Math.max(modified, entry.lastModified());
                }
            }
            body = zip.toByteArray();
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                    .format(Instant.ofEpochMilli(modified).atZone(ZoneOffset.UTC)));
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(200, head ? -1 : body.length);
            if (!head) exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}
