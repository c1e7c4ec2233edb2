/*
 * Checks the third_app card. A new card comes with the token strategy and saves after its checks.
 * A saved, enabled card asks before saving changes. An older app without strategy rows gets them
 * from its switches, and copying keeps only the token and IP rows. The tests also cover disabling
 * and enabling an app and an API picker that refuses duplicate or disabled APIs.
 */
package kd.bos.openapi.form.plugin.thirdapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.host.FormHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 第三方应用卡片：新增、保存校验、旧数据补策略行、复制、启用禁用、API选择
 */
class ThirdAppScreensTest {

    @BeforeEach
    void signIn() {
        ThirdAppFixture.signIn();
    }

    @Test
    void newAppGetsItsTokenRowAndSavesAfterItsChecks() {
        FormHost card = FormHost.open("third_app", null);
        // A new card starts with token row 1, hides get-token, and can't delete row 0.
        assertEquals(List.of("1"), ThirdAppFixture.strategies(card));
        assertFalse(card.isVisible("bar_getaccesstoken"));
        assertFalse(card.view().isEnabled("vtdelete", 0));
        card.setValue("number", "scr_new").setValue("name", "新应用");
        // A stop time before the enable time blocks save. The earlier error stays in the list, so
        // the agency-user error for enhanced tokens is at index 1.
        card.setValue("lastenabletime", new Date(2000)).setValue("laststoptime", new Date(1000)).clickItem("bar_save");
        assertEquals(List.of("系统最后启用时间必须小于系统最后停止时间。"), card.messages("error"));
        card.setValue("laststoptime", new Date(3000)).setValue("isenhancetoken", true).clickItem("bar_save");
        assertEquals("使用增强型Token认证，必须先启用代理用户控制并维护接口代理用户。", card.messages("error").get(1));
        // Turning on agency users and picking user 1 satisfies the enhanced-token check.
        card.setValue("isagencyuser", true).pickF7("agencyuser", 1L);
        card.clickItem("bar_save");
        Object id = card.data().getPkValue();
        assertNotEquals(0L, id);
        // Once saved, the number can no longer be edited and the stored strategies are still just
        // 1.
        assertFalse(card.isEnabled("number"));
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(id, "third_app");
        assertEquals(List.of("1"), saved.getDynamicObjectCollection("strategy").stream().map(r -> r.getString("strategytypeid.number")).collect(Collectors.toList()));

        // 已保存且可用：保存前确认
        card.setValue("name", "改名").clickItem("bar_save");
        // Saving a saved, enabled app asks for confirmation. Answering Yes stores the new name.
        assertEquals("修改第三方应用信息可能影响外部系统调用接口，请确认是否修改？", card.confirmMessage());
        card.answer(MessageBoxResult.Yes);
        assertEquals("改名", BusinessDataServiceHelper.loadSingle(id, "third_app").getString("name"));
    }


    @Test
    void oldAppGetsStrategyRowsFromItsSwitchesAndCopyKeepsTokenAndIpOnly() {
        DynamicObject app = ThirdAppFixture.saveApp("scr_old", "syspwd", "old-secret", "is_digest", true, "publickey", "k1", "isbasicauth", true,
                "is_signature", true, "signature_key", "k2", "apiencryption", 2L, "allowip", true);
        app.getDynamicObjectCollection("entryentity_basicauth").addNew().set("agentuserid_id", 1L);
        SaveServiceHelper.save(new DynamicObject[]{app});
        FormHost card = FormHost.open("third_app", app.getPkValue());
        // No strategy rows were stored, so they come from the switches: digest 2, basic 4,
        // signature 5, apiencryption 2L as 32, allowip as 11.
        assertEquals(List.of("1", "2", "4", "5", "32", "11"), ThirdAppFixture.strategies(card));
        // The old syspwd is shown as accesstoken_old, and get-token is visible.
        assertEquals("old-secret", card.value("accesstoken_old"));
        assertTrue(card.isVisible("bar_getaccesstoken"));

        // The copy is unsaved, with key 0. It keeps rows 1 and 11, clears the password, turns
        // enhanced token on and digest off, and drops the basicauth rows.
        card.clickItem("bar_copy");
        assertEquals(List.of("1", "11"), ThirdAppFixture.strategies(card));
        assertEquals(0L, card.data().getPkValue());
        assertEquals("", card.value("syspwd"));
        assertEquals(true, card.value("isenhancetoken"));
        assertEquals(false, card.value("is_digest"));
        assertTrue(card.model().getEntryEntity("entryentity_basicauth").isEmpty());
    }

    @Test
    void enableDisableAndTheApiPickerLeavesOutChosenAndDisabledApis() {
        DynamicObject app = ThirdAppFixture.saveApp("scr_enable");
        FormHost card = FormHost.open("third_app", app.getPkValue());
        // Disable and enable set enable to "0" and "1".
        card.clickItem("bar_disable");
        assertEquals("0", card.value("enable"));
        card.clickItem("bar_enable");
        assertEquals("1", card.value("enable"));

        Object a = ThirdAppFixture.saveApi("scr_api_a", "1");
        Object b = ThirdAppFixture.saveApi("scr_api_b", "1");
        Object off = ThirdAppFixture.saveApi("scr_api_off", "0");
        card.clickItem("addapi");
        assertTrue(card.pickF7("apiservice", 0, new Object[]{a}));
        card.clickItem("addapi");
        // pickF7 returns false for an API already picked on another row and for the disabled API,
        // then accepts b.
        assertFalse(card.pickF7("apiservice", 1, new Object[]{a}));
        assertFalse(card.pickF7("apiservice", 1, new Object[]{off}));
        assertTrue(card.pickF7("apiservice", 1, new Object[]{b}));
    }

}
