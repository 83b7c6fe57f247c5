package io.github.dalrinix.guiplayershop;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/** Starts one stand-in server with the plug-in per test, in a fresh folder, and stops it after. */
abstract class ServerTestBase {
    @TempDir
    File folder;
    TestServer s;

    TestServer start(String... settings) throws Exception {
        s = new TestServer(folder, settings).start();
        return s;
    }

    @AfterEach
    void stopServer() throws Exception {
        if (s != null) s.stop();
    }
}
