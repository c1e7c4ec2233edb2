package kd.bos.openapi.form.plugin.thirdapp;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.form.host.FormHost;
import kd.bos.lang.Lang;

/**
 * 第三方应用界面测试：以 admin（id 1）登录数据中心 100001（租户 openapi）
 */
final class ThirdAppFixture {

    private ThirdAppFixture() {
    }

    static void signIn() {
        AccountUtils.addAccount(new Account("100001", "openapi"));
        RequestContext context = new RequestContext();
        context.setAccountId("100001");
        context.setTenantId("openapi");
        context.setCurrUserId(1L);
        context.setLang(Lang.zh_CN);
        RequestContext.set(context);
    }

    /**
     * 卡片上策略行的编码，按行序
     */
    static List<String> strategies(FormHost card) {
        return card.model().getEntryEntity("strategy").stream().map(r -> r.getString("strategytypeid.number")).collect(Collectors.toList());
    }
}
