package app.wifi.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sollevel.jsonlog.TicketHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.device.state.Logger2;

/**
 * The rows of the collected log zips (one table per flow, "connection" and "activation") with
 * their ticket state, as the JSON log collector writes them and the uploader reads them.
 */
public class LogDatabase extends SQLiteOpenHelper
{
	private static final String TAG = "OM.LogDatabase";
	public static final String DB_NAME = "json_logs.db";
	public static final String CONNECTION = "connection";
	public static final String ACTIVATION = "activation";

	/** errorType of a failed connection that got past association and failed to log in. */
	public static final int ERROR_AUTH = 1;
	/** errorType of a failed connection with no login attempt. */
	public static final int ERROR_NON_AUTH = 2;

	private static LogDatabase instance;

	public static synchronized LogDatabase getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new LogDatabase(context.getApplicationContext());
		}
		return instance;
	}

	public final Context context;

	public LogDatabase(Context context)
	{
		super(context, DB_NAME, null, 1);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE connection (id INTEGER PRIMARY KEY AUTOINCREMENT, transaction_id TEXT, "
				+ "auth_method TEXT, activation_method TEXT, login_name TEXT, created_at TEXT, zip_file_name TEXT, "
				+ "status TEXT, success INTEGER, error_type INTEGER, ticket TEXT, ticket_id TEXT, "
				+ "upload_attempts INTEGER DEFAULT 0, last_upload_attempt INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE activation (id INTEGER PRIMARY KEY AUTOINCREMENT, transaction_id TEXT, "
				+ "created_at TEXT, zip_file_name TEXT, status TEXT, info TEXT, ticket_id TEXT, "
				+ "upload_attempts INTEGER DEFAULT 0, last_upload_attempt INTEGER DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	/** Row id, or -1 when the insert failed. */
	public synchronized long insertConnectionData(String transactionId, String authMethod, String activationMethod,
			String loginName, String createdAt, String zipFileName, String status, int success, String ticket)
	{
		ContentValues cv = new ContentValues();
		cv.put("transaction_id", transactionId);
		cv.put("auth_method", authMethod);
		cv.put("activation_method", activationMethod);
		cv.put("login_name", loginName);
		cv.put("created_at", createdAt);
		cv.put("zip_file_name", zipFileName);
		cv.put("status", status);
		cv.put("success", success);
		cv.put("error_type", success != 0 ? 0 : (isAuthTicket(ticket) ? ERROR_AUTH : ERROR_NON_AUTH));
		cv.put("ticket", ticket);
		try
		{
			return getWritableDatabase().insert(CONNECTION, null, cv);
		}
		catch (Exception e)
		{
			Logger2.e(TAG, e.getMessage());
			return -1;
		}
	}

	/** Row id, or -1 when the insert failed. */
	public synchronized long insertActivationData(String transactionId, String createdAt, String zipFileName,
			String status, TicketHelper.ActivationMetaDataInfo info)
	{
		ContentValues cv = new ContentValues();
		cv.put("transaction_id", transactionId);
		cv.put("created_at", createdAt);
		cv.put("zip_file_name", zipFileName);
		cv.put("status", status);
		cv.put("info", info == null ? null : info.toJsonString());
		try
		{
			return getWritableDatabase().insert(ACTIVATION, null, cv);
		}
		catch (Exception e)
		{
			Logger2.e(TAG, e.getMessage());
			return -1;
		}
	}

	/** A failed ticket with an Authentication accumulator has type "" (see buildTicket). */
	private static boolean isAuthTicket(String ticket)
	{
		try
		{
			return ticket != null && new JSONObject(ticket).optString("type", "connection").length() == 0;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public synchronized List<TicketHelper.TicketRequest> getAllConnectionData()
	{
		return query(CONNECTION, null, null, 0);
	}

	public synchronized List<TicketHelper.TicketRequest> getAllActivationData()
	{
		return query(ACTIVATION, null, null, 0);
	}

	/** The newest failed logins first; limit 0 means all. */
	public synchronized List<TicketHelper.TicketRequest> getLatestAuthErrors(int limit)
	{
		return query(CONNECTION, "error_type = ?", new String[]{String.valueOf(ERROR_AUTH)}, limit, "id DESC");
	}

	/** The oldest failed connections without a login first; limit 0 means all. */
	public synchronized List<TicketHelper.TicketRequest> getNonAuthFailures(int limit)
	{
		return query(CONNECTION, "error_type = ?", new String[]{String.valueOf(ERROR_NON_AUTH)}, limit);
	}

	/** Rows of both flows created more than maxAge milliseconds ago. */
	public synchronized List<TicketHelper.TicketRequest> getOldestEntries(long maxAge)
	{
		String[] args = new String[]{String.valueOf(System.currentTimeMillis() - maxAge)};
		List<TicketHelper.TicketRequest> list = query(ACTIVATION, "CAST(created_at AS INTEGER) < ?", args, 0);
		list.addAll(query(CONNECTION, "CAST(created_at AS INTEGER) < ?", args, 0));
		return list;
	}

	public synchronized int deleteEntry(String flow, String zipFileName)
	{
		return getWritableDatabase().delete(ACTIVATION.equalsIgnoreCase(flow) ? ACTIVATION : CONNECTION,
				"zip_file_name = ?", new String[]{zipFileName});
	}

	public synchronized int deleteConnectionData(String zipFileName)
	{
		return deleteEntry(CONNECTION, zipFileName);
	}

	public synchronized int deleteActivationData(String zipFileName)
	{
		return deleteEntry(ACTIVATION, zipFileName);
	}

	public synchronized int updateConnectionTicketIdAndStatus(String ticketId, String status, String transactionId)
	{
		return updateTicket(CONNECTION, ticketId, status, transactionId);
	}

	public synchronized int updateActivationTicketIdAndStatus(String ticketId, String status, String transactionId)
	{
		return updateTicket(ACTIVATION, ticketId, status, transactionId);
	}

	private int updateTicket(String table, String ticketId, String status, String transactionId)
	{
		ContentValues cv = new ContentValues();
		cv.put("ticket_id", ticketId);
		cv.put("status", status);
		return getWritableDatabase().update(table, cv, "transaction_id = ?", new String[]{transactionId});
	}

	/** Counts one more failed upload of the row's zip, now. */
	public synchronized void updateUploadAttempt(TicketHelper.TicketRequest ticket)
	{
		ticket.uploadAttempts++;
		ticket.lastUploadAttempt = System.currentTimeMillis();
		ContentValues cv = new ContentValues();
		cv.put("upload_attempts", ticket.uploadAttempts);
		cv.put("last_upload_attempt", ticket.lastUploadAttempt);
		getWritableDatabase().update(ACTIVATION.equalsIgnoreCase(ticket.flow) ? ACTIVATION : CONNECTION, cv,
				"zip_file_name = ?", new String[]{ticket.zipFileName});
	}

	private List<TicketHelper.TicketRequest> query(String table, String where, String[] args, int limit)
	{
		return query(table, where, args, limit, "id ASC");
	}

	private List<TicketHelper.TicketRequest> query(String table, String where, String[] args, int limit, String order)
	{
		List<TicketHelper.TicketRequest> list = new ArrayList<TicketHelper.TicketRequest>();
		Cursor c = null;
		try
		{
			c = getReadableDatabase().query(table, null, where, args, null, null, order,
					limit > 0 ? String.valueOf(limit) : null);
			while (c.moveToNext())
			{
				TicketHelper.TicketRequest t = new TicketHelper.TicketRequest(context);
				t.flow = table;
				t.transactionId = c.getString(c.getColumnIndexOrThrow("transaction_id"));
				t.createdAt = c.getString(c.getColumnIndexOrThrow("created_at"));
				t.zipFileName = c.getString(c.getColumnIndexOrThrow("zip_file_name"));
				t.ticketId = c.getString(c.getColumnIndexOrThrow("ticket_id"));
				t.uploadAttempts = c.getInt(c.getColumnIndexOrThrow("upload_attempts"));
				t.lastUploadAttempt = c.getLong(c.getColumnIndexOrThrow("last_upload_attempt"));
				if (CONNECTION.equals(table))
				{
					t.nai = c.getString(c.getColumnIndexOrThrow("login_name"));
					t.errorType = c.getInt(c.getColumnIndexOrThrow("error_type"));
					t.authInfo = parseConnectionInfo(c.getString(c.getColumnIndexOrThrow("ticket")));
				}
				else
				{
					t.activationInfo = TicketHelper.ActivationMetaDataInfo.parseJson(c.getString(c.getColumnIndexOrThrow("info")));
				}
				list.add(t);
			}
		}
		catch (Exception e)
		{
			Logger2.e(TAG, e.getMessage());
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
		return list;
	}

	/** Reads back the JSON that ConnectionInfo.toJson wrote. */
	private static TicketHelper.ConnectionInfo parseConnectionInfo(String json)
	{
		if (json == null)
		{
			return null;
		}
		try
		{
			JSONObject o = new JSONObject(json);
			TicketHelper.ConnectionInfo info = new TicketHelper.ConnectionInfo();
			info.type = o.optString("type", null);
			info.sessionId = o.optString("Sessionid", null);
			info.connectionStatusCode = o.optInt("connectionStatusCode");
			info.method = o.optString("method", null);
			JSONObject auth = o.optJSONObject("auth");
			JSONArray types = auth == null ? null : auth.optJSONArray("types");
			for (int i = 0; types != null && i < types.length(); i++)
			{
				JSONObject e = types.getJSONObject(i);
				TicketHelper.ConnectionInfo.AuthEntry entry = new TicketHelper.ConnectionInfo.AuthEntry();
				entry.method = e.optString("method", null);
				entry.connectionStatusCode = e.optInt("connectionStatusCode");
				entry.sessionId = e.optString("sessionId", null);
				info.authEntries.add(entry);
			}
			return info;
		}
		catch (Exception e)
		{
			Logger2.e(TAG, e.getMessage());
			return null;
		}
	}
}
