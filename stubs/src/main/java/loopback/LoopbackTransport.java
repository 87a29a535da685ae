/*
 * Shared loopback delivery behind the messaging stand-ins (the MES middleware classes in
 * com.valtavik.tifosi.*, the EAI adapter com.zentalin.eai.adapter.EAIHandler and
 * com.valtavik.eai.sender.PosEAISender). It is no part of the program.
 *
 * Config file (the path given to initialize): a plain properties file, read from the file system
 * or, when no such file exists, from the classpath. Per interface id (the id trimmed of blanks):
 *
 *   <interface id>.tc   = host:port    where a TC for this interface id goes (TCP, loopback)
 *   <interface id>.file = directory    where a file for this interface id goes (copied there)
 *
 * Values may hold ${name} or ${name:default}, taken from the system properties, so ports and
 * folders can be settings. A sender delivers to the endpoint of the interface id; a receiver
 * listens on every .tc endpoint (TC receiver) or watches every .file directory (file receiver)
 * of its config on non-daemon threads and calls onData(interface id, TC or local path, 0).
 * A received file is moved into <directory>/received/ before onData gets its absolute path.
 *
 * Return codes: 0 delivered; -1 the interface id is not in the config; -2 the file to send is
 * missing; -3 delivery failed (no peer listening, I/O error); -4 the config cannot be read;
 * -5 a receiver endpoint cannot be opened.
 */
package loopback;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class LoopbackTransport {

    /** The listener a receiver calls: the same form as both adapters' data listener. */
    public interface Listener {
        int onData(String ifd, String data, int returnCode);
    }

    public static final String TC = ".tc";
    public static final String FILE = ".file";

    /** Reads the config file (file system first, then classpath); null when it cannot be read. */
    public static Properties load(String cfg) {
        if (cfg == null) return null;
        InputStream in = null;
        try {
            File f = new File(cfg);
            in = f.isFile() ? new FileInputStream(f) : LoopbackTransport.class.getClassLoader().getResourceAsStream(cfg);
            if (in == null) return null;
            Properties raw = new Properties();
            raw.load(in);
            Properties p = new Properties();
            for (Iterator it = raw.keySet().iterator(); it.hasNext();) {
                String k = (String) it.next();
                p.setProperty(k.trim(), resolve(raw.getProperty(k)).trim());
            }
            return p;
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) try { in.close(); } catch (IOException ignored) { }
        }
    }

    private static String resolve(String v) {
        StringBuffer out = new StringBuffer();
        int i = 0;
        while (true) {
            int s = v.indexOf("${", i);
            int e = s < 0 ? -1 : v.indexOf('}', s);
            if (e < 0) return out.append(v.substring(i)).toString();
            String name = v.substring(s + 2, e);
            String def = "";
            int c = name.indexOf(':');
            if (c >= 0) { def = name.substring(c + 1); name = name.substring(0, c); }
            out.append(v.substring(i, s)).append(System.getProperty(name, def));
            i = e + 1;
        }
    }

    /** Sends tc to the .tc endpoint of ifd and waits for the receiver's acknowledgement. */
    public static int sendTC(Properties cfg, String ifd, String tc) {
        String endpoint = cfg.getProperty(key(ifd) + TC);
        if (endpoint == null || endpoint.length() == 0) return -1;
        int colon = endpoint.lastIndexOf(':');
        Socket socket = null;
        try {
            socket = new Socket(endpoint.substring(0, colon), Integer.parseInt(endpoint.substring(colon + 1)));
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            writeText(out, ifd == null ? "" : ifd);
            writeText(out, tc);
            out.flush();
            new DataInputStream(socket.getInputStream()).readInt();
            return 0;
        } catch (Exception e) {
            return -3;
        } finally {
            if (socket != null) try { socket.close(); } catch (IOException ignored) { }
        }
    }

    /** Copies dir/fileName into the .file directory of ifd (written aside, then renamed). */
    public static int sendFile(Properties cfg, String ifd, String dir, String fileName) {
        String target = cfg.getProperty(key(ifd) + FILE);
        if (target == null || target.length() == 0) return -1;
        File src = new File(dir, fileName);
        if (!src.isFile()) return -2;
        try {
            File to = new File(target);
            to.mkdirs();
            File part = new File(to, "." + fileName + ".part");
            copy(src, part);
            File done = new File(to, fileName);
            if (done.exists()) done.delete();
            return part.renameTo(done) ? 0 : -3;
        } catch (IOException e) {
            return -3;
        }
    }

    /**
     * Starts the receivers of cfg: a server per .tc endpoint (files false) or a watcher per
     * .file directory (files true), each on a non-daemon thread.
     */
    public static int listen(Properties cfg, boolean files, final Listener listener) {
        if (cfg == null) return -4;
        List keys = new ArrayList(cfg.keySet());
        for (int i = 0; i < keys.size(); i++) {
            String k = (String) keys.get(i);
            String value = cfg.getProperty(k);
            if (files && k.endsWith(FILE) && value.length() > 0) {
                watch(k.substring(0, k.length() - FILE.length()), new File(value), listener);
            } else if (!files && k.endsWith(TC) && value.length() > 0) {
                int colon = value.lastIndexOf(':');
                try {
                    ServerSocket server = new ServerSocket();
                    server.bind(new InetSocketAddress(value.substring(0, colon), Integer.parseInt(value.substring(colon + 1))));
                    serve(server, listener);
                } catch (Exception e) {
                    return -5;
                }
            }
        }
        return 0;
    }

    private static void serve(final ServerSocket server, final Listener listener) {
        start("loopback TC receiver " + server.getLocalSocketAddress(), new Runnable() {
            public void run() {
                while (true) {
                    final Socket socket;
                    try {
                        socket = server.accept();
                    } catch (IOException e) {
                        return;
                    }
                    start("loopback TC delivery", new Runnable() {
                        public void run() {
                            try {
                                DataInputStream in = new DataInputStream(socket.getInputStream());
                                String ifd = readText(in);
                                String tc = readText(in);
                                int rc = listener.onData(ifd, tc, 0);
                                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                                out.writeInt(rc);
                                out.flush();
                            } catch (IOException ignored) {
                            } finally {
                                try { socket.close(); } catch (IOException ignored) { }
                            }
                        }
                    });
                }
            }
        });
    }

    private static void watch(final String ifd, final File dir, final Listener listener) {
        dir.mkdirs();
        start("loopback file receiver " + dir, new Runnable() {
            public void run() {
                File received = new File(dir, "received");
                while (true) {
                    File[] found = dir.listFiles();
                    if (found != null) {
                        Arrays.sort(found);
                        for (int i = 0; i < found.length; i++) {
                            if (!found[i].isFile() || found[i].getName().startsWith(".")) continue;
                            received.mkdirs();
                            File local = new File(received, found[i].getName());
                            if (local.exists()) local.delete();
                            if (found[i].renameTo(local)) {
                                listener.onData(ifd, local.getAbsolutePath(), 0);
                            }
                        }
                    }
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
    }

    private static void start(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(false);
        t.start();
    }

    private static String key(String ifd) {
        return ifd == null ? "" : ifd.trim();
    }

    private static void writeText(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes("UTF-8");
        out.writeInt(b.length);
        out.write(b);
    }

    private static String readText(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return new String(b, "UTF-8");
    }

    private static void copy(File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        OutputStream out = new FileOutputStream(to);
        try {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } finally {
            in.close();
            out.close();
        }
    }
}
