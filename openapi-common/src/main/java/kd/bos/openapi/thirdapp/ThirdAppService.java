/*
 * Reads and creates third_app records through the platform's query and save helpers. findThirdApp
 * copies a few columns from each record with a matching number into new DTOs. createThirdApp
 * copies the fields of a DTO into a new record, saves it and writes the new id back into that same
 * DTO.
 */
package kd.bos.openapi.thirdapp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.PasswordEncryptUtil;

/**
 * 第三方应用（third_app）服务，经 DispatchApiServiceHelper 按名称调用：按编码查找、新增应用
 */
public class ThirdAppService {

    private static final String THIRD_APP = "third_app";

    /**
     * 编码与 dto 相同的应用
     */
    public List<ThirdAppDto> findThirdApp(ThirdAppDto dto) {
        List<ThirdAppDto> apps = new ArrayList<>();
        // Only id, number, name, status and enable are selected, so the returned DTOs leave the
        // flags, creator and all other fields at their defaults.
        for (DynamicObject app : QueryServiceHelper.query(THIRD_APP, "id,number,name,status,enable",
                new QFilter[]{new QFilter("number", "=", dto.getNumber())})) {
            ThirdAppDto found = new ThirdAppDto();
            found.setId(app.getLong("id"));
            found.setNumber(app.getString("number"));
            found.setName(app.getString("name"));
            found.setStatus(app.getString("status"));
            // enable is stored as the text "1" or "0"; any other value, null included, reads as
            // false.
            found.setEnable("1".equals(app.getString("enable")));
            apps.add(found);
        }
        return apps;
    }

    /**
     * 按 dto 新增应用，访问令牌与界面一样存加盐的摘要；返回带上 id 的 dto
     */
    public ThirdAppDto createThirdApp(ThirdAppDto dto) {
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject(THIRD_APP);
        app.set("number", dto.getNumber());
        app.set("name", dto.getName());
        // The syspwd column gets the result of PasswordEncryptUtil.getEncryptePasswordWithSalt,
        // not the plain access token.
        app.set("syspwd", PasswordEncryptUtil.getEncryptePasswordWithSalt(dto.getAccessToken()));
        app.set("status", dto.getStatus());
        // Written as "1" or "0" to match how findThirdApp reads the value back.
        app.set("enable", dto.isEnable() ? "1" : "0");
        app.set("allowallapi", dto.isAllowallapi());
        app.set("allowip", dto.isAllowip());
        app.set("isenhancetoken", dto.isEnhanceToken());
        app.set("isbasicauth", dto.isBasicAuthEnable());
        app.set("is_digest", dto.isDigestAuthEnable());
        app.set("jwtasymmetic", dto.isJwtAuthEnable());
        app.set("is_signature", dto.isSignAuthEnable());
        app.set("encryptallapi", dto.isEncryptAllApi());
        app.set("creator", dto.getCreator());
        app.set("modifier", dto.getModifier());
        SaveServiceHelper.save(new DynamicObject[]{app});
        // The id is read back from the saved object, so this step must come after save; the same
        // dto is returned, now carrying that id.
        dto.setId(app.getLong("id"));
        return dto;
    }
}
