// Stand-in for the host platform: design metadata, made from the form and entity metadata on the
// classpath; a metadata id is the form or entity number.
package kd.bos.metadata.dao;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {

    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    /** A FormMetadata (its entity: the form's, else the form number) or an EntityMetadata (null when there is no such entity). */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        if (category == MetaCategory.Form) {
            JSONObject form = (JSONObject) EntityMetadataCache.readJson("forms/" + id + ".json");
            return new FormMetadata(form == null || form.getString("entity") == null ? id : form.getString("entity"));
        }
        return MetadataDao.class.getClassLoader().getResource("metadata/" + id + ".json") != null ? new EntityMetadata(EntityMetadataCache.getDataEntityType(id)) : null;
    }
}
