/*
 * Form with a single button that records where the admin log currently ends for this session. On
 * submit it reads the log tail, takes the text before the first tab of the last line, and stores
 * it as the session's log high water mark. The only server call it makes is that read.
 */
package dalveza.esp.webadmin.components;

import dalveza.esp.admin.AdminException;
import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.webadmin.AdminSession;
import dalveza.esp.webadmin.EspBasicPage;
import dalveza.esp.webadmin.manager.AdminApiManager;
import dalveza.esp.webadmin.manager.LoginManager;

import java.util.Map;

import wicket.Session;
import wicket.markup.html.form.Button;
import wicket.markup.html.form.Form;
import wicket.model.StringResourceModel;

public class ClearAdminLogForm extends Form
{
	private static final long serialVersionUID = 2171577241091268268L;

	public ClearAdminLogForm(String componentName)
	{
		super(componentName);

		Button clearLogButton = new Button(	"clearLogButton", 
				new StringResourceModel("Clear log", this, null) )
		{
			public final void onSubmit()
			{
				AdminSession session = (AdminSession)Session.get();

				String log = ""; // can't fill in highwater mark without this
				EspAdminFacade adminApi = AdminApiManager.getInstance().getAdminFacade();
				try {
					Map params = LoginManager.getInstance().getFacadeParameters();
					// If the fetch fails, log stays empty; splitting it yields one empty line with
					// no tab, so the stored mark is left unchanged.
					log = adminApi.getAdminLogTail(params);
				} catch (AdminException e) {
					EspBasicPage.assertNotLogoutException(this, e);	
					e.printStackTrace();
				}

				// The high water mark is the text before the first tab of the last log line
				String[] logLines = log.split("\n");
				if (logLines.length > 0)
				{
					// split drops trailing empty strings, so a final newline does not make the
					// last line blank; for example a last line "1042\tuser logged in" sets the
					// mark to "1042".
					int tabPos = logLines[logLines.length - 1].indexOf('\t');
					if (tabPos >= 0)
					{
						String highWaterMark = logLines[logLines.length - 1].substring(0, tabPos);
						session.setLogHighWaterMark(highWaterMark);
					}
				}
			}
		};
		add(clearLogButton);
	}
}
