/*
 * Entry point that starts the audio WebSocket server on port 8003 and runs it on the main thread.
 */
package org.bitbucket.weltavel;

public final class StreamAudioServer {
    private final static int streamAudioPort = 8003;
    private final StreamAudio streamAudio;


    public static void main(final String... args) {
        try {
            final StreamAudioServer audioserver = new StreamAudioServer();
            audioserver.run();
        } catch (final Exception ex) {
            ex.printStackTrace();
            System.exit(-1);
        }
    }

    private StreamAudioServer() throws Exception {
        streamAudio = new StreamAudio(streamAudioPort);
    }

    public void run() throws Exception {
        System.out.println("Starting audio-socketserver on " + streamAudioPort + "...");
        // run blocks the calling thread; any startup failure reaches main, which prints it and
        // exits with status -1.
        streamAudio.run();
    }
}
