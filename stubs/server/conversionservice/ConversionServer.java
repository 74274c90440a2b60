// Stand-in for the conversion web service, the maker's server, which can't be had here. It answers
// the app's SOAP status request from a folder: <jobId>.status holds the job's status word (RUNNING,
// FULL, TRIAL or FAILED) and <jobId>.<ext>, when present, is the converted file, served under
// /files/ at the URL put in the answer. Ids without a status file are left out of the answer.
// Runs on its own: java stubs/server/conversionservice/ConversionServer.java FOLDER [PORT]
package conversionservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

public class ConversionServer {

    // The port of the app's conversion_service_url.
    public static final int DEFAULT_PORT = 8765;

    /**
     * Bound to localhost, so only local connections reach it. Each answer reads the real port back
     * from it, so with port 0 (any free port) the file URLs still point at the port actually
     * bound.
     */
    private final HttpServer mServer;
    private final File mFolder;

    private ConversionServer(File folder, int port) throws IOException {
        mFolder = folder;
        // A backlog of 0 lets the system pick its default queue length for pending connections.
        mServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        // HttpServer matches contexts by path prefix, so any path starting with /ConversionService
        // gets the status answer.
        mServer.createContext("/ConversionService", this::answerStatuses);
        mServer.createContext("/files/", this::serveFile);
        // Serving begins inside the constructor, so start() returns a running server that keeps
        // its port until stop() is called.
        mServer.start();
    }

    public static ConversionServer start(File folder, int port) throws IOException {
        return new ConversionServer(folder, port);
    }

    public void stop() {
        // A delay of 0 closes the server at once, without waiting for exchanges still in progress.
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: ConversionServer FOLDER [PORT]");
            System.exit(2);
        }
        // A port that is not a number makes parseInt throw, and main ends before anything is
        // bound.
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        // main returns right after this, and the server's own thread keeps serving.
        start(new File(args[0]), port);
        System.out.println("Conversion service stand-in on http://localhost:" + port + "/ConversionService, folder " + args[0]);
    }

    private void answerStatuses(HttpExchange exchange) throws IOException {
        StringBuilder answer = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<CheckMobileStatusesResponse xmlns=\"urn:conversion\">");
        try {
            // The factory is not namespace aware, so only elements whose tag is exactly jobId,
            // unprefixed and at any depth, are taken.
            NodeList ids = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(exchange.getRequestBody()).getElementsByTagName("jobId");
            for (int i = 0; i < ids.getLength(); i++) {
                String jobId = ids.item(i).getTextContent();
                // Only the last path part of the id is used, so an id of x/y reads y.status from
                // the folder itself.
                File statusFile = new File(mFolder, new File(jobId).getName() + ".status");
                if (!statusFile.isFile()) {
                    continue;
                }
                // Trimming drops a trailing newline, so a file holding "FULL\n" answers FULL.
                String status = new String(Files.readAllBytes(statusFile.toPath()), StandardCharsets.UTF_8).trim();
                answer.append("<job><jobId>").append(escape(jobId)).append("</jobId><status>")
                        .append(escape(status)).append("</status>");
                // The raw id is passed on here, unlike the stripped name used for the status file.
                File converted = findConvertedFile(jobId);
                if (converted != null) {
                    answer.append("<url>http://localhost:").append(mServer.getAddress().getPort())
                            .append("/files/").append(escape(converted.getName())).append("</url>");
                }
                answer.append("</job>");
            }
        } catch (Exception e) {
            // Any parse or read error gives a 400 in place of the whole answer, even when some
            // jobs were already appended.
            send(exchange, 400, "text/plain", ("Bad request: " + e).getBytes(StandardCharsets.UTF_8));
            return;
        }
        answer.append("</CheckMobileStatusesResponse></soap:Body></soap:Envelope>");
        send(exchange, 200, "text/xml; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private File findConvertedFile(String jobId) {
        // listFiles gives null when the folder is missing or unreadable, which the loop treats as
        // no match.
        File[] files = mFolder.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            String name = files[i].getName();
            // For job 42 this matches 42.pdf but not 42.status. When several files match, the
            // first in listFiles order wins, and that order is not specified.
            if (name.startsWith(jobId + ".") && !name.equals(jobId + ".status")) {
                return files[i];
            }
        }
        return null;
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        // Only the last path segment names the file, so /files/a/b.pdf serves b.pdf from the
        // folder.
        File file = new File(mFolder, new File(exchange.getRequestURI().getPath()).getName());
        // Status files are refused here, so a status is only given out through the SOAP answer.
        if (!file.isFile() || file.getName().endsWith(".status")) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String escape(String text) {
        // The ampersand is replaced first, so the entities added for angle brackets are not
        // escaped again; "a<b" becomes "a&lt;b".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
