/*
 * Collects a third-party app's IP address ranges as two-element {start, end} arrays in four lists:
 * IPv4 and IPv6 white and black lists. It also keeps a no-limit flag and a sense code for each IP
 * family. Callers fill the lists through add, addBlack and addIPv6 and read them back through
 * getters. The getters hand out the live lists, so a reader's changes reach the model.
 */
package kd.bos.openapi.base.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 第三方应用的IP策略：IPv4、IPv6 的白名单与黑名单，每项为 {起始IP, 结束IP}
 */
public class IpinfoModel implements Serializable {

    private static final long serialVersionUID = -5731625019388914245L;

    private boolean noLimitAccess;
    /**
     * This is the only list that setList can replace; getList and getMapList both return whatever
     * it currently holds.
     */
    private List<String[]> list = new ArrayList<>();
    private final List<String[]> blackList = new ArrayList<>();
    private final List<String[]> ipv6WhiteList = new ArrayList<>();
    private final List<String[]> ipv6BlackList = new ArrayList<>();
    private String sense;
    private String ipv6Sense;

    public boolean isNoLimitAccess() {
        return noLimitAccess;
    }

    public void setNoLimitAccess(boolean noLimitAccess) {
        this.noLimitAccess = noLimitAccess;
    }

    public List<String[]> getList() {
        return list;
    }

    public void setList(List<String[]> list) {
        this.list = list;
    }

    public void add(String startIp, String endIp) {
        list.add(new String[]{startIp, endIp});
    }

    public void addBlack(String startIp, String endIp) {
        blackList.add(new String[]{startIp, endIp});
    }

    /**
     * policyType "0" 白名单，"1" 黑名单
     */
    public void addIPv6(String policyType, String startIp, String endIp) {
        // A policyType other than "0" or "1", including null, adds nothing and raises no error;
        // calling "0".equals keeps a null type from throwing.
        if ("0".equals(policyType)) {
            ipv6WhiteList.add(new String[]{startIp, endIp});
        } else if ("1".equals(policyType)) {
            ipv6BlackList.add(new String[]{startIp, endIp});
        }
    }

    /**
     * IPv4 白名单
     */
    public List<String[]> getMapList() {
        return list;
    }

    public List<String[]> getMapBlackList() {
        return blackList;
    }

    public List<String[]> getIpv6WhiteList() {
        return ipv6WhiteList;
    }

    public List<String[]> getMapIPv6WhiteList() {
        return ipv6WhiteList;
    }

    public List<String[]> getIpv6BlackList() {
        return ipv6BlackList;
    }

    public String getSense() {
        return sense;
    }

    public void setSense(String sense) {
        this.sense = sense;
    }

    public String getIpv6Sense() {
        return ipv6Sense;
    }

    public void setIpv6Sense(String ipv6Sense) {
        this.ipv6Sense = ipv6Sense;
    }
}
