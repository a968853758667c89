package libbox;

import android.os.ParcelFileDescriptor;

import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for the native tunnel engine (a libbox build that cannot be had here). It takes the
 * established interface and the JSON config, writes its log to the config's log.output file and to
 * the listener, and stops on request; it moves no packets.
 */
public final class BoxEngine {
    public interface LogListener { void onLine(String line); }

    private final LogListener listener;
    private File log;
    private ParcelFileDescriptor tun;

    public BoxEngine(LogListener listener) { this.listener = listener; }

    /** Throws when the config cannot be read, as the engine refuses to start. */
    public synchronized void start(ParcelFileDescriptor tun, String config) throws Exception {
        JSONObject c = new JSONObject(config);
        log = new File(c.getJSONObject("log").getString("output"));
        JSONObject in = c.getJSONObject("inbound"), out = c.getJSONObject("outbound");
        this.tun = tun;
        line("INFO started tun " + in.getString("address") + " mtu " + in.getInt("mtu")
                + ", outbound " + out.getString("server") + ":" + out.getInt("port")
                + " route " + out.optString("route_mode") + " " + out.optString("exit"));
    }

    public synchronized void stop() {
        if (tun == null) return;
        tun = null;
        line("INFO stopped");
    }

    private void line(String text) {
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        log.getParentFile().mkdirs();
        try (Writer w = new FileWriter(log, true)) {
            w.write(stamp + " " + text + "\n");
        } catch (IOException ignored) {
        }
        if (listener != null) listener.onLine(text);
    }
}
