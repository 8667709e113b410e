// Stand-in for the back end that receives the posts, a server that can't be had.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An HTTP server on loopback that keeps each JSON body it receives and answers it with
 * {"received": body}; a body that isn't JSON gets status 400.
 */
public final class BackEndStandIn implements AutoCloseable {

    private final HttpServer server;
    private final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();

    /**
     * @param port the port to listen on, or 0 for a free one
     */
    public BackEndStandIn(final int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(final String path) {
        final InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + path;
    }

    /**
     * @return the next body received, or null if none comes within the given time
     */
    public JSONObject next(final long millis) throws InterruptedException {
        return received.poll(millis, TimeUnit.MILLISECONDS);
    }

    private void handle(final HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            final JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            received.add(body);
            answer = new JSONObject().put("received", body).toString();
        } catch (final JSONException e) {
            status = 400;
            answer = "not JSON";
        }
        final byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
