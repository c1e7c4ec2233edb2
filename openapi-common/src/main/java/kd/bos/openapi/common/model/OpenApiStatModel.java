/*
 * Immutable per-call statistic of the type that OpenApiDataService.writeApiStatData takes: which
 * API was called, whether it succeeded and how long it took. All fields are final and are set only
 * by the constructor, so an instance can be shared across threads once it is built.
 */
package kd.bos.openapi.common.model;

import java.io.Serializable;

/**
 * 一次接口调用的统计数据
 */
public class OpenApiStatModel implements Serializable {

    private static final long serialVersionUID = -3017391875627614810L;

    private final Long apiId;
    private final String apiNumber;
    private final boolean status;
    private final int timeCost;

    public OpenApiStatModel(Long apiId, String apiNumber, boolean status, int timeCost) {
        this.apiId = apiId;
        this.apiNumber = apiNumber;
        this.status = status;
        this.timeCost = timeCost;
    }

    public Long getApiId() {
        return apiId;
    }

    public String getApiNumber() {
        return apiNumber;
    }

    public boolean isStatus() {
        return status;
    }

    public int getTimeCost() {
        return timeCost;
    }
}
