/*
 * Stand-in for the VPN cores (xray and openflux), the node and the network beyond this machine.
 * It is launched exactly as XrayProcess and OpenFluxProcess launch the real cores (through the
 * `xray` and `openflux` launchers beside this file) and serves the local inbound their config
 * names, reaching each destination directly from this machine:
 *   xray run -c stdin: -format json   reads the JSON config from stdin, serves its HTTP inbound
 *                                     (127.0.0.1:port) and prints "Xray <version> started";
 *   openflux --config=FILE ...        reads "listen = 127.0.0.1:port" from FILE and serves SOCKS5.
 * Connectivity checks (a path of /generate_204) are answered here with 204, as the network would,
 * so the tunnel's traffic probe passes without reaching the internet.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CoreStandIn {
    public static void main(String[] args) throws Exception {
        boolean xray = args.length > 0 && args[0].equals("run");
        String config = xray
            ? new String(System.in.readAllBytes(), StandardCharsets.UTF_8)
            : Files.readString(Path.of(option(args, "--config=")));
        Matcher port = Pattern.compile(xray
            ? "\"protocol\"\\s*:\\s*\"http\"[^{}]*?\"port\"\\s*:\\s*(\\d+)"
            : "listen\\s*=\\s*127\\.0\\.0\\.1:(\\d+)").matcher(config);
        if (!port.find()) {
            System.out.println("no local inbound in the config");
            System.exit(23);
        }
        ServerSocket listener = new ServerSocket(Integer.parseInt(port.group(1)), 50, InetAddress.getLoopbackAddress());
        System.out.println((xray ? "Xray 0.0.0-standin started" : "openflux stand-in listening") + " on " + listener.getLocalPort());
        while (true) {
            Socket client = listener.accept();
            new Thread(() -> serve(client, xray)).start();
        }
    }

    private static String option(String[] args, String prefix) {
        for (String a : args) if (a.startsWith(prefix)) return a.substring(prefix.length());
        throw new IllegalArgumentException("missing " + prefix);
    }

    private static void serve(Socket client, boolean http) {
        try (client) {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            if (http) serveHttp(in, out); else serveSocks(in, out);
        } catch (IOException ignored) {
            // The connection ends with either side.
        }
    }

    /** One proxied request per connection: CONNECT tunnels, anything else is forwarded. */
    private static void serveHttp(InputStream in, OutputStream out) throws IOException {
        String head = readHead(in);
        String[] lines = head.split("\r\n");
        String[] request = lines[0].split(" ");
        if (request[0].equals("CONNECT")) {
            int colon = request[1].lastIndexOf(':');
            try (Socket upstream = new Socket(request[1].substring(0, colon), Integer.parseInt(request[1].substring(colon + 1)))) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                relay(in, out, upstream);
            }
            return;
        }
        URI uri = URI.create(request[1]);
        if ("/generate_204".equals(uri.getPath())) {
            out.write("HTTP/1.1 204 No Content\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        StringBuilder forwarded = new StringBuilder(request[0] + " " + uri.getRawPath()
            + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()) + " " + request[2] + "\r\n");
        for (int i = 1; i < lines.length; i++) {
            String name = lines[i].toLowerCase();
            if (!name.startsWith("proxy-") && !name.startsWith("connection:")) forwarded.append(lines[i]).append("\r\n");
        }
        forwarded.append("Connection: close\r\n\r\n");
        try (Socket upstream = new Socket(uri.getHost(), uri.getPort() < 0 ? 80 : uri.getPort())) {
            upstream.getOutputStream().write(forwarded.toString().getBytes(StandardCharsets.ISO_8859_1));
            relay(in, out, upstream);
        }
    }

    /** SOCKS5 without authentication, CONNECT only. */
    private static void serveSocks(InputStream in, OutputStream out) throws IOException {
        in.read();                           // version
        in.readNBytes(in.read());            // the offered methods
        out.write(new byte[] {5, 0});
        byte[] request = in.readNBytes(4);   // version, command, reserved, address type
        String host;
        if (request[3] == 3) host = new String(in.readNBytes(in.read()), StandardCharsets.ISO_8859_1);
        else host = InetAddress.getByAddress(in.readNBytes(request[3] == 4 ? 16 : 4)).getHostAddress();
        byte[] port = in.readNBytes(2);
        try (Socket upstream = new Socket(host, ((port[0] & 0xff) << 8) | (port[1] & 0xff))) {
            out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
            relay(in, out, upstream);
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            head.write(b);
            String s = head.toString(StandardCharsets.ISO_8859_1);
            if (s.endsWith("\r\n\r\n")) return s.substring(0, s.length() - 4);
        }
        throw new IOException("the request ended early");
    }

    /** Copies both ways until the destination closes. */
    private static void relay(InputStream in, OutputStream out, Socket upstream) throws IOException {
        Thread up = new Thread(() -> {
            try { in.transferTo(upstream.getOutputStream()); } catch (IOException ignored) { }
        });
        up.setDaemon(true);
        up.start();
        upstream.getInputStream().transferTo(out);
        out.flush();
    }
}
