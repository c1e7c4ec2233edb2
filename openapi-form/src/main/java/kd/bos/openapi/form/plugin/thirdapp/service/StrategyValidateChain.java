/*
 * Collects one validator for each strategy row on the form and then runs every collected
 * validator. Validators come from StrategyUpdateRouteService by the row's strategy type number.
 * Null results are dropped, and the set removes duplicates according to the validators' equals and
 * hashCode.
 */
package kd.bos.openapi.form.plugin.thirdapp.service;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 策略验证链
 * 1.将所有的校验实现加入校验链中
 * 2.遍历所有的校验实现类，对对应的策略进行校验
 */
public class StrategyValidateChain {

    private final Set<StrategyValidateService> validateServiceList = new HashSet<>();

    public static StrategyValidateChain getInstance() {
        return new StrategyValidateChain();
    }

    public void addValidator(StrategyValidateService validator) {
        //无需校验的策略没有校验实现类
        if (validator != null) {
            validateServiceList.add(validator);
        }
    }

    public void validate(IDataModel model) {
        DynamicObjectCollection dynamicObjectCollection = model.getEntryEntity("strategy");
        if (!dynamicObjectCollection.isEmpty()) {
            dynamicObjectCollection.forEach(strategy -> {
                // An unknown type number throws here, before any validator has run.
                addValidator(StrategyUpdateRouteService.getValidatorByStrategyCode(strategy.getString("strategytypeid.number")));
            });
        }
        // HashSet order is unspecified, so when several strategies are invalid, which exception
        // surfaces first is not fixed.
        validateServiceList.forEach(validator -> validator.validate(model));
    }

}
