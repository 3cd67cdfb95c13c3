/*
 * Stand-in for the log-upload hosts LogFileUploader talks to (shared/JOBS.md 3.6), for tests and
 * the start command: the TCP query server that answers {"sid": ...}\n with the FTP coordinates
 * {"ip": ..., "port": ...}, and an anonymous FTP server (Apache FtpServer) on the same loopback
 * address that receives the upload into <root>/incoming/support. Point the app at it with
 * LogFileUploader.NV_FTPQ_HOST / NV_FTPQ_PORT (or the system properties tablo.log_upload.host /
 * tablo.log_upload.port). Also the public-IP lookup the upload-logs combo makes first (an HTTP
 * GET answering the caller's address, as JSON with format=json, else as text): tablo.public_ip.url.
 */
package com.raltania.stubs.hosts;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class LogUploadHost {

    private final ServerSocket mQuerySocket;
    private final FtpServer mFtpServer;
    private final Listener mFtpListener;
    private final File mUploadDir;
    private final String mHost;
    private final List<String> mQueriedServerIds = Collections.synchronizedList(new ArrayList<>());
    private final Thread mThread;
    private final HttpServer mPublicIp;

    /** Binds the query server and the FTP server on host (ports 0 = any free port); uploads land under root. */
    public LogUploadHost(String host, int queryPort, int ftpPort, File root) throws IOException, FtpException {
        mHost = host;
        mUploadDir = new File(root, "incoming/support");
        if (!mUploadDir.isDirectory() && !mUploadDir.mkdirs()) throw new IOException("Cannot create " + mUploadDir);
        mQuerySocket = new ServerSocket(queryPort, 10, InetAddress.getByName(host));
        mThread = new Thread(this::serve, "log-upload-query");
        mThread.setDaemon(true);

        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress(host);
        data.setPassiveExternalAddress(host);
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(host);
        listener.setPort(ftpPort);
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        mFtpListener = listener.createListener();
        BaseUser anonymous = new BaseUser();
        anonymous.setName("anonymous");
        anonymous.setHomeDirectory(root.getAbsolutePath());
        anonymous.setAuthorities(List.<Authority>of(new WritePermission()));
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        users.save(anonymous);
        ConnectionConfigFactory connections = new ConnectionConfigFactory();
        connections.setAnonymousLoginEnabled(true);
        FtpServerFactory server = new FtpServerFactory();
        server.addListener("default", mFtpListener);
        server.setUserManager(users);
        server.setConnectionConfig(connections.createConnectionConfig());
        mFtpServer = server.createServer();
        mPublicIp = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), 0), 10);
        mPublicIp.createContext("/", exchange -> {
            String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
            String query = exchange.getRequestURI().getQuery();
            JsonObject json = new JsonObject();
            json.addProperty("ip", ip);
            byte[] body = (query != null && query.contains("format=json") ? json.toString() : ip).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    public LogUploadHost start() throws FtpException {
        mFtpServer.start();
        mThread.start();
        mPublicIp.start();
        return this;
    }

    public void stop() {
        mPublicIp.stop(0);
        mFtpServer.stop();
        try {
            mQuerySocket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    public String getHost() { return mHost; }

    public int getQueryPort() { return mQuerySocket.getLocalPort(); }

    public int getFtpPort() { return mFtpListener.getPort(); }

    /** The public-IP lookup's address (no query). */
    public String getPublicIpUrl() { return "http://" + mHost + ":" + mPublicIp.getAddress().getPort() + "/"; }

    /** Where uploaded files land: <root>/incoming/support. */
    public File getUploadDir() { return mUploadDir; }

    public List<File> getUploads() {
        File[] files = mUploadDir.listFiles();
        return files == null ? List.of() : Arrays.asList(files);
    }

    /** The server IDs the query server was asked for, in order. */
    public List<String> getQueriedServerIds() { return new ArrayList<>(mQueriedServerIds); }

    private void serve() {
        while (!mQuerySocket.isClosed()) {
            try (Socket client = mQuerySocket.accept()) {
                String line = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8)).readLine();
                JsonObject reply = new JsonObject();
                try {
                    JsonObject query = JsonParser.parseString(line).getAsJsonObject();
                    mQueriedServerIds.add(query.get("sid").getAsString());
                    reply.addProperty("ip", mHost);
                    reply.addProperty("port", getFtpPort());
                } catch (RuntimeException e) {
                    reply.addProperty("error", "bad request");
                }
                OutputStream out = client.getOutputStream();
                out.write((reply + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                // closed by stop(), or the client went away
            }
        }
    }
}
