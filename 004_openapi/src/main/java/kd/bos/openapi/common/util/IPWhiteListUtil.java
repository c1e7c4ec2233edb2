package kd.bos.openapi.common.util;

import java.math.BigInteger;
import java.net.InetAddress;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.openapi.common.model.IpTypeEnum;

/**
 * IP白名单：IPv4、IPv6 地址的识别与区间判断，区间为 {起始IP, 结束IP}
 */
public class IPWhiteListUtil {

    public static final String LOCAL_IP_127 = "127.0.0.1";

    public static final String LOCAL_IP = "0:0:0:0:0:0:0:1";

    private static final Pattern IPV4 = Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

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
        return ip.contains(":") && inRanges(ip, ranges);
    }

    private static boolean inRanges(String ip, List<String[]> ranges) {
        BigInteger value = toBigInteger(ip);
        if (value == null || ranges == null) {
            return false;
        }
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
        if (!IPV4.matcher(text).matches() && !(text.contains(":") && text.matches("[0-9a-fA-F:.%\\[\\]]+"))) {
            return null;
        }
        try {
            return new BigInteger(1, InetAddress.getByName(text).getAddress());
        } catch (Exception e) {
            return null;
        }
    }
}
