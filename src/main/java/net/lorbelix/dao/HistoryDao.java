package net.lorbelix.dao;

// DAO for the amionHistory table
public interface HistoryDao {
}
