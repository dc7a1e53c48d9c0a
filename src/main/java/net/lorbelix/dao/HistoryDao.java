package net.lorbelix.dao;

import net.lorbelix.model.LoginHistory;

import java.util.List;

// DAO for the amionHistory table
public interface HistoryDao {
    void insert(LoginHistory loginHistory);

    /**
     * Removes the rows whose ttl (expiry time) is before the given time.
     */
    void deleteOld(long currentTimeMillis);

    List<LoginHistory> getLoginHistory(String ssid, String authMethod);
}
