/*
 * Builds a Wicket form whose fields all bind through PropertyModel to one DatastoreBean. The
 * constructor loads three backup settings from the admin facade and decodes the schedule's cron
 * string into seven day flags and a time. It then adds the labels, text fields, check boxes and a
 * half-hour time drop-down. Save reverses this: it encodes the flags and time back into a cron
 * string, writes all three settings with setServerSettings, and goes to ServerStatusPage. Errors
 * from loading, decoding or saving become form error messages and are not thrown. encodeCronString
 * and decodeCronString are static inverses for strings of the "0 M H ? * days" form.
 */
package dalveza.esp.webadmin.pages.datastore;

import dalveza.esp.admin.AdminException;
import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.webadmin.EspBasicPage;
import dalveza.esp.webadmin.EspForm;
import dalveza.esp.webadmin.beans.DatastoreBean;
import dalveza.esp.webadmin.manager.AdminApiManager;
import dalveza.esp.webadmin.manager.LoginManager;
import dalveza.esp.webadmin.pages.serverstatus.ServerStatusPage;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import wicket.markup.html.basic.Label;
import wicket.markup.html.form.Button;
import wicket.markup.html.form.CheckBox;
import wicket.markup.html.form.DropDownChoice;
import wicket.markup.html.form.TextField;
import wicket.model.PropertyModel;
import wicket.model.StringResourceModel;

/**
 * The Schedule Backups form: the backup destination, the number of backups kept, and the days and
 * time of the weekly backups, which the server keeps as a Quartz cron string.
 */
public class DatastoreConfigureBackupForm
   extends EspForm
{
   private static final long serialVersionUID = 1L;

   /** The days in cron order, as the cron string names them. */
   private static final String[] DAYS = { "sun", "mon", "tue", "wed", "thu", "fri", "sat" };

   /**
    * The single model that every field binds to and that Save reads. The constructor fills it
    * before any component is added.
    */
   protected DatastoreBean datastoreSettings = new DatastoreBean();

   public DatastoreConfigureBackupForm(String componentName)
   {
      super(componentName);

      EspAdminFacade adminApi = AdminApiManager.getInstance().getAdminFacade();
      try
      {
         Map<String, Object> settings = adminApi.getServerSettings(LoginManager.getInstance().getFacadeParameters());
         // The values are cast to String. A missing key leaves the field null, and Save writes a
         // null field as "".
         datastoreSettings.path = (String) settings.get("esp.core.service.backup.directory");
         datastoreSettings.maxBackups = (String) settings.get("esp.core.service.backup.maxBackups");
         // If decoding throws ParseException, the reset at the start of decodeCronString has
         // already cleared every day and set the time to "". The form then shows no day.
         decodeCronString((String) settings.get("esp.core.service.backup.schedule"), datastoreSettings);
      }
      catch (AdminException e)
      {
         EspBasicPage.assertNotLogoutException(this, e);
         error(e.getMessage());
      }
      catch (ParseException e)
      {
         error(e.getMessage());
      }

      List<String> times = new ArrayList<String>();
      // 48 half-hour slots, from i=0 "12:00 AM" to i=47 "11:30 PM". For example i=7 gives hour 3
      // and minute 30, which formats as "3:30 AM".
      for (int i = 0; i < 48; i++)
      {
         times.add(formatTime(i / 2, (i % 2) * 30));
      }
      // A decoded time that is not a slot is appended so the drop-down can show it and Save writes
      // it back unchanged. Examples are "2:15 AM" and a whole cron string of another form. An
      // empty schedule decodes to "", which is not null and not a slot, so "" is appended as a
      // choice.
      if (datastoreSettings.schedBackupTime != null && !times.contains(datastoreSettings.schedBackupTime))
      {
         times.add(datastoreSettings.schedBackupTime);
      }

      add(new Label("pathlabel", new StringResourceModel("Backup destination", this, null)));
      add(new TextField("path", new PropertyModel(datastoreSettings, "path")));
      add(new Label("maxbackupslabel", new StringResourceModel("Retained backups", this, null)));
      add(new TextField("maxBackups", new PropertyModel(datastoreSettings, "maxBackups")));
      add(new Label("dayslabel", new StringResourceModel("Backup days", this, null)));
      // Each entry is both a component id and a DatastoreBean property. names[i] is the resource
      // key of its label, and both arrays keep the Sun..Sat order of DAYS.
      String[] fields = { "schedBackupSun", "schedBackupMon", "schedBackupTue", "schedBackupWed", "schedBackupThu",
            "schedBackupFri", "schedBackupSat" };
      String[] names = { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };
      for (int i = 0; i < fields.length; i++)
      {
         add(new CheckBox(fields[i], new PropertyModel(datastoreSettings, fields[i])));
         add(new Label(fields[i] + "Label", new StringResourceModel(names[i], this, null)));
      }
      add(new Label("timelabel", new StringResourceModel("Backup time", this, null)));
      add(new DropDownChoice("schedBackupTime", new PropertyModel(datastoreSettings, "schedBackupTime"), times));

      add(new Button("saveButton", new StringResourceModel("Save", this, null))
      {
         private static final long serialVersionUID = 1L;

         public void onSubmit()
         {
            Map<String, String> settings = new HashMap<String, String>();
            // Null fields are sent as "", so the map holds no null values.
            settings.put("esp.core.service.backup.directory", datastoreSettings.path == null ? "" : datastoreSettings.path);
            settings.put("esp.core.service.backup.maxBackups", datastoreSettings.maxBackups == null ? "" : datastoreSettings.maxBackups);
            settings.put("esp.core.service.backup.schedule", encodeCronString(datastoreSettings));
            try
            {
               AdminApiManager.getInstance().getAdminFacade().setServerSettings(LoginManager.getInstance().getFacadeParameters(), settings);
               // Reached only when setServerSettings returns without throwing; on an
               // AdminException the form stays with the message.
               setResponsePage(ServerStatusPage.class);
            }
            catch (AdminException e)
            {
               EspBasicPage.assertNotLogoutException(this, e);
               // Qualified so the message goes to the form; an unqualified error() here would
               // attach it to the anonymous Button.
               DatastoreConfigureBackupForm.this.error(e.getMessage());
            }
         }
      });
   }

   private static String formatTime(int hour, int minute)
   {
      // Turns a 24-hour time into 12-hour text and pads the minute to two digits. Hours 0 and 12
      // both show as 12: (0, 0) gives "12:00 AM", (12, 30) gives "12:30 PM", (15, 5) gives "3:05
      // PM". Neither argument is range-checked.
      return (hour % 12 == 0 ? 12 : hour % 12) + ":" + (minute < 10 ? "0" : "") + minute + (hour < 12 ? " AM" : " PM");
   }

   /**
    * The cron string of the schedule: "0 M H ? * days" ("" for no day, no backups). A time that is
    * not of the form "h:mm AM" is a cron string decode kept, and is returned as it is.
    */
   public static String encodeCronString(DatastoreBean bean)
   {
      String time = bean.schedBackupTime == null ? "" : bean.schedBackupTime.trim();
      // One or two hour digits, exactly two minute digits, an optional space, then AM or PM in any
      // case. The hour's range is not checked.
      Matcher m = Pattern.compile("(\\d{1,2}):(\\d{2}) ?([AaPp][Mm])").matcher(time);
      if (!m.matches())
      {
         // A time that does not match is returned unchanged. An empty time therefore gives an
         // empty schedule even when days are ticked.
         return time;
      }
      Boolean[] flags = { bean.schedBackupSun, bean.schedBackupMon, bean.schedBackupTue, bean.schedBackupWed, bean.schedBackupThu,
            bean.schedBackupFri, bean.schedBackupSat };
      StringBuilder days = new StringBuilder();
      for (int i = 0; i < DAYS.length; i++)
      {
         if (Boolean.TRUE.equals(flags[i]))
         {
            // Days are joined with commas in DAYS order, whatever order they were ticked in: Fri
            // and Mon give "mon,fri".
            days.append(days.length() == 0 ? "" : ",").append(DAYS[i]);
         }
      }
      if (days.length() == 0)
      {
         return "";
      }
      // The hour is taken modulo 12, and 12 is added for PM. "12:30 AM" gives 0, "12:30 PM" gives
      // 12, "3:30 PM" gives 15.
      int hour = Integer.parseInt(m.group(1)) % 12 + (m.group(3).equalsIgnoreCase("PM") ? 12 : 0);
      // Parsing the minute drops its leading zero. "3:05 PM" with Mon and Fri gives "0 5 15 ? *
      // mon,fri".
      return "0 " + Integer.parseInt(m.group(2)) + " " + hour + " ? * " + days;
   }

   /**
    * Reads a cron string of the form encodeCronString writes into the bean: its days and its time
    * ("2:00 AM"). Every day flag is set. A cron string of another form is kept as the time, with no
    * day; an empty one (no backups) gives no day and no time.
    */
   public static void decodeCronString(String cron, DatastoreBean bean) throws ParseException
   {
      // Everything is reset first. Every early return and the thrown ParseException therefore
      // leave all days false, and only the final step sets any flag.
      bean.schedBackupSun = bean.schedBackupMon = bean.schedBackupTue = bean.schedBackupWed = Boolean.FALSE;
      bean.schedBackupThu = bean.schedBackupFri = bean.schedBackupSat = Boolean.FALSE;
      bean.schedBackupTime = "";
      if (cron == null || cron.trim().length() == 0)
      {
         return;
      }
      String[] fields = cron.trim().split("\\s+");
      // Only six fields pass: seconds 0, a 1–2 digit minute and hour, "?" for day of month, and
      // "*" for month. Anything else is kept whole as the time, for example a seven-field cron
      // with a year.
      if (fields.length != 6 || !fields[0].equals("0") || !fields[1].matches("\\d{1,2}") || !fields[2].matches("\\d{1,2}")
            || !fields[3].equals("?") || !fields[4].equals("*"))
      {
         bean.schedBackupTime = cron;
         return;
      }
      Boolean[] flags = new Boolean[DAYS.length];
      Arrays.fill(flags, Boolean.FALSE);
      // The days are lowercased, so "MON" matches; a repeated day just sets its flag again. A name
      // outside DAYS, such as "mon-fri" or "2", keeps the whole cron as the time.
      for (String day : fields[5].toLowerCase().split(","))
      {
         int index = Arrays.asList(DAYS).indexOf(day);
         if (index < 0)
         {
            bean.schedBackupTime = cron;
            return;
         }
         flags[index] = Boolean.TRUE;
      }
      // The \d{1,2} checks guarantee two non-negative values under 100. That rules out parse
      // failures, so only the range is left to test here.
      int minute = Integer.parseInt(fields[1]), hour = Integer.parseInt(fields[2]);
      if (minute > 59 || hour > 23)
      {
         // Throws with offset 0 for a time such as "0 75 3 ? * mon"; no flag has been set at that
         // point.
         throw new ParseException("Not a time of day: " + cron, 0);
      }
      bean.schedBackupSun = flags[0];
      bean.schedBackupMon = flags[1];
      bean.schedBackupTue = flags[2];
      bean.schedBackupWed = flags[3];
      bean.schedBackupThu = flags[4];
      bean.schedBackupFri = flags[5];
      bean.schedBackupSat = flags[6];
      // For example "0 30 3 ? * mon" sets only Mon and the time "3:30 AM", and encodeCronString
      // turns that back into the same string.
      bean.schedBackupTime = formatTime(hour, minute);
   }
}
