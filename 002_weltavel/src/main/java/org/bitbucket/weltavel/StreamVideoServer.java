/*
 * Entry point that builds a StreamVideo on fixed port 8002 and serves on the main thread; any
 * exception during construction or serving prints its trace and exits with status -1.
 */
package org.bitbucket.weltavel;

public final class StreamVideoServer {
    private static final int streamVideoPort = 8002;
    private final StreamVideo streamVideo;

    public static void main(String... args) {
        try {
            final StreamVideoServer videoserver = new StreamVideoServer();
            videoserver.run();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(-1);
        }
    }

    private StreamVideoServer() throws Exception {
        streamVideo = new StreamVideo(streamVideoPort);
    }

    public void run() throws Exception {
        System.out.println("Starting video-socketserver on " + streamVideoPort + "...");
        // Runs the server loop on the calling thread, so main blocks here until the server stops.
        streamVideo.run();
    }
}
