/*
 * Runs the video WebSocket server in-process on port 8002 and checks that a raw frame put in Redis
 * reaches the client as a JPEG. Before each test a fresh client connects, sends a per-test
 * identifier and waits for the server to subscribe to the identifier's _image_available channel. A
 * frame is sent by storing "width height colour space" under _image_size and the pixel bytes under
 * _image_stream, then publishing to the channel. The first binary message is decoded and sampled
 * colours are compared with a tolerance, as JPEG is lossy.
 */
package org.bitbucket.weltavel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

class StreamVideoServerTest {
    /**
     * TLS connection to the Redis host in DB_IP, one per test instance.
     */
    private final Jedis redis = new Jedis(System.getenv("DB_IP"), 6379, true);
    private final String id = "video-test-" + UUID.randomUUID();
    /**
     * Binary messages in arrival order, polled with a timeout by sendFrame.
     */
    private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
    /**
     * A fresh client for each test, since JUnit by default makes a new instance per test method.
     */
    private final WebSocketClient client = new WebSocketClient(URI.create("ws://127.0.0.1:8002")) {
        @Override public void onOpen(ServerHandshake handshake) {}
        @Override public void onMessage(String message) {}
        @Override public void onMessage(ByteBuffer bytes) {
            byte[] copy = new byte[bytes.remaining()];
            bytes.get(copy);
            received.add(copy);
        }
        @Override public void onClose(int code, String reason, boolean remote) {}
        @Override public void onError(Exception ex) { ex.printStackTrace(); }
    };

    @BeforeAll
    static void startServer() throws Exception {
        // A previous run's closed connections hold the port for up to a minute
        for (int tries = 0; ; tries++) {
            // Binding with address reuse off fails while old connections linger; success means
            // port 8002 is free.
            try (ServerSocket socket = new ServerSocket()) {
                socket.setReuseAddress(false);
                socket.bind(new InetSocketAddress(8002));
                break;
            } catch (BindException ex) {
                // Gives up after 92 failed tries, about a minute and a half.
                if (tries > 90) throw ex;
                Thread.sleep(1000);
            }
        }
        // A daemon thread, so the server won't keep the JVM running once the tests end.
        Thread server = new Thread(() -> StreamVideoServer.main());
        server.setDaemon(true);
        server.start();
        // Up to 102 connect attempts 100 ms apart until the server listens.
        for (int tries = 0; ; tries++) {
            try (Socket socket = new Socket("127.0.0.1", 8002)) {
                return;
            } catch (Exception ex) {
                if (tries > 100) throw ex;
                Thread.sleep(100);
            }
        }
    }

    @BeforeEach
    void connect() throws Exception {
        redis.auth(System.getenv("DB_PASS"));
        assertTrue(client.connectBlocking(5, TimeUnit.SECONDS));
        // The identifier, sent as text, selects which keys and channel the server uses.
        client.send(id);
        // Redis drops messages published with no subscriber, so sending a frame must wait for the
        // server's subscription.
        for (int tries = 0; redis.pubsubNumSub(id + "_image_available").get(id + "_image_available") < 1; tries++) {
            assertTrue(tries < 100, "the server never subscribed to " + id + "_image_available");
            Thread.sleep(50);
        }
    }

    @AfterEach
    void close() throws Exception {
        client.closeBlocking();
        redis.close();
    }

    // Sends a 16x8 frame whose left half repeats one pixel's bytes and right half another's
    private byte[] sendFrame(String colorSpace, int bytesPerPixel, byte[] left, byte[] right) throws Exception {
        // 16 × 8 pixels times bytesPerPixel: 384 bytes for RGB, 256 for YUV.
        byte[] frame = new byte[16 * 8 * bytesPerPixel];
        // Copies left.length bytes per step into the left half when the step's offset within the
        // row is under half the row; for YUV a 32-byte row puts offsets 0–12 left and 16–28 right,
        // each 4-byte step holding two pixels. left.length must divide half a row's bytes so no
        // step straddles the middle.
        for (int i = 0; i < frame.length; i += left.length) {
            System.arraycopy(i % (16 * bytesPerPixel) < 8 * bytesPerPixel ? left : right, 0, frame, i, left.length);
        }
        redis.set(id + "_image_size", "16 8 " + colorSpace);
        redis.set((id + "_image_stream").getBytes(), frame);
        redis.publish(id + "_image_available", "1");
        // Null if no message comes within 5 seconds.
        return received.poll(5, TimeUnit.SECONDS);
    }

    private static void assertColour(int red, int green, int blue, int rgb) {
        String message = String.format("expected %d,%d,%d but was %06x", red, green, blue, rgb & 0xFFFFFF);
        // Each channel may be off by up to 23, as JPEG is lossy.
        assertTrue(Math.abs((rgb >> 16 & 0xFF) - red) < 24 && Math.abs((rgb >> 8 & 0xFF) - green) < 24
                   && Math.abs((rgb & 0xFF) - blue) < 24, message);
    }

    private static BufferedImage read(byte[] jpeg) throws Exception {
        assertNotNull(jpeg, "no frame reached the client");
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        assertEquals(16, image.getWidth());
        assertEquals(8, image.getHeight());
        return image;
    }

    @Test
    void anRgbFrameReachesTheClientAsJpeg() throws Exception {
        BufferedImage image = read(sendFrame("RGB", 3, new byte[] {(byte) 255, 0, 0}, new byte[] {0, 0, (byte) 255}));
        // Columns 2 and 13 lie well inside each half, away from the edge at column 8.
        assertColour(255, 0, 0, image.getRGB(2, 4));
        assertColour(0, 0, 255, image.getRGB(13, 4));
    }

    @Test
    void aYuvFrameReachesTheClientAsJpeg() throws Exception {
        // Y0 U Y1 V: grey, then Y=100 U=90 V=200, which the BT.601 formulas turn into 201,62,33
        byte[] grey = {(byte) 128, (byte) 128, (byte) 128, (byte) 128};
        byte[] orange = {100, 90, 100, (byte) 200};
        BufferedImage image = read(sendFrame("YUV", 2, grey, orange));
        // Grey's U and V of 128 centre to 0, so all three channels stay at Y=128.
        assertColour(128, 128, 128, image.getRGB(2, 4));
        assertColour(201, 62, 33, image.getRGB(13, 4));
    }

    @Test
    void anUnknownColourSpaceSendsNothingAndKeepsTheSocket() throws Exception {
        // The poll must time out: no message may come for BGR.
        assertNull(sendFrame("BGR", 3, new byte[] {0, 0, (byte) 255}, new byte[] {(byte) 255, 0, 0}));
        assertTrue(client.isOpen());
    }
}
