package com.selriro.thesharefaithapp.testing;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Stream;

/**
 * Starts the content server stand-in (stubs/appserve) on a temporary copy of its sample data, at
 * the port the app's settings name, and stops it afterwards. Tests may change the copy.
 */
public class AppServe extends ExternalResource {

    public static final int PORT = 8765;

    private Process mProcess;
    private Path mData;
    private Path mLog;

    /** The copy of the sample data that this server answers from. */
    public Path data() {
        return mData;
    }

    /** The paths of the requests it answered since the last call, and forgets them. */
    public List<String> takeRequests() throws IOException {
        List<String> requests = Files.readAllLines(mLog);
        Files.write(mLog, new byte[0]);
        return requests;
    }

    /** Starts it on a new copy of the sample data; tests may stop and start it again. */
    @Override
    public void before() throws Exception {
        mData = Files.createTempDirectory("appserve");
        Path sample = new File("stubs/appserve/data").toPath();
        try (Stream<Path> files = Files.walk(sample)) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Files.copy(from, mData.resolve(sample.relativize(from).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        mLog = Files.createTempFile("appserve", ".log");
        mProcess = new ProcessBuilder("python3", "stubs/appserve/appserve.py", "--port", Integer.toString(PORT),
                "--data", mData.toString(), "--log", mLog.toString()).inheritIO().start();
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", PORT)) {
                return;
            } catch (IOException notYet) {
                if (!mProcess.isAlive() || System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("The content server stand-in did not start", notYet);
                }
                Thread.sleep(100);
            }
        }
    }

    @Override
    public void after() {
        mProcess.destroy();
        try {
            mProcess.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
