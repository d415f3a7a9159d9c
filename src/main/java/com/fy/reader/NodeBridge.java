/*
 * Loads the native Node runtime libraries once, when the class is first used, and exposes one JNI
 * call that starts the bundled server.
 */
package com.fy.reader;

/** 包装嵌入的 Node 18 运行时（nodejs-mobile）。 */
public final class NodeBridge {
    static {
        System.loadLibrary("node");   // libnode.so
        System.loadLibrary("nodejni");
    }

    private NodeBridge() {}

    /** 启动内置 Node 服务。 */
    public static native void startNode(
            String nodeDir, String dataDir, String cacheDir,
            String logPath, int port, int newlineEnabled);
}
