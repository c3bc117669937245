/*
 * Manages one Smack XMPP connection that delivers push messages, with server name, credentials and
 * port supplied by subclasses. connectInBackground and disconnectInBackground run
 * refreshConnection or disconnect in scheduled tasks. refreshConnection creates the connection
 * when it is absent or the credential hashes changed, then calls login. login connects, registers
 * the listeners and authenticates with the device id as resource. Closed connections and failed
 * connects schedule delayed refreshes whose back-off comes from ConnectionState. All access to the
 * connection and its flags locks connectionState, and disconnect turns auto-reconnect off until a
 * user refresh turns it back on.
 */
package com.welvelia.android.homescope.command;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.welvelia.android.common.error.ServiceException;
import com.welvelia.android.homescope.core.task.CancelableTask;
import com.welvelia.android.homescope.util.KeyResolver;
import com.welvelia.android.device.DeviceIdException;
import com.welvelia.android.device.DeviceIds;
import com.welvelia.android.task.TaskTypes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.security.KeyStore;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.sasl.SASLAnonymous;
import org.jivesoftware.smack.sasl.SASLCramMD5Mechanism;
import org.jivesoftware.smack.sasl.SASLDigestMD5Mechanism;
import org.jivesoftware.smack.sasl.SASLExternalMechanism;
import org.jivesoftware.smack.sasl.SASLGSSAPIMechanism;
import org.jivesoftware.smack.sasl.SASLPlainMechanism;

public abstract class XmppSessionManager extends BaseHttpService implements org.jivesoftware.smack.ConnectionListener {

    private static final Logger LOG = LoggerFactory.getLogger(XmppSessionManager.class);

    /**
     * Adds mechanism classes to Smack's static SASL registry and sets the preference order
     * DIGEST-MD5, PLAIN, ANONYMOUS. Each constructor call repeats this same registration.
     */
    private static void registerSaslMechanisms() {

        // Register the SASL mechanisms
        SASLAuthentication.registerSASLMechanism("EXTERNAL", SASLExternalMechanism.class);
        SASLAuthentication.registerSASLMechanism("GSSAPI", SASLGSSAPIMechanism.class);
        SASLAuthentication.registerSASLMechanism("DIGEST-MD5", SASLDigestMD5Mechanism.class);
        SASLAuthentication.registerSASLMechanism("CRAM-MD5", SASLCramMD5Mechanism.class);
        SASLAuthentication.registerSASLMechanism("PLAIN", SASLPlainMechanism.class);
        SASLAuthentication.registerSASLMechanism("ANONYMOUS", SASLAnonymous.class);

        // Preferred order of the supported mechanisms
        SASLAuthentication.supportSASLMechanism("DIGEST-MD5", 0);
        SASLAuthentication.supportSASLMechanism("PLAIN", 1);
        SASLAuthentication.supportSASLMechanism("ANONYMOUS", 2);
    }

    /**
     * Holds the connection and its bookkeeping, and is the lock for every method that touches
     * them.
     */
    protected final ConnectionState connectionState = new ConnectionState();

    public XmppSessionManager(final Application app) {

        super(app);

        // Just add our sasl mechanisms
        registerSaslMechanisms();
    }

    /**
     * Runs refreshConnection with fromUser true, which re-enables auto-reconnect before
     * connecting. The task returns true whether or not a connection was made.
     */
    public TaskTypes.Lifecycle connectInBackground(int priority, int flags, ResponseCallback callback, Object... args) {

        // Run it in a task
        CancelableTask task = new CancelableTask(callback, args) {

            @Override
            public boolean execute() throws ServiceException {

                // This is a connection request
                refreshConnection(true);

                // Always, we pass a void command
                return true;
            }
        };
        application.getTaskScheduler().schedule(task, priority, flags);
        return task;
    }

    /**
     * disconnect leaves auto-reconnect off, so pending delayed retries do nothing until
     * connectInBackground runs again.
     */
    public TaskTypes.Lifecycle disconnectInBackground(int priority, int flags, ResponseCallback callback, Object... args) {

        // Run it in a task
        CancelableTask task = new CancelableTask(callback, args) {

            @Override
            public boolean execute() throws ServiceException {

                // This is a disconnection request
                disconnect();

                // Always, we pass a void command
                return true;
            }
        };
        application.getTaskScheduler().schedule(task, priority, flags);
        return task;
    }

    /**
     * When the path does not exist, writes an empty keystore of the default type to the app's
     * private files, so the truststore named in createConnection can be loaded. Any exception is
     * swallowed.
     */
    private void ensureKeyStore(final String keystorePath) {

        // Create an empty keystore if there is none
        final File hcPath = new File(keystorePath);
        if (!hcPath.exists()) {
            try {
                KeyStore hcStore = KeyStore.getInstance(KeyStore.getDefaultType());

                hcStore.load(null, "KEYSTORE_PASSWORD".toCharArray());
                hcStore.store(application.openFileOutput(keystorePath, Context.MODE_PRIVATE), "KEYSTORE_PASSWORD".toCharArray());

            } catch (Exception ex) {
                // Ignored
            }
        }
    }

    /**
     * Builds an XMPPConnection that is not yet connected. It has SASL on, Smack reconnection
     * allowed, the service name from resolved key "XSN", a plain socket factory, and the
     * app-private "hc" file as truststore.
     */
    private XMPPConnection createConnection() {

        // Prepare, with an optional environment prefix
        String serverName = getServerName();
        final int target = 0;
        // target is 0, so serverName keeps its value; 1 would prefix "int-" and 2 would prefix
        // "dev-".
        switch (target) {
            case 1:
                serverName = "int-" + serverName;
                break;
            case 2:
                serverName = "dev-" + serverName;
                break;
        }

        ConnectionConfiguration connectionConfiguration = new ConnectionConfiguration(serverName, getPort());
        connectionConfiguration.setSASLAuthenticationEnabled(true);
        connectionConfiguration.setReconnectionAllowed(true);
        connectionConfiguration.setKeystoreType(KeyStore.getDefaultType());
        connectionConfiguration.setTruststoreType(KeyStore.getDefaultType());
        connectionConfiguration.setServiceName(KeyResolver.resolveKey("XSN"));
        // Sockets follow the JVM's proxy settings
        connectionConfiguration.setSocketFactory(new javax.net.SocketFactory() {
            @Override
            public java.net.Socket createSocket(String host, int port) throws java.io.IOException {
                java.net.Socket socket = new java.net.Socket();
                socket.connect(new java.net.InetSocketAddress(host, port));
                return socket;
            }

            @Override
            public java.net.Socket createSocket(String host, int port, java.net.InetAddress local, int localPort) {
                throw new UnsupportedOperationException();
            }

            @Override
            public java.net.Socket createSocket(java.net.InetAddress host, int port) {
                throw new UnsupportedOperationException();
            }

            @Override
            public java.net.Socket createSocket(java.net.InetAddress host, int port, java.net.InetAddress local, int localPort) {
                throw new UnsupportedOperationException();
            }
        });

        // And the keystore
        ensureKeyStore("hc");
        // The truststore password and file name here must match those ensureKeyStore writes, or
        // the store cannot be loaded.
        connectionConfiguration.setTruststorePassword("KEYSTORE_PASSWORD");
        connectionConfiguration.setTruststorePath(application.getFileStreamPath("hc").getAbsolutePath());

        // Go
        return new XMPPConnection(connectionConfiguration);
    }

    protected abstract String getServerName();

    protected abstract String getUsername();

    protected abstract String getPassword();

    /**
     * Subclasses may override this to use another port.
     */
    protected int getPort() {
        // Default XMPP port
        return 5222;
    }

    /**
     * Closes the connection and removes the packet listener but keeps the object in
     * connectionState. A later refresh with unchanged credentials therefore reuses it, and login
     * reconnects it. Auto-reconnect is cleared even when there is no connection.
     */
    protected void disconnect() {

        synchronized (connectionState) {

            final XMPPConnection connection = connectionState.connection;

            if (connection != null) {
                connection.disconnect();

                // Wipe out the listener as well
                connection.removePacketListener(packetListener);
            }

            connectionState.autoReconnect = false;
        }
    }

    /**
     * Returns early unless both credentials are present. It compares their hash codes with those
     * stored at creation, and on a change tears down and recreates the connection before logging
     * in. fromUser true restores auto-reconnect first; false, as used by scheduled retries,
     * respects an earlier disconnect.
     */
    protected void refreshConnection(boolean fromUser) {

        // Credentials are needed
        final String username = getUsername();
        final String password = getPassword();
        if ((username == null) || (password == null))
            return;
        final int usernameHash = username.hashCode();
        final int passwordHash = password.hashCode();

        synchronized (connectionState) {

            // Update state if requested
            if (fromUser) {
                connectionState.autoReconnect = true;
            }

            // Nothing to do when auto-reconnect is off
            if (!connectionState.autoReconnect)
                return;

            // Create or renew the connection
            if (connectionState.connection != null) {

                // If there was a change of login
                if ((connectionState.usernameHash != usernameHash) || (connectionState.passwordHash != passwordHash)) {

                    // Destroy our connection, reset
                    disconnect();
                    // disconnect just cleared the flag, so it is set again to keep this refresh
                    // running.
                    connectionState.autoReconnect = true;
                    connectionState.connection = createConnection();
                    connectionState.usernameHash = usernameHash;
                    connectionState.passwordHash = passwordHash;
                }
            } else {
                // From scratch, set our password hash as well
                connectionState.connection = createConnection();
                connectionState.usernameHash = usernameHash;
                connectionState.passwordHash = passwordHash;
            }

            // And maybe login
            if (connectionState.connection != null) {

                // Go
                login();
            }
        }
    }

    /**
     * Increments retryCount before scheduling, so the delay grows with consecutive failures; login
     * resets the count to 0 once connected. Example: the 7th consecutive retry waits 10 s, the 8th
     * waits 60 s and the 14th waits 5 minutes.
     */
    private void scheduleReconnect() {

        synchronized (connectionState) {

            connectionState.retryCount++;

            // Retry later, in a task
            CancelableTask task = new CancelableTask(null) {

                @Override
                public boolean execute() throws ServiceException {
                    refreshConnection(false);
                    return true;
                }
            };
            application.getTaskScheduler().scheduleDelayed(task, connectionState.getRetryDelayMillis(), false);
        }
    }

    /**
     * Callers must ensure the connection is non-null. Nothing happens when the connection is
     * already connected, even if it is not authenticated.
     */
    private void login() {

        synchronized (connectionState) {

            final XMPPConnection connection = connectionState.connection;

            // Only when not connected yet
            if (!connection.isConnected()) {

                // Try to connect first
                try {
                    // A failed connect schedules a delayed retry, and execution still continues to
                    // the isConnected check below.
                    connection.connect();

                } catch (XMPPException ex) {
                    scheduleReconnect();
                }

                // Wait a little
                try {
                    // Short pause before checking the connection state; an interruption is
                    // swallowed.
                    Thread.sleep(100L);
                } catch (InterruptedException iex) {
                    // Interrupted
                }

                if (connection.isConnected()) {

                    // Reset auto-reconnect count
                    connectionState.retryCount = 0;

                    // Connected, register the listeners
                    connection.addConnectionListener(this);

                    // The AndFilter wraps a single type filter, so only Message packets reach
                    // packetListener.
                    org.jivesoftware.smack.filter.AndFilter filter = new org.jivesoftware.smack.filter.AndFilter(new org.jivesoftware.smack.filter.PacketTypeFilter(org.jivesoftware.smack.packet.Message.class));
                    connection.createPacketCollector(filter);
                    connection.addPacketListener(packetListener, filter);

                    // And login, with deviceId as resource
                    final String username = getUsername();
                    if (!connection.isAuthenticated() && !TextUtils.isEmpty(username)) {
                        try {

                            // Compute the device id
                            String deviceId = "";
                            try {
                                // If the device id cannot be read, an empty resource is passed.
                                deviceId = DeviceIds.getDeviceId(application);
                            } catch (DeviceIdException ignore) {
                            }

                            // Go for real
                            connection.login(username, getPassword(), deviceId);

                        } catch (XMPPException ex) {

                            // Reset, the next refresh creates a new connection
                            connection.removeConnectionListener(this);
                            // The connection listener was removed first, so this close does not
                            // schedule a reconnect. Zeroed hashes and a null connection make the
                            // next refreshConnection build a new one.
                            connection.removePacketListener(packetListener);
                            connection.disconnect();
                            connectionState.usernameHash = 0;
                            connectionState.passwordHash = 0;
                            connectionState.connection = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * Smack's reconnection callbacks are ignored; reconnects go through scheduleReconnect instead.
     */
    @Override
    public void reconnectionSuccessful() {
        // Do nothing
    }

    @Override
    public void reconnectingIn(int seconds) {
        // Do nothing
    }

    @Override
    public void reconnectionFailed(Exception e) {
        // Do nothing
    }

    /**
     * Schedules a refresh, which does nothing if auto-reconnect is off by the time it runs.
     */
    @Override
    public void connectionClosed() {
        // Connection listener callback, reconnect later
        scheduleReconnect();
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        // Connection listener callback, reconnect later
        scheduleReconnect();
    }

    /**
     * Receives the subject as type and the body of each incoming Message; either may be null.
     */
    protected abstract void onPushMessage(final String type, final String body);

    /**
     * Forwards only Message packets to onPushMessage and ignores every other packet type.
     */
    protected final org.jivesoftware.smack.PacketListener packetListener = new org.jivesoftware.smack.PacketListener() {

        @Override
        public void processPacket(org.jivesoftware.smack.packet.Packet packet) {

            if (packet instanceof org.jivesoftware.smack.packet.Message) {

                // Cast
                org.jivesoftware.smack.packet.Message resultPacket = (org.jivesoftware.smack.packet.Message) packet;
                onPushMessage(resultPacket.getSubject(), resultPacket.getBody());
            }
        }
    };

    protected class ConnectionState {

        public XMPPConnection connection;
        /**
         * Hash codes of the credentials the connection was made with; both are reset to 0 after a
         * failed login.
         */
        public int usernameHash = 0, passwordHash = 0;
        public int retryCount = 0;
        /**
         * Cleared by disconnect and set by user-initiated refreshes; scheduled retries return
         * early while it is false.
         */
        public boolean autoReconnect = true;

        /**
         * Back-off tiers by retryCount: up to 7 gives 10 seconds, 8 to 13 gives 60 seconds, and
         * anything above gives 5 minutes.
         */
        private long getRetryDelayMillis() {

            if (retryCount <= 7) {
                return 10 * 1000;
            }
            if (retryCount <= 13) {
                return 60 * 1000;
            }
            return 5 * 60 * 1000;
        }
    }
}
