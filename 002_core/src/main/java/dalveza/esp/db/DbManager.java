package dalveza.esp.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** Direct access to the datastore's database, for when the core server is not running. */
public class DbManager {
	private final Connection connection;

	public DbManager() throws SQLException {
		connection = DatabaseConfiguration.fromPreferences().connect();
	}

	/** 1 when the stored credential of the user is that password hash, else 0. */
	public int checkAdminCreds(String userName, String passwordHash) throws SQLException {
		PreparedStatement p = connection.prepareStatement("SELECT credential FROM esp_credential WHERE LOWER(identity) = LOWER(?)");
		try {
			p.setString(1, userName);
			ResultSet rs = p.executeQuery();
			return rs.next() && passwordHash.equals(rs.getString(1)) ? 1 : 0;
		} finally {
			p.close();
		}
	}

	public void cleanup() throws SQLException {
		connection.close();
	}
}
