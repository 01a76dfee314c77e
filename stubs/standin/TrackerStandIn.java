/*
 * STAND-IN, not the real servers. The tracking server (which commands the vehicles' terminals and
 * cameras), the photo host and the map tile host can't be had here; this one plain program (JDK
 * only) stands in for all three so that the app's own code runs against something real:
 * - TCP: ClientService's protocol (GB2312, one message per write, a pause between messages).
 *   It checks the login against the data file's account with the app's password encoding (MD5
 *   hex), moves each car along its route and pushes every car's status each second, keeps what it
 *   pushed, and the three hours before its start, as the cars' history and fuel readings, answers
 *   "and1"/"and2" from them for the asked range, and on "60:" takes a "photo" (a new name and time
 *   in the car's next status).
 * - HTTP (reached through the JVM's http.proxyHost/http.proxyPort, so the app's host names stay):
 *   /maplite/Photo/<date>/<name>.jpg, a generated JPEG showing the name's date and time, and
 *   /tiles/<z>/<x>/<y>.png, a generated tile showing its z/x/y.
 * Start: java stubs/standin/TrackerStandIn.java [data file] [tracking port] [http port]
 * (defaults stubs/standin/cars.txt 6001 6002).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class TrackerStandIn {
    static final Charset GB2312 = Charset.forName("GB2312");
    /** The client takes a read shorter than this as a whole message. */
    static final int MESSAGE_LIMIT = 1448;
    static final long PUSH_MS = 1000, GAP_MS = 150, MAX_HISTORY_SPAN = 12 * 3600 * 1000L,
            PAST_MS = 3 * 3600 * 1000L;
    /** Pushes from one route point to the next. */
    static final int STEPS = 180;
    static final Pattern REQUEST = Pattern.compile(
            "(and1|and2):(\\w+):(\\d{14}):(\\d{14})|60:(\\w+):\\$GETPHOTO:1,(\\d),1");

    static class Record {
        long time, warn;
        double lat, lon, oil;
        String position;
    }

    static class Car {
        String agentId, carId, carNumber, drivers;
        int type, cameras, leg, step, photoCount;
        long warn, photoTime;
        double lat, lon, speed, bearing, mile, oil = 60;
        String photoName = "";
        List<double[]> route = new ArrayList<>();
        List<String> places = new ArrayList<>();
        /** Read and written under the stand-in's lock. */
        List<Record> history = new ArrayList<>();
    }

    final String user, password, company;
    final List<Car> cars = new ArrayList<>();
    final List<Socket> clients = new CopyOnWriteArrayList<>();
    final ServerSocket tracking;
    final HttpServer http;
    final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();

    /**
     * Reads the data file: "account user password company", then
     * "car agentId carId carNumber type cameras warn driver1 phone1 [driver2 phone2] lat,lon,place ...".
     */
    public TrackerStandIn(Path data, int trackingPort, int httpPort) throws IOException {
        String[] account = null;
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (f[0].equals("account")) {
                account = f;
            } else if (f[0].equals("car")) {
                Car car = new Car();
                car.agentId = f[1];
                car.carId = f[2];
                car.carNumber = f[3];
                car.type = Integer.parseInt(f[4]);
                car.cameras = Integer.parseInt(f[5]);
                car.warn = Long.parseLong(f[6]);
                int i = 7;
                while (!f[i].contains(",")) {
                    i++;
                }
                car.drivers = String.join(":", Arrays.copyOfRange(f, 7, i));
                for (; i < f.length; i++) {
                    String[] p = f[i].split(",");
                    car.route.add(new double[] {Double.parseDouble(p[0]), Double.parseDouble(p[1])});
                    car.places.add(p[2]);
                }
                car.lat = car.route.get(0)[0];
                car.lon = car.route.get(0)[1];
                if (car.cameras > 0) {
                    takePhoto(car, 1);
                }
                cars.add(car);
            }
        }
        user = account[1];
        password = account[2];
        company = account[3];
        tracking = new ServerSocket(trackingPort);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/maplite/Photo/", this::photo);
        http.createContext("/tiles/", this::tile);
    }

    public int trackingPort() {
        return tracking.getLocalPort();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public void start() {
        // the cars' last three hours, as if it had run them: a past range has records too
        long now = System.currentTimeMillis();
        for (long time = now - PAST_MS; time <= now; time += PUSH_MS) {
            tick(time);
        }
        ticker.scheduleAtFixedRate(() -> tick(System.currentTimeMillis()), PUSH_MS, PUSH_MS, TimeUnit.MILLISECONDS);
        http.start();
        Thread acceptor = new Thread(() -> {
            while (!tracking.isClosed()) {
                try {
                    Socket socket = tracking.accept();
                    clients.add(socket);
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        acceptor.start();
    }

    public void stop() throws IOException {
        ticker.shutdownNow();
        tracking.close();
        for (Socket s : clients) {
            s.close();
        }
        http.stop(0);
    }

    /** Moves each car one step along its route's current leg and keeps the record. */
    synchronized void tick(long now) {
        for (Car car : cars) {
            double[] from = car.route.get(car.leg), to = car.route.get((car.leg + 1) % car.route.size());
            car.step++;
            double lat = from[0] + (to[0] - from[0]) * car.step / STEPS, lon = from[1] + (to[1] - from[1]) * car.step / STEPS;
            double km = distanceKm(car.lat, car.lon, lat, lon);
            car.speed = km * 3600 * 1000 / PUSH_MS;
            car.mile += km;
            car.oil = Math.max(0, car.oil - km * 0.1);
            car.bearing = (Math.toDegrees(Math.atan2((to[1] - from[1]) * Math.cos(Math.toRadians(lat)), to[0] - from[0])) + 360) % 360;
            car.lat = lat;
            car.lon = lon;
            if (car.step == STEPS) {
                car.step = 0;
                car.leg = (car.leg + 1) % car.route.size();
            }
            Record r = new Record();
            r.time = now;
            r.lat = lat;
            r.lon = lon;
            r.warn = car.warn;
            r.oil = car.oil;
            r.position = car.places.get(car.leg) + "附近";
            car.history.add(r);
        }
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dy = (lat2 - lat1) * 111.2, dx = (lon2 - lon1) * 111.2 * Math.cos(Math.toRadians(lat1));
        return Math.sqrt(dx * dx + dy * dy);
    }

    synchronized String status() {
        StringBuilder sb = new StringBuilder();
        for (Car car : cars) {
            Record r = car.history.get(car.history.size() - 1);
            sb.append(sb.length() == 0 ? "6:" : ",6:").append(String.join(";", car.agentId,
                    String.format("%.6f", car.lat), String.format("%.6f", car.lon),
                    String.format("%.1f", car.speed), Long.toString(car.warn),
                    Integer.toString((int) car.bearing), String.format("%.3f", car.mile),
                    Long.toString(r.time), "-", String.format("%.0f", car.oil), r.position, "-", "-", "-",
                    "31", car.photoName, "0", Long.toString(car.photoTime)));
        }
        return sb.toString();
    }

    /** A new photo: its name's characters 15..22 are its date folder (yyyyMMdd). */
    synchronized void takePhoto(Car car, int camera) {
        car.photoTime = System.currentTimeMillis();
        String prefix = (car.agentId + "_" + camera + "_" + (car.photoCount++ % 1000) + "_______________").substring(0, 15);
        car.photoName = prefix + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(car.photoTime));
    }

    Car car(String agentId) {
        for (Car car : cars) {
            if (car.agentId.equals(agentId)) {
                return car;
            }
        }
        return null;
    }

    void serve(Socket socket) {
        BlockingQueue<String> replies = new LinkedBlockingQueue<>();
        try (socket) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            byte[] buf = new byte[MESSAGE_LIMIT];
            int len = in.read(buf);
            String[] login = len > 0 ? new String(buf, 0, len, GB2312).split(":") : new String[0];
            if (login.length < 3 || !login[0].equals("$187") || !login[1].equals(user) || !login[2].equals(md5(password))) {
                out.write("$1870:0".getBytes(GB2312));
                out.flush();
                return;
            }
            StringBuilder list = new StringBuilder();
            for (Car car : cars) {
                list.append(list.length() == 0 ? "" : ",").append(String.join(":", car.agentId, car.carId,
                        car.carNumber, Integer.toString(car.type), Integer.toString(car.cameras), car.drivers));
            }
            out.write(("$1871:1;" + user + ";" + cars.size() + ";0;" + company + ";" + list).getBytes(GB2312));
            out.flush();
            Thread writer = new Thread(() -> {
                try {
                    while (!socket.isClosed()) {
                        Thread.sleep(GAP_MS);
                        String message = replies.poll(PUSH_MS, TimeUnit.MILLISECONDS);
                        out.write((message != null ? message : status()).getBytes(GB2312));
                        out.flush();
                    }
                } catch (Exception e) {
                    // the client went away
                }
            });
            writer.start();
            while ((len = in.read(buf)) > 0) {
                Matcher m = REQUEST.matcher(new String(buf, 0, len, GB2312));
                while (m.find()) {
                    String reply = answer(m);
                    if (reply != null) {
                        replies.add(reply);
                    }
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            clients.remove(socket);
        }
    }

    synchronized String answer(Matcher m) {
        if (m.group(5) != null) {
            Car car = car(m.group(5));
            int camera = Integer.parseInt(m.group(6));
            if (car != null && camera <= car.cameras) {
                takePhoto(car, camera);
            }
            return null;
        }
        String kind = m.group(1), agentId = m.group(2);
        Car car = car(agentId);
        long from, to;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            from = format.parse(m.group(3)).getTime();
            to = format.parse(m.group(4)).getTime() + 999;
        } catch (ParseException e) {
            return null;
        }
        if (kind.equals("and1") && to - 999 - from > MAX_HISTORY_SPAN) {
            return "and1:" + agentId + ":too long";
        }
        List<Record> found = new ArrayList<>();
        for (Record r : car == null ? new ArrayList<Record>() : car.history) {
            if (r.time >= from && r.time <= to) {
                found.add(r);
            }
        }
        String head = kind + ":" + agentId + ":";
        if (found.isEmpty()) {
            return kind.equals("and1") ? head + ":0" : head;
        }
        // One message holds what fits: with many records, an even sample of them, the last kept.
        for (int count = Math.min(found.size(), 100); ; count--) {
            StringBuilder sb = new StringBuilder(head);
            double km = 0;
            Record prev = null;
            for (int i = 0; i < count; i++) {
                Record r = found.get(count == 1 ? found.size() - 1 : (int) ((long) i * (found.size() - 1) / (count - 1)));
                km += prev == null ? 0 : distanceKm(prev.lat, prev.lon, r.lat, r.lon);
                prev = r;
                sb.append(i == 0 ? "" : ";");
                if (kind.equals("and1")) {
                    sb.append(r.time).append(']').append(String.format("%.6f", r.lat)).append(']')
                            .append(String.format("%.6f", r.lon)).append(']').append(r.warn).append(']').append(r.position);
                } else {
                    sb.append(new SimpleDateFormat("yyyy-MM-dd HH时mm分ss秒").format(new Date(r.time)))
                            .append(String.format(" 油量%.1fL", r.oil));
                }
            }
            if (kind.equals("and1")) {
                sb.append(':').append(String.format("%.3f", km));
            }
            if (sb.toString().getBytes(GB2312).length < MESSAGE_LIMIT || count == 1) {
                return sb.toString();
            }
        }
    }

    static String md5(String s) throws IOException {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    void photo(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().replaceAll(".*/|\\.jpg$", "");
        BufferedImage im = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.3f, 0.9f)));
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.BLACK);
        drawDigits(g, name.replaceAll("\\D", ""), 10, 100, 3);
        g.dispose();
        send(ex, im, "jpg", "image/jpeg");
    }

    void tile(HttpExchange ex) throws IOException {
        String zxy = ex.getRequestURI().getPath().replaceAll("^.*/tiles/|\\.png$", "");
        BufferedImage im = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(new Color(0xF1EEE6));
        g.fillRect(0, 0, 256, 256);
        g.setColor(new Color(0xB0BEC5));
        g.drawRect(0, 0, 255, 255);
        g.setColor(new Color(0x37474F));
        drawDigits(g, zxy, 12, 12, 4);
        g.dispose();
        send(ex, im, "png", "image/png");
    }

    static void send(HttpExchange ex, BufferedImage im, String format, String type) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(im, format, bytes);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.size());
        try (OutputStream os = ex.getResponseBody()) {
            bytes.writeTo(os);
        }
    }

    /** Digits and '/' in a 3x5 block font, so no font is needed. */
    static void drawDigits(Graphics2D g, String text, int x, int y, int cell) {
        String glyphs = "0123456789/";
        String[] rows = {"111101101101111", "010110010010111", "111001111100111", "111001111001111",
                "101101111001001", "111100111001111", "111100111101111", "111001001001001",
                "111101111101111", "111101111001111", "001001010100100"};
        for (char c : text.toCharArray()) {
            int k = glyphs.indexOf(c);
            for (int i = 0; k >= 0 && i < 15; i++) {
                if (rows[k].charAt(i) == '1') {
                    g.fillRect(x + (i % 3) * cell, y + (i / 3) * cell, cell, cell);
                }
            }
            x += 4 * cell;
        }
    }

    public static void main(String[] args) throws IOException {
        Path data = Paths.get(args.length > 0 ? args[0] : "stubs/standin/cars.txt");
        TrackerStandIn server = new TrackerStandIn(data, args.length > 1 ? Integer.parseInt(args[1]) : 6001,
                args.length > 2 ? Integer.parseInt(args[2]) : 6002);
        server.start();
        System.out.println("tracking stand-in on port " + server.trackingPort() + ", photo and tile host on port "
                + server.httpPort() + ", account " + server.user + " / " + server.password);
    }
}
