/*
 * Stands for: the XMPP push server the app keeps a session with (command/XmppSessionManager,
 * PushMessageHandler; smack 3.2.1). It is Apache Vysper 0.7 (a served XMPP server, tried with smack
 * 3.2.1: STARTTLS, SASL PLAIN, resource binding and message delivery work), one Vysper per XMPP
 * domain the app asks for, started when the first stream for that domain arrives through the SOCKS
 * stand-in (SocksProxy), listening on 127.0.0.1 at an ephemeral port. The domain is read from the
 * client's stream header and kept in memory only; its TLS certificate comes from LocalCa.
 *
 * The account: the user is the gateway home's "xid"; the password the app sends is the upper-case
 * hex MD5 of its stored password, which is the account's password or its sign-in token, so both
 * are accepted. push(type, data) sends every signed-in client a <message> whose subject is the
 * type (update_alertlist, update_alarmmode, ...) and whose body is the data, which is what the app
 * reads (Message.getSubject(), getBody()); the gateway stand-in calls it when its home changes.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.storage.OpenStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.authorization.UserAuthorization;
import org.apache.vysper.xmpp.delivery.failure.IgnoreFailureStrategy;
import org.apache.vysper.xmpp.modules.roster.persistence.MemoryRosterManager;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xmpp.stanza.MessageStanzaType;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;

public final class XmppServer {

    private final GatewayServer gateway;
    private final LocalCa ca;
    private final Map<String, Running> servers = new ConcurrentHashMap<>();
    public final AtomicInteger logins = new AtomicInteger();
    public final AtomicInteger pushes = new AtomicInteger();

    private static final class Running {
        XMPPServer server;
        LoopbackEndpoint endpoint;
        Entity serverEntity;
        String domain;
    }

    XmppServer(GatewayServer gateway, LocalCa ca) {
        this.gateway = gateway;
        this.ca = ca;
    }

    /** The port of the Vysper serving {@code domain}, started on first use. */
    int portFor(String domain) throws IOException {
        String key = domain.toLowerCase(Locale.ROOT);
        synchronized (servers) {
            Running r = servers.get(key);
            if (r == null) {
                r = start(key);
                servers.put(key, r);
            }
            return r.endpoint.port();
        }
    }

    private Running start(String domain) throws IOException {
        Running r = new Running();
        r.domain = domain;
        r.server = new XMPPServer(domain);
        r.endpoint = new LoopbackEndpoint();
        r.server.addEndpoint(r.endpoint);
        OpenStorageProviderRegistry registry = new OpenStorageProviderRegistry();
        registry.add(new Accounts());
        registry.add(new MemoryRosterManager());
        r.server.setStorageProviderRegistry(registry);
        char[] pass = "stand-in".toCharArray();
        r.server.setTLSCertificateInfo(new ByteArrayInputStream(ca.pkcs12For(domain, pass)), new String(pass));
        try {
            r.server.start();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
        // the app may go on without TLS if it ever turns it off; it offers STARTTLS all the same
        r.server.getServerRuntimeContext().getServerFeatures().setStartTLSRequired(false);
        r.serverEntity = r.server.getServerRuntimeContext().getServerEnitity();
        ProxyServer.log("xmpp server started");
        return r;
    }

    /** Sends (type, data) to the account on every running domain. */
    public void push(String type, String data) {
        String xid = gateway.account().get("xid").getAsString();
        for (Running r : servers.values()) {
            try {
                Entity to = EntityImpl.parse(xid + "@" + r.domain);
                StanzaBuilder b = StanzaBuilder.createMessageStanza(r.serverEntity, to, MessageStanzaType.NORMAL, null,
                        data == null ? "" : data);
                b.startInnerElement("subject", "jabber:client").addText(type).endInnerElement();
                r.server.getServerRuntimeContext().getStanzaRelay().relay(to, b.build(), new IgnoreFailureStrategy());
                pushes.incrementAndGet();
                ProxyServer.log("xmpp push " + type);
            } catch (Exception e) {
                ProxyServer.log("xmpp push failed: " + e.getClass().getSimpleName());
            }
        }
    }

    public boolean running() {
        return !servers.isEmpty();
    }

    void stop() {
        for (Running r : servers.values()) {
            try {
                r.server.stop();
            } catch (RuntimeException ignored) {
            }
            r.endpoint.stop();
        }
        servers.clear();
    }

    /** Accepts the home's xid with MD5(password) or MD5(token), upper-case hex, as the app sends. */
    private final class Accounts implements UserAuthorization, AccountManagement {
        @Override
        public boolean verifyCredentials(Entity jid, String password, Object credentials) {
            return verifyCredentials(jid.getNode(), password, credentials);
        }

        @Override
        public boolean verifyCredentials(String user, String password, Object credentials) {
            String node = user;
            if (node != null && node.contains("@")) {
                node = node.substring(0, node.indexOf('@'));
            }
            com.google.gson.JsonObject acc = gateway.account();
            if (node == null || password == null || !node.equals(acc.get("xid").getAsString())) {
                return false;
            }
            List<String> accepted = new ArrayList<>();
            for (String k : new String[] {"password", "token"}) {
                String v = acc.get(k).getAsString();
                accepted.add(v);
                accepted.add(md5Upper(v));
            }
            boolean ok = accepted.contains(password);
            if (ok) {
                logins.incrementAndGet();
            }
            return ok;
        }

        @Override
        public void addUser(Entity username, String password) {
            // the account comes from the gateway home
        }

        @Override
        public void changePassword(Entity username, String password) {
            // the account comes from the gateway home
        }

        @Override
        public boolean verifyAccountExists(Entity jid) {
            return jid.getNode() != null && jid.getNode().equals(gateway.account().get("xid").getAsString());
        }
    }

    static String md5Upper(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032X", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Vysper's TCP endpoint, bound to 127.0.0.1 on an ephemeral port. */
    private static final class LoopbackEndpoint implements Endpoint {
        private ServerRuntimeContext context;
        private NioSocketAcceptor acceptor;

        @Override
        public void setServerRuntimeContext(ServerRuntimeContext serverRuntimeContext) {
            this.context = serverRuntimeContext;
        }

        @Override
        public void start() throws IOException {
            acceptor = new NioSocketAcceptor();
            DefaultIoFilterChainBuilder chain = new DefaultIoFilterChainBuilder();
            chain.addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory()));
            acceptor.setFilterChainBuilder(chain);
            XmppIoHandlerAdapter handler = new XmppIoHandlerAdapter();
            handler.setServerRuntimeContext(context);
            acceptor.setHandler(handler);
            acceptor.setReuseAddress(true);
            acceptor.bind(new InetSocketAddress("127.0.0.1", 0));
        }

        int port() {
            return acceptor.getLocalAddress().getPort();
        }

        @Override
        public void stop() {
            if (acceptor != null) {
                acceptor.unbind();
                acceptor.dispose();
            }
        }
    }
}
