/*
 * A serializable bean carrying one rate-limit rule and the action to perform on it. It has no
 * logic; each property is a plain getter and setter pair. Until set, the fields hold Java
 * defaults, 0 or null. Because int fields default to 0, an unset requestType reads as 0, the add
 * action, and an unset count reads as a limit of 0.
 */
package kd.bos.openapi.api.rule;

import java.io.Serializable;

/**
 * 限流规则：resource 为限流资源标识，count 为每秒请求数上限（grade 1）；
 * requestType 为对规则的操作：0 新增，2 修改，3 删除
 */
public class FlowRule implements Serializable {

    private static final long serialVersionUID = -6520462530453373815L;

    private String resource;
    private int count;
    private String appName;
    private int controlBehavior;
    /**
     * count is read as a per-second limit only under grade 1; this class does not check grade
     * against count.
     */
    private int grade;
    private String limitApp;
    private int strategy;
    private int requestType;

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public int getControlBehavior() {
        return controlBehavior;
    }

    public void setControlBehavior(int controlBehavior) {
        this.controlBehavior = controlBehavior;
    }

    public int getGrade() {
        return grade;
    }

    public void setGrade(int grade) {
        this.grade = grade;
    }

    public String getLimitApp() {
        return limitApp;
    }

    public void setLimitApp(String limitApp) {
        this.limitApp = limitApp;
    }

    public int getStrategy() {
        return strategy;
    }

    public void setStrategy(int strategy) {
        this.strategy = strategy;
    }

    public int getRequestType() {
        return requestType;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }
}
