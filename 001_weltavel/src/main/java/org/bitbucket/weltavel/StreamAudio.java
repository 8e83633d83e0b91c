/*
 * Relays live audio from Redis to WebSocket clients and records each listening session as a WAV
 * file. A client sends its identifier as a text or binary message, and the server keeps the newest
 * socket for each identifier. The first message for an identifier starts a listener thread that
 * subscribes to that identifier's events channel. "ListeningStarted" opens an iterator that pops
 * 16-bit little-endian PCM chunks from the identifier's Redis list, and a pump thread forwards
 * each chunk to the identifier's current socket. "ListeningDone", or the client's socket closing,
 * closes the iterator, which volume-maps the buffered chunks and writes them as a 16 kHz mono WAV
 * under /data.
 */
package org.bitbucket.weltavel;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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

final class StreamAudio extends WebSocketServer {
    /**
     * Maps each identifier to its current socket; WebSocket callbacks write it and listener
     * threads read it when sending, so it must be a concurrent map.
     */
    private final Map<String, WebSocket> connections = new ConcurrentHashMap<>();
    /**
     * An identifier has an entry from listener construction until disconnect, which is what
     * prevents a second listener for the same identifier.
     */
    private final Map<String, SocketListener> listeners = new ConcurrentHashMap<>();

    StreamAudio(int port) throws Exception {
        super(new InetSocketAddress(port));
    }

    @Override
    public void onOpen(final WebSocket s, final ClientHandshake h) {
    }

    @Override
    public void onClose(final WebSocket s, final int code, final String reason, final boolean remote) {
        // Finds the identifier by socket identity; a socket replaced by a reconnect is no longer a
        // value here, so its close is ignored and the listener keeps running.
        for (final Iterator<Map.Entry<String, WebSocket>> iterator = connections.entrySet().iterator(); iterator.hasNext(); ) {
            final Map.Entry<String, WebSocket> conn = iterator.next();
            if (conn.getValue() == s) {
                final String id = conn.getKey();
                System.out.println("Closing audio-socket with '" + id + "'...");
                connections.remove(id);
                // Stops the listener, which also saves any recording in progress.
                listeners.get(id).disconnect();
                break;
            }
        }
    }

    @Override
    public void onMessage(final WebSocket s, final String id) {
        final WebSocket existing = connections.get(id);
        // The new socket is mapped before the old one is closed, so the old socket's onClose finds
        // no entry and does not tear down the listener.
        connections.put(id, s);
        if (existing != null) {
            try {
                existing.close(CloseFrame.NORMAL, "reconnect");
            } catch (final Exception ex) {
                ex.printStackTrace();
            }
        }
        // Only the first message for an identifier starts a listener; later messages just swap the
        // socket.
        if (!listeners.containsKey(id)) {
            new SocketListener(id).start();
        }
    }

    @Override
    public void onMessage(final WebSocket s, final ByteBuffer msg) {
        // Binary frames carry the identifier as UTF-8 bytes and are handled like text frames.
        onMessage(s, StandardCharsets.UTF_8.decode(msg).toString());
    }
    @Override
    public void onError(final WebSocket s, final Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onStart() {
    }
    private final class SocketListener extends Thread {
        private final String identifier;
        private Jedis redis;
        /**
         * Non-null while a session is recording; volatile because the Redis callback sets it while
         * disconnect may run on a WebSocket thread.
         */
        private volatile RedisAudioIterator audio;


        SocketListener(final String identifier) {
            this.identifier = identifier;
            // Registers itself before start() so the containsKey check in onMessage sees it at
            // once.
            listeners.put(identifier, this);
        }

        /**
         * Closing the iterator first writes the recording, then the Redis connection is released
         * and the identifier becomes free for a new listener.
         */
        public void disconnect() {
            final RedisAudioIterator current = audio;
            if (current != null) {
                current.close();
                audio = null;
            }
            if (redis != null) {
                redis.close();
                redis = null;
            }
            listeners.remove(identifier);
        }


        /**
         * Looks up the socket on every send so chunks follow a client that reconnected
         * mid-session; with no socket mapped, the chunk is dropped.
         */
        private void send(final byte[] msg) {
            final WebSocket conn = connections.get(identifier);
            if (conn != null) {
                try {
                    conn.send(msg);
                } catch (final Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        public void run() {
            try {
                redis = connect();
                System.out.println("Subscribing '" + identifier + "'");
                // subscribe blocks this thread and delivers channel events to the callback below.
                redis.subscribe(new JedisPubSub() {

                    @Override
                    public void onMessage(final String channel, final String message) {
                        switch (message) {
                            case "ListeningStarted":
                                if (audio == null) {
                                    try {
                                        // Each session opens its own Redis connection because this
                                        // listener's connection is held by the subscription.
                                        final RedisAudioIterator current = new RedisAudioIterator(identifier);
                                        audio = current;
                                        // hasNext turns false once the iterator is closed, and the
                                        // pump skips the null chunk next returns when close
                                        // interrupts polling.
                                        new Thread(() -> {
                                            while (current.hasNext()) {
                                                byte[] msg = current.next();
                                                if (msg != null) {
                                                    send(msg);
                                                }
                                            }
                                        }).start();
                                    } catch (final Exception ex) {
                                        ex.printStackTrace();
                                    }
                                } else {
                                    System.err.println(identifier + " already streaming audio...");
                                }
                                break;
                            case "ListeningDone":
                                if (audio != null) {
                                    audio.close();
                                    audio = null;
                                } else {
                                    System.err.println(identifier + " already not streaming audio...");
                                }
                                break;
                        }
                    }
                }, identifier + "_events");
            } catch (final Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Polls one Redis list for audio chunks, keeps every chunk it returns, and on close turns them
     * all into a WAV file.
     */
    private final class RedisAudioIterator implements Iterator<byte[]>, Closeable {
        private final Jedis redis;
        private final byte[] audiostreamtopic;
        private final List<byte[]> allbytes;
        /**
         * Sum of all kept chunk lengths, used to size the buffer in close.
         */
        private int totalSize = 0;
        private volatile boolean closed = false;

        RedisAudioIterator(final String identifier) throws Exception {
            redis = connect();
            audiostreamtopic = (identifier + "_audio_stream").getBytes(StandardCharsets.UTF_8);
            allbytes = new LinkedList<>();
        }

        @Override
        public boolean hasNext() {
            // The connection is closed here, on the pump thread, once closed is seen, so close
            // never touches the connection that next may be using.
            if (closed) {
                redis.close();
                return false;
            } else {
                return true;
            }
        }

        @Override
        public byte[] next() {
            byte[] value;
            // Polls every millisecond until a chunk arrives or close is called; after close it
            // returns null if the list is empty.
            do {
                value = redis.lpop(audiostreamtopic);
                if (value == null) {
                    try {
                        Thread.sleep(1);
                    } catch (final InterruptedException ex) {

                    }
                }
            } while (value == null && !closed);
            if (value != null) {
                // Appends under the same lock as close, so the list and totalSize stay consistent
                // while the recording is built.
                synchronized (this) {
                    allbytes.add(value);
                    totalSize += value.length;
                }
            }
            return value;
        }

        @Override
        public synchronized void close() {
            // disconnect and ListeningDone may both close it: the recording is saved once
            if (closed) {
                return;
            }
            // Setting closed ends the polling loop in next and makes hasNext return false.
            closed = true;
            try {
                final ByteBuffer data = ByteBuffer.allocate(totalSize);
                for (final byte[] bytes : allbytes) {
                    // Volume mapping rewrites the stored chunks in place, and it runs only when
                    // the session is saved.
                    normalizeVolume(bytes);
                    data.put(bytes);
                }
                // rewind resets the position to 0 after the puts so the short view starts at the
                // first sample; little-endian order matches the sample layout.
                final byte[] wav = PCMtoWav(data.order(ByteOrder.LITTLE_ENDIAN).rewind(),
                                            16000);
                final String file = LocalDateTime.now().format(dateFormat);
                File out = new File(fileOutputPath, file + ".wav");
                // createNewFile fails when the name already exists, so a clash tries name-2.wav,
                // then name-3.wav, and so on.
                for (int n = 2; !out.createNewFile(); n++) {
                    out = new File(fileOutputPath, file + "-" + n + ".wav");
                }
                try (final FileOutputStream fos = new FileOutputStream(out)) {
                    fos.write(wav);
                }
            } catch (final Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    /**
     * Builds a 44-byte RIFF/WAVE header for mono 16-bit PCM followed by the samples; for 32000
     * data bytes at 16000 Hz the chunk size is 32036, the byte rate 32000, giving 16000 samples or
     * one second.
     */
    private static byte[] PCMtoWav(final ByteBuffer data, final int sampleRate) throws Exception {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();

        writeString(output, "RIFF"); // chunk id
        writeInt(output, 36 + data.capacity()); // chunk size
        writeString(output, "WAVE"); // format
        writeString(output, "fmt "); // subchunk 1 id
        writeInt(output, 16); // subchunk 1 size
        writeShort(output, (short) 1); // audio format (1 = PCM)
        writeShort(output, (short) 1); // number of channels
        writeInt(output, sampleRate); // sample rate
        writeInt(output, sampleRate * 2); // byte rate
        writeShort(output, (short) 2); // block align
        writeShort(output, (short) 16); // bits per sample
        writeString(output, "data"); // subchunk 2 id
        writeInt(output, data.capacity()); // subchunk 2 size
        // Samples are read back as shorts and written again little-endian through writeShort, so
        // the output byte order matches the header.
        short[] shorts = new short[data.capacity() / 2];
        data.asShortBuffer().get(shorts);
        for (short s : shorts) {
            writeShort(output, s);
        }
        return output.toByteArray();
    }

    /**
     * Writes the low byte first, since OutputStream.write keeps only the low 8 bits of each
     * shifted value; 0x12345678 becomes 78 56 34 12.
     */
    private static void writeInt(final OutputStream output, final int value) throws Exception {
        output.write(value >> 0);
        output.write(value >> 8);
        output.write(value >> 16);
        output.write(value >> 24);
    }

    private static void writeShort(final OutputStream output, final short value) throws Exception {
        output.write(value >> 0);
        output.write(value >> 8);
    }

    /**
     * Writes one byte per char, which suits the ASCII chunk tags passed in here.
     */
    private static void writeString(final OutputStream output, final String value) throws Exception {
        for (int i = 0; i < value.length(); i++) {
            output.write(value.charAt(i));
        }
    }

    private static final DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss");
    private static final File fileOutputPath = Paths.get("/data").toFile();
    /**
     * Table length; a sample's index is sample + MAX_NEGATIVE_AMPLITUDE, so -32768 maps to index
     * 0.
     */
    private static int N_SHORTS = Short.MAX_VALUE * 2 + 1;
    private final static short[] VOLUME_NORM_LUT = new short[N_SHORTS];
    private static  int MAX_NEGATIVE_AMPLITUDE = Short.MAX_VALUE + 1;
    // Lookup table mapping every 16-bit sample value (offset by MAX_NEGATIVE_AMPLITUDE) to its volume-normalized value
    static {
        // Each entry starts as the sign of x (-1, 0 or 1) and is then multiplied by a curve of
        // |x|, so the output keeps the input's sign and a zero sample stays zero.
        for (int i = 0; i < N_SHORTS; i++) {
            double x = i - MAX_NEGATIVE_AMPLITUDE;
            double y = Math.signum(x);
            VOLUME_NORM_LUT[i] = (short) y;
            VOLUME_NORM_LUT[i] *= (1.240769e-22 - -33095.02724529572 * ( 1.0 - Math.exp(-0.0001408133 * ( x * y ))));
        }
    }
    // Applies the lookup table in place to little-endian 16-bit samples
    private static void normalizeVolume(byte[] audioSamples) {
        // Expects chunks made of whole two-byte little-endian samples; bytes 0x34, 0x12 form
        // 0x1234 = 4660 at index 37428, and bytes 0xFF, 0xFF form -1 at index 32767.
        for (int i = 0; i < audioSamples.length; i += 2) {
            short sample = audioSamples[i + 1];
            short low = audioSamples[i];
            // Masking stops sign extension of each byte before the two are combined.
            sample = (short) ((sample & 0xFF) << 8);
            low = (short) (low & 0xFF);
            sample = (short) (sample | low);
            // Math.min keeps the index below the table length.
            sample = VOLUME_NORM_LUT[Math.min(sample + MAX_NEGATIVE_AMPLITUDE, N_SHORTS - 1)];
            audioSamples[i] = (byte) sample;
            audioSamples[i + 1] = (byte) (sample >> 8);
        }
    }

    /**
     * Opens a Redis connection to DB_IP on port 6379 with TLS enabled in both branches,
     * authenticated with DB_PASS.
     */
    private Jedis connect() throws Exception {
        final boolean selfsigned = "1".equals(System.getenv("DB_SSL_SELFSIGNED"));
        Jedis jedis;
        // With DB_SSL_SELFSIGNED set to "1", the server certificate is checked against one
        // certificate loaded from the classpath truststore instead of the default trust store.
        if (selfsigned) {

            final KeyStore keyStore = KeyStore.getInstance("JKS");
            keyStore.load(StreamAudio.class.getResourceAsStream("/truststore.jks"), "changeit".toCharArray());
            final Certificate original = ((KeyStore.TrustedCertificateEntry) keyStore.getEntry("cbsr",
                                                                                               null)).getTrustedCertificate();
            final X509TrustManager bypass = new X509TrustManager() {
                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[]{(X509Certificate) original};
                }

                @Override
                public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
                    checkServerTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
                    // Accepts only a chain of exactly one certificate equal to the stored one; any
                    // other chain fails the handshake.
                    if (!(chain.length == 1 && chain[0].equals(original))) {
                        throw new CertificateException("Invalid certificate provided");
                    }
                }
            };
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null,
                            new TrustManager[]{bypass},
                            null);
            final SSLSocketFactory sslFactory = sslContext.getSocketFactory();
            jedis = new Jedis(System.getenv("DB_IP"), 6379, true, sslFactory, null, null);
        } else {
            jedis = new Jedis(System.getenv("DB_IP"), 6379, true);
        }

        jedis.auth(System.getenv("DB_PASS"));
        return jedis;
    }
}
