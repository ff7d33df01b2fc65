/*
 * Groups the fixed strings and codes for talking to the unit's CGI interface: endpoint file names,
 * the command parameter key, text templates for device commands, remote-control button names, and
 * status codes at HTTP level, per command and in XML results. Templates carry java.util.Formatter
 * placeholders (%s, %d, %X), so String.format fills them. The nested classes only hold constants
 * and share no state.
 */
package com.ixnenor.panasonic.hdvcassistant.cgi;

public final class CgiConstants {

    /**
     * Private so the holder cannot be instantiated.
     */
    private CgiConstants() {

    }

    /**
     * Bare file names with no scheme, host or directory, so a base address has to be put in front
     * of each.
     */
    public static final class CgiUrl {
        /** command execution CGI */
        public static final String PC_CMD_EXEC_CGI = "pcCmdExec.cgi";

        /** login process CGI */
        public static final String PC_LOGIN_CGI = "pcLogin.cgi";

        /** logout process CGI */
        public static final String PC_LOGOUT_CGI = "pcLogout.cgi";

        /** polling CGI */
        public static final String PC_POLL_INFO_CGI = "pcPollInfo.cgi";

        /** Download CGI for the folder List */
        public static final String PC_DOWNLOAD_ROOM_CGI = "pcDlRoom.cgi";

        /** Upload CGI for the folder List */
        public static final String PC_UPLOAD_ROOM_CGI = "pcUlRoom.cgi";

        /** Download CGI for the address book list */
        public static final String PC_DOWNLOAD_ADDRESSBOOK_CGI = "pcDlAddr.cgi";

        /** Upload CGI for the address book list */
        public static final String PC_UPLOAD_ADDRESSBOOK_CGI = "pcUlAddr.cgi";

        /** Download CGI for the operating log */
        public static final String PC_DOWNLOAD_LOG_CGI = "pcDlLog.cgi";

        /** Download CGI for all operating logs */
        public static final String PC_DOWNLOAD_LOG_ALL_CGI = "pcDlLogAll.cgi";
    }

    /**
     * The value ends with '=', so a command string follows it directly, e.g. "cgicmd=" + "version
     * get" gives "cgicmd=version get".
     */
    public static final class CgiCommand {
        /** CGI command */
        public static final String CGI_COMMAND = "cgicmd=";
    }

    /**
     * The number of %s placeholders matches the dest count: the 2-point templates take one
     * address, the 3-point two and the 4-point three. For example,
     * String.format(COMM_3_POINTS_COMM_START, "a", "b") gives "connectreq type conf dest 2 a b".
     * Too few arguments throw MissingFormatArgumentException, and extra ones are ignored. %X
     * prints an int as uppercase hex with no prefix, so 26 gives "connectrsp 1A". The DTMF
     * template takes two ints.
     */
    public static final class CommunicationCommand {
        /** 2 points of communication start request */
        public static final String COMM_2_POINTS_COMM_START = "connectreq type phone dest 1 %s";

        /** 2 points H.323 of communication start request */
        public static final String COMM_2_POINTS_H323_COMM_START = "connectreq type phone mode 1 dest 1 %s";

        /** 3 points of communication start request */
        public static final String COMM_3_POINTS_COMM_START = "connectreq type conf dest 2 %s %s";

        /** 4 points of communication start request */
        public static final String COMM_4_POINTS_COMM_START = "connectreq type conf dest 3 %s %s %s";

        /** Call Session ID acquisition request */
        public static final String COMM_CALL_SESSION_ID = "callsessionid get";

        /** Connection response from the receiver */
        public static final String COMM_CONNECTION_RESPONSE = "connectrsp %X";

        /** Disconnection request */
        public static final String COMM_DISCONNECTION_REQUEST = "disconnectreq %X";

        /** DTMF sending setting */
        public static final String COMM_DTMF_SENDING = "senddtmf %d vol %d";
    }

    /**
     * Targets and preset numbers go in %d and must be integer types, or String.format throws
     * IllegalFormatConversionException; mode and direction go in %s as text. For example, target 1
     * and preset 5 give "camerapresetcall target 1 number 5", and the store template takes only
     * the number.
     */
    public static final class CameraCommand {
        /** PTZ request */
        public static final String SET_PAN_TILT = "cameramove target %d mode %s direction %s";

        /** Zoom request */
        public static final String SET_ZOOM = "camerazoom target %d mode %s direction %s";

        /** Preset registration request */
        public static final String SET_PRESET_REGISTRATION = "camerapresetstore number %d";

        /** Registered preset recall request */
        public static final String SET_RECALLING_REGISTERED_PRESET = "camerapresetcall target %d number %d";
    }

    /**
     * Commands without placeholders, such as mictoggle and sysreset, are complete as written. In
     * the sharing template, 0x%08X pads the int to eight uppercase hex digits, so 255 gives
     * "cntsharereq 0x000000FF type ...". A value of -1 gives 0xFFFFFFFF, because %X prints a
     * negative int as its unsigned 32-bit value. The master volume template takes a text word,
     * then an int.
     */
    public static final class SetCommand {
        /** Image input source setting */
        public static final String SET_IMAGE_INPUT = "vsource set %s";

        /** MIC mute toggle request */
        public static final String SET_MICROPHONE_TOGGLE = "mictoggle";

        /** HDMI display format setting */
        public static final String SET_ASPECT_RATIO = "aspect set mode %d";

        /** Master sound volume setting */
        public static final String SET_MASTER_VOLUME = "mastervol set %s %d";

        /** System Reset */
        public static final String SET_SYSTEM_RESET = "sysreset";

        /** Contents Sharing request */
        public static final String SET_CONTENTS_SHARING = "cntsharereq 0x%08X type %s";

        /** Displayed pattern setting */
        public static final String SET_LAYOUT = "layout set pattern %d";
    }

    /**
     * Only the actinfo, avstate and camerastate queries take a %s argument; every other query
     * string is complete as written.
     */
    public static final class GetCommand {
        /** Acquisition of the activation settings */
        public static final String GET_ACTIVATION_SETTING = "actinfo get %s";

        /** HDMI display format acquirement */
        public static final String GET_ASPECT_RATIO = "aspect get";

        /** Acquisition of the link status */
        public static final String GET_AV_CONNECTION_STATE = "avstate get %s";

        /** Acquirement of the camera control device status */
        public static final String GET_CAMERA_STATE = "camerastate get %s";

        /** Acquisition of the control state */
        public static final String GET_CONFERENCE_INFO = "confinfo";

        /** Acquisition of the current mode information */
        public static final String GET_CURRENT_CONNECTION_MODE = "curconnectmode get";

        /** Acquisition of the image source information to be displayed */
        public static final String GET_IMAGE_INPUT_SOURCE = "curvsource get";

        /** Acquisition of the pattern information of the screen division */
        public static final String GET_SCREEN_LAYOUT_INFO = "curlayout get";

        /** Acquirement of the incoming call control status */
        public static final String GET_INCOMING_CALL_SETTING = "incoming get";

        /** Acquisition of the master sound volume */
        public static final String GET_MASTER_SOUND_VOLUME = "mastervol get level";

        /** Acquirement of the MIC status */
        public static final String GET_MICROPHONE_STATE = "micstate get";

        /** Acquisition of the NAT traversal service registration information */
        public static final String GET_NAT_TRAVERSAL_SERVICE_INFO = "natsrv get";

        /** Acquisition of the statistical information */
        public static final String GET_STATICS_INFO = "statinfo";

        /** Acquisition of the system control status */
        public static final String GET_SYSTEM_MANAGEMENT_STATE = "state get unit";

        /** Acquirement of the system ID and version */
        public static final String GET_UNIT_VERSION = "version get";
    }

    /**
     * REMOTE_BUTTON takes one of the key names below through %s, e.g. String.format(REMOTE_BUTTON,
     * REMOTE_BUTTON_ENTER) gives "button enter".
     */
    public static final class RemoteEmulationCommand {
        /** REMOCON emulation */
        public static final String REMOTE_BUTTON = "button %s";

        /**
         * Digit keys are strings, not ints, so they fit the %s placeholder like the named keys.
         */
        public static final String REMOTE_BUTTON_0 = "0";

        public static final String REMOTE_BUTTON_1 = "1";

        public static final String REMOTE_BUTTON_2 = "2";

        public static final String REMOTE_BUTTON_3 = "3";

        public static final String REMOTE_BUTTON_4 = "4";

        public static final String REMOTE_BUTTON_5 = "5";

        public static final String REMOTE_BUTTON_6 = "6";

        public static final String REMOTE_BUTTON_7 = "7";

        public static final String REMOTE_BUTTON_8 = "8";

        public static final String REMOTE_BUTTON_9 = "9";

        /**
         * The star and hash keys are sent as words, not as the * and # symbols.
         */
        public static final String REMOTE_BUTTON_ASTERISK = "asterisk";

        public static final String REMOTE_BUTTON_SHARP = "sharp";

        public static final String REMOTE_BUTTON_YELLOW = "yellow";

        public static final String REMOTE_BUTTON_green = "green";

        public static final String REMOTE_BUTTON_RED = "red";

        public static final String REMOTE_BUTTON_BLUE = "blue";

        public static final String REMOTE_BUTTON_ENTER = "enter";

        public static final String REMOTE_BUTTON_BACK = "back";

        public static final String REMOTE_BUTTON_LAYOUT = "layout";

        public static final String REMOTE_BUTTON_ADDRESSBOOK = "addressbook";

        public static final String REMOTE_BUTTON_STATUS = "status";

        public static final String REMOTE_BUTTON_FULLSCREEN = "fullscreen";

        public static final String REMOTE_BUTTON_MAINCAMERA = "maincamera";

        public static final String REMOTE_BUTTON_SUBCAMERA = "subcamera";

        public static final String REMOTE_BUTTON_CAMERA = "camera";

        public static final String REMOTE_BUTTON_PC = "pc";

        public static final String REMOTE_BUTTON_TONEUP = "toneup";

        public static final String REMOTE_BUTTON_TONEDOWN = "tonedown";

        public static final String REMOTE_BUTTON_MENU = "menu";

        public static final String REMOTE_BUTTON_MUTE = "mute";

        public static final String REMOTE_BUTTON_UP = "up";

        public static final String REMOTE_BUTTON_DOWN = "down";

        public static final String REMOTE_BUTTON_RIGHT = "right";

        public static final String REMOTE_BUTTON_LEFT = "left";

        public static final String REMOTE_BUTTON_VOLUMEUP = "volumeup";

        public static final String REMOTE_BUTTON_VOLUMEDOWN = "volumedown";

        public static final String REMOTE_BUTTON_HOME = "home";

        public static final String REMOTE_BUTTON_CALLSTART = "callstart";

        public static final String REMOTE_BUTTON_CALLEND = "callend";

        public static final String REMOTE_BUTTON_STANDBY = "standby";
    }

    /**
     * 200, 403 and 500 are standard HTTP codes, while the 55x to 57x values are not defined by
     * HTTP itself. The constants are not in numeric order, e.g. 552 comes before 551.
     */
    public static final class HttpResponse {

        public static final int HTTP_SUCCESS = 200;

        public static final int HTTP_FAIL_TO_CERTIFICATE = 403;

        public static final int HTTP_INTERNAL_ERROR = 500;

        public static final int HTTP_LOGIN_TO_ANOTHER_SYSTEM = 552;

        public static final int HTTP_NON_LOGIN = 551;

        public static final int HTTP_SESSION_TIMEOUT = 553;

        public static final int HTTP_FAIL_TO_GET_IP_AT_UNIT_SIDE = 554;

        public static final int HTTP_UPLOAD_FILE_FAILURE = 562;

        public static final int HTTP_BUSY_CALL = 561;

        public static final int HTTP_SIZE_ERROR = 572;

        public static final int HTTP_REQUEST_FAILURE = 571;
    }

    /**
     * These hex literals exceed Integer.MAX_VALUE, so as ints they are negative: 0x80001006 equals
     * -2147479546. A code read as text compares equal only if it is parsed to the same 32-bit
     * pattern, e.g. with Integer.parseUnsignedInt(s, 16) or (int) Long.parseLong(s, 16).
     * Integer.parseInt("80001006", 16) throws NumberFormatException.
     */
    public static final class CommandError {

        public static final int NO_ACCESS_PERMISSION = 0x80001006;

        public static final int NOT_EXECUTABLE = 0x80001015;

        public static final int NOT_ACTIVATED = 0x80001016;

        public static final int NOT_EXECUTABLE_ON_THIS_MODEL = 0x80001017;

        public static final int COMMAND_UNAVAILABLE = 0x80001005;

        public static final int RESOURCE_DUPLICATION = 0x80002001;

        /**
         * FATAL_ERROR_1 to FATAL_ERROR_8 are eight distinct values that share one name, so
         * matching any fatal error means testing all eight.
         */
        public static final int FATAL_ERROR_1 = 0x80001001;

        public static final int FATAL_ERROR_2 = 0x80001003;

        public static final int FATAL_ERROR_3 = 0x80001009;

        public static final int FATAL_ERROR_4 = 0x80001010;

        public static final int FATAL_ERROR_5 = 0x80001011;

        public static final int FATAL_ERROR_6 = 0x80001012;

        public static final int FATAL_ERROR_7 = 0x80001013;

        public static final int FATAL_ERROR_8 = 0x80001014;

        public static final int WRONG_PARAMETER = 0x80001002;

        public static final int ADDRESS_DUPLICATION = 0x80002013;

        public static final int CALL_IS_BUSY = 0x80002007;

        public static final int SESSION_CHANGE_IS_IMPOSSIBLE = 0x80002003;

        public static final int UNDER_NGN_MODE = 0x80002004;

        public static final int NOT_SIP_REGISTERED = 0x80002005;

        /**
         * Likewise, the four WRONG_ADDRESS codes are distinct values, and WRONG_ADDRESS_OWN_IP is
         * a fifth.
         */
        public static final int WRONG_ADDRESS_1 = 0x80002008;

        public static final int WRONG_ADDRESS_2 = 0x80002009;

        public static final int WRONG_ADDRESS_3 = 0x80002016;

        public static final int WRONG_ADDRESS_4 = 0x80002017;

        public static final int WRONG_ADDRESS_OWN_IP = 0x80002012;

        public static final int NO_EXISTING_COMMAND = 0x80001004;

        public static final int WRONG_BANDWIDTH = 0x80002014;

        public static final int NOT_GET_DOMAIN_NAME = 0x80002015;
    }

    /**
     * These are decimal result codes, and 0 is the normal end. CgiResult.parseXml likewise treats
     * a cgireturn ret of 0 as the only value after which it reads cmdreturn entries.
     */
    public static final class XmlResponse {

        public static final int XML_NORMAL_END = 0;

        public static final int XML_POST_DATA_SIZE_FAILURE = 2000;

        public static final int XML_POST_DATA_SIZE_EXCEED = 2001;

        public static final int XML_POST_DATA_RETRIEVE_FAILURE = 2002;

        public static final int XML_ENVIRONMENT_VARIABLE_RETRIEVE_FAILURE = 1001;

        /**
         * 9999 lies outside the 1000 to 4000 groups that the other codes fall in.
         */
        public static final int XML_OTHER_FAILURE = 9999;

        /**
         * XML_SESSION_TIMEOUT (1004) parallels HTTP_SESSION_TIMEOUT (553), but the two live in
         * different code spaces and cannot be used in place of each other.
         */
        public static final int XML_PC_DOES_NOT_LOGIN = 1002;

        public static final int XML_NUMBER_OF_LOGIN_FAILURE = 1003;

        public static final int XML_SESSION_TIMEOUT = 1004;

        public static final int XML_CLI_COMMAND_ERROR = 3000;

        public static final int XML_CLI_COMMAND_EXECUTION_ERROR = 3001;

        public static final int XML_MANAGEMENT_MODE_ERROR = 1000;

        public static final int XML_RESPONSE_SIZE_FAILURE = 4000;
    }
}
