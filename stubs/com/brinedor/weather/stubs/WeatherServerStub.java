/*
 * Stand-in for the weather data server: serves the forecast file at the port and path of the
 * widget's weather_api_url setting, read anew for each request, so an edited file shows on the
 * next refresh.
 */
package com.brinedor.weather.stubs;

import android.content.Context;

import com.brinedor.weather.widget.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

public final class WeatherServerStub {

    private final HttpServer server;

    private WeatherServerStub(HttpServer server) {
        this.server = server;
    }

    public static WeatherServerStub start(Context context, File forecast) throws IOException {
        URI url = URI.create(context.getString(R.string.weather_api_url));
        HttpServer server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext(url.getPath(), exchange -> {
            byte[] body = Files.readAllBytes(forecast.toPath());
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return new WeatherServerStub(server);
    }

    public void stop() {
        server.stop(0);
    }
}
