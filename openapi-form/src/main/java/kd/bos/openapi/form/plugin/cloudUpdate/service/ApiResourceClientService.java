package kd.bos.openapi.form.plugin.cloudUpdate.service;

import kd.bos.openapi.form.plugin.cloudUpdate.entity.ApiInfoDto;
import kd.bos.openapi.form.plugin.cloudUpdate.entity.ApiInfoResultDto;
import kd.bos.openapi.form.plugin.cloudUpdate.entity.ApiResourceQueryDto;
import kd.bos.openapi.form.plugin.cloudUpdate.entity.ApiResourceQueryResultDto;

/**
 * 云端API资源服务的客户端
 */
public interface ApiResourceClientService {

    /**
     * 按条件分页查询云端的API
     */
    ApiResourceQueryResultDto findApiByPage(ApiResourceQueryDto query);

    /**
     * 云端API的完整定义（导入用的json）
     */
    ApiInfoResultDto findApi(ApiInfoDto apiInfo);
}
