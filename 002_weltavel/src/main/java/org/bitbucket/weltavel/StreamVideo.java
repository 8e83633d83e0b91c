/*
 * Runs a WebSocket server that pushes live video frames, as JPEG images, to clients that name a
 * stream. A client sends an identifier as a text or binary message. The server maps that
 * identifier to the client's socket, closes any earlier socket for it, and starts one listener
 * thread per identifier. Each thread subscribes to the Redis channel "<id>_image_available". On
 * each notification it reads the raw frame from "<id>_image_stream", decodes it as RGB or YUV422,
 * encodes it as JPEG and sends it to the identifier's current socket. The two concurrent maps are
 * shared between the socket callbacks and the listener threads.
 */
package org.bitbucket.weltavel;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

// Socket server for real-time video (based on a listener pattern)
final class StreamVideo extends WebSocketServer {
    // Some identifying information
    private final Map<String, WebSocket> connections = new ConcurrentHashMap<>();
    /**
     * Holds one SocketListener per identifier; the constructor adds the entry and disconnect
     * removes it, so onMessage starts only one thread per identifier.
     */
    private final Map<String, SocketListener> listeners = new ConcurrentHashMap<>();

    StreamVideo(int port) throws Exception {
        super(new InetSocketAddress(port));
    }

    /**
     * Nothing is registered on open; a socket is tracked only after it sends its identifier.
     */
    @Override public void onOpen(WebSocket conn, ClientHandshake handshake) {}
    @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        // The map is keyed by identifier, so a linear scan finds which identifier currently owns
        // the closing socket; a socket already replaced by a reconnect matches nothing, and the
        // new mapping and listener stay in place.
        for (Iterator<Map.Entry<String, WebSocket>> iterator = connections.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, WebSocket> connection = iterator.next();
            if (connection.getValue() != conn) continue;

            // Something has gone wrong, or client notified us of disconnect
            String identifier = connection.getKey();
            System.out.println("Closing video-socket with '" + identifier + "'...");
            connections.remove(identifier);
            // Closes both Redis connections and drops the listeners entry, so a later message with
            // this identifier starts a fresh listener.
            listeners.get(identifier).disconnect();
            break;
        }
    }

    /**
     * The message text is the identifier: sending "cam1" stores this socket under "cam1" and, if
     * needed, starts a listener on "cam1_image_available".
     */
    @Override public void onMessage(WebSocket conn, String message) {
        WebSocket existing = connections.get(message);
        // The new socket is stored before the old one is closed, so onClose for the old socket no
        // longer finds it mapped and leaves the listener running.
        connections.put(message, conn);

        if (existing != null) {
            // Existing connection, possibly stale
            try {
                existing.close(CloseFrame.NORMAL, "reconnect");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // An existing listener is kept across reconnects; send looks up the socket per frame, so
        // frames move to the new socket.
        if (!listeners.containsKey(message)) {
            // Start monitoring client websocket
            new SocketListener(message).start();
        }
    }
    /**
     * Binary frames are decoded as UTF-8 and handled exactly like a text identifier.
     */
    @Override public void onMessage(WebSocket conn, ByteBuffer message) {
        onMessage(conn, StandardCharsets.UTF_8.decode(message).toString());
    }

    @Override public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }
    @Override public void onStart() {}

    // Private class to handle listening for new video data
    private final class SocketListener extends Thread {
        private final String identifier;
        /**
         * Kept as bytes so the Redis get returns the raw frame as binary data.
         */
        private final byte[] videostreamtopic;
        private Jedis subscriber, reader;

        // For image processing
        private int width, height;
        /**
         * Together with width and height, read once from "<id>_image_size" and reused for every
         * later frame.
         */
        private String colorSpace;

        SocketListener(String identifier) {
            this.identifier = identifier;
            videostreamtopic = (identifier + "_image_stream").getBytes(StandardCharsets.UTF_8);

            listeners.put(identifier, this);
        }
        /**
         * Fields are nulled after closing, so a repeated call closes nothing twice.
         */
        public void disconnect() {
            if (subscriber != null) {
                subscriber.close();
                subscriber = null;
            }
            if (reader != null) {
                reader.close();
                reader = null;
            }

            listeners.remove(identifier);
        }
        /**
         * If no socket is mapped to the identifier, the frame is dropped silently.
         */
        private void send(byte[] payload) throws Exception {
            WebSocket socket = connections.get(identifier);
            if (socket != null) socket.send(payload);
        }

        /**
         * Runs on its own thread because subscribe blocks for as long as the subscription lasts;
         * connection failures are printed and the thread ends.
         */
        @Override public void run() {
            try {
                // 2 connections are needed: 1 for subscribing to the topic, the other for executing gets
                reader = connect();
                subscriber = connect();

                System.out.println("Subscribing '" + identifier + "'");
                subscriber.subscribe(new JedisPubSub() {
                    // The message body is ignored; it only signals that a new frame is stored
                    // under the stream key.
                    @Override public void onMessage(String channel, String message) {
                        try {
                            send(getImage());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, identifier + "_image_available");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private byte[] getImage() throws Exception {
            byte[] data = reader.get(videostreamtopic);

            // Example: "640 480 YUV" under the size key gives width 640, height 480 and the YUV422
            // decoder; the key is not read again once both values are nonzero.
            if (width == 0 || height == 0) {
                String[] imgsize = reader.get(identifier + "_image_size").split(" ");
                width = Integer.parseInt(imgsize[0]);
                height = Integer.parseInt(imgsize[1]);
                colorSpace = imgsize[2];
            }

            BufferedImage image;
            // The match is case-sensitive; any other value throws, and the frame is skipped after
            // the trace is printed in the subscriber callback.
            switch (colorSpace) {
                case "RGB": image = new ImageRGB(data, width, height).createImage(); break;
                case "YUV": image = new ImageYUV422(data, width, height).createImage(); break;
                default: throw new Exception("Unknown color space: " + colorSpace);
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The whole JPEG is returned as one array and sent as a single binary WebSocket
            // message.
            ImageIO.write(image, "jpg", baos);
            return baos.toByteArray();
        }
    }

    /**
     * Both Redis connections come from here: the host is DB_IP, port 6379, TLS is always on, and
     * the connection authenticates with DB_PASS before it is returned.
     */
    private Jedis connect() throws Exception {
        Jedis jedis;
        // Only the exact value "1" selects the pinned-certificate path; anything else, or an unset
        // variable, uses the JVM's default trust.
        boolean selfsigned = "1".equals(System.getenv("DB_SSL_SELFSIGNED"));
        if (selfsigned) {
            // Load truststore for self-signed certificate
            KeyStore keyStore = KeyStore.getInstance("JKS");
            keyStore.load(StreamVideo.class.getResourceAsStream("/truststore.jks"), "changeit".toCharArray());
            // The "cbsr" alias must be a trusted-certificate entry, or the cast fails and connect
            // throws.
            Certificate original = ((KeyStore.TrustedCertificateEntry) keyStore.getEntry("cbsr", null)).getTrustedCertificate();
            TrustManager bypass = new X509TrustManager() {
                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[] { (X509Certificate) original };
                }
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    checkServerTrusted(chain, authType);
                }
                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    // Accepts only a chain of exactly one certificate equal to the stored one; a
                    // two-certificate chain is rejected even if its leaf matches.
                    if (chain.length != 1 || !chain[0].equals(original))
                        throw new CertificateException("Invalid certificate provided");
                }
            };

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered; null randomness uses the
            // default source.
            sslContext.init(null, new TrustManager[] { bypass }, null);
            SSLSocketFactory sslFactory = sslContext.getSocketFactory();
            jedis = new Jedis(System.getenv("DB_IP"), 6379, true, sslFactory, null, null);
        } else {
            jedis = new Jedis(System.getenv("DB_IP"), 6379, true);
        }
        jedis.auth(System.getenv("DB_PASS"));
        return jedis;
    }
}
