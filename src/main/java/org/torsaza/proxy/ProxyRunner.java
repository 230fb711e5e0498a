/*
 * Start-up entry that reads proxy.ini and starts one listening ProxyServer per name in the
 * comma-separated server.list. If at least one starts, it also starts a ShutdownServer holding the
 * running servers. Each name's settings are keys prefixed with "name." and fall back to shared or
 * built-in defaults. A server that fails to bind is reported and skipped while the rest go on.
 */
package org.torsaza.proxy;

import java.io.IOException;
import java.net.BindException;
import java.net.SocketException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.torsaza.io.InputIniFile;

public class ProxyRunner {

    public ProxyRunner() {


        InputIniFile iniFile;
        try {
            iniFile = new InputIniFile("proxy.ini");
        } catch (IOException ex) {
            System.out.println("Fatal error: can't read configuration file (proxy.ini)");
            return;
        }

        int nDefaultPort = iniFile.getInt("default.listen.port", 8081);

        String serverList = iniFile.getString("server.list", "");
        if (serverList.length() == 0) {
            System.out.println("Nothing to do. Please, specify at least " +
                "one proxy in configuration file.");
            return;
        }

        Vector serverObjList = new Vector();

        int nPort;
        String name;
        StringTokenizer st = new StringTokenizer(serverList, ",");
        while (st.hasMoreTokens()) {
            name = st.nextToken().trim();

            // With server.list "web" and no web.listen.port key, the proxy listens on
            // default.listen.port, or on 8081 if that is also absent.
            nPort = iniFile.getInt(name + ".listen.port", nDefaultPort);

            String serverAddress = iniFile.getString(name + ".server.address", "");
            int nServerPort = iniFile.getInt(name + ".server.port", 0);
            boolean bLogging = iniFile.getBoolean(name + ".logging", true);
            boolean bDebug = iniFile.getBoolean(name + ".debug", false);
            String outputDir = iniFile.getString(name + ".output.dir", "");
            // An unset directory means the working directory; fixPath then ensures the trailing
            // '/' that file names are appended to.
            if (outputDir.length() == 0) outputDir = "./";
            outputDir = fixPath(outputDir);

            try {
                ProxyServer server = new ProxyServer
                (
                    name, nPort, serverAddress, nServerPort,
                    bLogging, bDebug, outputDir
                );
                serverObjList.add(server);
                server.start();
            } catch (BindException ex0) {
                System.out.println("Error: can't start proxy on port " +
                    nPort + " (" + name + ")");
            } catch (SocketException ex1) {
                System.out.println("Error: can't set timeout for a socket" +
                    ", port " + nPort + " (" + name + ")");
            } catch (IOException ex2) {
                System.out.println("Error: can't start proxy on port " +
                    nPort + " (" + name + ")");
            }
        }

        // With no running proxy there is nothing for a shutdown listener to stop, so none is
        // started.
        if (serverObjList.size() == 0) return;

        // start the server for shutdownning
        int nServerPort = iniFile.getInt("shutdown.server.port", 2001);
        try {
            ShutdownServer server;
            server = new ShutdownServer(nServerPort, serverObjList);
            server.start();
        } catch (IOException ex) {
            System.out.println("Error: can't start shutdown server " +
                "on port " + nServerPort);
        }
    }

    /**
     * Trims, turns backslashes into '/' and appends '/' when missing, so " logs\out " becomes
     * "logs/out/"; an empty result stays empty.
     */
    private static String fixPath(String path)
    {
        if (path == null) return null;
        String newPath = path.trim().replace('\\', '/');
        if (newPath.length() == 0) return newPath;
        if (newPath.charAt(newPath.length() - 1) != '/') newPath = newPath + "/";
        return newPath;
    }

    public static void main(String args[])
    {
        new ProxyRunner();
    }

}
