/*
 * Runs the audio WebSocket server in-process on port 8003 and drives it through Redis. Each test
 * connects a client, sends a random per-test identifier as text, and waits until the server
 * subscribes to the identifier's _events channel. After ListeningStarted, chunks pushed to the
 * _audio_stream list reach the client unchanged and in push order. ListeningDone or a closed
 * socket makes the server write a 16 kHz mono 16-bit PCM WAV file into /data, whose samples are
 * stored scaled. Teardown waits for the server to unsubscribe before deleting the list.
 */
package org.bitbucket.weltavel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

class StreamAudioServerTest {
    /**
     * Directory the server writes recordings into; a new recording is found by comparing its .wav
     * names before and after an event.
     */
    private static final File DATA = new File("/data");
    /**
     * Connects over TLS (the third argument) to the Redis host named by DB_IP; authentication
     * happens per test in authenticate.
     */
    private final Jedis redis = new Jedis(System.getenv("DB_IP"), 6379, true);
    /**
     * Random per instance, so each test has its own channel, list key and server session.
     */
    private final String id = "audio-test-" + UUID.randomUUID();
    /**
     * Key of the Redis list the server takes chunks from, kept as bytes because chunks are binary.
     */
    private final byte[] stream = (id + "_audio_stream").getBytes();

    // A WebSocket client that keeps what the server sends and how it closed the socket
    static final class Client extends WebSocketClient {
        /**
         * One entry per binary message in arrival order; a poll that times out yields null, which
         * then fails the array assertion.
         */
        final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        /**
         * Completed with the code and reason joined by a space, e.g. "1000 reconnect" when a newer
         * client takes over the identifier.
         */
        final CompletableFuture<String> closed = new CompletableFuture<>();

        Client() { super(URI.create("ws://127.0.0.1:8003")); }
        @Override public void onOpen(ServerHandshake handshake) {}
        @Override public void onMessage(String message) {}
        @Override public void onMessage(ByteBuffer bytes) {
            byte[] copy = new byte[bytes.remaining()];
            bytes.get(copy);
            received.add(copy);
        }
        @Override public void onClose(int code, String reason, boolean remote) { closed.complete(code + " " + reason); }
        @Override public void onError(Exception ex) { ex.printStackTrace(); }
    }

    @BeforeAll
    static void startServer() throws Exception {
        // A previous run's closed connections hold the port for up to a minute
        for (int tries = 0; ; tries++) {
            // Binding with address reuse off fails while old connections linger, so success means
            // the server can bind; try-with-resources frees the port at once.
            try (ServerSocket socket = new ServerSocket()) {
                socket.setReuseAddress(false);
                socket.bind(new InetSocketAddress(8003));
                break;
            } catch (BindException ex) {
                // Gives up after 92 failed tries, about a minute and a half.
                if (tries > 90) throw ex;
                Thread.sleep(1000);
            }
        }
        // Run on its own thread so setup can go on; as a daemon it won't keep the JVM running
        // after the tests.
        Thread server = new Thread(() -> StreamAudioServer.main());
        server.setDaemon(true);
        server.start();
        // Polls until a TCP connect succeeds, meaning the server listens: up to 102 tries 100 ms
        // apart, about ten seconds.
        for (int tries = 0; ; tries++) {
            try (Socket socket = new Socket("127.0.0.1", 8003)) {
                return;
            } catch (Exception ex) {
                if (tries > 100) throw ex;
                Thread.sleep(100);
            }
        }
    }

    @BeforeEach
    void authenticate() {
        // Each test instance has its own Jedis connection, so it must authenticate before any
        // command.
        redis.auth(System.getenv("DB_PASS"));
    }

    @AfterEach
    void close() throws Exception {
        // Once the server lets go of the identifier, a recording that its closing saves is written
        for (int tries = 0; redis.pubsubNumSub(id + "_events").get(id + "_events") > 0 && tries < 100; tries++) {
            Thread.sleep(50);
        }
        // Deleted only after the wait above, once the server has stopped serving the identifier,
        // so no chunks are left in Redis.
        redis.del(stream);
        redis.close();
    }

    private Client connect() throws Exception {
        Client client = new Client();
        // Fails the test if the WebSocket handshake doesn't finish within 5 seconds.
        assertTrue(client.connectBlocking(5, TimeUnit.SECONDS));
        // The first text message tells the server which identifier's channel and list to serve.
        client.send(id);
        return client;
    }

    /**
     * Redis keeps no published messages, so an event sent before the server subscribes is lost;
     * waits up to 100 polls, 50 ms apart, for a subscriber.
     */
    private void awaitSubscription() throws Exception {
        for (int tries = 0; redis.pubsubNumSub(id + "_events").get(id + "_events") < 1; tries++) {
            assertTrue(tries < 100, "the server never subscribed to " + id + "_events");
            Thread.sleep(50);
        }
    }

    private Set<String> recordings() {
        return new HashSet<>(Arrays.asList(DATA.list((dir, name) -> name.endsWith(".wav"))));
    }

    // Waits for a recording that was not in /data before and is written whole
    private ByteBuffer newRecording(Set<String> before) throws Exception {
        // Checks every 50 ms for up to 100 tries, about five seconds.
        for (int tries = 0; ; tries++) {
            assertTrue(tries < 100, "no new recording in /data");
            Thread.sleep(50);
            Set<String> now = recordings();
            now.removeAll(before);
            if (now.isEmpty()) continue;
            // If several new files appear, whichever the set yields first is read.
            byte[] bytes = Files.readAllBytes(new File(DATA, now.iterator().next()).toPath());
            ByteBuffer wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            // Offset 40 of the 44-byte header holds the data size; it equals the file length minus
            // 44 only once everything is written, e.g. 6 for a 50-byte file of three samples.
            if (bytes.length >= 44 && wav.getInt(40) == bytes.length - 44) return wav;
        }
    }

    private static byte[] samples(short... values) {
        // Two bytes per value, little-endian as in 16-bit PCM WAV data.
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (short value : values) buffer.putShort(value);
        return buffer.array();
    }

    @Test
    void streamsChunksLiveAndSavesTheRecordingAsWav() throws Exception {
        Client client = connect();
        awaitSubscription();
        redis.publish(id + "_events", "ListeningStarted");
        byte[] first = samples((short) 0, (short) 1000), second = samples((short) -1000);
        redis.rpush(stream, first, second);
        // Each pushed chunk arrives as its own binary message, byte for byte and in push order.
        assertArrayEquals(first, client.received.poll(5, TimeUnit.SECONDS));
        assertArrayEquals(second, client.received.poll(5, TimeUnit.SECONDS));

        // Taken before ListeningDone so the file written for it counts as new.
        Set<String> before = recordings();
        redis.publish(id + "_events", "ListeningDone");
        ByteBuffer header = newRecording(before);
        byte[] wav = header.array();
        assertEquals("RIFF", new String(wav, 0, 4));
        assertEquals("WAVE", new String(wav, 8, 4));
        assertEquals(1, header.getShort(20)); // PCM
        assertEquals(1, header.getShort(22)); // mono
        assertEquals(16000, header.getInt(24));
        assertEquals(16, header.getShort(34));
        // 6 bytes: the three samples from both chunks.
        assertEquals(6, header.getInt(40));
        // The saved samples are scaled while the streamed ones are not: 1000 becomes 4346, -1000
        // becomes -4346 and 0 stays 0.
        assertEquals(List.of((short) 0, (short) 4346, (short) -4346),
                     List.of(header.getShort(44), header.getShort(46), header.getShort(48)));
        client.close();
    }

    @Test
    void closingTheSocketWhileStreamingSavesTheRecordingAndStopsReadingRedis() throws Exception {
        Client client = connect();
        awaitSubscription();
        redis.publish(id + "_events", "ListeningStarted");
        byte[] chunk = samples((short) 1000);
        redis.rpush(stream, chunk);
        assertArrayEquals(chunk, client.received.poll(5, TimeUnit.SECONDS));
        Set<String> before = recordings();
        // Closing the socket alone, with no ListeningDone, must produce the recording.
        client.closeBlocking();
        assertEquals(4346, newRecording(before).getShort(44));

        // A chunk pushed after the close must stay in the list: 500 ms later its length is still
        // 1.
        redis.rpush(stream, chunk);
        Thread.sleep(500);
        assertEquals(1, redis.llen(stream), "a chunk was taken after the client left");
    }

    @Test
    void listeningDoneWhileChunksStillArriveSavesEveryChunkTakenSoFar() throws Exception {
        Client client = connect();
        awaitSubscription();
        // 4000 chunks of 200 zero samples, 400 bytes each; all entries share one array.
        byte[][] chunks = new byte[4000][];
        Arrays.fill(chunks, samples(new short[200]));
        // Each time, a chunk is most often in flight when ListeningDone comes
        for (int recording = 0; recording < 5; recording++) {
            redis.publish(id + "_events", "ListeningStarted");
            redis.rpush(stream, chunks);
            while (redis.llen(stream) > 2000) Thread.sleep(1);
            Set<String> before = recordings();
            redis.publish(id + "_events", "ListeningDone");
            // At least 2000 chunks × 400 bytes = 800000 data bytes, i.e. every chunk taken before
            // ListeningDone is saved.
            assertTrue(newRecording(before).getInt(40) >= 2000 * 400);
            // Drops untaken chunks so the next round starts from an empty list.
            redis.del(stream);
        }
        client.close();
    }

    @Test
    void aSecondClientWithTheSameIdentifierTakesOverTheStream() throws Exception {
        Client first = connect();
        awaitSubscription();
        Client second = connect();
        // The server closes the older socket with code 1000 and reason reconnect.
        assertEquals("1000 reconnect", first.closed.get(5, TimeUnit.SECONDS));

        redis.publish(id + "_events", "ListeningStarted");
        byte[] chunk = samples((short) 7);
        redis.rpush(stream, chunk);
        assertArrayEquals(chunk, second.received.poll(5, TimeUnit.SECONDS));
        // The newer client keeps its socket after taking over.
        assertTrue(second.isOpen());
        second.close();
    }

    @Test
    void listeningDoneWithoutListeningStartedWritesNoFileAndKeepsTheSocket() throws Exception {
        Client client = connect();
        awaitSubscription();
        Set<String> before = recordings();
        redis.publish(id + "_events", "ListeningDone");

        // The events are handled in order: once a chunk streams, ListeningDone has been handled
        redis.publish(id + "_events", "ListeningStarted");
        byte[] chunk = samples((short) 1);
        redis.rpush(stream, chunk);
        assertArrayEquals(chunk, client.received.poll(5, TimeUnit.SECONDS));
        // No file appears, since listening never started.
        assertEquals(before, recordings());
        assertTrue(client.isOpen());
        client.close();
    }
}
