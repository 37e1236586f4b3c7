/*
 * Tests TransactionManager against an in-process HttpServer that stands in for WebPOS. The server
 * approves every request and records each form and Authorization header it receives. Each test
 * builds a manager whose config points at that server's port, and whose logger is the
 * temporary-file logger or a handler of its own. The tests cover the form each command posts, how
 * a missing orderid is filled in, and fake transactions that send nothing. They also cover card
 * masking on the console and in the log, and the error messages when the server cannot be reached,
 * request logging fails, or the card number is null.
 */
package com.gallabex.webpos.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gallabex.webpos.config.ServiceConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TransactionManagerTest
{

    /**
     * The fake transaction answers posherr 0 for this number, while 1111111111111111 gets posherr
     * 1.
     */
    private static final String CARD = "4111111111111111";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The test's own WebPOS server: it approves every request and keeps what it got. */
    private HttpServer server;

    /**
     * One entry per request received. Each entry is the first line of the request body, which the
     * assertions treat as the whole form.
     */
    private final List<String> receivedForms = new ArrayList<String>();

    private final List<String> receivedAuthorizations = new ArrayList<String>();

    private File logFile;

    private PlainFileTransactionLogger logger;

    @Before
    public void startServer() throws Exception
    {
        // Port 0 lets the system choose a free port, which manager() reads back through
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/webpos", exchange -> {
            receivedForms.add(new BufferedReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).readLine());
            receivedAuthorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));
            // The answer echoes the full card number and expdat 1228, so the masking test can
            // check that neither leaks to the console or the log.
            byte[] answer = ("posherr=0&rmsg=approved&merch_name=Shop&txn_card=VISA&creditc=" + CARD + "&expdat=1228").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        // The log file lives in the rule's temporary folder, so each test starts with an empty
        // log.
        logFile = folder.newFile("webpos.log");
        logger = new PlainFileTransactionLogger(logFile.getPath());
    }

    @After
    public void stopServer()
    {
        // The masking test has already closed this logger once, so here close is called a second
        // time.
        logger.close();
        server.stop(0);
    }

    private TransactionManager manager(int port, TransactionLoggingHandler loggingHandler)
    {
        // The token is built from the same user and password as the default config's, so the
        // expected header is the same in both tests.
        ServiceConfig config = new ServiceConfig("WebPOS", "http://localhost:" + port + "/webpos", "pos",
                ServiceConfig.createAuthToken("pos", "secret"), 30000, 1);
        return new TransactionManager(loggingHandler, config);
    }

    private TransactionManager manager()
    {
        return manager(server.getAddress().getPort(), logger);
    }

    private static TransactionRequestData request(String orderid, String creditc, String command)
    {
        // Every request uses expdat 1228, cvcode 123, currency 978 and amount 1250, with null for
        // the seventh argument.
        return new TransactionRequestData(orderid, creditc, "1228", "123", "978", "1250", null, command);
    }

    @Test
    public void authorizationPostsFormWithCvcodeAndParsesAnswer() throws Exception
    {
        TransactionRequestData request = request(null, CARD, TransactionRequestData.COMMAND_AUTHORIZATION);
        TransactionResponseData response = manager().doTransaction(request);

        assertEquals(1, receivedForms.size());
        String form = receivedForms.get(0);
        assertTrue(form, form.contains("command=authorization&"));
        assertTrue(form, form.contains("creditc=" + CARD + "&"));
        assertTrue(form, form.contains("cvcode=123&"));
        assertEquals("Basic cG9zOnNlY3JldA==", receivedAuthorizations.get(0));

        // With a null orderid, doTransaction sets a 17-character lowercase hex id on the request.
        // That id is posted as the first field and copied into the response.
        assertTrue(request.getOrderid(), request.getOrderid().matches("[0-9a-f]{17}"));
        assertTrue(form, form.startsWith("orderid=" + request.getOrderid() + "&"));
        assertEquals(request.getOrderid(), response.getOrderid());
        assertEquals("0", response.getPosherr());
        assertEquals("approved", response.getRmsg());
        assertEquals("Shop", response.getMerchName());
        assertEquals("VISA", response.getTxnCard());
    }

    @Test
    public void refundSendsNoCvcodeAndKeepsGivenOrderid() throws Exception
    {
        TransactionResponseData response = manager().doTransaction(request("order42", CARD, TransactionRequestData.COMMAND_REFUND));

        String form = receivedForms.get(0);
        // A given orderid is posted unchanged as the first field, followed by the command. A
        // refund's form carries no cvcode.
        assertTrue(form, form.startsWith("orderid=order42&command=refund&"));
        assertFalse(form, form.contains("cvcode"));
        assertEquals("order42", response.getOrderid());
    }

    @Test
    public void fakeTransactionFailsOnlyForTheTestCardAndSendsNothing() throws Exception
    {
        TransactionManager manager = manager();
        assertEquals("0", manager.doFakeTransaction(request(null, CARD, TransactionRequestData.COMMAND_AUTHORIZATION)).getPosherr());
        assertEquals("1", manager.doFakeTransaction(request(null, "1111111111111111", TransactionRequestData.COMMAND_AUTHORIZATION)).getPosherr());
        // An empty record shows that neither fake call reached the server.
        assertTrue(receivedForms.isEmpty());
    }

    @Test
    public void logsRequestAndResponseWithCardMasked() throws Exception
    {
        // Both streams go into one buffer, so anything printed during the call is checked. The
        // originals are restored in finally so later output is not swallowed.
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        System.setOut(new PrintStream(console, true));
        System.setErr(new PrintStream(console, true));
        try
        {
            manager().doTransaction(request("order42", CARD, TransactionRequestData.COMMAND_AUTHORIZATION));
        }
        finally
        {
            System.setOut(out);
            System.setErr(err);
        }
        assertTrue(console.toString(), console.toString().contains("expdat=****"));
        // The card number and the expiry 1228 must not appear anywhere in the console output, only
        // their masked form.
        assertFalse(console.toString(), console.toString().contains(CARD) || console.toString().contains("1228"));
        // Closed before the file is read, so both entries are written out.
        logger.close();

        List<String> lines = Files.readAllLines(logFile.toPath(), StandardCharsets.UTF_8);
        // Exactly one request line followed by one response line, with the card masked as **** in
        // the request entry.
        assertEquals(2, lines.size());
        assertTrue(lines.get(0), lines.get(0).startsWith("[TransactionRequestData:orderid=order42;creditc=****;"));
        assertTrue(lines.get(1), lines.get(1).startsWith("[TransactionResponseData:"));
        assertTrue(lines.get(1), lines.get(1).contains("orderId=order42;") && lines.get(1).contains("rmsg=approved;"));
        assertFalse(lines.toString(), lines.toString().contains(CARD));
    }

    @Test
    public void unreachableServerMayHaveBookedMoney() throws Exception
    {
        // The socket is opened on a free port and closed again at once, so nothing is listening
        // when the manager connects.
        int freePort;
        try (ServerSocket socket = new ServerSocket(0))
        {
            freePort = socket.getLocalPort();
        }
        try
        {
            manager(freePort, logger).doTransaction(request(null, CARD, TransactionRequestData.COMMAND_AUTHORIZATION));
            fail("expected RuntimeException");
        }
        catch(RuntimeException e)
        {
            // A request that fails in transport must be reported with a warning that money may
            // still have been booked.
            assertTrue(e.getMessage(), e.getMessage().contains("Möglicherweise wurde trotzdem Geld gebucht."));
        }
    }

    @Test
    public void failingRequestLogStopsBeforeAnythingIsSent() throws Exception
    {
        // This handler throws on the request log, so the manager never gets as far as sending.
        TransactionLoggingHandler failingHandler = new TransactionLoggingHandler()
        {
            public void logTransactionRequest(TransactionRequestData requestData)
            {
                throw new IllegalStateException("disk full");
            }

            public void logTransactionResponse(TransactionResponseData responseData)
            {
            }

            public void close()
            {
            }
        };
        try
        {
            manager(server.getAddress().getPort(), failingHandler).doTransaction(request(null, CARD, TransactionRequestData.COMMAND_AUTHORIZATION));
            fail("expected RuntimeException");
        }
        catch(RuntimeException e)
        {
            // A failure while logging the request is reported as happening before the request,
            // with the statement that no money was booked.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Beim Versuch den WebPOS-Request in die Datenbank zu schreiben"));
            assertTrue(e.getMessage(), e.getMessage().contains("Es wurde kein Geld gebucht."));
        }
        assertTrue(receivedForms.isEmpty());
    }

    @Test
    public void missingCardNumberFailsInPreparation() throws Exception
    {
        try
        {
            // A null card number fails while the transaction is being prepared, before any form is
            // posted.
            manager().doTransaction(request(null, null, TransactionRequestData.COMMAND_AUTHORIZATION));
            fail("expected RuntimeException");
        }
        catch(RuntimeException e)
        {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Während der Vorbereitung der WebPOS-Transaktion"));
        }
        assertTrue(receivedForms.isEmpty());
    }

}
