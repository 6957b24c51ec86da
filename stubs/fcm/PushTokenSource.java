package fcm;

import java.util.UUID;

/**
 * STAND-IN for the push messaging service's device token (Firebase Cloud Messaging), which cannot
 * be had here. It hands out one random token per process; nothing is ever pushed to it.
 */
public class PushTokenSource {

    private static String token;

    public static synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
