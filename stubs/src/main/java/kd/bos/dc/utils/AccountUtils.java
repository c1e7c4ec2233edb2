// Stand-in for the host platform: the data centres of the environment, registered by the start.
package kd.bos.dc.utils;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dc.api.model.Account;
import kd.bos.tenant.TenantInfo;

public class AccountUtils {

    private static final Map<String, Account> ACCOUNTS = new ConcurrentHashMap<>();

    public static void addAccount(Account account) {
        ACCOUNTS.put(account.getAccountId(), account);
    }

    /**
     * Null for an unknown id; a null id is refused like the host does.
     */
    public static Account getAccountById(String accountId) {
        if (accountId == null) {
            throw new IllegalArgumentException("accountId is null");
        }
        return ACCOUNTS.get(accountId);
    }

    /** The tenants that have a registered data centre. */
    public static List<TenantInfo> getAllTenantsByCurrentEnv() {
        return ACCOUNTS.values().stream().map(Account::getTenantId).distinct().map(TenantInfo::new).collect(Collectors.toList());
    }

    public static List<Account> getAllAccounts(String tenantId) {
        return ACCOUNTS.values().stream().filter(a -> a.getTenantId().equals(tenantId)).collect(Collectors.toList());
    }
}
