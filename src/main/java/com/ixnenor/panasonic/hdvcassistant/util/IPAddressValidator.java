package com.ixnenor.panasonic.hdvcassistant.util;

import java.util.StringTokenizer;

public class IPAddressValidator {

    private IPAddressValidator() { }

    public static boolean validate(String ip) {
        boolean ipValidationResult = false;
        // Both dots and tokens are counted because StringTokenizer drops empty fields. For
        // example, "1..2.3" has three dots but only three tokens.
        int dotAmount = ip.length() - ip.replaceAll("\\.", "").length();

        if (dotAmount == 3) {
            StringTokenizer tokenizer = new StringTokenizer(ip , ".");

            if (tokenizer.countTokens() == 4) {
                int fieldValue = 0;

                for (int i = 0; i < 4; i++) {
                    String token = tokenizer.nextToken();
                    if (token.startsWith("0") && !token.equals("0")) {
                        return ipValidationResult;
                    }

                    try {
                        fieldValue = Integer.parseInt(token);
                    } catch (NumberFormatException e) {
                        return ipValidationResult;
                    }

                    if ((fieldValue < 0) || (fieldValue > 255) || (((i == 0) && (fieldValue == 0)) ||
                            ((i == 3) && ((fieldValue == 0) || (fieldValue == 255))))) {
                        return ipValidationResult;
                    }
                }

                ipValidationResult = true;
            }
        }

        return ipValidationResult;
    }

}
