package dalveza.esp.webadmin.manager;

import dalveza.esp.admin.EspAdminFacade;

/**
 * This is the AdminApiManager class.
 *
 * Manages the state of the current Admin API session. 
 *
 */
public class AdminApiManager
{
   /**
    * Implement singleton pattern (following wicket examples).
    */
   protected static AdminApiManager instance = new AdminApiManager();

   EspAdminFacade adminFacade = new EspAdminFacade();

   /**
    * Single instance of AdminApiManager.
    * 
    * @return the single instance
    */
   public static AdminApiManager getInstance()
   {
      return instance;
   }
   
   /**
    * Constructor.
    */
   protected AdminApiManager()
   {
      super();
   }
   
   public EspAdminFacade getAdminFacade()
   {
      return adminFacade;
   }

}
