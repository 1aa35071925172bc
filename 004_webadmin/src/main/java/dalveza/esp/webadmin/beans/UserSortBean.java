/*
 * Holds a LoginSessionManager.SortColumn and an ascending flag. Both are set once in the
 * constructor and only read back through the getters, so an instance never changes after it is
 * built; it is Serializable with serialVersionUID fixed at 1.
 */
package dalveza.esp.webadmin.beans;

import dalveza.esp.webadmin.helpers.LoginSessionManager;

import java.io.Serializable;

/**
 * The column the users page is sorted by, and its direction.
 */
public class UserSortBean implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final LoginSessionManager.SortColumn column;
    private final boolean ascending;

    public UserSortBean(LoginSessionManager.SortColumn column, boolean ascending)
    {
        this.column = column;
        this.ascending = ascending;
    }

    public LoginSessionManager.SortColumn getColumn()
    {
        return column;
    }

    public boolean isAscending()
    {
        return ascending;
    }
}
