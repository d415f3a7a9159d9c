// Stand-in for the embedded Node runtime (libnode.so + libnodejni.so, Android-only): runs Debian's node instead.
package com.fy.reader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;

/** Robolectric shadow of NodeBridge: loads no native library; startNode runs the unzipped engine under node. */
@Implements(NodeBridge.class)
public class ShadowNodeBridge {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void startNode(String nodeDir, String dataDir, String cacheDir,
                                    String logPath, int port, int newlineEnabled) throws IOException {
        Process p = new ProcessBuilder("node", new File(nodeDir, "main.js").getPath(),
                String.valueOf(port), dataDir, cacheDir)
                .directory(new File(nodeDir))
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(logPath)))
                .start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
    }
}
