/*
 * Stand-in for the API-key server (api.signing.example), which can't be had here. It is not the
 * real licence server: it reads the posted multipart form and always refuses, answering "false".
 * ObsaRex reaches it through Java's proxy settings:
 *   java stubs/ApiKeyServer.java PORT
 *   java -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT -jar target/obsarex.jar ...
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ApiKeyServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/CheckValidityOfApplet/CheckKeyValidity.php", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("API key form received (" + form.length() + " bytes): refused");
            byte[] answer = "false".getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(answer);
            }
        });
        server.start();
        System.out.println("API-key stand-in listening on localhost:" + args[0]);
    }
}
