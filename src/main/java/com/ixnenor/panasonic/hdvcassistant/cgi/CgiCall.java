/*
 * Wraps a device's CGI interface in typed Java calls: public methods check their arguments, build
 * a command string and pass it to one of a few private senders, which request through the shared
 * HttpNetwork and hand XML replies to parseXmlResult for conversion into a CgiResult. getCommand,
 * setCommand, communicationCommand, uploadFile, login, logout, systemReset and pollInfo report
 * back as string maps holding HTTP_STATUS and, when parsing worked, CGI_RET. Getters then split
 * the command's result text into key/value entries, via parseData or their own line parsers.
 * Downloads skip the XML step and return the raw status and body pair. A null map means no
 * HttpNetwork, no HTTP result, a rejected argument, or a parseData call with no command text to
 * split. pollInfo keeps the last raw reply and its map so an identical reply is not parsed again.
 */
package com.ixnenor.panasonic.hdvcassistant.cgi;

import android.util.Log;
import android.util.Pair;

import com.ixnenor.panasonic.hdvcassistant.util.HttpNetwork;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * An instance is built around one HttpNetwork; each method that sends a request first checks that
 * reference and returns null, without sending anything, when it is missing.
 */
public class CgiCall {

    private static final String TAG = CgiCall.class.getSimpleName();

    /**
     * Keys of the returned maps. HTTP_STATUS is put first into every map the post-based senders
     * build, as the decimal HTTP code, so it is there even when the reply body could not be
     * parsed.
     */
    public static final String HTTP_STATUS = "httpstatus";
    /**
     * CGI-level return code from CgiResult.getCgiReturn, written as a decimal string; it is left
     * out when the reply could not be parsed, except in login, which writes "-1" instead.
     */
    public static final String CGI_RET = "cgiret";
    /**
     * Return code of the first command result in the reply; absent when the reply carries no
     * command result.
     */
    public static final String CMD_RET = "cmdret";
    /**
     * Trimmed result text of the command, added by getCommand only when every success check
     * passes; parseData and the hand-written parsers remove it again after splitting it into
     * entries.
     */
    public static final String CMD_RESULT = "cmdresult";
    /**
     * Hex session number written by communicationCommand; when the reply is not "OK" plus a
     * number, -1 formatted with %X is stored, which gives "FFFFFFFF".
     */
    public static final String SESSION_ID = "sessionid";

    /**
     * Transport for every request; may be null, in which case the sending methods return null
     * instead of throwing.
     */
    private HttpNetwork http;
    /**
     * Used in this class only inside the login and logout log messages.
     */
    private String userName;
    private String password;

    /**
     * Stores the arguments without checking them, so a null HttpNetwork only shows up later as
     * null results.
     */
    public CgiCall(HttpNetwork http, String user, String pass) {
        this.http = http;
        userName = user;
        password = pass;
    }

    /**
     * Parse result to XML data CgiResult.
     *
     * @param result HTTP or file download result.
     * @return <code>CgiResult</code> XML data structure object.
     */
    private CgiResult parseXmlResult(String result) {
        // Starts from an empty CgiResult that parseXml fills in from the document; each failure
        // path below replaces it with null, so callers need only a null check.
        CgiResult cgiResult = new CgiResult();
        try {
            // A new factory and builder are made per call, so no parser state carries over between
            // requests.
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory
                    .newInstance();
            // Refuse external entities where the parser supports it
            try {
                // Both feature calls share one try block, so if the first one throws the second is
                // never attempted and parsing goes on with the factory's defaults.
                dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // Feature not supported by this parser
            }
            // newDocumentBuilder can also throw ParserConfigurationException; that case lands in
            // the outer catch and the method returns null.
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            // The body is parsed from memory; malformed XML, a parser error, or a null body all
            // throw and end in the catch below with a null result.
            Document doc = dBuilder.parse(new InputSource(new StringReader(
                    result)));
            // A well-formed document that parseXml rejects is logged in full, raw text included,
            // so the reply can be inspected.
            if (cgiResult.parseXml(doc) == false) {
                Log.e(TAG, "Failed to parse XML: " + result);
                cgiResult = null;
            }
        } catch (Exception e) {
            // Catches every Exception, so no parse failure ever propagates to the caller; it only
            // shows up as a null return and this log line.
            Log.e(TAG, e.toString());
            cgiResult = null;
        }
        return cgiResult;
    }

    /**
     * Send login command to server.
     *
     * @return HTTP ReturnStatus and CGI ReturnStatus.
     */
    public Map<String, String> login() {
        // The map is created only after an HTTP result exists, so null here means no transport or
        // no result, never a failed login.
        Map<String, String> res;
        CgiResult cgiResult;
        if (http != null) {
            // The request body is empty; the stored user name appears only in the log lines below.
            Pair<Integer, String> result = http.postRequest("pcLogin.cgi", "");
            if (result != null) {
                res = new HashMap<>();
                int httpRet = result.first;
                // The HTTP code is stored before it is checked, so a non-200 reply still returns a
                // map; for example a 401 gives {httpstatus="401"} with no CGI_RET.
                res.put(HTTP_STATUS, "" + result.first);
                if (httpRet == HttpURLConnection.HTTP_OK) {
                    cgiResult = parseXmlResult(result.second);
                    if (cgiResult == null) {
                        // Unlike the other senders, login marks an unparseable 200 reply
                        // explicitly with CGI_RET "-1" and returns early instead of leaving the
                        // key out.
                        res.put(CGI_RET, "-1");
                        return res;
                    }
                    res.put(CGI_RET, "" + cgiResult.getCgiReturn());
                    // A CGI return of 0 counts as success; any other value is only logged, and the
                    // caller must read CGI_RET to tell the cases apart.
                    if (cgiResult.getCgiReturn() == 0) {
                        Log.i(TAG, "Successfully login with " + userName);
                    } else {
                        Log.e(TAG, "Login failed: " + cgiResult.getCgiReturn());
                    }
                } else {
                    Log.e(TAG, "HTTP request failed with code " + httpRet + "!");
                }
                // Returned for every HTTP code, not only 200.
                return res;
            } else {
                Log.e(TAG, "HTTP result is null!");
            }
        }
        return null;
    }

    /**
     * Send logout command to server.
     *
     * @return HTTP ReturnStatus and CGI ReturnStatus.
     */
    public Map<String, String> logout() {
        // Follows the same flow as login, except that an unparseable 200 reply leaves CGI_RET
        // absent instead of writing "-1".
        Map<String, String> res;
        CgiResult cgiResult;
        if (http != null) {
            Pair<Integer, String> result = http.postRequest("pcLogout.cgi", "");
            if (result != null) {
                res = new HashMap<>();
                int httpRet = result.first;
                res.put(HTTP_STATUS, "" + result.first);
                if (httpRet == HttpURLConnection.HTTP_OK) {
                    cgiResult = parseXmlResult(result.second);
                    if (cgiResult != null) {
                        res.put(CGI_RET, "" + cgiResult.getCgiReturn());
                        if (cgiResult.getCgiReturn() == 0) {
                            Log.i(TAG, "Successfully logout with " + userName);
                        } else {
                            Log.e(TAG,
                                    "Logout failed: " + cgiResult.getCgiReturn());
                        }
                    }
                } else {
                    Log.e(TAG, "HTTP request failed with code " + httpRet + "!");
                }
                return res;
            } else {
                Log.e(TAG, "HTTP result is null!");
            }
        }
        return null;
    }

    /**
     * Send get command to server.
     *
     * @param command
     *            Command string.
     * @return HTTP status, CGI and command return codes, and the command
     *         result on success.
     */
    private Map<String, String> getCommand(String command) {
        // Shared by every read-only getter. The map holds status codes, plus CMD_RESULT only on
        // full success, so parseData can tell success from failure by that key alone.
        Map<String, String> res;
        CgiResult cgiResult;
        if (http != null) {
            // The command is trimmed before it is sent, so trailing spaces from the callers'
            // formatted strings never reach the server.
            Pair<Integer, String> result = http.postRequest("pcCmdExec.cgi", "cgicmd="
                    + command.trim());
            if (result != null) {
                int httpRet = result.first;
                res = new HashMap<>();
                res.put(HTTP_STATUS, "" + httpRet);
                if (httpRet == HttpURLConnection.HTTP_OK) {
                    cgiResult = parseXmlResult(result.second);
                    if (cgiResult != null) {
                        // Only the first command result in the reply is examined; it may be null
                        // when the reply carries none, and each later use checks for that.
                        CgiResult.CommandResult cmdResult = cgiResult.getCommandResult(0);
                        res.put(CGI_RET, "" + cgiResult.getCgiReturn());
                        if (cmdResult != null) {
                            res.put(CMD_RET, "" + cmdResult.getCommandReturn());
                        }
                        // CMD_RESULT is added only when all four checks pass: CGI return 0, a
                        // command result present, an echoed parameter exactly equal to the command
                        // string, and a command return of 0. Any other outcome leaves just the
                        // status keys.
                        if (cgiResult.getCgiReturn() == 0 && cmdResult != null
                                && cmdResult.getCommandParam().equals(command)
                                && cmdResult.getCommandReturn() == 0) {
                            Log.d(TAG, "Get command success - " + command);
                            // Leading and trailing whitespace is trimmed from the result text, so
                            // the line parsers never see a trailing empty line at the end.
                            res.put(CMD_RESULT, cmdResult.getCommandResult().trim());
                        } else {
                            Log.e(TAG,
                                    "Get command failed - CgiReturn: "
                                            + cgiResult.getCgiReturn()
                                            + ", InputCommand: "
                                            + command);
                            if (cmdResult != null) {
                                Log.e(TAG,
                                        "Command: "
                                                + cmdResult
                                                .getCommandParam()
                                                + ", CommandReturn: "
                                                + cmdResult.getCommandResult());
                            }
                        }
                    }
                } else {
                    Log.e(TAG, "HTTP request failed with code " + httpRet + "!");
                }
                // Returned for any HTTP code; a non-200 reply yields a map holding only
                // HTTP_STATUS.
                return res;
            } else {
                Log.e(TAG, "HTTP result is null!");
            }
        }
        return null;
    }

    /**
     * Parse "key=value" lines from the CMD_RESULT field of <code>res</code>
     * and put them back into <code>res</code>.
     *
     * @param res
     *            Map contains commands execution info in CMD_RESULT field.
     * @return <code>res</code> Map with return data added, or null when there
     *         is no CMD_RESULT field.
     */
    private Map<String, String> parseData(Map<String, String> res) {
        // Accepts only maps from getCommand; a missing CMD_RESULT means the command did not fully
        // succeed, and the method then answers null instead of the status-only map.
        if (res.containsKey(CMD_RESULT)) {
            String command = res.get(CMD_RESULT);
            // The raw text is removed so the returned map holds only the status keys and the
            // parsed pairs.
            res.remove(CMD_RESULT);
            BufferedReader br = new BufferedReader(new StringReader(
                    command));
            String line;
            StringTokenizer st;
            String key;
            String data;
            try {
                while ((line = br.readLine()) != null) {
                    // StringTokenizer treats runs of '=' as one separator and drops empty tokens.
                    // "level = 12" gives key "level" and value "12"; "=12" gives one token and
                    // "a=b=c" gives three, so both are logged and skipped.
                    st = new StringTokenizer(line, "=");
                    if (st.countTokens() != 2) {
                        Log.e(TAG, "Tokenizer error: " + line);
                        continue;
                    }
                    key = st.nextToken().trim();
                    data = st.nextToken().trim();
                    // A later line with the same key overwrites the earlier value, and a parsed
                    // key equal to a status key such as "httpstatus" would replace it.
                    res.put(key, data);
                }
                br.close();
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }
        } else {
            // Null signals to the getters that getCommand reported a failure at the HTTP, CGI or
            // command level.
            res = null;
        }
        return res;
    }

    /**
     * Get unit's name and version information.
     *
     * @return Version information.
     */
    public Map<String, String> getUnitVersion() {
        Map<String, String> res;
        // Getter pattern shared by the simple getters: getCommand sends the fixed command, then
        // parseData turns the result lines into entries. A null from either step reaches the
        // caller unchanged.
        res = getCommand("version get");
        if (res != null) {
            res = parseData(res);
        }
        return res;
    }

    /**
     * Get current connection mode.
     *
     * @return Information data
     */
    public Map<String, String> getCurrentConnectionMode() {
        Map<String, String> res;
        res = getCommand("curconnectmode get");
        if (res != null) {
            res = parseData(res);
        }
        return res;
    }

    /**
     * Get incoming call setting.
     *
     * @return Information data
     */
    public Map<String, String> getIncomingCallSetting() {
        Map<String, String> res;
        res = getCommand("incoming get");
        if (res != null) {
            res = parseData(res);
        }
        return res;
    }

    /**
     * Get activation information.
     *
     * @param mode
     *            Valid: info, mask
     * @return Information data
     */
    public Map<String, String> getActivationSetting(String mode) {
        Map<String, String> res = null;
        // The mode may list several space-separated options, each of which must be "info" or
        // "mask". For example "info mask" is sent as "actinfo get info mask", while "info foo" is
        // rejected before any request.
        StringTokenizer st = new StringTokenizer(mode, " ");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (!token.equals("info") && !token.equals("mask")) {
                Log.e(TAG, "Invalid mode: " + mode);
                return res;
            }
        }
        // The formatted string is trimmed so a mode made only of spaces cannot leave a trailing
        // space in the command.
        res = getCommand(String.format("actinfo get %s", mode).trim());
        if (res != null) {
            res = parseData(res);
        }
        return res;
    }

    /**
     * Get NAT Traversal service setting information.
     *
     * @return Information data
     */
    public Map<String, String> getNATTraversalServiceInfo() {
        Map<String, String> res;
        res = getCommand("natsrv get");
        if (res != null) {
            res = parseData(res);
        }
        return res;
    }

    /**
     * Get AV connection state of the unit.
     *
     * @param mode
     *            Valid: terminalinfo, vinhdmi1, vinhdmi2, vinvga, vouthdmi,
     *            micnum
     * @return Information data
     */
    public Map<String, String> getAVConnectionState(String mode) {
        Map<String, String> res = null;
        // Same token check as getActivationSetting, against six allowed words; "vinhdmi1 micnum"
        // passes, and any unknown word rejects the whole call.
        StringTokenizer st = new StringTokenizer(mode, " ");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (!token.equals("terminalinfo") && !token.equals("vinhdmi1")
                    && !token.equals("vinhdmi2") && !token.equals("vinvga")
                    && !token.equals("vouthdmi") && !token.equals("micnum")) {
                Log.e(TAG, "Invalid mode: " + mode);
                return res;
            }
        }
        res = getCommand(String.format("avstate get %s", mode).trim());
        if (res != null) {
            res = parseData(res);
        }
        return res;
    }

    /**
     * Get current screen layout information data.
     *
     * @return Information data.
     */
    public Map<String, String> getScreenLayoutInfo() {
        Map<String, String> res;
        res = getCommand("curlayout get");
        if (res != null) {
            res = parseData(res);
        }
        return res;
    }

    /**
     * Get master sound volume level information.
     *
     * @return Information data.
     */
    public Map<String, String> getMasterSoundVolume() {
        Map<String, String> res;
        // The option word "level" is part of the fixed command, so the reply is split by parseData
        // like the other getters.
        res = getCommand("mastervol get level");
        if (res != null) {
            res = parseData(res);
        }
        return res;
    }

    /**
     * Get microphone state.
     *
     * @return Microphone state info.
     */
    public Map<String, String> getMicrophoneState() {
        Map<String, String> res;
        res = getCommand("micstate get");
        if (res != null) {
            res = parseData(res);
        }
        return res;
    }

    /**
     * Get System Management State of the unit.
     *
     * @return System Management state.
     */
    public Map<String, String> getSystemManagementState() {
        Map<String, String> res;
        // Sends a fixed command with the option "unit"; no caller-supplied text is involved.
        res = getCommand("state get unit");
        if (res != null) {
            res = parseData(res);
        }
        return res;
    }

    /**
     * Get conference information.
     *
     * @return Conference information list.
     */
    public Map<String, String> getConferenceInfo() {
        Map<String, String> res;

        // Uses its own line parser instead of parseData because some result lines have no '='
        // separator.
        res = getCommand("confinfo");

        // Unlike parseData, a missing CMD_RESULT does not turn the result into null: the caller
        // gets the map with status keys only.
        if (res != null && res.containsKey(CMD_RESULT)) {
            String command = res.get(CMD_RESULT);
            res.remove(CMD_RESULT);
            BufferedReader br = new BufferedReader(new StringReader(
                    command));
            String line;
            StringTokenizer st;
            String key;
            String data;
            try {
                while ((line = br.readLine()) != null) {
                    st = new StringTokenizer(line, "=");
                    // Two tokens means a normal "key=value" line, split and trimmed the same way
                    // as in parseData.
                    if (st.countTokens() == 2) {
                        key = st.nextToken().trim();
                        data = st.nextToken().trim();
                    } else if (st.countTokens() == 1 && line.length() > 1) {
                        // Lines without '=' carry a one-character key followed by its value
                        key = line.substring(0, 1).trim();
                        // The key is the first character and the value starts after one separator
                        // character. For example, "3 Room A" gives key "3" and value "Room A".
                        // A shorter line is a tokenizer error.
                        data = line.substring(2).trim();
                    } else {
                        // Reached for empty lines, lines made only of '=' characters,
                        // single-character lines, and lines in which '=' splits three or more
                        // parts.
                        Log.e(TAG, "Tokenizer error: " + line);
                        continue;
                    }

                    // Repeated one-character keys overwrite each other, so each key keeps only its
                    // last value.
                    res.put(key, data);
                }
                br.close();
            } catch (IOException e) {
                Log.e(TAG, e.toString());
                // Unlike parseData, an IOException here discards every parsed entry and returns
                // null.
                res = null;
            }
        }
        return res;
    }

    /**
     * Get camera sensor value of camera action state.
     *
     * @param mode
     *            Valid: pan, tilt, zoom, presetcall, presetstore
     *
     * @return Value information data
     */
    public Map<String, String> getCameraState(String mode) {
        Map<String, String> res = null;
        // Same token check as the other mode-taking getters; "pan tilt zoom" is sent as
        // "camerastate get pan tilt zoom".
        StringTokenizer st = new StringTokenizer(mode, " ");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (!token.equals("pan") && !token.equals("tilt")
                    && !token.equals("zoom")
                    && !token.equals("presetcall")
                    && !token.equals("presetstore")) {
                Log.e(TAG, "Invalid mode: " + mode);
                return res;
            }
        }
        res = getCommand(String.format("camerastate get %s", mode).trim());
        if (res != null) {
            res = parseData(res);
        }
        return res;
    }

    /**
     * Get current aspect ratio information data.
     *
     * @return Information data.
     */
    public Map<String, String> getAspectRatio() {
        Map<String, String> res;
        res = getCommand("aspect get");
        if (res != null) {
            res = parseData(res);
        }
        return res;
    }

    /**
     * Get current image input source.
     *
     * @return Information data.
     */
    public Map<String, String> getImageInputSource() {
        Map<String, String> res;
        res = getCommand("curvsource get");
        if (res != null) {
            res = parseData(res);
        }
        return res;
    }

    /**
     * Get statistics information.
     *
     * @return Statistics information list.
     */
    public Map<String, String> getStaticsInfo() {
        Map<String, String> res;

        // Statistics use a positional format instead of key=value lines, so this method parses the
        // text itself.
        res = getCommand("statinfo");

        if (res != null && res.containsKey(CMD_RESULT)) {
            String command = res.get(CMD_RESULT);
            res.remove(CMD_RESULT);
            BufferedReader br = new BufferedReader(new StringReader(
                    command));
            String line;
            String key;
            String data;
            try {
                // First line holds the number of entries
                line = br.readLine();
                // The first line, trimmed, is stored under the key "number"; every following line
                // is treated as an entry.
                res.put("number", line.trim());
                while ((line = br.readLine()) != null) {
                    // Lines shorter than two characters are skipped silently, without the log line
                    // the other parsers write.
                    if (line.length() < 2) {
                        continue;
                    }
                    // Key is the first character and value starts at the third, with no trimming;
                    // "2 12345" gives key "2" and value "12345", and a two-character line gives an
                    // empty value.
                    key = line.substring(0, 1);
                    data = line.substring(2);
                    res.put(key, data);
                }
                br.close();
            } catch (IOException e) {
                Log.e(TAG, e.toString());
                // Any IOException discards the partly filled map and returns null, as in
                // getConferenceInfo.
                res = null;
            }
        }
        return res;
    }

    /**
     * Send set command to server.
     *
     * @param command
     *            Command string.
     * @return HTTP status, CGI and command return codes.
     */
    private Map<String, String> setCommand(String command) {
        // Used by every setter except systemReset. The returned map carries HTTP_STATUS, CGI_RET
        // and CMD_RET, whose presence depends only on what was parsed, never on whether the
        // command succeeded.
        Map<String, String> res;
        CgiResult cgiResult;
        if (http != null) {
            Pair<Integer, String> result = http.postRequest("pcCmdExec.cgi", "cgicmd="
                    + command);
            if (result != null) {
                int httpRet = result.first;
                res = new HashMap<>();
                res.put(HTTP_STATUS, "" + httpRet);
                if (httpRet == HttpURLConnection.HTTP_OK) {
                    cgiResult = parseXmlResult(result.second);
                    if (cgiResult != null) {
                        CgiResult.CommandResult cmdResult = cgiResult.getCommandResult(0);
                        res.put(CGI_RET, "" + cgiResult.getCgiReturn());
                        if (cmdResult != null) {
                            res.put(CMD_RET, "" + cmdResult.getCommandReturn());
                        }
                        // The success checks below affect only logging. The returned map has the
                        // same keys either way, so callers must compare CGI_RET and CMD_RET with
                        // "0" themselves.
                        if (cgiResult.getCgiReturn() == 0
                                && cmdResult != null) {
                            if (cmdResult.getCommandParam().equals(command)
                                    && cmdResult.getCommandReturn() == 0) {
                                Log.d(TAG, "Set command success - " + command);
                            } else {
                                Log.e(TAG,
                                        "Set command failed - CgiReturn: "
                                                + cgiResult.getCgiReturn()
                                                + ", InputCommand: "
                                                + command);
                                if (cmdResult != null) {
                                    Log.e(TAG,
                                            "Command: "
                                                    + cmdResult
                                                    .getCommandParam()
                                                    + ", CommandReturn: "
                                                    + cmdResult.getCommandResult());
                                }
                            }
                        } else {
                            Log.e(TAG,
                                    "Set command failed - CgiReturn: "
                                            + cgiResult.getCgiReturn()
                                            + ", InputCommand: "
                                            + command);
                            if (cmdResult != null) {
                                Log.e(TAG,
                                        "Command: "
                                                + cmdResult
                                                .getCommandParam()
                                                + ", CommandReturn: "
                                                + cmdResult.getCommandResult());
                            }
                        }
                    }
                } else {
                    Log.e(TAG, "HTTP request failed with code " + httpRet + "!");
                }
                // Returned for any HTTP code; a non-200 reply gives a map holding only
                // HTTP_STATUS.
                return res;
            } else {
                Log.e(TAG, "HTTP result is null!");
            }
        }
        return null;
    }

    /**
     * Send screen layout setting command to server.
     *
     * @param pattern
     *            Valid: 0-22
     * @return Result code.
     */
    public Map<String, String> setLayout(int pattern) {
        // Patterns 0 to 22 inclusive are accepted; anything else returns null before a request is
        // made.
        if (pattern < 0 || pattern > 22) {
            Log.e(TAG, "Invalid layout pattern: " + pattern);
            return null;
        }
        return setCommand(String.format("layout set pattern %d", pattern).trim());
    }

    /**
     * Send master volume change command to server.
     *
     * @param direction
     *            Valid: up, down
     * @param volume
     *            Valid: 1-20
     * @return Result code.
     */
    public Map<String, String> setMasterVolume(String direction, int volume) {
        // The comparison is exact and case-sensitive, so "Up" is rejected.
        if (!direction.equals("up") && !direction.equals("down")) {
            Log.e(TAG, "Invalid direction: " + direction);
            return null;
        }
        // Step values 1 to 20 are accepted.
        if (volume < 1 || volume > 20) {
            Log.e(TAG, "Invalid volume: " + volume);
            return null;
        }
        // For example ("down", 3) sends "mastervol set down 3".
        return setCommand(String.format("mastervol set %s %d", direction, volume).trim());
    }

    /**
     * Send microphone state toggle command to server.
     *
     * @return Result code.
     */
    public Map<String, String> setMicrophoneToggle() {
        // Takes no argument and performs no check; the command is sent as a fixed string.
        return setCommand("mictoggle");
    }

    /**
     * Send image input source setting command to server.
     *
     * @param input
     *        Valid: cam1, cam2, pc
     * @return Result code.
     */
    public Map<String, String> setImageInput(String input) {
        // Only the three exact, lower-case names pass.
        if (!input.equals("cam1")
                && !input.equals("cam2") && !input.equals("pc")) {
            Log.e(TAG, "Invalid image input: " + input);
            return null;
        }
        // For example "cam2" sends "vsource set cam2".
        return setCommand(String.format("vsource set %s", input));
    }

    /**
     * Send content sharing setting command to server.
     *
     * @param sessionNo
     *        Conference session number
     * @param input
     *        Valid: cam1, cam2, pc
     * @return Result code.
     */
    public Map<String, String> setContentSharing(int sessionNo, String input) {
        // Only the two known conference session IDs are accepted
        if (sessionNo != 0x07000001 && sessionNo != 0x08000001) {
            // The session number is logged in hex to match the form used in the command.
            Log.e(TAG, "Invalid session ID: " + Integer.toHexString(sessionNo));
            return null;
        }
        if (!input.equals("cam1")
                && !input.equals("cam2") && !input.equals("pc")) {
            Log.e(TAG, "Invalid image input: " + input);
            return null;
        }
        // %08X writes eight zero-padded upper-case hex digits after the literal "0x", so
        // (0x07000001, "pc") sends "cntsharereq 0x07000001 type pc".
        return setCommand(String.format("cntsharereq 0x%08X type %s", sessionNo, input));
    }

    /**
     * Send aspect ratio mode setting command to server.
     *
     * @param mode
     *        Valid: 1-3
     * @return Result code.
     */
    public Map<String, String> setAspectRatio(int mode) {
        // Modes 1 to 3 are accepted.
        if (mode < 1 || mode > 3) {
            Log.e(TAG, "Invalid aspect ratio mode: " + mode);
            return null;
        }
        return setCommand(String.format("aspect set mode %d", mode));
    }

    /**
     * Send system reset command to server.
     *
     * @return HTTP status, CGI and command return codes.
     */
    public Map<String, String> systemReset() {
        // Repeats the setCommand flow with the fixed command "sysreset" and its own logging; it
        // returns the same kind of status map.
        Map<String, String> res;
        CgiResult cgiResult;
        if (http != null) {
            Pair<Integer, String> result = http.postRequest("pcCmdExec.cgi", "cgicmd=sysreset");
            if (result != null) {
                int httpRet = result.first;
                res = new HashMap<>();
                res.put(HTTP_STATUS, "" + httpRet);
                // A non-200 code skips parsing, and the map returned below holds only HTTP_STATUS.
                if (httpRet == HttpURLConnection.HTTP_OK) {
                    cgiResult = parseXmlResult(result.second);
                    if (cgiResult != null) {
                        CgiResult.CommandResult cmdResult = cgiResult.getCommandResult(0);
                        res.put(CGI_RET, "" + cgiResult.getCgiReturn());
                        if (cmdResult != null) {
                            res.put(CMD_RET, "" + cmdResult.getCommandReturn());
                        }
                        // The echoed parameter must equal the literal "sysreset" exactly for the
                        // success log line.
                        if (cgiResult.getCgiReturn() == 0 && cmdResult != null
                                && cmdResult.getCommandParam().equals("sysreset")
                                && cmdResult.getCommandReturn() == 0) {
                            Log.d(TAG, "System reset command success!");
                        } else {
                            Log.e(TAG, "Get command failed - CgiReturn: "
                                    + cgiResult.getCgiReturn());
                            if (cmdResult != null) {
                                Log.e(TAG,
                                        "Command: "
                                                + cmdResult.getCommandParam()
                                                + ", CommandReturn: "
                                                + cmdResult.getCommandResult());
                            }
                        }
                    } else {
                        Log.e(TAG, "HTTP request failed with code " + httpRet + "!");
                    }
                }
                return res;
            } else {
                Log.e(TAG, "HTTP result is null!");
            }
        }
        return null;
    }

    /**
     * Send camera pan tilt movement control command to server.
     *
     * @param site
     *            Valid: 0-3
     * @param mode
     *            Valid: start, stop, adjust
     * @param direction
     *            Valid: up, down, right, left
     * @return Result code.
     */
    public Map<String, String> setCameraPanTilt(int site, String mode, String direction) {
        // Target site 0 to 3, then mode and direction, are checked in that order; the first
        // failing check returns null.
        if (site < 0 || site > 3) {
            Log.e(TAG, "Invalid site: " + site);
            return null;
        }
        if (!mode.equals("start") && !mode.equals("stop") && !mode.equals("adjust")) {
            Log.e(TAG, "Invalid mode: " + mode);
            return null;
        }
        if (!direction.equals("up") && !direction.equals("down") && !direction.equals("right")
                && !direction.equals("left")) {
            Log.e(TAG, "Invalid direction: " + direction);
            return null;
        }
        // For example (1, "start", "left") sends "cameramove target 1 mode start direction left".
        return setCommand(String.format("cameramove target %d mode %s direction %s", site, mode, direction));
    }

    /**
     * Send camera zoom control command to server.
     *
     * @param site
     *            Valid: 0-3
     * @param mode
     *            Valid: start, stop, adjust
     * @param direction
     *            Valid: in, out
     * @return Result code.
     */
    public Map<String, String> setCameraZoom(int site, String mode, String direction) {
        if (site < 0 || site > 3) {
            Log.e(TAG, "Invalid site: " + site);
            return null;
        }
        if (!mode.equals("start") && !mode.equals("stop") && !mode.equals("adjust")) {
            Log.e(TAG, "Invalid mode: " + mode);
            return null;
        }
        // Zoom takes only "in" or "out", unlike the four directions of setCameraPanTilt.
        if (!direction.equals("in") && !direction.equals("out")) {
            Log.e(TAG, "Invalid direction: " + direction);
            return null;
        }
        // For example (0, "adjust", "in") sends "camerazoom target 0 mode adjust direction in".
        return setCommand(String.format("camerazoom target %d mode %s direction %s", site, mode, direction));
    }

    /**
     * Send camera preset calling command to server.
     *
     * @param site
     *            Valid: 0-3
     * @param number
     *            Valid: 1-9
     * @return Result code.
     */
    public Map<String, String> setRecallingRegisteredPreset(int site, int number) {
        if (site < 0 || site > 3) {
            Log.e(TAG, "Invalid site: " + site);
            return null;
        }
        // Preset numbers run from 1 to 9; 0 is rejected.
        if (number < 1 || number > 9) {
            Log.e(TAG, "Invalid number: " + number);
            return null;
        }
        // For example (2, 5) sends "camerapresetcall target 2 number 5".
        return setCommand(String.format("camerapresetcall target %d number %d", site, number));
    }

    /**
     * Send camera preset registration command to server.
     *
     * @param number
     *            Valid: 1-9
     * @return Result code.
     */
    public Map<String, String> setPresetRegistration(int number) {
        if (number < 1 || number > 9) {
            Log.e(TAG, "Invalid number: " + number);
            return null;
        }
        // No site argument is taken; the command names only the preset number, for example
        // "camerapresetstore number 4".
        return setCommand(String.format("camerapresetstore number %d", number));
    }

    /**
     * Send and receive communication command to server.
     *
     * @param command
     *            Command string.
     * @return HTTP status, CGI and command return codes and session ID.
     */
    private Map<String, String> communicationCommand(String command) {
        // Same flow as setCommand, but on full success it also reads a session number from the
        // result text and stores it under SESSION_ID.
        Map<String, String> res;
        CgiResult cgiResult;
        Pair<Integer, String> result;
        if (http != null) {
            // The command is sent untrimmed and must come back echoed exactly for the session
            // number to be read.
            result = http.postRequest("pcCmdExec.cgi", "cgicmd="
                    + command);
            if (result != null) {
                int httpRet = result.first;
                res = new HashMap<>();
                res.put(HTTP_STATUS, "" + httpRet);
                if (httpRet == HttpURLConnection.HTTP_OK) {
                    cgiResult = parseXmlResult(result.second);
                    if (cgiResult != null) {
                        CgiResult.CommandResult cmdResult = cgiResult.getCommandResult(0);
                        res.put(CGI_RET, "" + cgiResult.getCgiReturn());
                        if (cmdResult != null) {
                            res.put(CMD_RET, "" + cmdResult.getCommandReturn());
                        }
                        // CGI return 0 and a present command result are both needed before the
                        // echo and return code are checked.
                        if (cgiResult.getCgiReturn() == 0
                                && cmdResult != null) {
                            if (cmdResult.getCommandParam().equals(command)
                                    && cmdResult.getCommandReturn() == 0) {
                                // Expected result: "OK <session id>"
                                StringTokenizer st = new StringTokenizer(cmdResult.getCommandResult().trim(), " ");
                                // The result must split into exactly two space-separated tokens;
                                // "OK" alone or "OK 1 2" lands in the unexpected-result branch.
                                if (st.countTokens() == 2) {
                                    String status = st.nextToken().trim();
                                    if (status.equals("OK")) {
                                        // Integer.decode accepts decimal, "0x" or "#" hex, and
                                        // leading-zero octal, so "OK 0x1A" gives 26. A token it
                                        // cannot read throws NumberFormatException, which this
                                        // method does not catch.
                                        int session = Integer.decode(st.nextToken().trim());
                                        Log.d(TAG, String.format("Communication command success: %X", session));
                                        // %X writes upper-case hex without prefix or padding, so
                                        // 26 is stored as "1A".
                                        res.put(SESSION_ID, String.format("%X", session));
                                    } else {
                                        Log.e(TAG, "Error result: " + status);
                                        // -1 formatted with %X becomes "FFFFFFFF", the value
                                        // callers see when the reply was not "OK".
                                        res.put(SESSION_ID, String.format("%X", -1));
                                    }
                                } else {
                                    Log.e(TAG, "Unexpected return result: " + cmdResult.getCommandResult());
                                    res.put(SESSION_ID, String.format("%X", -1));
                                }
                            } else {
                                // On an echo mismatch or a nonzero command return, SESSION_ID is
                                // not written at all, so callers must allow for the key being
                                // absent.
                                Log.e(TAG, "Get command failed - CgiReturn: " + cgiResult.getCgiReturn() + ", InputCommand: " + command);
                                if (cmdResult != null) {
                                    Log.e(TAG, "Command: " + cmdResult.getCommandParam() + ", CommandReturn: " + cmdResult.getCommandResult());
                                }
                            }
                        } else {
                            Log.e(TAG, "Get command failed - CgiReturn: " + cgiResult.getCgiReturn() + ", InputCommand: " + command);
                            if (cmdResult != null) {
                                Log.e(TAG, "Command: " + cmdResult.getCommandParam() + ", CommandReturn: " + cmdResult.getCommandResult());
                            }
                        }
                    } else {
                        Log.e(TAG, "HTTP request failed with code " + httpRet + "!");
                    }
                }
                // Returned for any HTTP code; a non-200 reply gives a map holding only
                // HTTP_STATUS.
                return res;
            } else {
                Log.e(TAG, "HTTP result is null!");
            }
        }
        return null;
    }

    /**
     * Send start conference command to server.
     *
     * @param party
     *            Parties
     * @param h323
     *            Whether it's H.323 environment
     * @return Result code
     */
    public Map<String, String> startConference(String[] party, boolean h323) {
        // One to three parties are accepted; the count picks the command form below.
        if (party.length < 1 || party.length > 3) {
            Log.e(TAG, "Invalid number of parties: " + party.length);
            return null;
        }
        // The range check above ensures one of the three cases assigns this before it is sent.
        String command = "";
        switch (party.length) {
        case 1:
            // The h323 flag changes only the single-party form, inserting "mode 1"; with ("1234",
            // false) the command is "connectreq type phone dest 1 1234".
            command = String.format(h323 ? "connectreq type phone mode 1 dest 1 %s" : "connectreq type phone dest 1 %s", party[0]);
            break;
        case 2:
            // Two or three parties always use the conference form, for example "connectreq type
            // conf dest 2 a b", and ignore h323.
            command = String.format("connectreq type conf dest 2 %s %s", party[0], party[1]);
            break;
        case 3:
            command = String.format("connectreq type conf dest 3 %s %s %s", party[0], party[1], party[2]);
            break;
        }
        // Goes through communicationCommand, so a successful reply adds SESSION_ID to the map.
        return communicationCommand(command);
    }

    /**
     * Send disconnect command to server.
     *
     * @param sessionNo
     *            Conference session number
     * @return Result code
     */
    public Map<String, String> disconnectionRequest(int sessionNo) {
        // The same two session numbers as setContentSharing are accepted.
        if (sessionNo != 0x07000001
                && sessionNo != 0x08000001) {
            Log.e(TAG,
                    "Invalid session ID: " + Integer.toHexString(sessionNo));
            return null;
        }
        // %X here writes no "0x" prefix and no padding, unlike cntsharereq, so 0x08000001 is sent
        // as "disconnectreq 8000001".
        return communicationCommand(String.format("disconnectreq %X", sessionNo));
    }

    /**
     * Send connection response to server.
     *
     * @param sessionNo
     *            Conference session
     * @return Result code
     */
    public Map<String, String> connectionResponse(int sessionNo) {
        if (sessionNo != 0x07000001
                && sessionNo != 0x08000001) {
            Log.e(TAG,
                    "Invalid session ID: " + Integer.toHexString(sessionNo));
            return null;
        }
        // Formatted like disconnectionRequest, as "connectrsp" followed by the bare hex session
        // number.
        return communicationCommand(String.format("connectrsp %X", sessionNo));
    }

    /**
     * Send DTMF signaling data transmission request to server.
     *
     * @param dtmfID
     *            DTMF signal ID
     * @param volume
     *            Output volume level
     * @return Result code
     */
    public Map<String, String> sendDTMF(int dtmfID, int volume) {
        // DTMF IDs 0 to 9 are accepted.
        if (dtmfID < 0 || dtmfID > 9) {
            Log.e(TAG, "Invalid DTMF ID: " + dtmfID);
            return null;
        }
        // Volume levels 0 to 63 are accepted.
        if (volume < 0 || volume > 63) {
            Log.e(TAG, "Invalid volume: " + volume);
            return null;
        }
        // Goes through setCommand, so no session number is read; for example (3, 40) sends
        // "senddtmf 3 vol 40".
        return setCommand(String.format("senddtmf %d vol %d", dtmfID, volume));
    }

    /**
     * Get session id that is being used.
     *
     * @return Session information.
     */
    public Map<String, String> getSessionId() {
        Map<String, String> res;
        // The reply lines go through parseData, so the session data come back as key=value entries
        // instead of under SESSION_ID.
        res = getCommand("callsessionid get");
        if (res != null) {
            res = parseData(res);
        }
        return res;
    }

    /**
     * Send command string for remote button to server.
     *
     * @param name
     *        Button code name

     * @return Result code.
     */
    public Map<String, String> remoteButton(String name) {
        // The button name is not checked and is inserted verbatim after "button ".
        return setCommand(String.format("button %s", name));
    }

    /**
     * Download file from server.
     *
     * @param url
     *            URL string.
     *
     * @return data Downloaded file data
     */
    private Pair<Integer, String> downloadFile(String url) {
        // Uses a GET request and does no XML parsing; the caller gets the raw status code and
        // body.
        if (http != null) {
            Pair<Integer, String> result = http.getRequest(url);
            if (result != null) {
                int httpRet = result.first;
                if (httpRet == HttpURLConnection.HTTP_OK) {
                    Log.d(TAG, "Successfully downloaded file - " + url);
                } else {
                    Log.e(TAG, "HTTP request failed with code " + httpRet + "!");
                }
                // The pair is returned for any HTTP code, so callers must check first before using
                // second.
                return result;
            } else {
                Log.e(TAG, "HTTP result is null!");
            }
        }
        return null;
    }

    /**
     * Download address book file from server.
     *
     * @return phone book data
     */
    public Pair<Integer, String> downloadAddressBook() {
        // The raw address book text returned here is the same kind of data uploadAddressBook sends
        // back.
        return downloadFile("pcDlAddr.cgi");
    }

    /**
     * Download the current site information.
     *
     * @return local site name data
     */
    public Pair<Integer, String> downloadSelectLocalSite() {
        return downloadFile("pcDlRoom.cgi");
    }

    /**
     * Download call history log information.
     *
     * @return Log data
     */
    public Pair<Integer, String> downloadCallHistory() {
        // The four history downloads share pcDlLog.cgi and differ only in the kind query value.
        return downloadFile("pcDlLog.cgi?kind=cnf");
    }

    /**
     * Download failure history log information.
     *
     * @return Log data
     */
    public Pair<Integer, String> downloadFailureHistory() {
        return downloadFile("pcDlLog.cgi?kind=alm");
    }

    /**
     * Download operation history log information.
     *
     * @return Log data
     */
    public Pair<Integer, String> downloadOperationHistory() {
        return downloadFile("pcDlLog.cgi?kind=ope");
    }

    /**
     * Download management history log information.
     *
     * @return Log data
     */
    public Pair<Integer, String> downloadManagementHistory() {
        return downloadFile("pcDlLog.cgi?kind=inf");
    }

    /**
     * Download all log information.
     *
     * @return Log data
     */
    public Pair<Integer, String> downloadAllLogs() {
        // Fetches all logs from a separate endpoint instead of pcDlLog.cgi with a kind value.
        return downloadFile("pcDlLogAll.cgi");
    }

    /**
     * Upload file to server.
     *
     * @param url
     *            URL string
     * @param data
     *            Data to be uploaded.
     *
     * @return HTTP return status and CGI return result.
     */
    private Map<String, String> uploadFile(String url, String data) {
        // Sends the data through HttpNetwork's address book upload call and reads the XML reply
        // into a status map like login's.
        Map<String, String> res;
        CgiResult cgiResult;
        Pair<Integer, String> result;
        if (http != null) {
            // Both uploads in this class, the address book and the local site name, go through
            // this same upload request.
            result = http.addressBookUploadRequest(url, data);
            if (result != null) {
                int httpRet = result.first;
                res = new HashMap<>();
                res.put(HTTP_STATUS, "" + httpRet);
                if (httpRet == HttpURLConnection.HTTP_OK) {
                    cgiResult = parseXmlResult(result.second);
                    // An unparseable 200 reply leaves CGI_RET out, so the map holds only
                    // HTTP_STATUS.
                    if (cgiResult != null) {
                        res.put(CGI_RET, "" + cgiResult.getCgiReturn());
                        if (cgiResult.getCgiReturn() == 0) {
                            Log.d(TAG, "Successfully uploaded file - " + url);
                        } else {
                            Log.e(TAG, "Upload file failed. CgiReturn: "
                                    + cgiResult.getCgiReturn());
                        }
                    }
                } else {
                    Log.e(TAG, "HTTP request failed with code " + httpRet + "!");
                }
                return res;
            } else {
                Log.e(TAG, "HTTP result is null!");
            }
        }
        return null;
    }

    /**
     * Upload address book file to server.
     *
     * @param data
     *            File data to be uploaded.
     *
     * @return Result code.
     */
    public Map<String, String> uploadAddressBook(String data) {
        return uploadFile("pcUlAddr.cgi", data);
    }

    /**
     * Upload local site name to server.
     *
     * @param name
     *            Local site name to be modified.
     *
     * @return Result code.
     */
    public Map<String, String> uploadSelectLocalSite(String name) {
        // The site name is passed as the upload body in the same way as address book data.
        return uploadFile("pcUlRoom.cgi", name);
    }

    /**
     * Raw body of the last 200 reply whose text differed from the one before it.
     */
    private String lastPollInfoXml;
    /**
     * Map built from lastPollInfoXml; an identical next reply returns this same instance.
     */
    private Map<String, String> lastPollInfoData;
    /**
     * Polling server periodically.
     *
     * @return Unit info, signal meter info
     */
    public Map<String, String> pollInfo() {
        if (http != null) {
            // The request body is empty; each call polls once, with timing left to the caller.
            Pair<Integer, String> result = http.postRequest("pcPollInfo.cgi", "");
            if (result != null) {
                int httpRet = result.first;
                // Each non-cached call builds a fresh map, so earlier returned maps are not
                // changed by later polls.
                Map<String, String> res = new HashMap<>();
                res.put(HTTP_STATUS, "" + httpRet);
                if (httpRet == HttpURLConnection.HTTP_OK) {
                    // Unchanged response: reuse the previously parsed data
                    if (lastPollInfoXml != null && lastPollInfoXml.equals(result.second)) {
                        // The same map object is handed out again, so a caller that edits it also
                        // changes what the next identical poll returns.
                        return lastPollInfoData;
                    } else {
                        // Stored before parsing, so a reply that fails to parse is cached too, and
                        // its repeat returns the map holding only HTTP_STATUS.
                        lastPollInfoXml = result.second;
                    }

                    CgiResult cgiResult = parseXmlResult(result.second);
                    if (cgiResult != null) {
                        res.put(CGI_RET, "" + cgiResult.getCgiReturn());
                        // Entries are extracted only when the CGI return is 0 and at least one
                        // command result exists.
                        if (cgiResult.getCgiReturn() == 0 && cgiResult.getCommandResultListSize() > 0) {
                            String data;
                            StringTokenizer st;
                            String key;
                            BufferedReader br = null;
                            // Unlike the single-command senders, every command result in the reply
                            // is processed.
                            CgiResult.CommandResult[] cmdResults = cgiResult.getAllCommandResults();
                            for (CgiResult.CommandResult cmdResult : cmdResults) {
                                // Each command's echoed parameter becomes a key holding its return
                                // code as a string, so callers can check each part of the poll
                                // separately.
                                res.put(cmdResult.getCommandParam(), "" + cmdResult.getCommandReturn());
                                if (cmdResult.getCommandReturn() == 0) {
                                    data = cmdResult.getCommandResult().trim();
                                    if (data != null) {
                                        br = new BufferedReader(new StringReader(data));
                                        String line;
                                        try {
                                            while ((line = br.readLine()) != null) {
                                                st = new StringTokenizer(line, "=");
                                                // Same two-branch line rule as getConferenceInfo.
                                                // Keys from all command results share one map, so a
                                                // later command's key overwrites an earlier one's.
                                                if (st.countTokens() == 2) {
                                                    key = st.nextToken().trim();
                                                    data = st.nextToken().trim();
                                                } else if (st.countTokens() == 1 && line.length() > 1) {
                                                    key = line.substring(0, 1).trim();
                                                    data = line.substring(2).trim();
                                                } else {
                                                    Log.e(TAG, "Tokenizer error: " + line);
                                                    continue;
                                                }

                                                res.put(key, data);
                                            }
                                            br.close();
                                        } catch (IOException e) {
                                            Log.e(TAG, e.toString());
                                        }
                                    }
                                } else {
                                    // A failed command contributes only its return code, stored
                                    // under its parameter above.
                                    Log.e(TAG, "Get command failed - CgiReturn: "
                                            + cgiResult.getCgiReturn());
                                    if (cmdResult != null) {
                                        Log.e(TAG,
                                                "Command: "
                                                        + cmdResult
                                                        .getCommandParam()
                                                        + ", CommandReturn: "
                                                        + cmdResult.getCommandResult());
                                    }
                                }
                            }
                        } else {
                            Log.e(TAG, "Poll command failed. CgiReturn: " + cgiResult.getCgiReturn());
                        }
                    }
                    // Cached even when parsing failed or the CGI return was nonzero, so a repeat
                    // of that reply returns the same status-only map.
                    lastPollInfoData = res;
                    return res;
                } else {
                    // A non-200 map is not cached and lastPollInfoXml is left unchanged, so the
                    // next 200 reply is still compared against the last good one.
                    Log.e(TAG, "HTTP request failed with code " + httpRet + "!");
                }
                return res;
            }
        }
        return null;
    }
}
