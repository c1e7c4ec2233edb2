/*
 * Checks the third_app list and the older single-page openapi_3rdapps form. The list opens a tips
 * child until a userId is saved in common config. It shows the current account, and deleting an
 * app also removes its statistics and callback rows. The older form generates keys when key fields
 * are clicked, checks IP rows as they are typed and passwords on save, and handles the
 * certificate.
 */
package kd.bos.openapi.form.plugin.thirdapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.host.FormHost;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 第三方应用列表（首次打开的提示、当前账户、删除时清理统计与回调）与旧的单页第三方应用表单
 */
class ThirdAppListAndLegacyTest {

    @BeforeEach
    void signIn() {
        ThirdAppFixture.signIn();
    }


    /**
     * True when any row of the entity refers to the app through thirdid.
     */
    private static boolean exists(String entity, Object thirdId) {
        return QueryServiceHelper.exists(entity, new QFilter("thirdid", "=", thirdId).toArray());
    }

    @Test
    void listTipsCurrentAccountAndDeleteCleansStatisticsAndCallbacks() {
        FormHost list = FormHost.openList("third_app_list", "third_app");
        // With no userId config the list opens openapi_3rd_tips as a child. After userId 1 is
        // saved, reopening opens no child.
        assertEquals("openapi_3rd_tips", list.child().view().getFormId());
        ThirdAppFixture.save("openapi_common_config", "type", 1, "common_key", "userId", "common_value", "1");
        list = FormHost.openList("third_app_list", "third_app");
        assertTrue(list.view().getChildren().isEmpty());

        list.clickItem("curaccount");
        // The current-account form shows the account and tenant registered by signIn.
        assertEquals("100001", ((Label) list.child().control("accountid")).getText());
        assertEquals("openapi", ((Label) list.child().control("tenantid")).getText());

        Object off = ThirdAppFixture.saveApp("scr_del", "enable", "0").getPkValue();
        ThirdAppFixture.save("openapi_statdata", "thirdid", off, "count", 3);
        ThirdAppFixture.save("openapi_callback", "thirdid", off, "apiid", 9L);
        // Refresh first so the new app is listed before it is selected. Deleting it removes the
        // app and its statistics and callback rows.
        list.clickItem("bar_refresh").selectRows(off).clickItem("bar_del");
        assertNull(BusinessDataServiceHelper.loadSingle(off, "third_app"));
        assertFalse(exists("openapi_statdata", off) || exists("openapi_callback", off));
    }

    @Test
    void legacyFormMakesKeysByClickingChecksBeforeSavingAndManagesTheCertificate() {
        FormHost card = FormHost.open("openapi_3rdapps", null);
        // The certificate download stays hidden until the app is saved.
        assertFalse(card.isVisible("downloadcert"));
        card.setValue("number", "scr_legacy").setValue("name", "旧表单");
        // Each key click generates a key and turns its feature on: digest, asymmetric JWT with
        // sign type "1", and signature with type "1".
        card.click("publickey").click("securitypublickey").click("signature_key");
        assertEquals(true, card.value("is_digest"));
        assertEquals(true, card.value("jwtasymmetic"));
        assertEquals("1", card.value("jwtsigntype"));
        assertEquals(true, card.value("is_signature"));
        assertEquals("1", card.value("signature_type"));

        // IPv4 行：非法地址与起止颠倒时清空所填的值
        card.clickItem("newip").setValue("startip", "10.0.0.300", 0);
        assertEquals("", card.value("startip", 0));
        card.setValue("startip", "10.0.0.9", 0).setValue("endip", "10.0.0.1", 0);
        assertEquals("", card.value("endip", 0));
        assertEquals("结束IP必须大于起始IP。", ThirdAppFixture.last(card, "tip"));
        card.setValue("endip", "10.0.0.20", 0);

        // A weak password blocks save with a complexity error. A strong one saves, giving a
        // nonzero key, jwt_type stored as 1L and a visible download.
        card.setValue("syspwd", "weak").clickItem("bar_save");
        assertTrue(card.messages("error").get(0).contains("不符合密码复杂性"));
        card.setValue("syspwd", "Abcdefgh1234567!").clickItem("bar_save");
        Object id = card.data().getPkValue();
        assertNotEquals(0L, id);
        assertEquals(1L, card.value("jwt_type"));
        assertTrue(card.isVisible("downloadcert"));

        // 已启用的应用：开关开着而缺密钥时只提示，不再询问保存
        card.setValue("signature_key", "").clickItem("bar_save");
        assertEquals("签名认证已启用，请设置签名认证的“认证密钥”。", ThirdAppFixture.last(card, "tip"));
        assertNull(card.confirmMessage());

        card.clickItem("downloadcert");
        assertEquals(1, card.view().getOpenedUrls().size());
        card.clickItem("rebuildcert").answer(MessageBoxResult.Yes);
        assertEquals("生成证书成功。", ThirdAppFixture.last(card, "success"));
    }
}
