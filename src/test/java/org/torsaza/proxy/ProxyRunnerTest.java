/*
 * Drives the proxy end to end: each test writes proxy.ini with a fresh shutdown port plus its own
 * proxy sections, runs ProxyRunner with stdout captured, then talks to the proxies over loopback
 * sockets, with a small echo server as the upstream. Listeners are found as ProxyServer and
 * ShutdownServer threads, and tearDown sends Shutdown whenever any are still running, so the next
 * test starts with nothing listening.
 */
package org.torsaza.proxy;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs ProxyRunner and Shutdown on loopback, each test with its own proxy.ini in the working
 * directory and ports picked free at run time.
 */
public class ProxyRunnerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Echo server from the latest startUpstream call; closing it in tearDown ends its accept loop.
     */
    private ServerSocket upstream;
    /**
     * Shutdown port that startRunner writes into proxy.ini and that Shutdown connects to.
     */
    private int nShutdownPort;

    @After
    public void tearDown() throws Exception
    {
        // Threads are collected before Shutdown so they can be joined afterwards; with none
        // running, Shutdown would only report a connection failure.
        List<Thread> threads = listeners();
        if (!threads.isEmpty()) run(Shutdown::new);
        for (Thread t : threads) t.join(5000);
        if (upstream != null) upstream.close();
        // proxy.ini lives in the working directory rather than tmp, so it must be removed by hand.
        new File("proxy.ini").delete();
    }

    @Test
    public void proxiesAndCapturesEachClient() throws Exception
    {
        File webDir = tmp.newFolder("web");
        File quietDir = tmp.newFolder("quiet");
        int nWeb = freePort(), nQuiet = freePort(), nUpstream = startUpstream();
        // "web" has debug on and writes capture files, while "quiet" has logging off; both forward
        // to the same echo server.
        startRunner("server.list = web, quiet",
            "web.listen.port = " + nWeb, "web.server.address = 127.0.0.1",
            "web.server.port = " + nUpstream, "web.debug = on", "web.output.dir = " + webDir,
            "quiet.listen.port = " + nQuiet, "quiet.server.address = 127.0.0.1",
            "quiet.server.port = " + nUpstream, "quiet.logging = off", "quiet.output.dir = " + quietDir);

        assertEquals("echo one\n", send(nWeb, "one\n"));
        assertEquals("echo two\n", send(nWeb, "two\n"));
        assertEquals("echo three\n", send(nQuiet, "three\n"));

        // Each client of "web" gets numbered files, 001 for the first connection and 002 for the
        // second, holding exactly the bytes sent each way.
        assertEquals("one\n", read(new File(webDir, "001-input")));
        assertEquals("echo one\n", read(new File(webDir, "001-output")));
        assertEquals("two\n", read(new File(webDir, "002-input")));
        assertEquals("echo two\n", read(new File(webDir, "002-output")));
        File logFile = new File(webDir, "001-log");
        // The log can still be open when send returns, so this polls up to 50 times at 100 ms,
        // about 5 s, for the closing marker.
        for (int i = 0; i < 50 && !read(logFile).contains(">>> Log is closed"); i++) Thread.sleep(100);
        String log = read(logFile);
        // The request copier's own end may be logged after ">>> Log is closed", before close.
        assertTrue(log, log.contains("_REQ> read 4 bytes") && log.contains("*RSP> read -1 bytes")
            && log.contains(">>> Log is closed\n"));
        // With logging off, "quiet" creates no files even though it proxied a client.
        assertEquals(0, quietDir.list().length);
    }

    @Test
    public void busyPortIsReportedAndTheNextProxyStarts() throws Exception
    {
        // The socket stays bound for the whole block, so the runner finds the port taken.
        try (ServerSocket busy = new ServerSocket(0))
        {
            int nWeb = freePort();
            String out = startRunner("server.list = busy, web",
                "busy.listen.port = " + busy.getLocalPort(),
                "web.listen.port = " + nWeb, "web.server.address = 127.0.0.1",
                "web.server.port = " + startUpstream(), "web.logging = off");

            // The failure is printed, and the runner still starts "web", which is listed after
            // "busy".
            assertTrue(out, out.contains("Error: can't start proxy on port " + busy.getLocalPort() + " (busy)"));
            assertEquals("echo one\n", send(nWeb, "one\n"));
        }
    }

    @Test
    public void clientIsClosedWhenUpstreamCannotBeReached() throws Exception
    {
        int nWeb = freePort();
        // Nothing listens on this fresh port, so the proxy's connection upstream fails.
        startRunner("server.list = web", "web.listen.port = " + nWeb,
            "web.server.address = 127.0.0.1", "web.server.port = " + freePort(), "web.logging = off");
        try
        {
            // The client is expected to get no data; depending on timing, it sees either an
            // orderly end of stream or a reset.
            assertEquals("", send(nWeb, "one\n"));
        }
        catch (SocketException reset)
        {
            // a reset ends the connection too
        }
    }

    @Test
    public void shutdownStopsEveryListener() throws Exception
    {
        startRunner("server.list = a, b", "a.listen.port = " + freePort(), "b.listen.port = " + freePort());
        List<Thread> threads = listeners();
        // Two proxies plus the shutdown listener make three threads.
        assertEquals(3, threads.size());

        assertTrue(run(Shutdown::new).contains("Shutdown request is sent"));
        for (Thread t : threads)
        {
            t.join(5000);
            assertFalse(t.isAlive());
        }
        // With every listener gone, a second Shutdown has nothing to connect to.
        String out = run(Shutdown::new);
        assertTrue(out, out.contains("Fatal error: can not connect to 127.0.0.1:" + nShutdownPort));
    }

    @Test
    public void configurationErrorsStartNothing() throws Exception
    {
        // Both entry points read proxy.ini first and print the same message when it is absent.
        new File("proxy.ini").delete();
        String missing = "Fatal error: can't read configuration file (proxy.ini)";
        assertTrue(run(ProxyRunner::new).contains(missing));
        assertTrue(run(Shutdown::new).contains(missing));

        writeIni("server.list =");
        assertTrue(run(ProxyRunner::new).contains("Nothing to do."));
        // An empty server list starts no listener, not even the shutdown one.
        assertTrue(listeners().isEmpty());
    }

    private String startRunner(String... lines) throws IOException
    {
        nShutdownPort = freePort();
        // The shutdown port always comes first, so every run gets its own, and the result is what
        // ProxyRunner printed.
        writeIni("shutdown.server.port = " + nShutdownPort + "\n" + String.join("\n", lines));
        return run(ProxyRunner::new);
    }

    private int startUpstream() throws IOException
    {
        upstream = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Answers each client's first line with "echo " and that line, then closes.
        new Thread(() -> {
            // When tearDown closes the socket, accept throws, and the catch ends the thread.
            try
            {
                while (true)
                {
                    try (Socket s = upstream.accept())
                    {
                        // Only the first line is read, so the reply is sent as soon as a newline
                        // arrives.
                        String line = new BufferedReader(new InputStreamReader(s.getInputStream(), UTF_8)).readLine();
                        s.getOutputStream().write(("echo " + line + "\n").getBytes(UTF_8));
                    }
                }
            }
            catch (IOException closed)
            {
            }
        }).start();
        return upstream.getLocalPort();
    }

    private static String send(int nPort, String text) throws IOException
    {
        // readAllBytes returns only once the proxy closes the connection, so the whole reply is
        // captured; the 5-second timeout keeps a stalled read from hanging.
        try (Socket s = new Socket("127.0.0.1", nPort))
        {
            s.setSoTimeout(5000);
            s.getOutputStream().write(text.getBytes(UTF_8));
            return new String(s.getInputStream().readAllBytes(), UTF_8);
        }
    }

    private static List<Thread> listeners()
    {
        List<Thread> threads = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet())
        {
            // Each listener runs as its own thread of one of these types.
            if (t instanceof ProxyServer || t instanceof ShutdownServer) threads.add(t);
        }
        return threads;
    }

    private static String run(Runnable job)
    {
        // stdout goes to a buffer so the job's messages can be asserted; the finally block
        // restores it even if the job throws.
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try
        {
            job.run();
        }
        finally
        {
            System.setOut(stdout);
        }
        return out.toString();
    }

    private static int freePort() throws IOException
    {
        // Closing the socket frees the port, but another process could take it before it is used.
        try (ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
    }

    private static void writeIni(String text) throws IOException
    {
        Files.write(new File("proxy.ini").toPath(), text.getBytes(UTF_8));
    }

    private static String read(File file) throws IOException
    {
        return new String(Files.readAllBytes(file.toPath()), UTF_8);
    }
}
