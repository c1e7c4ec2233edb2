/*
 * Recognizes IPv4 and IPv6 addresses and tests whether one falls inside whitelist ranges. Every
 * address, including each range's start and end, is turned into an unsigned number built from the
 * bytes InetAddress gives: 4 bytes for IPv4 and 16 for IPv6. These numbers are compared with both
 * ends inclusive. Text reaches InetAddress only after a pattern check, so a host name is never
 * looked up.
 */
package kd.bos.openapi.common.util;

import java.math.BigInteger;
import java.net.InetAddress;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.IpTypeEnum;

/**
 * IP白名单：IPv4、IPv6 地址的识别与区间判断，区间为 {起始IP, 结束IP}
 */
public class IPWhiteListUtil {

    public static final String LOCAL_IP_127 = "127.0.0.1";

    /**
     * IPv6 loopback in uncompressed form; the compressed ::1 is not equal to this string.
     */
    public static final String LOCAL_IP = "0:0:0:0:0:0:0:1";

    /**
     * Four dotted decimal parts, each from 0 to 255; leading zeros such as 01 do not match.
     */
    private static final Pattern IPV4 = Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

    private static final Pattern FULL_IPV6 = Pattern.compile("([0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}");

    /**
     * Loose literal check that admits brackets, a % zone suffix and embedded IPv4; InetAddress
     * does the real validation.
     */
    private static final Pattern IPV6_LITERAL = Pattern.compile("[0-9a-fA-F:.%\\[\\]]+");

    /**
     * 按第一个地址判断（多级代理时地址以","分隔）；不能识别时为 null
     */
    public static IpTypeEnum getIpType(String ip) {
        String first = ip == null ? "" : ip.split(",")[0].trim();
        if (IPV4.matcher(first).matches()) {
            return IpTypeEnum.IPV4;
        }
        return toBigInteger(first) == null ? null : IpTypeEnum.IPV6;
    }

    /**
     * IPv4 地址是否在某个区间内
     */
    public static boolean checkIp(String ip, List<String[]> ranges) {
        return IPV4.matcher(ip).matches() && inRanges(ip, ranges);
    }

    /**
     * IPv6 地址是否在某个区间内
     */
    public static boolean checkIpv6(String ip, List<String[]> ranges) {
        // Only the colon is checked here; toBigInteger decides whether the text is a real IPv6
        // literal.
        return ip.contains(":") && inRanges(ip, ranges);
    }

    public static boolean isValidIpAddress(String ip) {
        return ip != null && IPV4.matcher(ip.trim()).matches();
    }

    /**
     * 八组、每组 1 到 4 位十六进制数的 IPv6 地址
     */
    public static boolean isValidIpV6Address(String ip) {
        return ip != null && FULL_IPV6.matcher(ip.trim()).matches();
    }

    /**
     * 起始 IPv4 不大于结束 IPv4
     */
    public static boolean compareIp(String startIp, String endIp) {
        return isValidIpAddress(startIp) && isValidIpAddress(endIp) && toBigInteger(startIp).compareTo(toBigInteger(endIp)) <= 0;
    }

    /**
     * 起始 IPv6 不大于结束 IPv6
     */
    public static boolean compareIpv6(String startIp, String endIp) {
        BigInteger start = toBigInteger(startIp);
        BigInteger end = toBigInteger(endIp);
        return start != null && end != null && start.compareTo(end) <= 0;
    }

    /**
     * 八组的 IPv6 地址补足为每组 4 位：xxxx:xxxx:xxxx:xxxx:xxxx:xxxx:xxxx:xxxx
     */
    public static String getFullIpv6(String ip) {
        if (!isValidIpV6Address(ip)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("IPv6地址格式不正确：%s。", "IPWhiteListUtil_0",
                    ResSystemType.BASE.getType()), ip);
        }
        StringBuilder full = new StringBuilder();
        for (String group : ip.trim().split(":")) {
            // append("0000", len, 4) adds 4 - len zeros, so group ab becomes 00ab and
            // 1:0:0:0:0:0:0:ab becomes 0001:0000:0000:0000:0000:0000:0000:00ab.
            full.append(full.length() == 0 ? "" : ":").append("0000", group.length(), 4).append(group);
        }
        return full.toString();
    }

    private static boolean inRanges(String ip, List<String[]> ranges) {
        BigInteger value = toBigInteger(ip);
        if (value == null || ranges == null) {
            return false;
        }
        // Each range needs at least two entries. A range whose start or end cannot be parsed is
        // skipped rather than failing the whole check.
        for (String[] range : ranges) {
            BigInteger start = toBigInteger(range[0]);
            BigInteger end = toBigInteger(range[1]);
            if (start != null && end != null && value.compareTo(start) >= 0 && value.compareTo(end) <= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 地址的数值；不是 IPv4 或 IPv6 字面量时为 null（不做域名解析）
     */
    private static BigInteger toBigInteger(String ip) {
        String text = ip == null ? "" : ip.trim();
        if (!IPV4.matcher(text).matches() && !(text.contains(":") && IPV6_LITERAL.matcher(text).matches())) {
            return null;
        }
        try {
            return new BigInteger(1, InetAddress.getByName(text).getAddress());
        } catch (Exception e) {
            return null;
        }
    }
}
