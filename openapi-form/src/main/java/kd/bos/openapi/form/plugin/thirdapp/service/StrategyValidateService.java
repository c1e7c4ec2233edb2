/*
 * Contract a strategy implements to reject invalid form values by throwing.
 */
package kd.bos.openapi.form.plugin.thirdapp.service;

import kd.bos.entity.datamodel.IDataModel;

/**
 * 用于校验调用策略是否合理
 */
public interface StrategyValidateService {

    void validate(IDataModel model);
}
