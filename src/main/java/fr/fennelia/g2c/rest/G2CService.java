/*
 * Serves point-cloud datasets over HTTP GET from a directory made of the G2C_ROOT environment
 * variable plus the servlet context path. Each file endpoint builds a path from the root, the map
 * name and the file name. It then hands that path to streamAll, or, for .bin files sent with a
 * Range header, to streamRange. Both of these first check with isUnderRoot that the normalized
 * path stays inside the root. The listing endpoints walk folders with isPotreeDataset,
 * containsPotreeDataset and parseDirectoryForDatasets to find dataset folders. Nothing is kept
 * between requests besides the logger and the injected servlet context.
 */
package fr.fennelia.g2c.rest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.ServletContext;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.jboss.logging.Logger;

@Path("/")
public class G2CService {

    private static Logger LOGGER = Logger.getLogger(G2CService.class.getName());

    /**
     * Injected by JAX-RS. Its context path is appended to the data root and prefixed to listing
     * links, so each deployment context reads its own subfolder of G2C_ROOT.
     */
    @Context
    ServletContext servletContext;

    /**
     * Bytes served for an open-ended range such as "bytes=100-": up to 1,048,576 bytes from the
     * start, clipped to the end of the file.
     */
    private final static int CHUNK_SIZE = 1024 * 1024;

    /**
     * Builds an HTML list of the top-level folders under the root that are a dataset or hold one
     * at any depth.
     */
    @GET
    @Path("/")
    @Produces("text/html")
    public Response getListOfMaps() {
        StringBuilder sb = new StringBuilder(512);
        getFileDirectoryRoot(sb);
        // The builder is empty only when G2C_ROOT is unset, because otherwise the root and a
        // separator are always appended.
        if (sb.length() == 0) {
            return Response.serverError().build();
        }

        File rootDir = new File(sb.toString());
        if (!rootDir.exists()) {
            LOGGER.warn(new StringBuilder("The root directory for maps does not exist : ").append(rootDir).toString());
            return Response.status(Status.NOT_FOUND).build();
        }
        if (!rootDir.isDirectory()) {
            LOGGER.error(new StringBuilder("The root path is not a directory : ").append(rootDir).toString());
            return Response.status(Status.INTERNAL_SERVER_ERROR).build();
        }

        ArrayList<String> datasets = new ArrayList<>();
        for (File fileEntry : rootDir.listFiles()) {
            // Only the top folder's name is listed, not the nested path. For example,
            // root/city/north holding metadata.json, hierarchy.bin and octree.bin lists "city".
            if (fileEntry.isDirectory() && (isPotreeDataset(fileEntry.getPath()) || containsPotreeDataset(fileEntry))) {
                datasets.add(fileEntry.getName());
            }
        }

        StringBuilder sb2 = new StringBuilder(4 * 1024);
        sb2.append("<html>\r\n<head></head>\r\n<body>\r\n");
        String contextPath = servletContext.getContextPath();
        sb2.append("<li><a href=\"/\">Parent Directory</a></li>\r\n");
        for (String ds : datasets) {
            // Each link is the context path, a slash and the folder name, so folder "city" under
            // context "/maps" links to "/maps/city".
            sb2.append("<li><a href=\"").append(contextPath).append('/').append(ds).append("\">").append(ds).append("</a></li>\r\n");
        }
        sb2.append("</body>\r\n</html>");
        return Response.ok(sb2.toString()).build();
    }

    /**
     * Depth-first search that returns true at the first subfolder, at any depth, that is a
     * dataset. Plain files are ignored, and a folder with no subfolders yields false.
     */
    private boolean containsPotreeDataset(File dir) {
        for (File fileEntry : dir.listFiles()) {
            if (fileEntry.isDirectory()) {
                if (isPotreeDataset(fileEntry.getPath())) {
                    return true;
                }
                if (containsPotreeDataset(fileEntry)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Recognizes a Potree 2 (metadata/hierarchy/octree), Potree 1 (cloud.js + data) or EPT layout
    private boolean isPotreeDataset(String path) {
        // Appending the separator once lets each candidate be built as a plain suffix, e.g.
        // "/srv/a" gives "/srv/a/metadata.json".
        String pathsep = new StringBuilder(path).append(File.separatorChar).toString();
        File metadataJson = new File(new StringBuilder(pathsep).append("metadata.json").toString());
        File hierarchyBin = new File(new StringBuilder(pathsep).append("hierarchy.bin").toString());
        File octreeBin = new File(new StringBuilder(pathsep).append("octree.bin").toString());
        // The Potree 2 layout needs all three files present and readable; if one is missing, the
        // check falls through to the next layout.
        if (metadataJson.exists() && metadataJson.canRead()
                && hierarchyBin.exists() && hierarchyBin.canRead()
                && octreeBin.exists() && octreeBin.canRead()) {
            return true;
        }
        File cloudJS = new File(new StringBuilder(pathsep).append("cloud.js").toString());
        File dataDir = new File(new StringBuilder(pathsep).append("data").toString());
        // Only existence and readability are tested here, so "data" passes whether it is a folder
        // or a file.
        if (cloudJS.exists() && cloudJS.canRead()
                && dataDir.exists() && dataDir.canRead()) {
            return true;
        }
        File eptJSON = new File(new StringBuilder(pathsep).append("ept.json").toString());
        File eptDataDir = new File(new StringBuilder(pathsep).append("ept-data").toString());
        File eptHierarchyDir = new File(new StringBuilder(pathsep).append("ept-hierarchy").toString());
        File eptSourcesDir = new File(new StringBuilder(pathsep).append("ept-sources").toString());
        if (eptJSON.exists() && eptDataDir.canRead()
                && eptHierarchyDir.exists() && eptSourcesDir.canRead()) {
            return true;
        }

        // None of the three layouts matched.
        return false;
    }

    /**
     * The map part may span several path segments. The joined path is only checked against the
     * root later, inside streamAll.
     */
    @GET
    @Path("/{map : [^/]+(/[^/]+)*}/{jsonFile : .*.json}")
    @Produces("application/json")
    public Response getJSONFile(@PathParam("map") String mapName, @PathParam("jsonFile") String jsonFile) throws IOException {
        StringBuilder sb = new StringBuilder(512);
        getFileDirectoryRoot(sb);
        if (sb.length() == 0) {
            return Response.serverError().build();
        }
        // Builds root/map/file. Any ".." segments in either parameter are caught by isUnderRoot in
        // streamAll, which answers 404 for them.
        sb.append(File.separatorChar).append(mapName).append(File.separatorChar).append(jsonFile);
        return streamAll(sb.toString(), "application/json");
    }

    /**
     * Same flow as getJSONFile for JPEG images; the extension matches in any letter case.
     */
    @GET
    @Path("/{map : [^/]+(/[^/]+)*}/{jpegFile : .*.[jJ][pP][gG]}")
    @Produces("image/jpeg")
    public Response getJPEGFile(@PathParam("map") String mapName, @PathParam("jpegFile") String jpegFile) throws IOException {
        StringBuilder sb = new StringBuilder(512);
        getFileDirectoryRoot(sb);
        if (sb.length() == 0) {
            return Response.serverError().build();
        }
        sb.append(File.separatorChar).append(mapName).append(File.separatorChar).append(jpegFile);
        return streamAll(sb.toString(), "image/jpeg");
    }

    /**
     * Same flow as getJSONFile for PNG images, again matching the extension in any letter case.
     */
    @GET
    @Path("/{map : [^/]+(/[^/]+)*}/{pngFile : .*.[pP][nN][gG]}")
    @Produces("image/png")
    public Response getPNGFile(@PathParam("map") String mapName, @PathParam("pngFile") String pngFile) throws IOException {
        StringBuilder sb = new StringBuilder(512);
        getFileDirectoryRoot(sb);
        if (sb.length() == 0) {
            return Response.serverError().build();
        }
        sb.append(File.separatorChar).append(mapName).append(File.separatorChar).append(pngFile);
        return streamAll(sb.toString(), "image/png");
    }

    /**
     * Same flow as getJSONFile for JavaScript files.
     */
    @GET
    @Path("/{map : [^/]+(/[^/]+)*}/{jsFile : .*.js}")
    @Produces("application/javascript")
    public Response getJavascriptFile(@PathParam("map") String mapName, @PathParam("jsFile") String jsFile) throws IOException {
        StringBuilder sb = new StringBuilder(512);
        getFileDirectoryRoot(sb);
        if (sb.length() == 0) {
            return Response.serverError().build();
        }
        sb.append(File.separatorChar).append(mapName).append(File.separatorChar).append(jsFile);
        return streamAll(sb.toString(), "application/javascript");
    }

    /**
     * Depth-first walk that appends each dataset folder's path, relative to the start folder,
     * followed by '|', e.g. "north|south/east|" using the platform separator. A dataset folder is
     * not searched further, and the caller owns both builders.
     */
    void parseDirectoryForDatasets(File dsDir, StringBuilder sb, StringBuilder subPath) {
        for (File fileEntry : dsDir.listFiles()) {
            if (fileEntry.isDirectory()) {
                if (isPotreeDataset(fileEntry.getPath())) {
                    sb.append(subPath).append(fileEntry.getName()).append('|');
                } else {
                    // The length is saved so that the folder's name is cut off again after the
                    // recursive call, leaving subPath ready for the next sibling; without this, a
                    // sibling "b" after "a" would be listed as "a/b".
                    int subPathLength = subPath.length();
                    subPath.append(fileEntry.getName()).append(File.separatorChar);
                    parseDirectoryForDatasets(fileEntry, sb, subPath);
                    subPath.setLength(subPathLength);
                }
            }
        }
    }

    /**
     * Lists the datasets under one single-segment folder as '|'-terminated relative paths.
     */
    @GET
    @Path("/{map}/maps_list.txt")
    @Produces("text/plain")
    public Response getMapsListFile(@PathParam("map") String mapName) throws IOException {
        StringBuilder sb = new StringBuilder(512);
        getFileDirectoryRoot(sb);
        if (sb.length() == 0) {
            return Response.serverError().build();
        }
        sb.append(File.separatorChar).append(mapName);
        File dsDir = new File(sb.toString());
        // Rejects names that normalize outside the root, such as "..", before the filesystem is
        // probed or anything is logged.
        if (!isUnderRoot(dsDir)) {
            return Response.status(Status.NOT_FOUND).build();
        }
        if (!dsDir.exists()) {
            LOGGER.warn(new StringBuilder("The directory does not exist for the dataset : ").append(mapName).toString());
            return Response.status(Status.NOT_FOUND).build();
        }
        if (!dsDir.isDirectory()) {
            LOGGER.error(new StringBuilder("The given dataset is not a directory : ").append(dsDir).toString());
            return Response.status(Status.INTERNAL_SERVER_ERROR).build();
        }
        // A folder that is itself a dataset is returned alone as "name|", and its subfolders are
        // not walked.
        if (isPotreeDataset(dsDir.getPath())) {
            return Response.ok(new StringBuilder(mapName).append("|").toString())
                    .type("text/plain").build();
        }
        StringBuilder sb2 = new StringBuilder(8 * 1024);
        StringBuilder subPath = new StringBuilder(512);
        // If no dataset is found, the body is empty and the status is still 200.
        parseDirectoryForDatasets(dsDir, sb2, subPath);
        return Response.ok(sb2.toString())
                .type("text/plain").build();
    }

    /**
     * Serves node files under the dataset's "data" folder; nodeSubpath may span several segments,
     * e.g. "r/r0.bin".
     */
    @GET
    @Path("/{map : [^/]+(/[^/]+)*}/data/{nodeSubpath : .*}")
    @Produces("application/octet-stream")
    public Response getDataNodeFile(@PathParam("map") String mapName, @PathParam("nodeSubpath") String nodeSubpath) throws IOException {
        StringBuilder sb = new StringBuilder(512);
        getFileDirectoryRoot(sb);
        if (sb.length() == 0) {
            return Response.serverError().build();
        }
        sb.append(File.separatorChar).append(mapName).append(File.separatorChar).append("data").append(File.separatorChar).append(nodeSubpath);
        return streamAll(sb.toString(), "application/octet-stream");
    }

    /**
     * The only endpoint that honors a Range header. Without one, the whole file is sent with
     * status 200.
     */
    @GET
    @Path("/{map : [^/]+(/[^/]+)*}/{binFile : [^/]+.bin}")
    @Produces("application/octet-stream")
    public Response getBinFile(@PathParam("map") String mapName, @PathParam("binFile") String binFile, @HeaderParam("Range") String range) throws IOException {
        StringBuilder sb = new StringBuilder(512);
        getFileDirectoryRoot(sb);
        if (sb.length() == 0) {
            return Response.serverError().build();
        }
        sb.append(File.separatorChar).append(mapName).append(File.separatorChar).append(binFile);

        if (range == null) {
            return streamAll(sb.toString(), "application/octet-stream");
        } else {
            return streamRange(range, sb.toString(), "application/octet-stream");
        }
    }

    /**
     * Always sends the whole .laz file with status 200, since no Range header is read here.
     */
    @GET
    @Path("/{map : [^/]+(/[^/]+)*}/{lazFile : [^/]+.laz}")
    @Produces("application/octet-stream")
    public Response getLAZFile(@PathParam("map") String mapName, @PathParam("lazFile") String lazFile) throws IOException {
        StringBuilder sb = new StringBuilder(512);
        getFileDirectoryRoot(sb);
        if (sb.length() == 0) {
            return Response.serverError().build();
        }
        sb.append(File.separatorChar).append(mapName).append(File.separatorChar).append(lazFile);
        return streamAll(sb.toString(), "application/octet-stream");
    }

    /**
     * Answers every OPTIONS request, on any path, with status 200 and an empty body.
     */
    @OPTIONS
    @Path("{path : .*}")
    public Response options() {
        return Response.ok("").build();
    }

    /**
     * Appends G2C_ROOT, a separator and the context path to sb. When the variable is unset it logs
     * an error and leaves sb untouched, so callers must pass an empty builder and test its length
     * afterwards.
     */
    private void getFileDirectoryRoot(StringBuilder sb) {
        String root = System.getenv("G2C_ROOT");
        if (root == null) {
            LOGGER.error("Cannot find the directory root, check the G2C_ROOT variable in the environment");
            return;
        }
        sb.append(root).append(File.separatorChar).append(servletContext.getContextPath());
    }

    /**
     * Returns true only when the file's absolute, normalized path starts with the root's.
     * Path.startsWith compares whole name elements, so "/srv/g2c2" is not under "/srv/g2c", and
     * root/maps/../../etc normalizes outside it. An unset root or an unparsable path also gives
     * false.
     */
    private boolean isUnderRoot(File file) {
        StringBuilder sb = new StringBuilder(512);
        getFileDirectoryRoot(sb);
        if (sb.length() == 0) {
            return false;
        }
        try {
            java.nio.file.Path base = new File(sb.toString()).toPath().toAbsolutePath().normalize();
            return file.toPath().toAbsolutePath().normalize().startsWith(base);
        } catch (java.nio.file.InvalidPathException e) {
            return false;
        }
    }

    /**
     * The checks run in order: root, existence, readability. A path outside the root gets the same
     * 404 as a missing file and is not logged.
     */
    private Response streamAll(String filePath, String mimeType) {
        File file = new File(filePath);
        if (!isUnderRoot(file)) {
            return Response.status(Status.NOT_FOUND).build();
        }
        if (!file.exists()) {
            LOGGER.warn(new StringBuilder("The requested file does not exist : ").append(filePath).toString());
            return Response.status(Status.NOT_FOUND).build();
        }
        if (!file.canRead()) {
            LOGGER.warn(new StringBuilder("The requested file is not readable : ").append(filePath).toString());
            return Response.status(Status.FORBIDDEN).build();
        }
        // The JAX-RS runtime writes the File entity. Content-Length and Last-Modified come from
        // the file as it is at this moment.
        return Response.ok(file)
                .type(mimeType)
                .header("Content-Disposition", new StringBuilder("attachment; filename=\"").append(file.getName()).append('"').toString())
                .header("Content-Length", file.length())
                .header("Last-Modified", new Date(file.lastModified()))
                .build();
    }

    /**
     * Answers a single byte range with 206 and the matching Content-Range, after the same root,
     * existence and readability checks as streamAll.
     */
    private Response streamRange(String range, String filePath, String mimeType) throws IOException {
        File file = new File(filePath);       
        if (!isUnderRoot(file)) {
            return Response.status(Status.NOT_FOUND).build();
        }
        if (!file.exists()) {
            return Response.status(Status.NOT_FOUND).build();
        }
        if (!file.canRead()) {
            return Response.status(Status.FORBIDDEN).build();
        }

        if (!range.matches("bytes=\\d+-\\d*")) {
            LOGGER.warn("streamRange: only a single range with a start is served");
            return Response.status(Response.Status.REQUESTED_RANGE_NOT_SATISFIABLE)
                    .header("Content-Range", new StringBuilder("bytes */").append(file.length()).toString())
                    .build();
        }
        // "bytes=100-199" gives ["100","199"], while "bytes=100-" gives ["100"] because split
        // drops the trailing empty string, which selects the open-ended branch below. A digit run
        // too large for a long makes parseLong throw NumberFormatException out of the method.
        String[] ranges = range.split("=")[1].split("-");
        final long from = Long.parseLong(ranges[0]);
        // For a 500-byte file, "bytes=500-" starts past the last byte (499) and gets 416.
        if (from >= file.length()) {
            LOGGER.warn("streamRange: start was after end of file, nothing to return");
            return Response.status(Response.Status.REQUESTED_RANGE_NOT_SATISFIABLE)
                    .header("Content-Range", new StringBuilder("bytes */").append(file.length()).toString())
                    .build();
        }

        long to = 0;
        if (ranges.length == 2) {
            // The HTTP end is inclusive, so it is made exclusive: "bytes=100-199" gives to = 200
            // and length 100.
            to = Long.parseLong(ranges[1]) + 1;
            // For example, "bytes=200-99" gives to = 100, which is not above from = 200.
            if (to <= from) {
                LOGGER.warn("streamRange: to was smaller than from");
                return Response.status(Response.Status.REQUESTED_RANGE_NOT_SATISFIABLE)
                        .header("Content-Range", new StringBuilder("bytes */").append(file.length()).toString())
                        .build();
            }
        } else {
            to = from + CHUNK_SIZE;
        }
        // For a 500-byte file, "bytes=100-" first gives to = 1,048,676, which is clipped to 500,
        // giving length 400 and "bytes 100-499/500".
        if (to > file.length()) {
            LOGGER.warn("streamRange: to was greater than possible, limit to max length");
            to = file.length();
        }
        final long length = to - from;

        String responseRange = String.format("bytes %d-%d/%d", from, to - 1, file.length());

        // No bytes are read here; MediaStreamer copies them when the runtime writes the response
        // body.
        MediaStreamer streamer = new MediaStreamer(file, from, length);
        return Response.ok(streamer)
                .type(mimeType)
                .status(Response.Status.PARTIAL_CONTENT)
                .header("Accept-Ranges", "bytes")
                .header("Content-Range", responseRange)
                .header("Content-Length", length)
                .header("Last-Modified", new Date(file.lastModified()))
                .build();
    }

}
