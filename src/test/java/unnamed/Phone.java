package unnamed;

import java.io.File;
import java.io.FileWriter;

import evdenix.EvdeNix;
import proxy.ProxyStub;

/** Starts the MIDlet headless in MicroEmulator against the proxy stand-in, as the host does. */
final class Phone {
    static ProxyStub proxy;

    /** With proxyUp false, the property points at a port where nothing listens. */
    static void start(boolean proxyUp) throws Exception {
        proxy = new ProxyStub(0);
        int port = proxy.start();
        if (!proxyUp)
            proxy.stop();
        File jad = File.createTempFile("evdenix", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("EvdeNix-Proxy: http://127.0.0.1:" + port + "/\n");
        out.close();
        org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory",
                "--propertiesjad", jad.getPath(), "evdenix.EvdeNix" });
    }

    interface Condition { boolean holds(); }

    static boolean waitFor(Condition condition, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50))
            if (condition.holds())
                return true;
        return condition.holds();
    }

    static EvdeNix midlet() {
        return EvdeNix.instance();
    }
}
