package com.aldefen.tunnel;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/** Runs stubs/controlplane/ControlPlaneServer.java once per test JVM and fills its folder. */
public final class ControlPlaneStub {
    private static final File DIR = new File("target/controlplane").getAbsoluteFile();
    private static Process process;

    private ControlPlaneStub() {}

    /** Starts the stand-in if needed and empties its folder. */
    public static synchronized void reset() throws Exception {
        if (process == null) {
            String tls = System.getProperty("stub.tls");
            String ip = InetAddress.getByName("vpn.example").getHostAddress();
            DIR.mkdirs();
            process = new ProcessBuilder("java", System.getProperty("stub.controlplane"),
                    DIR.getPath(), ip, tls + "/server.p12", "stubstub").inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            for (int i = 0; ; i++) {
                try (Socket s = new Socket()) {
                    s.connect(new InetSocketAddress(ip, 443), 200);
                    break;
                } catch (IOException e) {
                    if (i > 150 || !process.isAlive()) throw e;
                    Thread.sleep(100);
                }
            }
        }
        delete(DIR);
        DIR.mkdirs();
    }

    public static void put(String path, String body) { put(path, body.getBytes(StandardCharsets.UTF_8)); }

    public static void put(String path, byte[] body) {
        File f = new File(DIR, path);
        f.getParentFile().mkdirs();
        try {
            Files.write(f.toPath(), body);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Makes path answer with this HTTP status. */
    public static void status(String path, int code) { put(path + ".status", String.valueOf(code)); }

    /** The bodies posted to path, oldest first. */
    public static List<JSONObject> posted(String path) throws Exception {
        File[] files = new File(DIR, "posted/" + path.replaceAll("^/+", "").replace('/', '_')).listFiles();
        List<JSONObject> out = new ArrayList<>();
        if (files == null) return out;
        Arrays.sort(files, (a, b) -> Long.compare(seq(a), seq(b)));
        for (File f : files) out.add(new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
        return out;
    }

    private static long seq(File f) { return Long.parseLong(f.getName().replace(".json", "")); }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }
}
