/*
 * One page of cloud API listings, returned by findApiByPage, together with the total number of
 * matches. Each ApiItem is a flat bean of listing fields with no logic. Its apiId can be put into
 * ApiInfoDto to fetch the full importable definition. The number of pages follows from totalCount
 * and the query's page size: 45 matches at size 20 give 3 pages.
 */
package kd.bos.openapi.form.plugin.cloudUpdate.entity;

import java.util.Date;
import java.util.List;

/**
 * 云端API资源的一页与总数
 */
public class ApiResourceQueryResultDto {

    /**
     * Holds only the items of the requested page, not every match, and is null until set.
     */
    private List<ApiItem> apiList;
    /**
     * Counts all matches across pages, so it can exceed the size of apiList.
     */
    private Long totalCount;

    public List<ApiItem> getApiList() {
        return apiList;
    }

    public void setApiList(List<ApiItem> apiList) {
        this.apiList = apiList;
    }

    public Long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(Long totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * 云端的一个API；stdmodifytime 为其标准修改时间，httpmethod 为 0（GET）或 1（POST）
     */
    public static class ApiItem {

        /**
         * A Long, the same type as the elements of the id lists in ApiInfoDto and
         * ApiResourceQueryParamDto, so it can be copied into them directly.
         */
        private Long apiId;
        private String number;
        private String name;
        private String appName;
        /**
         * Kept as text, so it must be compared with the string codes rather than numbers or HTTP
         * verbs.
         */
        private String httpmethod;
        private String urlformat;
        private String cosmicver;
        private String apiservicetype;
        private String objName;
        /**
         * The same developer code that the query's isvid condition filters on.
         */
        private String isvid;
        /**
         * A java.util.Date. The bean does no conversion or time-zone handling itself.
         */
        private Date stdmodifytime;

        public Long getApiId() {
            return apiId;
        }

        public void setApiId(Long apiId) {
            this.apiId = apiId;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAppName() {
            return appName;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public String getHttpmethod() {
            return httpmethod;
        }

        public void setHttpmethod(String httpmethod) {
            this.httpmethod = httpmethod;
        }

        public String getUrlformat() {
            return urlformat;
        }

        public void setUrlformat(String urlformat) {
            this.urlformat = urlformat;
        }

        public String getCosmicver() {
            return cosmicver;
        }

        public void setCosmicver(String cosmicver) {
            this.cosmicver = cosmicver;
        }

        public String getApiservicetype() {
            return apiservicetype;
        }

        public void setApiservicetype(String apiservicetype) {
            this.apiservicetype = apiservicetype;
        }

        public String getObjName() {
            return objName;
        }

        public void setObjName(String objName) {
            this.objName = objName;
        }

        public String getIsvid() {
            return isvid;
        }

        public void setIsvid(String isvid) {
            this.isvid = isvid;
        }

        public Date getStdmodifytime() {
            return stdmodifytime;
        }

        public void setStdmodifytime(Date stdmodifytime) {
            this.stdmodifytime = stdmodifytime;
        }
    }
}
