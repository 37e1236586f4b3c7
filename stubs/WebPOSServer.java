/*
 * Stand-in for the WebPOS payment server, which can't be had here. It books no money: it checks
 * the Basic authorization and the form fields that TransactionManager posts, and answers every
 * request with posherr=1 and an rmsg that says why.
 *
 * Start: java stubs/WebPOSServer.java src/main/resources/webpos.properties
 * It listens on localhost, on the port and path of that file's bookingURL.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class WebPOSServer
{

    /**
     * The values of TransactionRequestData's COMMAND_ constants.
     */
    private static final String[] COMMANDS = { "authorization", "preautorization", "refund" };

    public static void main(String[] args) throws Exception
    {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args[0]))
        {
            settings.load(in);
        }
        String expectedAuthorization = "Basic " + Base64.getEncoder().encodeToString(
                (settings.getProperty("webpos.user") + ":" + settings.getProperty("webpos.password")).getBytes(StandardCharsets.UTF_8));
        URL bookingURL = new URL(settings.getProperty("bookingURL"));

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", bookingURL.getPort()), 0);
        server.createContext(bookingURL.getPath(), exchange -> {
            if (!expectedAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization")))
            {
                System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + ": 401, wrong or missing authorization");
                exchange.sendResponseHeaders(401, -1);
                exchange.close();
                return;
            }
            Map<String, String> form = readForm(exchange);
            String rmsg = check(form);
            String answer = "orderid=" + value(form.get("orderid"))
                    + "&txntype=" + value(form.get("command"))
                    + "&amount=" + value(form.get("amount"))
                    + "&currency=" + value(form.get("currency"))
                    + "&expdat=" + value(form.get("expdat"))
                    + "&timestamp=" + value(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()))
                    + "&posherr=1"
                    + "&rmsg=" + value(rmsg);
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + ": orderid=" + form.get("orderid")
                    + " command=" + form.get("command") + " creditc=" + (form.get("creditc") == null ? null : "****")
                    + " amount=" + form.get("amount") + " currency=" + form.get("currency") + " -> posherr=1 rmsg=" + rmsg);
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        System.out.println("WebPOS stand-in listening on http://localhost:" + bookingURL.getPort() + bookingURL.getPath());
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException
    {
        Map<String, String> form = new HashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
            {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    /**
     * Names the first field, in the order TransactionManager sends them, that is missing or
     * malformed; else says that nothing is booked.
     */
    private static String check(Map<String, String> form)
    {
        String command = form.get("command");
        boolean authorizing = COMMANDS[0].equals(command) || COMMANDS[1].equals(command);
        if (form.get("orderid") == null)
            return "orderid missing";
        if (!Arrays.asList(COMMANDS).contains(command))
            return "command missing or unknown";
        if (form.get("creditc") == null)
            return "creditc missing";
        if (form.get("expdat") == null || !form.get("expdat").matches("[0-9]{4}"))
            return "expdat missing or not MMYY";
        if (form.get("currency") == null)
            return "currency missing";
        if (authorizing && form.get("cvcode") == null)
            return "cvcode missing";
        if (form.get("amount") == null || !form.get("amount").matches("[0-9]+"))
            return "amount missing or not all digits";
        return "request valid, but this stand-in books nothing";
    }

    /**
     * URL-encodes a value of the answer, leaving out '&' and '=', which would break it into
     * other fields once TransactionManager decodes the whole answer.
     */
    private static String value(String text) throws IOException
    {
        return text == null ? "" : URLEncoder.encode(text.replaceAll("[&=]", ""), "UTF-8");
    }

}
