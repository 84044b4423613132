/*
 * Stands in for the call-verification server that the app's call_inform_url and check_receive_url
 * name: an HTTP server on this machine. Informed of a phone number it can read, it opens a session
 * for that phone with a new id and a number of its own lines to call (420 for a number it can't
 * read). The phone network hands it the calls to its lines at /call/incoming (from, to). The check
 * answers 200 once the session's number has had a call from the phone, 430 while it has none, and
 * 431 once the session is older than the 60 seconds the app counts (or is not the phone's).
 */
package host.verify;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class VerifyServer {

    private static final long SESSION_MILLIS = 60 * 1000;
    /** The server's lines: each session gets the next one, so a call to it names its session. */
    private static final String LINE_PREFIX = "+1800555";

    private static final class Session {
        final String number;
        final String ssid = UUID.randomUUID().toString();
        final long started = System.currentTimeMillis();
        boolean called;

        Session(String number) {
            this.number = number;
        }

        boolean expired() {
            return System.currentTimeMillis() - started > SESSION_MILLIS;
        }
    }

    /** The live session of each phone, by its digits. */
    private static final Map<String, Session> sessions = new HashMap<>();
    private static HttpServer server;
    private static int lines;

    private VerifyServer() {
    }

    /**
     * Serves the port, once per process; where another copy of the server on this machine serves it
     * already, that one answers.
     */
    public static synchronized void start(int port) throws IOException {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        } catch (BindException e) {
            return;
        }
        server.createContext("/call/", VerifyServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        String body = null;
        int code;
        synchronized (VerifyServer.class) {
            String phone = query.get("phone");
            Session session = sessions.get(digits(phone));
            switch (exchange.getRequestURI().getPath()) {
                case "/call/inform":
                    if (!readable(phone)) {
                        code = 420;
                        break;
                    }
                    session = new Session(LINE_PREFIX + String.format("%04d", ++lines));
                    sessions.put(digits(phone), session);
                    code = 200;
                    body = "{\"number\":\"" + session.number + "\",\"cmc_ssid\":\"" + session.ssid + "\"}";
                    break;
                case "/call/check":
                    if (session == null || !session.ssid.equals(query.get("ssid")) || session.expired()) {
                        code = 431;
                    } else {
                        code = session.called ? 200 : 430;
                    }
                    break;
                case "/call/incoming":
                    session = sessions.get(digits(query.get("from")));
                    if (session != null && session.number.equals(query.get("to")) && !session.expired()) {
                        session.called = true;
                        code = 200;
                    } else {
                        code = 404; // not one of its lines, or no session waits for it
                    }
                    break;
                default:
                    code = 404;
                    break;
            }
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String digits(String number) {
        return number == null ? "" : number.replaceAll("\\D", "");
    }

    private static boolean readable(String phone) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            return util.isPossibleNumber(util.parse("+" + phone, null));
        } catch (NumberParseException e) {
            return false;
        }
    }
}
