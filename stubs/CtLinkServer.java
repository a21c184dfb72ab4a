/*
 * Stand-in for the CT-link alarm server that the test station links to, with the radio receiver
 * and the alarm system behind it. It is not the real server: it speaks the app's wire format
 * (a 33-byte little-endian header, then a flag byte and tagged fields), answers the link's
 * requests from what they carry, prints every packet it gets, and sends the lines typed on its
 * standard input to the connected app:
 *
 *   dev SERIAL [TRANSMITTER [ALARM [NUMBER]]]   DEVICE_DATA (transmitter code 5 = PS, alarm 0 = NORMAL)
 *   raw CODE [ALARM [FLAGS [RADIO_ID]]]         DEVICE_RAW_DATA, CR protocol, W9 (alarm 1 = one press)
 *   alarm ID ZONE TYPE [NAME [PHONE]]           ALARM_RESPONSE
 *   req MESSAGE ALARM_ID                        ALARM_REQUEST
 *
 * Run: java stubs/CtLinkServer.java [port]   (8888 by default; 0 picks a free port)
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CtLinkServer {

    static final Map<Integer, String> TYPES = new LinkedHashMap<>();

    static {
        TYPES.put(0x64138B, "REGISTRATION_REQUEST");
        TYPES.put(0x640003, "REGISTRATION_RESPONSE");
        TYPES.put(0x20D0064, "CONNECT_REQUEST");
        TYPES.put(0x20D00C8, "SETUP_REQUEST");
        TYPES.put(0x20D2711, "SERVER_ACKNOWLEDGEMENT");
        TYPES.put(0x20D2710, "CLIENT_ACKNOWLEDGEMENT");
        TYPES.put(0x20D00CA, "PHONE_STATUS_NOTIFICATION");
        TYPES.put(0x20D1389, "ALARM_REQUEST");
        TYPES.put(0x20D0001, "ALARM_RESPONSE");
        TYPES.put(0x64138A, "ALIVE_REQUEST");
        TYPES.put(0x640002, "ALIVE_RESPONSE");
        TYPES.put(0x6A0001, "DEVICE_DATA");
        TYPES.put(0x6A0065, "DEVICE_RAW_DATA");
    }

    /** Field tags: the data type in the low seven bits, 0x80 when another field follows. */
    static final int UBYTE = 1, BYTE = 2, BYTE_ARRAY = 3, USHORT = 4, SHORT = 5, SHORT_ARRAY = 6,
            UINT = 7, INT = 8, INT_ARRAY = 9, STRING = 10, NEXT = 0x80;

    static volatile OutputStream client;
    static int requestSequence;

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 8888);
        System.out.println("listening on " + server.getLocalPort());
        Thread console = new Thread(CtLinkServer::readConsole);
        console.setDaemon(true);
        console.start();
        while (true) {
            Socket socket = server.accept();
            System.out.println("connected " + socket.getRemoteSocketAddress());
            client = socket.getOutputStream();
            new Thread(() -> serve(socket)).start();
        }
    }

    static void serve(Socket socket) {
        try (InputStream in = socket.getInputStream()) {
            while (true) {
                byte[] head = in.readNBytes(2);
                if (head.length < 2) break;
                int length = (head[0] & 0xff) | (head[1] & 0xff) << 8;
                ByteBuffer packet = ByteBuffer.allocate(length + 2).order(ByteOrder.LITTLE_ENDIAN);
                packet.put(head).put(in.readNBytes(length)).flip();
                receive(packet, socket.getOutputStream());
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("error " + e);
        }
        System.out.println("disconnected " + socket.getRemoteSocketAddress());
    }

    static void receive(ByteBuffer packet, OutputStream out) throws IOException {
        packet.position(9);
        int type = packet.getShort() << 16 | packet.getShort() & 0xffff;
        packet.position(33);
        List<Object> fields = decode(packet);
        String name = TYPES.getOrDefault(type, String.format("0x%X", type));
        System.out.println("got " + name + " " + fields);
        switch (name) {
            case "REGISTRATION_REQUEST":
                send(out, 0x640003, new Object[][]{{USHORT, fields.get(0)}, {BYTE, (byte) 1}});
                break;
            case "CONNECT_REQUEST":
            case "SETUP_REQUEST":
            case "PHONE_STATUS_NOTIFICATION":
                send(out, 0x20D2711, new Object[][]{{USHORT, fields.get(0)}, {STRING, fields.get(1)},
                        {USHORT, (short) 0}});
                break;
            case "ALIVE_REQUEST":
                send(out, 0x640002, new Object[][]{{USHORT, fields.get(0)}});
                break;
            default:
                break;
        }
    }

    /** The fields after the flag byte, in order; arrays are read as their count less one. */
    static List<Object> decode(ByteBuffer buffer) {
        List<Object> fields = new ArrayList<>();
        buffer.get();
        while (buffer.hasRemaining()) {
            int tag = buffer.get() & 0x7f;
            switch (tag) {
                case UBYTE:
                case BYTE:
                    fields.add(buffer.get());
                    break;
                case USHORT:
                case SHORT:
                    fields.add(buffer.getShort());
                    break;
                case UINT:
                case INT:
                    fields.add(buffer.getInt());
                    break;
                case STRING:
                    byte[] text = new byte[buffer.get() & 0xff];
                    buffer.get(text);
                    fields.add(new String(text, StandardCharsets.ISO_8859_1));
                    break;
                case BYTE_ARRAY:
                case SHORT_ARRAY:
                case INT_ARRAY:
                    int count = (buffer.get() & 0xff) + 1;
                    List<Number> values = new ArrayList<>();
                    for (int i = 0; i < count; i++)
                        values.add(tag == BYTE_ARRAY ? buffer.get() : tag == SHORT_ARRAY ? buffer.getShort() : buffer.getInt());
                    fields.add(values);
                    break;
                default:
                    throw new IllegalArgumentException("unknown field tag " + tag);
            }
        }
        return fields;
    }

    static void send(OutputStream out, int type, Object[][] fields) throws IOException {
        send(out, type, fields, (byte) 1);
    }

    static synchronized void send(OutputStream out, int type, Object[][] fields, byte sequenceFlag) throws IOException {
        ByteBuffer payload = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0);
        for (int i = 0; i < fields.length; i++) {
            int tag = (Integer) fields[i][0];
            Object value = fields[i][1];
            payload.put((byte) (tag | (i < fields.length - 1 ? NEXT : 0)));
            switch (tag) {
                case BYTE:
                    payload.put(((Number) value).byteValue());
                    break;
                case USHORT:
                case SHORT:
                    payload.putShort(((Number) value).shortValue());
                    break;
                case INT:
                    payload.putInt(((Number) value).intValue());
                    break;
                case BYTE_ARRAY:
                    byte[] bytes = (byte[]) value;
                    payload.put((byte) (bytes.length - 1)).put(bytes);
                    break;
                default:
                    byte[] text = value.toString().getBytes(StandardCharsets.ISO_8859_1);
                    payload.put((byte) text.length).put(text);
                    break;
            }
        }
        payload.flip();
        Calendar now = Calendar.getInstance();
        ByteBuffer packet = ByteBuffer.allocate(33 + payload.remaining()).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) (31 + payload.remaining()))
                .putShort((short) now.get(Calendar.YEAR))
                .put((byte) now.get(Calendar.MONTH))
                .put((byte) now.get(Calendar.DAY_OF_MONTH))
                .put((byte) now.get(Calendar.HOUR_OF_DAY))
                .put((byte) now.get(Calendar.MINUTE))
                .put((byte) now.get(Calendar.SECOND))
                .putShort((short) (type >> 16))
                .putShort((short) type)
                .put((byte) 0)
                .put((byte) 5)
                .putInt(0).putShort((short) 0)
                .putInt(0).putShort((short) 0)
                .put((byte) 0).put((byte) 0)
                .put(sequenceFlag).put((byte) 0)
                .putShort((short) 0)
                .put(payload);
        out.write(packet.array());
        out.flush();
        System.out.println("sent " + TYPES.get(type));
    }

    static void readConsole() {
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        try {
            for (String line; (line = console.readLine()) != null; ) {
                String[] words = line.trim().split("\\s+");
                try {
                    command(words);
                } catch (RuntimeException e) {
                    System.out.println("not understood: " + line + " (" + e + ")");
                }
            }
        } catch (IOException e) {
            System.out.println("error " + e);
        }
    }

    static void command(String[] w) throws IOException {
        OutputStream out = client;
        if (out == null) {
            System.out.println("no app connected");
            return;
        }
        switch (w[0]) {
            case "dev":
                send(out, 0x6A0001, new Object[][]{
                        {USHORT, arg(w, 4, 1)}, {USHORT, Integer.parseInt(w[1])},
                        {BYTE, arg(w, 2, 5)}, {BYTE, arg(w, 3, 0)},
                        {BYTE, 0}, {BYTE, 0}, {BYTE, 0}, {STRING, "transmitter " + w[1]}});
                break;
            case "raw":
                int code = Integer.parseInt(w[1]);
                int radioId = arg(w, 4, 0x0A000001);
                byte[] radio = {(byte) (radioId >> 24), (byte) (radioId >> 16), (byte) (radioId >> 8), (byte) radioId,
                        0, (byte) arg(w, 3, 0), 2, 0, 0, 0, (byte) arg(w, 2, 1), (byte) (code >> 8), (byte) code};
                send(out, 0x6A0065, new Object[][]{
                        {USHORT, 0}, {BYTE, 1}, {BYTE, 0}, {BYTE, 0}, {STRING, "W9 " + code}, {BYTE, 0},
                        {BYTE_ARRAY, radio}});
                break;
            case "alarm":
                String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                send(out, 0x20D0001, new Object[][]{
                        {STRING, w[1]}, {INT, Integer.parseInt(w[2])}, {SHORT, Integer.parseInt(w[3])},
                        {INT, 1}, {STRING, time}, {STRING, "zone " + w[2]}, {STRING, "C1"},
                        {STRING, w.length > 4 ? w[4] : ""}, {STRING, "-"}, {STRING, w.length > 5 ? w[5] : ""},
                        {STRING, "-"}, {STRING, "-"}, {BYTE, 1}, {BYTE, 1}, {STRING, "-"}, {STRING, "-"}});
                break;
            case "req":
                requestSequence++;
                send(out, 0x20D1389, new Object[][]{
                        {USHORT, requestSequence}, {STRING, w[1]}, {STRING, "-"}, {INT, Integer.parseInt(w[2])},
                        {INT, 0}, {INT, 0}, {STRING, "-"}, {STRING, "-"}, {STRING, "-"}, {STRING, "-"}, {INT, 0}},
                        (byte) requestSequence);
                break;
            default:
                System.out.println("commands: dev, raw, alarm, req");
                break;
        }
    }

    static int arg(String[] words, int index, int otherwise) {
        return words.length > index ? Integer.parseInt(words[index]) : otherwise;
    }
}
