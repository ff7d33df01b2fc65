/*
 * Decides whether a call address string is acceptable for a SIP or H.323 call, and returns false
 * for any other call type. The address is split at the first "@" into a name part and a host part.
 * Per-type length limits apply, and the parts are matched against the precompiled patterns. Hosts
 * that look like a dotted quad go to IPAddressValidator.validate for the octet rules. Any path
 * that does not return explicitly falls through to the initial false result.
 */
package com.ixnenor.panasonic.hdvcassistant.util;

import com.ixnenor.panasonic.hdvcassistant.model.CallSessionType;

import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class CallAddressValidator {

    /** Call address length limitations */
    public static final int     SIP_CALL_TYPE_MIN_ADDR_LEN      = 1;
    /**
     * Whole-address limits, counted in characters. The SIP maximum applies before any split at
     * "@".
     */
    public static final int     SIP_CALL_TYPE_MAX_ADDR_LEN      = 189;
    public static final int     H323_CALL_TYPE_MIN_ADDR_LEN     = 1;
    public static final int     H323_CALL_TYPE_MAX_ADDR_LEN     = 76;
    /**
     * Upper bound on each dot-separated label of a SIP domain.
     */
    public static final int     SIP_CALL_TYPE_MAX_SUBDOMAIN_LEN = 63;

    /** Pattern compilers */
    private static final Pattern IPV4ADDRESS_VALIDATOR          = Pattern.compile("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
    /**
     * Shared by SIP and H.323 for the part before "@". Also accepts a whole H.323 address with no
     * "@", so an all-digit string like "1234" matches here as well as the extension pattern.
     */
    private static final Pattern SIP_H323_MCU_NAME_VALIDATOR    = Pattern.compile("[a-zA-Z0-9\\.\\=\\*\\+\\_\\-\\$\\~\\!\\?\\/\\'\\(\\)]{1,60}");
    private static final Pattern SIP_DOMAIN_NAME_VALIDATOR      = Pattern.compile("[a-zA-Z0-9\\.\\-]{1,128}");
    /**
     * H.323 extensions use only digits, '#' and '*', up to 20 characters.
     */
    private static final Pattern H323_EXTENSION_VALIDATOR       = Pattern.compile("[0-9\\#\\*]{1,20}");

    /**
     * Validates call address.
     * @param callType call type
     * @param callAddress call address
     * @return true if call address valid, false otherwise
     */
    public static boolean validate(CallSessionType callType, String callAddress) {
        boolean ipValidationResult = false;
        // Only the first "@" splits the address; any later "@" stays in the host part, where every
        // host check rejects it. A null address throws here.
        int index = callAddress.indexOf("@");

        switch (callType) {
            case SIP: {
                // SIP addresses must be 1 to 189 characters.
                if ((callAddress.length() >= SIP_CALL_TYPE_MIN_ADDR_LEN) &&
                        (callAddress.length() <= SIP_CALL_TYPE_MAX_ADDR_LEN)) {
                    if (index != -1) {
                        String name = callAddress.substring(0, index);
                        // An "@" at index 0 leaves an empty name, which fails the minimum length.
                        if ((name.length() >= 1) && (name.length() <= 60) &&
                                (SIP_H323_MCU_NAME_VALIDATOR.matcher(name).matches())) {
                            String domain = callAddress.substring(index + 1, callAddress.length());
                            if ((domain.length() >= 1) && (domain.length() <= 128)) {
                                if (IPV4ADDRESS_VALIDATOR.matcher(domain).matches()) {
                                    return IPAddressValidator.validate(domain);
                                } else if (SIP_DOMAIN_NAME_VALIDATOR.matcher(domain).matches() &&
                                        (domain.startsWith(".") == false) && (domain.contains("..") == false)) {
                                    StringTokenizer tokenizer = new StringTokenizer(domain, ".");
                                    boolean validDomain = true;
                                    while (tokenizer.hasMoreTokens()) {
                                        String token = tokenizer.nextToken();
                                        // Each label must be at most 63 characters, must not start
                                        // or end with '-', and must not start with a digit. So
                                        // "sip.example.com" passes but "1host.com" fails.
                                        if ((token.length() > SIP_CALL_TYPE_MAX_SUBDOMAIN_LEN) || token.startsWith("-") || token.endsWith("-") ||
                                                Character.isDigit(token.charAt(0))) {
                                            validDomain = false;
                                            break;
                                        }
                                    }
                                    return validDomain;
                                }
                            }
                        }
                    } else {
                        // Without "@", SIP accepts only a bare IPv4 address of at most 60
                        // characters.
                        if ((callAddress.length() <= 60) &&
                                (IPV4ADDRESS_VALIDATOR.matcher(callAddress).matches())) {
                            return IPAddressValidator.validate(callAddress);
                        }
                    }
                }
                break;
            }
            case H323: {
                // H.323 addresses must be 1 to 76 characters.
                if ((callAddress.length() >= H323_CALL_TYPE_MIN_ADDR_LEN) &&
                        (callAddress.length() <= H323_CALL_TYPE_MAX_ADDR_LEN)) {
                    if (index != -1) {
                        String name = callAddress.substring(0, index);
                        if ((name.length() >= 1) && (name.length() <= 60) &&
                                (SIP_H323_MCU_NAME_VALIDATOR.matcher(name).matches())) {
                            String ip = callAddress.substring(index + 1, callAddress.length());
                            if ((ip.length() >= 1) && (ip.length() <= 15)) {
                                return IPAddressValidator.validate(ip);
                            }
                        }
                    } else {
                        // Without "@", an H.323 address may be an IPv4 address, a name, or an
                        // extension. A dotted quad is judged only by IPAddressValidator and does
                        // not fall back to the name pattern.
                        if (callAddress.length() <= 60) {
                            if (IPV4ADDRESS_VALIDATOR.matcher(callAddress).matches()) {
                                return IPAddressValidator.validate(callAddress);
                            } else if (SIP_H323_MCU_NAME_VALIDATOR.matcher(callAddress).matches() ||
                                    H323_EXTENSION_VALIDATOR.matcher(callAddress).matches()) {
                                return true;
                            }
                        }
                    }
                }
                break;
            }
            default:
                break;
        }

        return ipValidationResult;
    }

}
