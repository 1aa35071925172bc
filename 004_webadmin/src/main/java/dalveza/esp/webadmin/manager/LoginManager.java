package dalveza.esp.webadmin.manager;

import dalveza.esp.admin.AdminException;
import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.db.DbManager;
import dalveza.esp.state.State;
import dalveza.esp.state.StateManager;
import dalveza.esp.webadmin.pages.serverstatus.ServerStatusPage;

import java.security.MessageDigest;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * This is the LoginManager class.
 *
 * Manages the state of the login session, including tracking state completion of individual login
 * sessions.
 */
public class LoginManager
{
   /**
    * Implement singleton pattern (following wicket examples).
    */
   protected static LoginManager instance = new LoginManager();

   /**
    * Username of server administrator.
    */
   private static String ADMIN_USER_NAME = "administrator";
   
   /**
    * Keeps track of destination page to go to if login is successful.
    */
   Class destinationPage = null;

   /**
    * Single instance of LoginManager.
    * 
    * @return the single instance
    */
   public static LoginManager getInstance()
   {
      return instance;
   }

   /**
    * Map holding input parameters to be used in calls to EspAdminFacade (and ejb's). Other clients
    * of the this class should get a reference to this map and set it with data (ie. username,
    * password, etc.).
    */
   protected Map<String, Object> facadeParameters = new HashMap<String, Object>();

   /**
    * Constructor.
    */
   protected LoginManager()
   {
      super();
   }

   /**
    * Indicates if the admin username and password credentials are valid.
    * 
    * @param userName
    *           username credential
    * @param password
    *           password credential
    * @return return value:
    * <li>0: false
    * <li>1: true
    * <li>-1: other error
    * <li>-2: error message equals "There was a database error." 
    */
   public synchronized int isValidCredentials(String userName, String password)
   {
      int retVal = -1;

      if (!userName.equalsIgnoreCase(ADMIN_USER_NAME))
      {
         // Invalid username has been entered.
         return 0;
      }

      this.facadeParameters.put("username", userName);
      this.facadeParameters.put("password", password);
      boolean useEjbs = true;
      State state = State.getState(StateManager.getInstance().getServerState());

      switch (state)
      {
         case Stopping:
         case Stopped:
            useEjbs = false;
            break;
         default:
            useEjbs = true;
      }

      System.out.println("Server state: " + state);

      if (useEjbs)
      {
         retVal = isValidEjbCredentials(userName, password);
      }
      else
      {
         retVal = isValidDbCredentials(userName, createPasswordHash(password));
      }

      return retVal;
   }

   /**
    * @return Returns the destinationPage.
    */
   public Class getDestinationPage()
   {
      return destinationPage == null ? ServerStatusPage.class : destinationPage;
   }

   /**
    * @param destinationPage
    *           The destinationPage to set.
    */
   public void setDestinationPage(Class destinationPage)
   {
      this.destinationPage = destinationPage;
   }

   /**
    * Verifies the admin username and password credentials through the EJBs.
    * 
    * @param userName
    *           username credential
    * @param password
    *           password credential
    * @return return value:
    * <li>0: false
    * <li>1: true
    * <li>-1: other error
    * <li>-2: error message equals "There was a database error." 
    */
   private int isValidEjbCredentials(String userName, String password)
   {
      EspAdminFacade espAdminFacade = AdminApiManager.getInstance().getAdminFacade();
      try
      {
         //The facade session will be logged out at the end of this method.
         espAdminFacade.login(this.facadeParameters, true);
      }
      catch (AdminException e)
      {
         String msg = e.getMessage();
         if (AdminException.ERR_INSUFFICIENT_PRIVS.equals(msg))
         {
            return 0;
         }
         if (AdminException.ERR_DB_EXCEPTION.equals(msg))
         {
            return -2;
         }
         return -1;
      }
      finally
      {
         espAdminFacade.logout(this.facadeParameters);
      }
      return 1;
   }

   /**
    * Verifies the admin username and passsword credentials against the Datastore.
    * 
    * @param userName
    *           username credential
    * @param passwordHash
    *           password credential hash
    * @return the result of the datastore check, or -1 on error
    */
   protected int isValidDbCredentials(String userName, String passwordHash)
   {
      DbManager dbManager = null;

      try
      {
         dbManager = new DbManager();

         return dbManager.checkAdminCreds(userName, passwordHash);
      }
      catch (Throwable t)
      {
         t.printStackTrace(System.err);
         return -1;
      }
      finally
      {
         if (dbManager != null)
         {
            try
            {
               dbManager.cleanup();
            }
            catch (SQLException e)
            {
               e.printStackTrace(System.err);
            }
         }
      }
   }

   /**
    * Creates a password hash.
    * 
    * @param password
    *           the password to hash
    * @return hashed password
    */
   protected String createPasswordHash(String password)
   {
      if (password == null)
      {
         password = "";
      }
      String passwordHash = null;

      try
      {
         MessageDigest md = MessageDigest.getInstance("MD5");

         md.update(password.getBytes());

         byte[] hashBytes = md.digest();
         StringBuffer hash = new StringBuffer(hashBytes.length * 2);

         for (byte b : hashBytes)
         {
            hash.append(toHexChar((b >>> 4) & 0x0f));
            hash.append(toHexChar(b & 0x0f));
         }

         passwordHash = hash.toString();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      return passwordHash;
   }

   /**
    * @return the facadeParameters
    */
   public Map<String, Object> getFacadeParameters()
   {
      return facadeParameters;
   }

   private char toHexChar(int i)
   {
      char retVal = '.';

      if (0 <= i && i <= 9)
      {
         retVal = (char)('0' + i);
      }
      else
      {
         retVal = (char)('a' + (i - 10));
      }

      return retVal;
   }
}
