/*
 * Defines the round trip of one strategy editor: values travel from the main form into a
 * ThirdAppEditDto, through the strategy dialog, and back onto the form, and deletion is handled
 * per strategy.
 */
package kd.bos.openapi.form.plugin.thirdapp.service;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.openapi.form.plugin.thirdapp.entity.ThirdAppEditDto;

/**
 * 调用策略更新的实现类
 */
public interface StrategyUpdateService {

    void init(IDataModel model, ThirdAppEditDto thirdAppEditDto);

    /**
     * 初始化策略界面
     */
    void loadData(IDataModel model);

    /**
     * 确认
     */
    ThirdAppEditDto confirm(IDataModel model);

    /**
     * 前台变更更新本地模型
     */
    void updateModel(IDataModel model, ThirdAppEditDto thirdAppEditDto);

    /**
     * 删除
     */
    void delete(IDataModel model, String thirdAppStrategyId);
}
