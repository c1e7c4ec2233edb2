package kd.bos.openapi.base.thirdapp;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.openapi.thirdapp.ThirdAppDto;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 第三方应用服务（third_app），由 DispatchApiServiceHelper 按名称调用；认证密钥加密保存
 */
public class ThirdAppService {

    private static final String ENTITY = "third_app";

    /**
     * 按编码查找
     */
    public List<ThirdAppDto> findThirdApp(ThirdAppDto query) {
        DynamicObject[] apps = BusinessDataServiceHelper.load(ENTITY, "number,name,status,enable,allowallapi,allowip",
                new QFilter[]{new QFilter("number", "=", query.getNumber())});
        return Arrays.stream(apps).map(app -> {
            ThirdAppDto dto = new ThirdAppDto();
            dto.setId((Long) app.getPkValue());
            dto.setNumber(app.getString("number"));
            dto.setName(app.getString("name"));
            dto.setStatus(app.getString("status"));
            dto.setEnable("1".equals(app.getString("enable")));
            dto.setAllowallapi(app.getBoolean("allowallapi"));
            dto.setAllowip(app.getBoolean("allowip"));
            return dto;
        }).collect(Collectors.toList());
    }

    public Long createThirdApp(ThirdAppDto dto) {
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        app.set("number", dto.getNumber());
        app.set("name", dto.getName());
        app.set("syspwd", EncrypterFactory.getEncrypter().encode(dto.getAccessToken()));
        app.set("status", dto.getStatus());
        app.set("enable", dto.isEnable() ? "1" : "0");
        app.set("allowallapi", dto.isAllowallapi());
        app.set("allowip", dto.isAllowip());
        app.set("is_signature", dto.isSignAuthEnable());
        app.set("isbasicauth", dto.isBasicAuthEnable());
        app.set("is_digest", dto.isDigestAuthEnable());
        app.set("encryptallapi", dto.isEncryptAllApi());
        app.set("creator_id", dto.getCreator());
        app.set("modifier_id", dto.getModifier());
        SaveServiceHelper.save(new DynamicObject[]{app});
        return (Long) app.getPkValue();
    }
}
