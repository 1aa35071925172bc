package dalveza.esp.webadmin.pages.users;

import dalveza.esp.webadmin.EspBasicPage;

import wicket.markup.html.basic.Label;
import wicket.model.StringResourceModel;

/**
 * The main users page where logged in esp users are managed.
 */
public class UsersPage extends EspBasicPage {

    public UsersPage() {
        add(new UsersForm("usersForm"));
        add(new Label("title", new StringResourceModel("Users",this,null)));
        add(new Label("pagetitle", new StringResourceModel("Users",this,null)));
    }
}
