/*
 * Stand-in for the video-conference unit that the app drives. No such unit exists here, so this
 * small HTTP server answers the app's CGI requests (login and logout, pcCmdExec.cgi commands,
 * pcPollInfo.cgi) from a unit state that it keeps in memory. What the unit's hardware and the far
 * end of a call would do is set through its control: lines typed on its standard input, or the
 * same lines passed to control() from Java.
 *
 * Settings (system properties): unit.address (127.0.0.1), unit.port (80), unit.user (admin),
 * unit.password (admin), unit.firmware (4.10), unit.activation (the activation info bits, 0x4),
 * unit.addressBook (the address book file it starts from; stubs/unitstandin/address-book.xml).
 * pcDlAddr.cgi serves the address book it holds and pcUlAddr.cgi replaces it; pcDlLog.cgi?kind=cnf
 * serves the log of the calls it has made and received.
 */
package unitstandin;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class UnitStandIn {

    /** Command return codes, as signed decimals. */
    static final int WRONG_PARAMETER = 0x80001002;
    static final int COMMAND_UNAVAILABLE = 0x80001005;
    static final int NOT_EXECUTABLE = 0x80001015;
    static final int CALL_IS_BUSY = 0x80002007;
    /** The CGI return code for a request without a session. */
    static final int PC_DOES_NOT_LOGIN = 1002;
    /** The CGI return code for an upload whose data cannot be read. */
    static final int XML_POST_DATA_RETRIEVE_FAILURE = 2002;

    static final int IDLE = 0, CALLING = 1, INCOMING = 2, CONFERENCE = 3, SENDING = 4, DISCONNECTING = 6;
    static final String SIP_SESSION = "0x07000001", H323_SESSION = "0x08000001";
    /** How long the unit shows a failed call as disconnecting before it is idle again. */
    static final long DISCONNECTING_MILLIS = 3000;

    private final String address;
    private final int port;
    private final String user;
    private final String password;
    private final String firmware;
    private final int activation;
    private HttpServer server;
    private String addressBook;

    // The unit's state.
    private boolean session = false;
    private String videoSource = "cam1";
    private int volume = 10;
    private boolean micMuted = false;
    private boolean autoAnswer = false;
    private int micCount = 1;
    private boolean camera = true, subCamera = false, pc = false, tv = true;
    private int layoutPattern = 0;
    private boolean fullScreen = false;
    private int state = IDLE;
    private long idleAt = 0;
    private String callSession = "0x00000000";
    private List<String> parties = new ArrayList<>();
    /** The call in progress and the calls that have ended, newest last. */
    private Call call = null;
    private final List<Call> calls = new ArrayList<>();
    /** Each camera's position (pan, tilt, zoom steps), by target: 0 is the unit's own, 1 to 3 the sites. */
    private final int[][] cameraPositions = new int[4][3];
    /** What each camera is doing ("up", "in", ...), or null while it stands still. */
    private final String[] cameraMotions = new String[4];
    private final String[] recalledPresets = new String[4];
    /** Stored presets: "target:number" to a position. */
    private final Map<String, int[]> presets = new HashMap<>();
    /** What the connected camera can do; the control switches each on or off. */
    private final Set<String> cameraAbilities = new TreeSet<>(List.of("pan", "tilt", "zoom", "presetcall", "presetstore"));

    /** One call, as the unit's conference log keeps it. */
    private static class Call {
        boolean sent, h323, connected;
        long start = System.currentTimeMillis() / 1000, connectedAt, end;
        List<String> parties;
    }

    public UnitStandIn(String address, int port, String user, String password, String firmware, int activation,
            String addressBook) {
        this.addressBook = addressBook;
        this.address = address;
        this.port = port;
        this.user = user;
        this.password = password;
        this.firmware = firmware;
        this.activation = activation;
    }

    /** A stand-in built from the system properties named at the top of this file. */
    public static UnitStandIn fromSettings() throws IOException {
        return new UnitStandIn(System.getProperty("unit.address", "127.0.0.1"),
                Integer.getInteger("unit.port", 80),
                System.getProperty("unit.user", "admin"),
                System.getProperty("unit.password", "admin"),
                System.getProperty("unit.firmware", "4.10"),
                Integer.decode(System.getProperty("unit.activation", "0x4")),
                new String(Files.readAllBytes(Paths.get(System.getProperty("unit.addressBook",
                        "stubs/unitstandin/address-book.xml"))), StandardCharsets.UTF_8));
    }

    public String describe() {
        return "unit stand-in on " + address + ":" + port + ", user \"" + user + "\", password \"" + password + "\"";
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(address, port), 16);
        for (String path : new String[] {"/pcLogin.cgi", "/pcLogout.cgi", "/pcCmdExec.cgi", "/pcPollInfo.cgi",
                "/pcDlAddr.cgi", "/pcUlAddr.cgi", "/pcDlLog.cgi"}) {
            HttpContext context = server.createContext(path, this::handle);
            context.setAuthenticator(new BasicAuthenticator("unit") {
                @Override
                public boolean checkCredentials(String name, String pass) {
                    return user.equals(name) && password.equals(pass);
                }
            });
        }
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static void main(String[] args) throws IOException {
        UnitStandIn unit = fromSettings();
        unit.start();
        System.out.println(unit.describe());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            System.out.println(unit.control(line));
        }
        unit.stop();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String reply;
        synchronized (this) {
            reply = answer(exchange.getRequestURI().getPath(), body);
        }
        byte[] bytes = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        // A download without a session is refused.
        exchange.sendResponseHeaders(reply == null ? 403 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String path, String body) {
        switch (path) {
        case "/pcLogin.cgi":
            session = true;
            return envelope(0, "");
        case "/pcLogout.cgi":
            if (!session) {
                return envelope(PC_DOES_NOT_LOGIN, "");
            }
            session = false;
            return envelope(0, "");
        case "/pcPollInfo.cgi":
            if (!session) {
                return envelope(PC_DOES_NOT_LOGIN, "");
            }
            StringBuilder all = new StringBuilder();
            for (String command : new String[] {"confinfo", "mastervol get level", "micstate get", "curvsource get",
                    "state get unit", "incoming get", "camerastate get pan tilt zoom presetcall presetstore",
                    "avstate get vinhdmi1 vinhdmi2 vinvga vouthdmi micnum"}) {
                all.append(commandReturn(command, 0, get(command)));
            }
            return envelope(0, all.toString());
        case "/pcDlAddr.cgi":
            return session ? addressBook : null;
        case "/pcDlLog.cgi":
            return session ? callLog() : null;
        case "/pcUlAddr.cgi":
            // One multipart part: its headers end at the first blank line, its content at the
            // blank line before the closing boundary.
            int start = body.indexOf("\r\n\r\n");
            int end = body.lastIndexOf("\r\n\r\n--");
            if (!session) {
                return envelope(PC_DOES_NOT_LOGIN, "");
            }
            if (start < 0 || end <= start || !body.substring(start, end).contains("<Book>")) {
                return envelope(XML_POST_DATA_RETRIEVE_FAILURE, "");
            }
            addressBook = body.substring(start + 4, end);
            return envelope(0, "");
        default:
            if (!session) {
                return envelope(PC_DOES_NOT_LOGIN, "");
            }
            String command = body.startsWith("cgicmd=") ? body.substring("cgicmd=".length()) : body;
            return execute(command.trim());
        }
    }

    /** Runs one pcCmdExec.cgi command and returns the whole reply. */
    private String execute(String command) {
        String[] w = command.split(" ");
        String val = "";
        int ret = 0;
        try {
            switch (w[0]) {
            case "version": case "curconnectmode": case "actinfo": case "incoming": case "avstate": case "mastervol":
            case "micstate": case "state": case "camerastate": case "curvsource": case "confinfo": case "curlayout":
            case "callsessionid":
                if (w[0].equals("mastervol") && w.length > 1 && w[1].equals("set")) {
                    int step = Integer.parseInt(w[3]);
                    int target = w[2].equals("up") ? volume + step : w[2].equals("down") ? volume - step : -1;
                    if (target < 1 || target > 20 || step < 0) {
                        ret = WRONG_PARAMETER;
                    } else {
                        volume = target;
                    }
                } else {
                    val = get(command);
                    if (val == null) {
                        val = "";
                        ret = WRONG_PARAMETER;
                    }
                }
                break;
            case "mictoggle":
                micMuted = !micMuted;
                break;
            case "vsource":
                if (w[2].equals("cam1") || w[2].equals("cam2") || w[2].equals("pc")) {
                    videoSource = w[2];
                } else {
                    ret = WRONG_PARAMETER;
                }
                break;
            case "cntsharereq":
                if (state() != CONFERENCE || !w[1].equalsIgnoreCase(callSession) || !w[3].equals("pc")) {
                    ret = NOT_EXECUTABLE;
                } else {
                    state = SENDING;
                    videoSource = "pc";
                }
                break;
            case "layout":
                int pattern = Integer.parseInt(w[3]);
                if (pattern < 0 || pattern > 22) {
                    ret = WRONG_PARAMETER;
                } else {
                    layoutPattern = pattern;
                }
                break;
            case "button":
                if (w[1].equals("layout")) {
                    layoutPattern = (layoutPattern + 1) % 23;
                } else if (w[1].equals("fullscreen")) {
                    fullScreen = !fullScreen;
                }
                break;
            case "cameramove": case "camerazoom":
                ret = moveCamera(Integer.parseInt(w[2]), w[4], w[6]);
                break;
            case "camerapresetstore":
                int number = Integer.parseInt(w[2]);
                if (number < 1 || number > 9 || !camera || !cameraAbilities.contains("presetstore")) {
                    ret = NOT_EXECUTABLE;
                } else {
                    presets.put("0:" + number, cameraPositions[0].clone());
                }
                break;
            case "camerapresetcall":
                int target = Integer.parseInt(w[2]), preset = Integer.parseInt(w[4]);
                if (preset < 1 || preset > 9 || !cameraReachable(target) || (target == 0 && !presets.containsKey("0:" + preset))) {
                    ret = NOT_EXECUTABLE;
                } else {
                    if (presets.containsKey(target + ":" + preset)) {
                        cameraPositions[target] = presets.get(target + ":" + preset).clone();
                    }
                    recalledPresets[target] = String.valueOf(preset);
                }
                break;
            case "sysreset":
                // The unit restarts: the session ends and any call is dropped.
                session = false;
                endCall();
                break;
            case "connectreq":
                if (state() != IDLE) {
                    ret = CALL_IS_BUSY;
                    break;
                }
                int dest = command.indexOf(" dest ");
                String[] to = command.substring(dest + " dest ".length()).split(" ");
                parties = new ArrayList<>();
                for (int i = 1; i < to.length; i++) {
                    parties.add(to[i]);
                }
                callSession = command.contains(" mode 1 ") ? H323_SESSION : SIP_SESSION;
                state = CALLING;
                beginCall(true);
                val = "OK " + callSession;
                break;
            case "disconnectreq":
                if (state() == IDLE || Integer.parseInt(w[1], 16) != Integer.decode(callSession)) {
                    ret = NOT_EXECUTABLE;
                } else {
                    val = "OK " + callSession;
                    endCall();
                }
                break;
            case "connectrsp":
                if (state() != INCOMING || Integer.parseInt(w[1], 16) != Integer.decode(callSession)) {
                    ret = NOT_EXECUTABLE;
                } else {
                    val = "OK " + callSession;
                    connect();
                }
                break;
            default:
                ret = COMMAND_UNAVAILABLE;
            }
        } catch (RuntimeException e) {
            ret = WRONG_PARAMETER;
        }
        return envelope(0, commandReturn(command, ret, val));
    }

    /** The value lines of a get command, or null for one that the unit does not know. */
    private String get(String command) {
        String[] w = command.split(" ");
        switch (w[0]) {
        case "version":
            return "version=" + firmware;
        case "curconnectmode":
            return "curconnectmode=0";
        case "actinfo":
            return w.length < 3 ? null : w[2].equals("mask") ? "mask=0xC" : w[2].equals("info") ? "info=0x" + Integer.toHexString(activation) : null;
        case "incoming":
            return "incoming=" + (autoAnswer ? 1 : 0);
        case "mastervol":
            return "level=" + volume;
        case "micstate":
            return "micstate=" + (micMuted ? 1 : 0);
        case "state":
            return "unit=active";
        case "curvsource":
            return "curvsource=" + videoSource;
        case "curlayout":
            return "curlayout=" + layoutPattern;
        case "callsessionid":
            return "callsessionid=" + callSession;
        case "confinfo":
            StringBuilder info = new StringBuilder("state=" + state() + "\ncallsession=" + callSession);
            for (int i = 0; i < parties.size(); i++) {
                info.append('\n').append(i + 1).append(' ').append(parties.get(i));
            }
            return info.toString();
        case "camerastate":
            StringBuilder cam = new StringBuilder();
            for (int i = 2; i < w.length; i++) {
                cam.append(w[i]).append('=').append(camera && cameraAbilities.contains(w[i]) ? 1 : 0).append('\n');
            }
            return cam.toString().trim();
        case "avstate":
            StringBuilder av = new StringBuilder();
            for (int i = 2; i < w.length; i++) {
                String key = w[i];
                boolean on = key.equals("vinhdmi1") ? camera : key.equals("vinhdmi2") ? subCamera
                        : key.equals("vinvga") ? pc : key.equals("vouthdmi") && tv;
                av.append(key).append('=').append(key.equals("micnum") ? micCount : on ? 1 : 0).append('\n');
            }
            return av.toString().trim();
        default:
            return null;
        }
    }

    /** A far site's camera is there while a call to it is up; the unit's own while one is plugged in. */
    private boolean cameraReachable(int target) {
        return target == 0 ? camera : target <= parties.size() && state() >= CONFERENCE && state() != DISCONNECTING;
    }

    /** cameramove and camerazoom: start, stop (one step the way it was going) or adjust (one step). */
    private int moveCamera(int target, String mode, String direction) {
        String ability = new String[] {"pan", "tilt", "zoom"}[axis(direction)];
        if (target < 0 || target > 3 || !cameraReachable(target) || (target == 0 && !cameraAbilities.contains(ability))) {
            return NOT_EXECUTABLE;
        }
        switch (mode) {
        case "start":
            cameraMotions[target] = direction;
            return 0;
        case "stop":
            if (cameraMotions[target] != null) {
                direction = cameraMotions[target];
                cameraMotions[target] = null;
                break;
            }
            return 0;
        case "adjust":
            break;
        default:
            return WRONG_PARAMETER;
        }
        int step = direction.equals("left") || direction.equals("down") || direction.equals("out") ? -1 : 1;
        cameraPositions[target][axis(direction)] += step;
        return 0;
    }

    /** 0 for pan (left, right), 1 for tilt (up, down), 2 for zoom (in, out). */
    private static int axis(String direction) {
        return direction.equals("left") || direction.equals("right") ? 0 : direction.equals("up") || direction.equals("down") ? 1 : 2;
    }

    /** The communication state, with a failed call's disconnection ending after a while. */
    private int state() {
        if (state == DISCONNECTING && System.currentTimeMillis() >= idleAt) {
            endCall();
        }
        return state;
    }

    private void beginCall(boolean sent) {
        call = new Call();
        call.sent = sent;
        call.h323 = callSession.equals(H323_SESSION);
        call.parties = parties;
    }

    private void connect() {
        state = CONFERENCE;
        call.connected = true;
        call.connectedAt = System.currentTimeMillis() / 1000;
    }

    private void endCall() {
        if (call != null) {
            call.end = System.currentTimeMillis() / 1000;
            calls.add(call);
            call = null;
        }
        state = IDLE;
        callSession = "0x00000000";
        parties = new ArrayList<>();
        if (videoSource.equals("pc") && !pc) {
            videoSource = "cam1";
        }
    }

    /**
     * The stand-in's control, for what the unit's hardware and the far end do. Lines:
     * plug|unplug camera|subcamera|pc|tv, mics N (0 to 5), answer auto|manual (the incoming-call
     * setting), camera pan|tilt|zoom|presetcall|presetstore on|off (what the camera can do), far
     * answer|reject|hangup, far call ADDRESS, show. Returns what it did.
     */
    public synchronized String control(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0]) {
            case "plug": case "unplug":
                boolean on = w[0].equals("plug");
                switch (w[1]) {
                case "camera": camera = on; break;
                case "subcamera": subCamera = on; break;
                case "pc": pc = on; break;
                case "tv": tv = on; break;
                default: return "? plug|unplug camera|subcamera|pc|tv";
                }
                break;
            case "mics":
                int count = Integer.parseInt(w[1]);
                if (count < 0 || count > 5) {
                    return "? mics 0 to 5";
                }
                micCount = count;
                break;
            case "answer":
                autoAnswer = w[1].equals("auto");
                break;
            case "camera":
                if (w[2].equals("on")) {
                    cameraAbilities.add(w[1]);
                } else {
                    cameraAbilities.remove(w[1]);
                }
                break;
            case "far":
                return far(w);
            case "show":
                break;
            default:
                return "? plug|unplug DEVICE, mics N, answer auto|manual, camera ABILITY on|off, far answer|reject|hangup, far call ADDRESS, show";
            }
        } catch (RuntimeException e) {
            return "? " + e;
        }
        return show();
    }

    private String far(String[] w) {
        switch (w[1]) {
        case "answer":
            if (state() != CALLING) {
                return "? no call is ringing at the far end";
            }
            connect();
            break;
        case "reject":
            if (state() != CALLING) {
                return "? no call is ringing at the far end";
            }
            state = DISCONNECTING;
            idleAt = System.currentTimeMillis() + DISCONNECTING_MILLIS;
            break;
        case "hangup":
            // The far end also hangs up a call that still rings here.
            if (state() < INCOMING) {
                return "? no call is up or ringing here";
            }
            endCall();
            break;
        case "call":
            if (state() != IDLE) {
                return "? the unit is busy";
            }
            parties = new ArrayList<>();
            parties.add("sip:" + w[2]);
            callSession = SIP_SESSION;
            state = INCOMING;
            beginCall(false);
            if (autoAnswer) {
                connect();
            }
            break;
        default:
            return "? far answer|reject|hangup, far call ADDRESS";
        }
        return show();
    }

    /** The address book that the unit holds now. */
    public synchronized String addressBook() {
        return addressBook;
    }

    public synchronized String show() {
        return "session=" + session + " state=" + state() + " call=" + callSession + " parties=" + parties + " vsource=" + videoSource
                + " volume=" + volume + " mic=" + (micMuted ? "muted" : "on") + " incoming=" + (autoAnswer ? "auto" : "manual")
                + " camera=" + camera + " subcamera=" + subCamera + " pc=" + pc + " tv=" + tv + " mics=" + micCount
                + " layout=" + layoutPattern + " fullscreen=" + fullScreen + " cameras=" + cameras();
    }

    /** Each camera's position, motion and last recalled preset, and the stored presets. */
    private String cameras() {
        StringBuilder text = new StringBuilder();
        for (int target = 0; target < 4; target++) {
            text.append(target == 0 ? "" : ",").append(target).append(':').append(Arrays.toString(cameraPositions[target]));
            if (cameraMotions[target] != null) {
                text.append(" moving ").append(cameraMotions[target]);
            }
            if (recalledPresets[target] != null) {
                text.append(" recalled ").append(recalledPresets[target]);
            }
        }
        return text.append(" presets=").append(new TreeMap<>(presets).keySet()).append(" abilities=").append(cameraAbilities).toString();
    }

    /** The conference log (pcDlLog.cgi?kind=cnf): the calls sent and received, each with its parties. */
    private String callLog() {
        StringBuilder sent = new StringBuilder(), received = new StringBuilder();
        for (int n = 0; n < calls.size(); n++) {
            Call c = calls.get(n);
            StringBuilder hist = new StringBuilder("<Hist><HistNumber>" + (n + 1) + "</HistNumber><HistType>0</HistType>"
                    + "<HistTime>" + (c.connected ? c.end - c.connectedAt : 0) + "</HistTime>"
                    + "<HistSessID>" + (c.h323 ? H323_SESSION : SIP_SESSION) + "</HistSessID>"
                    + "<HistDateSec>" + c.start + "</HistDateSec><HistSettingName></HistSettingName>"
                    + "<HistConnectMode>0</HistConnectMode><HistRemoteSitesNum>" + c.parties.size() + "</HistRemoteSitesNum>"
                    + "<HistCallType>" + (c.h323 ? 1 : 0) + "</HistCallType>");
            for (int p = 1; p <= c.parties.size(); p++) {
                String address = c.parties.get(p - 1);
                hist.append("<HistAddress" + p + ">" + escape(address.startsWith("sip:") || c.h323 ? address : "sip:" + address)
                        + "</HistAddress" + p + "><HistDispName" + p + ">" + escape(address.replace("sip:", ""))
                        + "</HistDispName" + p + "><HistEntryNo" + p + ">0</HistEntryNo" + p + "><HistIPRate" + p + ">"
                        + (c.connected ? 1024 : 0) + "</HistIPRate" + p + "><HistResult" + p + ">" + (c.connected ? 1 : 0)
                        + "</HistResult" + p + "><HistDisconReason" + p + ">0</HistDisconReason" + p + "><HistProductName" + p
                        + ">VC Unit</HistProductName" + p + ">");
            }
            (c.sent ? sent : received).append(hist).append("</Hist>");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><CallHist><NormalMode><HistSend>" + sent
                + "</HistSend><HistRecv>" + received + "</HistRecv></NormalMode></CallHist>";
    }

    private static String commandReturn(String param, int ret, String val) {
        return "<cmdreturn param=\"" + escape(param) + "\"><ret>" + ret + "</ret><val>" + escape(val) + "</val></cmdreturn>";
    }

    private static String envelope(int cgiRet, String commandReturns) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><returns><cgireturn><ret>" + cgiRet + "</ret></cgireturn>"
                + commandReturns + "</returns>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
