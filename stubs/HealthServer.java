// Stand-in for the statistics server, which is not part of this project: it answers only what the
// app calls, GET /api/health with 200, on 127.0.0.1. Run: java stubs/HealthServer.java 3015
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;

public class HealthServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/health", exchange -> {
            exchange.sendResponseHeaders("GET".equals(exchange.getRequestMethod()) ? 200 : 405, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Health stand-in on 127.0.0.1:" + args[0]);
    }
}
