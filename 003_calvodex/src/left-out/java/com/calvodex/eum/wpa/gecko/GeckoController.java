/*
 * Serves one client connection: it reads a single serialized Hashtable request, runs the collector
 * selected by its "mt" value and writes the resulting Map back as a serialized object. GeckoAgent
 * creates one per connection, calls setSocket and then runs it on its pool; run does nothing
 * unless the socket was set first. While reading, class resolution goes through isAcceptedClass. A
 * request that contains a "shutdown" key makes it call the agent's shutDown, which exits the JVM.
 */
package com.calvodex.eum.wpa.gecko;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

public class GeckoController implements Runnable {
    String module = "GECKO";
    Socket clientSocket = null;
    Hashtable monProp = null;
    Map responseMap = null;
    GeckoAgent controller = null;
    ObjectOutputStream oos = null;
    ObjectInputStream ois = null;
    /**
     * Read timeout in milliseconds (130 s), applied to the socket before reading. A client that
     * stays silent makes the read throw, and the connection is then closed.
     */
    int timeout = 130000;

    public GeckoController() {
    }

    GeckoController(final GeckoAgent controller) {
        this.controller = controller;
    }

    public void setMonitorProperties(final Properties prop) {
        this.monProp = prop;
    }

    @Override
    public void run() {
        try {
            if (this.clientSocket != null) {
                this.clientSocket.setSoTimeout(this.timeout);
                // The override checks each class named in the stream before it is loaded. A
                // rejected name throws InvalidClassException, which the catch below prints before
                // the socket is closed.
                this.ois = new ObjectInputStream(new BufferedInputStream(this.clientSocket.getInputStream())) {
                    @Override
                    protected Class<?> resolveClass(final ObjectStreamClass desc)
                            throws IOException, ClassNotFoundException {
                        if (!GeckoController.isAcceptedClass(desc.getName())) {
                            throw new InvalidClassException(desc.getName(), "Unexpected class in monitor request");
                        }
                        return super.resolveClass(desc);
                    }
                };
                // The ObjectInputStream constructor above has already read the client's stream
                // header, so that step blocks, up to the timeout, until the client starts writing.
                this.oos = new ObjectOutputStream(new BufferedOutputStream(this.clientSocket.getOutputStream()));
                // If the stream holds any other accepted type, the cast throws ClassCastException,
                // which is handled by the catch below.
                this.monProp = (Hashtable) this.ois.readObject();
                EUMLog.log(this.module, "GECKO CONTROLLER PROPS=" + this.monProp);
                if (this.monProp != null) {
                    final Object monitorType = this.monProp.get("mt");
                    if (monitorType != null) {
                        // For any "mt" value other than these two, responseMap stays null, and
                        // null is still written back.
                        if (monitorType.toString().equals("SCREENSHOT")) {
                            final ScreenShotGenerator ssg = new ScreenShotGenerator();
                            this.responseMap = ssg.startDatacollection(this.monProp);
                        } else if (monitorType.toString().equals("HOMEPAGE")) {
                            final WebPageDataCollector wpdc = new WebPageDataCollector();
                            this.responseMap = wpdc.doDataCollection(this.monProp);
                        }
                        this.setResponse(this.responseMap);
                        // sendResponse closes both streams and the socket, so the shutdown check
                        // below runs after the reply is sent.
                        this.sendResponse(this.responseMap);
                    }
                    // This is checked even when "mt" is absent, so a request can carry only a
                    // shutdown key.
                    if (this.monProp.containsKey("shutdown")) {
                        this.controller.shutDown();
                    }
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // This close covers the paths where sendResponse never ran, such as an exception
                // or a request without "mt".
                if (this.clientSocket != null) {
                    this.clientSocket.close();
                }
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void setSocket(final Socket socket) {
        this.clientSocket = socket;
    }

    private static boolean isAcceptedClass(String name) {
        // Array descriptors are unwrapped, so "[Ljava.lang.String;" becomes "java.lang.String"
        // with package java.lang and is accepted. A one-character name, as left from a primitive
        // array like "[I", is accepted. A name with no dot is rejected. Only classes directly in
        // java.lang or java.util pass; "java.util.concurrent" is a different package string and is
        // refused.
        while (name.startsWith("[")) {
            name = name.substring(1);
        }
        if (name.length() == 1) {
            return true;
        }
        if (name.startsWith("L") && name.endsWith(";")) {
            name = name.substring(1, name.length() - 1);
        }
        final int idx = name.lastIndexOf('.');
        if (idx < 0) {
            return false;
        }
        final String pkg = name.substring(0, idx);
        return "java.lang".equals(pkg) || "java.util".equals(pkg);
    }

    public void sendResponse(final Map m) {
        try {
            if (this.oos != null) {
                this.oos.writeObject(m);
                // The output is buffered, so without this flush the reply might not reach the
                // client before close.
                this.oos.flush();
            }
        } catch (final IOException e) {
            EUMLog.log(this.module, "Exception while waiting/sending response" + Util.getStackTrace(e));
        } finally {
            // The streams and socket are always closed after one reply, so each connection carries
            // a single request.
            try {
                if (this.ois != null) {
                    this.ois.close();
                }
                if (this.oos != null) {
                    this.oos.close();
                }
                if (this.clientSocket != null) {
                    this.clientSocket.close();
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setResponse(final Map responseMap) {
        this.responseMap = responseMap;
    }

    public Map getResponse() {
        return this.responseMap;
    }
}
