package dalveza.esp.webadmin.pages.datastore;

import dalveza.esp.webadmin.beans.DatastoreBean;

import java.text.ParseException;

import junit.framework.TestCase;

public class DatastoreBackupScheduleFormTest
   extends TestCase
{

   /**
    * Test: If a cron string is decoded whose values are not within the set of options expected
    * by the BackupDatastorePage, ensure that the old cron string values are not lost.
    */
   public void testDecodeCronString_unexpectedCron()
   {
      DatastoreBean datastoreBean = new DatastoreBean();

      //None of these cron strings match the expected options; decodeCronString should keep
      //each of them as the schedule time value.
      try
      {
         DatastoreConfigureBackupForm.decodeCronString("* 0 2 * * ?", datastoreBean);
         assertEquals("* 0 2 * * ?", datastoreBean.schedBackupTime);
         DatastoreConfigureBackupForm.decodeCronString("0 * 2 * * ?", datastoreBean);
         assertEquals("0 * 2 * * ?", datastoreBean.schedBackupTime);
         DatastoreConfigureBackupForm.decodeCronString("0 0 * * * ?", datastoreBean);
         assertEquals("0 0 * * * ?", datastoreBean.schedBackupTime);
         DatastoreConfigureBackupForm.decodeCronString("0 0 2 15 * ?", datastoreBean);
         assertEquals("0 0 2 15 * ?", datastoreBean.schedBackupTime);
         DatastoreConfigureBackupForm.decodeCronString("0 0 2 * 1 ?", datastoreBean);
         assertEquals("0 0 2 * 1 ?", datastoreBean.schedBackupTime);
         DatastoreConfigureBackupForm.decodeCronString("0 0 2 * * ? 2007", datastoreBean);
         assertEquals("0 0 2 * * ? 2007", datastoreBean.schedBackupTime);
      } 
      catch (ParseException e)
      {
         fail("Unexpected exception " + e);
      }
   }


   public void testEncodeCronString()
   {
      DatastoreBean datastoreBean = new DatastoreBean();

      // Schedule Backup:
      datastoreBean.schedBackupSat = true;
      datastoreBean.schedBackupSun = false;
      datastoreBean.schedBackupMon = false;
      datastoreBean.schedBackupTue = false;
      datastoreBean.schedBackupWed = false;
      datastoreBean.schedBackupThu = false;
      datastoreBean.schedBackupFri = false;
      
      // Schedule Time:
      datastoreBean.schedBackupTime = "2:30 AM";


      String cronString = DatastoreConfigureBackupForm.encodeCronString(datastoreBean);

      assertEquals("0 30 2 ? * sat", cronString);
   }
   
   public void testDefaultCronExpression()
   {
      String defaultCronExpression = "0 0 2 ? * SUN";
      
      DatastoreBean datastoreBean = new DatastoreBean();
      
      try
      {
         DatastoreConfigureBackupForm.decodeCronString(defaultCronExpression, datastoreBean);
      }
      catch (ParseException e)
      {
         e.printStackTrace();
         fail();
      }
      
      assertTrue(datastoreBean.schedBackupSun.equals(true));
      assertTrue(datastoreBean.schedBackupTime.equals("2:00 AM"));
      
      
   }

}
