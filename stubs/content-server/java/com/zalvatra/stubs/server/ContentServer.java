/*
 * Stand-in for the content server (player/api/VideoService.java), for runs and tests on this machine:
 * no address of the real one is in the code. It serves the files of its own folder
 * (stubs/content-server/files): a request path is a file path under it, for example
 * v2/episodes.json (the objects and episode list), v2/episodes/{id} (an episode),
 * list/pic/bg/{id}.jpg (an episode's preview), list/pic/object/{video|icon}/{name}.png (an object's
 * picture and icon). A missing file answers 404. A Range header (bytes=start-[end] or bytes=-suffix)
 * gets that part of the file (206), as a resumed episode download asks. Headers the app adds (x,
 * token) are not checked.
 *
 * It listens on 127.0.0.1 at the port of the address given, which is the app's content_server_url
 * string resource: tests pass it, main reads it from src/main/res/values/player_strings.xml.
 * Command line (from the repository root):
 *   java stubs/content-server/java/com/zalvatra/stubs/server/ContentServer.java [FILES_FOLDER]
 */
package com.zalvatra.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

public final class ContentServer {

    /** The server's own files, relative to the repository root; tests get it as content.files. */
    public static final String FILES = "stubs/content-server/files";
    private static final String URL_RESOURCE = "src/main/res/values/player_strings.xml";
    private static final String URL_NAME = "content_server_url";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final Path root;
    private final String basePath;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final boolean log;

    private ContentServer(File files, URI url, boolean log) throws IOException {
        this.root = files.getCanonicalFile().toPath();
        this.basePath = url.getPath().isEmpty() ? "/" : url.getPath();
        this.log = log;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
        server.createContext(basePath, this::handle);
        server.setExecutor(executor);
    }

    /** Serves files at url (http://127.0.0.1:PORT/...), quietly; stop() ends it. */
    public static ContentServer start(File files, String url) throws IOException {
        ContentServer contentServer = new ContentServer(files, URI.create(url), false);
        contentServer.server.start();
        return contentServer;
    }

    /** Serves the folder the content.files property names (else FILES) at url. */
    public static ContentServer start(String url) throws IOException {
        return start(new File(System.getProperty("content.files", FILES)), url);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Runs until killed, at the app's content_server_url, logging each request. */
    public static void main(String[] args) throws Exception {
        File files = new File(args.length > 0 ? args[0] : FILES);
        URI url = URI.create(appUrl(new File(URL_RESOURCE)));
        ContentServer contentServer = new ContentServer(files, url, true);
        contentServer.server.start();
        System.out.println("Content server stand-in: " + contentServer.root + " at " + url);
    }

    /** The content_server_url string of the app's resource file. */
    private static String appUrl(File resource) throws Exception {
        NodeList strings = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(resource)
                .getElementsByTagName("string");
        for (int i = 0; i < strings.getLength(); i++) {
            Element string = (Element) strings.item(i);
            if (URL_NAME.equals(string.getAttribute("name"))) {
                return string.getTextContent().trim();
            }
        }
        throw new IllegalStateException("No " + URL_NAME + " in " + resource);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            int status = answer(exchange);
            if (log) {
                System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                        + status);
            }
        } finally {
            exchange.close();
        }
    }

    private int answer(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("GET")) {
            return send(exchange, 405, -1);
        }
        File file = file(exchange.getRequestURI().getPath());
        if (file == null) {
            return send(exchange, 404, -1);
        }
        long length = file.length();
        long start = 0;
        long end = length - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : RANGE.matcher(range.trim());
        if (matcher != null && matcher.matches()
                && !(matcher.group(1).isEmpty() && matcher.group(2).isEmpty())) {
            if (matcher.group(1).isEmpty()) {
                start = Math.max(0, length - Long.parseLong(matcher.group(2)));
            } else {
                start = Long.parseLong(matcher.group(1));
                if (!matcher.group(2).isEmpty()) {
                    end = Math.min(end, Long.parseLong(matcher.group(2)));
                }
            }
            if (start >= length || start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                return send(exchange, 416, -1);
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        long count = end - start + 1;
        exchange.sendResponseHeaders(status, count == 0 ? -1 : count);
        try (RandomAccessFile input = new RandomAccessFile(file, "r");
             OutputStream output = exchange.getResponseBody()) {
            input.seek(start);
            byte[] buffer = new byte[16 * 1024];
            while (count > 0) {
                int read = input.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (read < 0) {
                    break;
                }
                output.write(buffer, 0, read);
                count -= read;
            }
        }
        return status;
    }

    /** The regular file the path names under the folder, or null. */
    private File file(String path) {
        if (!path.startsWith(basePath)) {
            return null;
        }
        Path resolved = root.resolve(path.substring(basePath.length()).replaceFirst("^/+", "")).normalize();
        File file = resolved.toFile();
        return resolved.startsWith(root) && file.isFile() ? file : null;
    }

    private static int send(HttpExchange exchange, int status, long length) throws IOException {
        exchange.sendResponseHeaders(status, length);
        return status;
    }

    private static String contentType(String name) {
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".csv")) return "text/csv";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg")) return "image/jpeg";
        return "application/octet-stream";
    }
}
