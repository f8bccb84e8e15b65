// Stand-in for the company's server: keeps each udid sent to /mobile/index.php, and answers.
package com.valnedor;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Vector;

public class CompanyServer {

    public final Vector<String> udids = new Vector<>();
    public final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);

    public CompanyServer() throws IOException {
        server.createContext("/mobile/index.php", exchange -> {
            for (String parameter : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
                if (parameter.startsWith("udid=")) {
                    udids.add(parameter.substring(5));
                }
            }
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("registered".getBytes());
            exchange.close();
        });
        server.start();
    }
}
