/*
 * Rebuilds a tree of point-cloud datasets under the G2C_ROOT folder, starts the web application in
 * an embedded Jetty server, and checks each route's status, headers and body over real HTTP. start
 * runs once before the tests and fills the static server and base fields, which send reads to
 * build every URL. All requests go through one shared HttpClient. stop shuts the server down after
 * the last test.
 */
package fr.fennelia.g2c.rest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Deploys the exploded WAR in Jetty with annotation scanning, as a container does, and calls each
 * route over HTTP on datasets made under G2C_ROOT, which the build sets.
 */
class G2CServiceIT {

    /**
     * Largest body the service is expected to return for an open-ended range;
     * binRangesAreServedInPart asserts a body of exactly this many bytes for bytes=5-.
     */
    private static final int CHUNK_SIZE = 1024 * 1024;
    /**
     * Ten bytes more than one chunk, so an open range from offset 5 still has 1048581 bytes left
     * and must be cut down to one chunk.
     */
    private static final int OCTREE_SIZE = CHUNK_SIZE + 10;

    private static Server server;
    private static String base;
    private static final HttpClient client = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        // The environment variable must be set, or Paths.get fails before any test runs.
        Path root = Paths.get(System.getenv("G2C_ROOT"));
        if (Files.exists(root)) {
            try (Stream<Path> walk = Files.walk(root)) {
                // Reverse order visits children before their parents, so each folder is already
                // empty when it is deleted; the root itself is removed too.
                walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        byte[] octree = new byte[OCTREE_SIZE];
        for (int i = 0; i < octree.length; i++) {
            // Each byte equals its offset mod 251, so range tests can predict the content at any
            // offset, e.g. offset 2 holds 2.
            octree[i] = (byte) (i % 251);
        }
        potree2(root.resolve("p2"));
        // Replaces the small octree.bin that potree2 just wrote with the large patterned one.
        Files.write(root.resolve("p2/octree.bin"), octree);
        write(root.resolve("p2/preview.JPG"), "jpeg");
        write(root.resolve("p2/preview.png"), "png");
        write(root.resolve("p1/cloud.js"), "cloud");
        write(root.resolve("p1/data/r/r0.bin"), "node r0");
        write(root.resolve("ept/ept.json"), "{\"ept\":1}");
        write(root.resolve("ept/ept-data/0-0-0-0.laz"), "laz");
        write(root.resolve("ept/ept-hierarchy/0-0-0-0.json"), "{\"0-0-0-0\":1}");
        Files.createDirectories(root.resolve("ept/ept-sources"));
        // A folder holding only an empty subfolder, which the map list must leave out.
        Files.createDirectories(root.resolve("none/sub"));
        // The dataset sits below folders that hold none, whatever order the file system lists them in.
        for (int i = 0; i < 8; i++) {
            Files.createDirectories(root.resolve("region/docs" + i));
            Files.createDirectories(root.resolve("region/zz/docs" + i));
        }
        potree2(root.resolve("region/zz/p"));
        // Datasets at depths one and two under group, so maps_list.txt must report nested relative
        // paths.
        potree2(root.resolve("group/a"));
        potree2(root.resolve("group/b/c"));
        potree2(root.resolve("group/d/e"));

        // Port 0 makes Jetty choose a free port, which is read back once the server has started.
        server = new Server(0);
        // Annotation scanning is added before the jetty-web.xml step, so annotated servlets in the
        // WAR are registered as a container would register them.
        Configuration.ClassList.setServerDefault(server).addBefore(
                "org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
                "org.eclipse.jetty.annotations.AnnotationConfiguration");
        server.setHandler(new WebAppContext(System.getProperty("webapp.dir"), "/"));
        server.start();
        // The connector reports its actual port only after start, so base is built last.
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    private static void potree2(Path dir) throws IOException {
        // The name written is the folder name, so /p2/metadata.json returns {"name":"p2"}.
        write(dir.resolve("metadata.json"), "{\"name\":\"" + dir.getFileName() + "\"}");
        write(dir.resolve("hierarchy.bin"), "hierarchy");
        write(dir.resolve("octree.bin"), "octree");
    }

    private static void write(Path file, String content) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * headers alternate names and values; every method, OPTIONS included, is sent with an empty
     * body.
     */
    private static HttpResponse<byte[]> send(String method, String path, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
                .method(method, HttpRequest.BodyPublishers.noBody());
        // headers is called only when at least one name and value pair was given.
        if (headers.length > 0) {
            request.headers(headers);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private static String text(HttpResponse<byte[]> response) {
        return new String(response.body(), StandardCharsets.UTF_8);
    }

    private static String header(HttpResponse<byte[]> response, String name) {
        // Returns null when the header is absent, so assertEquals shows the missing header as
        // null.
        return response.headers().firstValue(name).orElse(null);
    }

    @Test
    void listOfMapsNamesEachFolderHoldingADataset() throws Exception {
        HttpResponse<byte[]> response = send("GET", "/");
        assertEquals(200, response.statusCode());
        String html = text(response);
        for (String map : new String[] {"p2", "p1", "ept", "region", "group"}) {
            assertTrue(html.contains("<a href=\"/" + map + "\">" + map + "</a>"), map + " in " + html);
        }
        // The "none" folder and its subfolder hold no dataset, so neither may appear in the list.
        assertFalse(html.contains("none"), html);
    }

    @Test
    void mapsListGivesTheRelativePathOfEachDataset() throws Exception {
        HttpResponse<byte[]> group = send("GET", "/group/maps_list.txt");
        assertEquals(200, group.statusCode());
        // Each path is followed by a separator, so the list ends in one even when it holds a
        // single entry.
        assertTrue(text(group).endsWith("|"), text(group));
        // Compared as a set because the order of the paths is not fixed.
        assertEquals(Set.of("a", "b/c", "d/e"), Arrays.stream(text(group).split("\\|")).collect(Collectors.toSet()));
        // Only zz/p qualifies, because the docs folders are empty.
        assertEquals("zz/p|", text(send("GET", "/region/maps_list.txt")));
        assertEquals("p2|", text(send("GET", "/p2/maps_list.txt")));
        assertEquals(404, send("GET", "/missing/maps_list.txt").statusCode());
    }

    @Test
    void datasetFilesAreServedWithTheirContentType() throws Exception {
        String[][] cases = {
            {"/p2/metadata.json", "application/json", "{\"name\":\"p2\"}"},
            {"/ept/ept.json", "application/json", "{\"ept\":1}"},
            {"/ept/ept-hierarchy/0-0-0-0.json", "application/json", "{\"0-0-0-0\":1}"},
            {"/p1/cloud.js", "application/javascript", "cloud"},
            {"/p2/preview.JPG", "image/jpeg", "jpeg"},
            {"/p2/preview.png", "image/png", "png"},
            {"/ept/ept-data/0-0-0-0.laz", "application/octet-stream", "laz"},
            {"/p1/data/r/r0.bin", "application/octet-stream", "node r0"},
            {"/p2/hierarchy.bin", "application/octet-stream", "hierarchy"},
        };
        for (String[] c : cases) {
            HttpResponse<byte[]> response = send("GET", c[0]);
            assertEquals(200, response.statusCode(), c[0]);
            assertEquals(c[1], header(response, "Content-Type"), c[0]);
            assertEquals(c[2], text(response), c[0]);
        }
        assertEquals(404, send("GET", "/p2/missing.json").statusCode());
    }

    @Test
    void binRangesAreServedInPart() throws Exception {
        // Range ends are inclusive: 2-4 covers three bytes.
        HttpResponse<byte[]> closed = send("GET", "/p2/octree.bin", "Range", "bytes=2-4");
        assertEquals(206, closed.statusCode());
        assertEquals("bytes 2-4/" + OCTREE_SIZE, header(closed, "Content-Range"));
        assertArrayEquals(new byte[] {2, 3, 4}, closed.body());
        // parse throws if Last-Modified is not in RFC 1123 form, which fails the test.
        DateTimeFormatter.RFC_1123_DATE_TIME.parse(header(closed, "Last-Modified"));

        HttpResponse<byte[]> chunk = send("GET", "/p2/octree.bin", "Range", "bytes=5-");
        assertEquals(206, chunk.statusCode());
        // 5 + 1048576 - 1 = 1048580 is the last byte served, out of a total of 1048586.
        assertEquals("bytes 5-" + (5 + CHUNK_SIZE - 1) + "/" + OCTREE_SIZE, header(chunk, "Content-Range"));
        assertEquals(CHUNK_SIZE, chunk.body().length);
        assertEquals(5, chunk.body()[0]);

        // tail is 1048583, so only three bytes remain and the range ends at 1048585, below the
        // chunk limit.
        int tail = OCTREE_SIZE - 3;
        HttpResponse<byte[]> end = send("GET", "/p2/octree.bin", "Range", "bytes=" + tail + "-");
        assertEquals(206, end.statusCode());
        assertEquals("bytes " + tail + "-" + (OCTREE_SIZE - 1) + "/" + OCTREE_SIZE, header(end, "Content-Range"));
        // 1048583 mod 251 is 156, so the expected bytes are 156, 157 and 158.
        assertArrayEquals(new byte[] {(byte) (tail % 251), (byte) ((tail + 1) % 251), (byte) ((tail + 2) % 251)}, end.body());

        // A start equal to the file size and a start past the end are both unsatisfiable; the
        // server must answer with the total size only.
        for (String range : new String[] {"bytes=" + OCTREE_SIZE + "-", "bytes=5-4"}) {
            HttpResponse<byte[]> refused = send("GET", "/p2/octree.bin", "Range", range);
            assertEquals(416, refused.statusCode(), range);
            assertEquals("bytes */" + OCTREE_SIZE, header(refused, "Content-Range"), range);
        }
    }

    @Test
    void optionsAnswersEveryPathEmpty() throws Exception {
        // Any path, even one that names no dataset, must get an empty 200 reply.
        HttpResponse<byte[]> response = send("OPTIONS", "/any/path/here");
        assertEquals(200, response.statusCode());
        assertEquals(0, response.body().length);
    }
}
