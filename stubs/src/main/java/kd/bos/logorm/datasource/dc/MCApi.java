// Stand-in for the host platform: the data center's settings for log storage. The stand-in keeps
// every log in its database and has no Elasticsearch.
package kd.bos.logorm.datasource.dc;

public class MCApi {

    public static MCApi create() {
        return new MCApi();
    }

    public boolean enableElastic(String tenantId, String accountId) {
        return false;
    }
}
