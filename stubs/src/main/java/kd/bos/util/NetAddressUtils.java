// Stand-in for the host platform: local and remote addresses.
package kd.bos.util;

import java.net.InetAddress;

import javax.servlet.http.HttpServletRequest;

public class NetAddressUtils {

    public static String getLocalIpAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            return "127.0.0.1";
        }
    }

    /**
     * The X-Forwarded-For chain when a proxy set one, else the peer address.
     */
    public static String getRemoteHost(HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        return forwarded == null || forwarded.trim().isEmpty() ? request.getRemoteAddr() : forwarded.trim();
    }
}
