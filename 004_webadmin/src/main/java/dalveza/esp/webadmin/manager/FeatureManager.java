package dalveza.esp.webadmin.manager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.ResourceBundle;

/**
 * This is the FeatureManager class.
 * 
 * Loads and manages the list of Features to be inserted into the Pazooka Admin panel. This class loads
 * the list from a ResourceBundle and makes the Feature Class references easily accessible.
 */
public class FeatureManager implements Serializable
{
   /**
    * String used to identify the feature prefix for each line in the features ResourceBundle.
    */
   private static final String FEATURE_PREFIX = "feature.";

   /**
    * Name holding the name of the features properties file.
    */
   private static final String BUNDLE_NAME = "dalveza.esp.webadmin.features";

   /**
    * Implement singleton pattern (following wicket examples).
    */
   protected static FeatureManager instance = new FeatureManager();

   /** List holding all of the Feature Classes. */
   Class[] features;

   /**
    * Single instance of FeatureManager.
    * 
    * @return the single instance
    */
   public static FeatureManager getInstance()
   {
      return instance;
   }

   /**
    * Constructor.
    */
   protected FeatureManager()
   {
      super();

      loadFeatures();
   }

   /**
    * Loads the Featuers properties file and sets up the table of feature Class Objects.
    */
   protected void loadFeatures()
   {
      ResourceBundle featureList = ResourceBundle.getBundle(BUNDLE_NAME);

      int currFeatureNo = 1;
      String className;
      ArrayList<Class> featureClassList = new ArrayList<Class>();

      try
      {
         while (true)
         {
            className = featureList.getString(FEATURE_PREFIX + currFeatureNo);
            featureClassList.add(Class.forName(className));
            currFeatureNo++;
         }
      }
      catch (Exception e)
      {
         // Loading stops at the first missing or unloadable feature entry.
      }

      features = new Class[featureClassList.size()];

      features = featureClassList.toArray(features);
   }

   /**
    * @return the features
    */
   public Class[] getFeatures()
   {
      return features;
   }
}
