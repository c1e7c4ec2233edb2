/*
 * Tests adding, editing and deleting access strategies on a third_app card. add() opens the
 * strategy chooser, selects the row with the given code and confirms, returning that type's edit
 * form. edit() selects a strategy row on the card and clicks modify, description or delete.
 * Confirming an edit form writes its values back onto the card, and the tests read them there
 * before the final save. Codes, as shown by the messages and comments: 1 AccessToken, 11 IP
 * control, 2 digest, 31 and 32 encryption, 4 basic, 5 signature, 6 auth plugin.
 */
package kd.bos.openapi.form.plugin.thirdapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.host.FormHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.PasswordEncryptUtil;

/**
 * 添加策略（select_strategy 与各类型的编辑表单）、修改与删除策略，返回的数据经策略服务写回应用
 */
class StrategyScreensTest {

    @BeforeEach
    void signIn() {
        // Every test starts as user 1 in account 100001 with Chinese messages, which the asserted
        // texts depend on.
        ThirdAppFixture.signIn();
    }

    private static List<String> listed(FormHost select) {
        // Codes the chooser lists, in entry order. indexOf on this list gives the row to select.
        return select.model().getEntryEntity("entryaccessstrategy").stream().map(r -> r.getString("strategycode")).collect(Collectors.toList());
    }

    /**
     * 点“添加策略”，在选择表单中选中该编码的策略并确定，得到其编辑表单
     */
    private static FormHost add(FormHost card, String code) {
        card.click("flexaddstrategy");
        FormHost select = card.child();
        select.selectEntryRows("entryaccessstrategy", listed(select).indexOf(code)).click("btnok");
        // The edit form opens as a child of the chooser, not of the card.
        return select.child();
    }

    private static FormHost edit(FormHost card, String code, String control) {
        // The row index comes from the card's current strategy codes, so the code must already be
        // on the card.
        card.clickRow("strategy", ThirdAppFixture.strategies(card).indexOf(code), false).click(control);
        return card.child();
    }

    @Test
    void authStrategiesAreAddedEditedAndDeleted() {
        DynamicObject app = ThirdAppFixture.saveApp("scr_auth", "isagencyuser", true);
        // The agency-user row is added to the saved object and saved again before the card opens.
        app.getDynamicObjectCollection("agencyuser").addNew().set("fbasedataid_id", 1L);
        SaveServiceHelper.save(new DynamicObject[]{app});
        FormHost card = FormHost.open("third_app", app.getPkValue());

        // 旧数据不限IP：补出IP访问控制行；选择表单不列出已有的策略，可按类型筛选
        card.click("flexaddstrategy");
        FormHost select = card.child();
        // Sorted, because only the set is asserted. Codes 1 and 11 are already on the card, so
        // they are missing here.
        assertEquals(List.of("2", "31", "32", "4", "5", "6"), listed(select).stream().sorted().collect(Collectors.toList()));
        // btencrypt narrows the list to the encryption types 31 and 32.
        select.clickItem("btencrypt");
        assertEquals(List.of("31", "32"), listed(select).stream().sorted().collect(Collectors.toList()));
        select.close();

        // 摘要认证：点密钥框生成密钥
        FormHost digest = add(card, "2");
        // Confirming before a key exists fails. Clicking publickey fills in a generated key.
        digest.clickItem("btnok");
        assertEquals("请刷新认证密钥。", ThirdAppFixture.last(digest, "error"));
        digest.click("publickey");
        String key = (String) digest.value("publickey");
        digest.clickItem("btnok");
        assertEquals("策略编码： 摘要认证 已增加。", ThirdAppFixture.last(card, "success"));
        // New strategies are appended after the existing rows 1 and 11.
        assertEquals(List.of("1", "11", "2"), ThirdAppFixture.strategies(card));
        assertEquals(true, card.value("is_digest"));
        // The card holds the key encoded, and decoding it gives back the value shown on the edit
        // form.
        assertEquals(key, EncrypterFactory.getEncrypter().decode((String) card.value("publickey")));

        // 基本认证：代理用户的密钥在选人时生成，同一用户不能选两次，行须有代理用户
        FormHost basic = add(card, "4");
        basic.clickItem("btnadd");
        // pickF7 returns whether the pick was accepted. Picking user 1 again on row 2 is refused,
        // so row 2 has no user and confirm reports it as row 2.
        assertTrue(basic.pickF7("agentuserid", 0, new Object[]{1L}));
        assertFalse(basic.value("basesigncode", 0).toString().isEmpty());
        basic.clickItem("btnadd");
        assertFalse(basic.pickF7("agentuserid", 1, new Object[]{1L}));
        basic.clickItem("btnok");
        assertEquals("序号：2, 校验错误：请选基本认证-代理用户。   \n", ThirdAppFixture.last(basic, "error"));
        // Removing row index 1 lets confirm pass. The card row has type 0, user 1 and an encrypted
        // sign code.
        basic.selectEntryRows("entryentity_basicauth", 1).clickItem("btndelete").clickItem("btnok");
        DynamicObject basicRow = card.model().getEntryEntity("entryentity_basicauth").get(0);
        assertEquals("0", basicRow.getString("type"));
        assertEquals(1L, basicRow.getLong("agentuserid.id"));
        assertTrue(EncrypterFactory.getEncrypter().isEncrypted(basicRow.getString("basesigncode")));
        assertEquals(true, card.value("isbasicauth"));

        // 签名认证
        FormHost sign = add(card, "5");
        // Clicking signature_key comes first, and picking user 1 then fills signsecretkeydb.
        sign.click("signature_key");
        assertTrue(sign.pickF7("signagentuserid", 1L));
        assertFalse(sign.value("signsecretkeydb").toString().isEmpty());
        // 清空代理用户后再选
        sign.setValue("signagentuserid", null);
        assertTrue(sign.pickF7("signagentuserid", 1L));
        sign.clickItem("btnok");
        assertEquals("策略编码： 签名认证 已增加。 \n 请配置加密策略。", ThirdAppFixture.last(card, "success"));
        assertEquals(true, card.value("is_signature"));
        assertEquals(1L, card.value("sign_type"));
        // The signature user is stored as a second basicauth row with type 1, after the basic row
        // with type 0.
        assertEquals("1", card.model().getEntryEntity("entryentity_basicauth").get(1).getString("type"));

        // 认证插件：须先在参数配置中配好插件
        FormHost plugin = add(card, "6");
        // The plugin can't be enabled until openapi_common_config holds an api_global_authplugin
        // entry. The same form is confirmed again once that entry is saved.
        plugin.setValue("authpluginenable", "1").clickItem("btnok");
        assertEquals("请先在参数配置中，配置好接口鉴权插件之后再添加。", ThirdAppFixture.last(plugin, "error"));
        ThirdAppFixture.save("openapi_common_config", "type", 7, "common_key", "api_global_authplugin",
                "common_value", "[{\"Enabled\":true,\"ClassName\":\"demo.AuthPlugin\",\"api_global_pluginappid\":\"demo\"}]");
        plugin.clickItem("btnok");
        assertEquals("1", card.value("authpluginenable"));

        // AccessToken认证（含JWT）：修改；密钥须符合复杂性要求，保存时加盐
        FormHost token = edit(card, "1", "vtmodify");
        // Turning on jwtasymmetic sets jwt_type to "1" on the form and fills securitypublickey.
        // The card later holds jwt_type as 1L.
        token.setValue("jwtasymmetic", true);
        assertEquals("1", token.value("jwt_type"));
        String jwtKey = (String) token.value("securitypublickey");
        // A weak password fails the complexity check. A strong one is stored salted, so the card
        // value equals getEncryptePasswordWithSalt of the plain text.
        token.setValue("syspwd", "weak").clickItem("btnok");
        assertTrue(ThirdAppFixture.last(token, "error").startsWith("“AccessToken认证”不符合密码复杂性"));
        token.setValue("syspwd", "Abcdefgh1234567!").clickItem("btnok");
        assertEquals("策略编码： AccessToken认证 已更新。", ThirdAppFixture.last(card, "success"));
        assertEquals(PasswordEncryptUtil.getEncryptePasswordWithSalt("Abcdefgh1234567!"), card.value("syspwd"));
        assertEquals(true, card.value("jwtasymmetic"));
        assertEquals(1L, card.value("jwt_type"));
        assertEquals(jwtKey, EncrypterFactory.getEncrypter().decode((String) card.value("securitypublickey")));

        // 修改摘要认证（点策略描述），删除摘要认证；AccessToken认证不能删除
        edit(card, "2", "cardfxstrategydesc").clickItem("btnok");
        assertEquals("策略编码： 摘要认证 已更新。", ThirdAppFixture.last(card, "success"));
        // Deleting digest removes its row and sets is_digest to false. Deleting the token strategy
        // is refused.
        edit(card, "2", "vtdelete");
        assertEquals("策略编码： 摘要认证 已删除。", ThirdAppFixture.last(card, "success"));
        assertEquals(false, card.value("is_digest"));
        edit(card, "1", "vtdelete");
        assertEquals("AccessToken认证策略不允许删除。", ThirdAppFixture.last(card, "error"));

        // 保存：各策略一起校验后存下
        card.clickItem("bar_save").answer(MessageBoxResult.Yes);
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(app.getPkValue(), "third_app");
        assertEquals(List.of("1", "11", "4", "5", "6"), saved.getDynamicObjectCollection("strategy").stream()
                .map(r -> r.getString("strategytypeid.number")).collect(Collectors.toList()));
        assertEquals(2, saved.getDynamicObjectCollection("entryentity_basicauth").size());
    }

    @Test
    void encryptionAndIpStrategiesWithTheirRowsAndCertificate() {
        FormHost fresh = FormHost.open("third_app", null);
        // On an unsaved card AES can't be added. The AES form is reached again as card, chooser,
        // form, because add's result was not kept.
        add(fresh, "31").clickItem("btnok");
        assertEquals("请先执行保存操作。", ThirdAppFixture.last(fresh.child().child(), "tip"));

        Object api = ThirdAppFixture.saveApi("scr_enc_api", "1");
        // allowip false with no IP rows, so the card starts with only the token row.
        FormHost card = FormHost.open("third_app", ThirdAppFixture.saveApp("scr_enc", "allowip", false).getPkValue());
        assertEquals(List.of("1"), ThirdAppFixture.strategies(card));
        card.click("vtmodify");
        // Modify with no strategy row selected reports a null strategy type.
        assertEquals("cann't find any StrategyTypeNumEnum for null, please check it.", ThirdAppFixture.last(card, "error"));

        // AES：按API加密，证书下载与重新生成
        FormHost aes = add(card, "31");
        // API encryption mode comes preset to 1 and locked. Confirming with no API row fails.
        assertEquals("1", aes.value("apiencryption"));
        assertFalse(aes.isEnabled("apiencryption"));
        aes.clickItem("btnok");
        assertEquals("请选择需要加密的API。", ThirdAppFixture.last(aes, "error"));
        aes.clickItem("btnadd");
        assertTrue(aes.pickF7("apiservice1", 0, new Object[]{api}));
        aes.clickItem("downloadcert");
        // Download opens one URL. Rebuild asks first and then reports success.
        assertEquals(1, aes.view().getOpenedUrls().size());
        aes.clickItem("rebuildcert").answer(MessageBoxResult.Yes);
        assertEquals("生成证书成功。", ThirdAppFixture.last(aes, "success"));
        aes.setValue("encryptallapi", true);
        // encryptallapi hides the API entry and its add button. It is turned off again so the
        // picked API is kept.
        assertFalse(aes.isVisible("enstrategyentity") || aes.isVisible("btnadd"));
        aes.setValue("encryptallapi", false).clickItem("btnok");
        assertEquals(List.of("1", "31"), ThirdAppFixture.strategies(card));
        assertEquals(1L, card.value("apiencryption"));
        assertEquals(api, card.model().getEntryEntity("enstrategyentity").get(0).get("apiservice1_id"));

        // 只能有一种加密策略
        card.click("flexaddstrategy");
        FormHost select = card.child();
        // Choosing 32 while 31 exists is refused on the chooser itself, since only one encryption
        // strategy is allowed.
        select.selectEntryRows("entryaccessstrategy", listed(select).indexOf("32")).click("btnok");
        assertEquals("只允许同时使用1种加密策略，若需要修改，请删除当前加密策略。", ThirdAppFixture.last(select, "tip"));
        select.close();

        // IP访问控制：IPv4、IPv6（补足为完整格式）区间，结束IP须不小于起始IP
        FormHost ip = add(card, "11");
        ip.clickItem("btnadd").setValue("startip", "10.0.0.1", 0).setValue("endip", "10.0.0.9", 0);
        ip.clickItem("btnadd").setValue("iptype", "1", 1).setValue("startip", "2001:db8:0:0:0:0:0:1", 1).setValue("endip", "2001:db8:0:0:0:0:0:ff", 1);
        // IPv6 input is expanded to eight four-digit groups: 2001:db8:0:0:0:0:0:1 becomes
        // 2001:0db8:0000:0000:0000:0000:0000:0001.
        assertEquals("2001:0db8:0000:0000:0000:0000:0000:0001", ip.value("startip", 1));
        ip.clickItem("btnadd").setValue("startip", "10.0.0.9", 2).setValue("endip", "10.0.0.1", 2).clickItem("btnok");
        // Row index 2 has end below start, and the message numbers rows from 1, so it says 3.
        assertEquals("序号：3, 校验错误：结束IP必须大于起始IP。   \n", ThirdAppFixture.last(ip, "error"));
        ip.selectEntryRows("entryentity_ip", 2).clickItem("btndelete").clickItem("btnok");
        assertEquals(List.of("1", "31", "11"), ThirdAppFixture.strategies(card));
        // With IP rows present allowip is false. Start IPs are sorted because only the set is
        // asserted.
        assertEquals(false, card.value("allowip"));
        assertEquals(List.of("10.0.0.1", "2001:0db8:0000:0000:0000:0000:0000:0001"), card.model().getEntryEntity("entryentity_ip").stream()
                .map(r -> r.getString("startip")).sorted().collect(Collectors.toList()));

        // 不限IP：空行被清除，不能再加行
        FormHost all = edit(card, "11", "vtmodify");
        // Turning on allowip after adding a blank row drops that row, leaving the two real ones,
        // and disables adding.
        all.clickItem("btnadd").setValue("allowip", true);
        assertEquals(2, all.model().getEntryEntity("entryentity_ip").size());
        assertFalse(all.isEnabled("btnadd"));
        all.clickItem("btnok");
        assertEquals(true, card.value("allowip"));

        edit(card, "31", "vtdelete");
        // Deleting AES also empties the API encryption entry. After save only 1 and 11 are stored.
        assertTrue(card.model().getEntryEntity("enstrategyentity").isEmpty());
        card.clickItem("bar_save").answer(MessageBoxResult.Yes);
        assertEquals(List.of("1", "11"), BusinessDataServiceHelper.loadSingle(card.data().getPkValue(), "third_app")
                .getDynamicObjectCollection("strategy").stream().map(r -> r.getString("strategytypeid.number")).collect(Collectors.toList()));
    }
}
