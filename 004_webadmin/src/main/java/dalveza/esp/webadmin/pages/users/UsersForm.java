/*
 * Builds the form on the logged-in users page: it loads the combined login sessions into a
 * UserPageBean, then shows one page of them as rows with a checkbox, name, long name, IP address
 * and login time. The bean holds the paging, sort and client-type filter state. The sort buttons,
 * page buttons and page labels are rebuilt from it after every change by removing and re-adding
 * components with the same ids. The chosen sort and page size are also kept in the AdminSession,
 * and the constructor reads them back, so a freshly built form starts where the last one left off.
 * Checked rows can be force-logged-out, which reloads the page.
 */
package dalveza.esp.webadmin.pages.users;

import dalveza.esp.admin.AdminException;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.license.License;
import dalveza.esp.license.LicenseManagerIF;
import dalveza.esp.license.ProductId;
import dalveza.esp.util.ProductImplLookup;
import dalveza.esp.webadmin.AdminSession;
import dalveza.esp.webadmin.EspBasicPage;
import dalveza.esp.webadmin.beans.CombinedLoginSessionBean;
import dalveza.esp.webadmin.beans.UserPageBean;
import dalveza.esp.webadmin.beans.UserSortBean;
import dalveza.esp.webadmin.helpers.LocalizedChoiceRenderer;
import dalveza.esp.webadmin.helpers.LoginSessionManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import wicket.AttributeModifier;
import wicket.Session;
import wicket.behavior.SimpleAttributeModifier;
import wicket.markup.html.PackageResource;
import wicket.markup.html.basic.Label;
import wicket.markup.html.form.Button;
import wicket.markup.html.form.CheckBox;
import wicket.markup.html.form.DropDownChoice;
import wicket.markup.html.form.Form;
import wicket.markup.html.form.ImageButton;
import wicket.markup.html.form.TextField;
import wicket.markup.html.form.validation.NumberValidator;
import wicket.markup.html.list.ListItem;
import wicket.markup.html.list.ListView;
import wicket.model.Model;
import wicket.model.PropertyModel;
import wicket.model.StringResourceModel;

public class UsersForm extends Form {

  /** Serial version. */
  private static final long serialVersionUID = 7532010985073116048L;
  
  /**
   * Choices offered in the client-type dropdown; the chosen one is written into userPageBean's
   * clientType property and compared in onClientTypeChanged.
   */
  private static final String CLIENT_TYPE_ALL = "All";
  private static final String CLIENT_TYPE_FULL = "Full";
  private static final String CLIENT_TYPE_CORECLIENT = "CoreClient";
  
  /**
   * Session captured at construction; sortBy and the page-size button fetch the session again
   * through Session.get() rather than using this field.
   */
  AdminSession adminSession;
  /**
   * Shared state for all handlers: the full user list, the current page number and size, the
   * active sort and the client-type filter.
   */
  UserPageBean userPageBean;
  ListView usersList;

  // Sort images
  private static PackageResource SORT_ASCEND = PackageResource.get(UsersPage.class, "sort_ascend.png");
  /**
   * Shared across every form instance; sortBy copies one of these three into the per-column image
   * fields below.
   */
  private static PackageResource SORT_DESCEND = PackageResource.get(UsersPage.class, "sort_decend.png");
  private static PackageResource SORT_INACTIVE = PackageResource.get(UsersPage.class, "sort_inactive.png");
    
  /**
   * Per-column arrow images, read only when addSortButtons creates the buttons, so a change here
   * shows only after the buttons are rebuilt.
   */
  PackageResource userNameSortImage = SORT_ASCEND;
  PackageResource userLongNameSortImage = SORT_INACTIVE;
  PackageResource ipAddrSortImage = SORT_INACTIVE;
  PackageResource loginSortImage = SORT_INACTIVE;
    
  ImageButton userNameSortButton;
  ImageButton userLongNameSortButton;
  ImageButton ipAddrSortButton;
  ImageButton loginSortButton;
  
  Button nextPageButton;
  Button prevPageButton;
  Button firstPageButton;
  Button lastPageButton;
  Button pageSizeSubmit;
  
  DropDownChoice clientTypeChoice;

  Label pageNumLabel;
  Label pageCountLabel;
  Label pageLabel;
  Label ofLabel;
  
  TextField pageSize;
  
  public UsersForm(final String componentName) {
    super(componentName);
    
    // The output pattern drops year and seconds and uses the JVM's default time zone, while input
    // login times carry a literal 'T' and 'Z' and are parsed as GMT.
    final SimpleDateFormat outFormat = new SimpleDateFormat("MM/dd HH:mm");
    final SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    inFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    
    this.adminSession = (AdminSession)Session.get();
    // Re-assigns the session's current locale to itself.
    getSession().setLocale(getSession().getLocale());
    List<CombinedLoginSessionBean> combinedUsers = LoginSessionManager.getInstance().getCombinedLoginSessions();
    // Page size saved by an earlier page-size update, so a rebuilt page keeps it.
    int pageSize = adminSession.getUserPageSize();
        
    this.userPageBean = new UserPageBean(0, pageSize, combinedUsers);
    
    // Sets up the default list sort
    this.sortBy(this.adminSession.getUserSortBean(), false);
    
    // The CoreClient user type is only offered with a CoreClient license.
    // if we find at least one, let's add it to the clientType dropdown
    List<String> clientTypes = new ArrayList<String>();
    clientTypes.add(CLIENT_TYPE_ALL);
    clientTypes.add(CLIENT_TYPE_FULL);
    
    // If the license lookup throws SerialNumberException, the message becomes a form error and
    // only All and Full are offered.
    try {
    	// check for a CoreClient license
    	LicenseManagerIF licenseManagerIF = ProductImplLookup.getLicenseManagerIF();

    	Collection<License> licences = licenseManagerIF.getLicenses();

    	for (License license : licences) {
    		// Stops at the first CoreClient license, so several such licenses still add the choice
    		// only once.
    		if (license.getProductId() == ProductId.FontServerCoreClient) {
    			clientTypes.add(CLIENT_TYPE_CORECLIENT);
    			break;
    		}
    	}
    } catch (SerialNumberException e) {
    	error(e.getMessage());
    }
    
    // Set before the dropdown is built so its PropertyModel shows All on first render.
    userPageBean.setClientType(CLIENT_TYPE_ALL);
    
    clientTypeChoice = new DropDownChoice("clientType", new PropertyModel(userPageBean, "clientType"),
    		clientTypes, new LocalizedChoiceRenderer(this)) {
    	private static final long serialVersionUID = 7639790425689972244L;

    	// Returning true makes Wicket send a request as soon as the selection changes, instead of
    	// waiting for a form submit, and then call onSelectionChanged.
    	@Override
    	protected boolean wantOnSelectionChangedNotifications() {
    		return true;
    	}

    	@Override
    	protected void onSelectionChanged(Object newSelection) {
    		onClientTypeChanged();
    	}
	};
    
	add(new Label("clientTypeLabel", new StringResourceModel("User Type", this, null)));
	add(clientTypeChoice);
    
    // Computed once when the form is built; paging, sorting and filtering do not update this
    // count.
    add(new Label("userCount", Integer.toString(userPageBean.getUserCount())));
    add(new Label("time", outFormat.format(new Date())));
    add(new Label("label.userName", new StringResourceModel("User Name", this, null)));
    add(new Label("label.fullName", new StringResourceModel("Full Name", this, null)));
    add(new Label("label.ipAddy", new StringResourceModel("IP Address", this, null)));
    add(new Label("label.loginDate", new StringResourceModel("Login Date", this, null)));
    add(new Label("loggedInUsers",new StringResourceModel("logged-in users as of", this, null)));
    add(new Label("pagesizelabel", new StringResourceModel("Users per page", this, null)));
    add(new Label("pageLabel", new StringResourceModel("Page", this, null)));
    add(new Label("ofLabel", new StringResourceModel("of", this, null)));
    
    addSortButtons();
    addPageButtons();
    
    //list that contains the users (names pulled from userPageBean object)
    usersList = new ListView("users", userPageBean.getCurrentPage() ) {
        /** Serial version. */
        private static final long serialVersionUID = -3430440704565695792L;

        // Runs for each row of the current page; item.getIndex() is the position within the page,
        // starting at 0.
        @Override
        protected void populateItem(final ListItem item) {
          CombinedLoginSessionBean combinedLoginSessionBean = (CombinedLoginSessionBean) item.getModelObject();
          
          Date loginDate = null;
          try {
            loginDate = inFormat.parse(combinedLoginSessionBean.getLoginTime());
          } catch (ParseException e) {
            // On a parse failure loginDate stays null, and the label below falls back to the raw
            // string.
            e.printStackTrace();
          }
          
          CheckBox checkBox = new CheckBox("userId", new PropertyModel(combinedLoginSessionBean, "selected"));
          // Gives each checkbox a predictable HTML id, e.g. row index 3 gets "users:3:userId".
          checkBox.add(new AttributeModifier("id", new Model("users:"+item.getIndex()+":userId")));
          item.add(checkBox);
          item.add(new Label("userName", combinedLoginSessionBean.getUserName()));
          item.add(new Label("userLongName", combinedLoginSessionBean.getUserLongName()));
          item.add(new Label("ipAddress", combinedLoginSessionBean.getIpAddress()));
          // A login time that does not parse is shown as it is.
          item.add(new Label("loginDate", loginDate == null ? combinedLoginSessionBean.getLoginTime() : outFormat.format(loginDate)));
          
          // Rows 0, 2, 4 and so on of each page get the "even" class.
          if(item.getIndex() % 2 == 0)
            item.add(new SimpleAttributeModifier("class", "even"));
        }
    };
    add(usersList);

    // force logout button for selected user(s)
    Button forceLogout = new Button("forceLogout", new StringResourceModel("Force Logout Selected Users", this, null)){
        private static final long serialVersionUID = 1L;

        @Override
        protected void onSubmit() {
            // Keeps default form processing, so the checked boxes have been written into each
            // bean's selected flag before this runs.
            forceLogoutUsers();
        }        
    };    
    add(forceLogout);
  }
  

  /**
   * Creates the four column-sort buttons from the current image fields. Each handler works out the
   * new direction and passes it to sortBy with rebuildUi true, so fresh buttons with updated
   * arrows replace these.
   */
  private void addSortButtons()
  {
    //Creates the column sort buttons and adds them to the form.
    userNameSortButton = new ImageButton("unameSort", userNameSortImage) {
        /** Serial version. */
        private static final long serialVersionUID = 1L;

        @Override
        protected void onSubmit() {
          boolean asc = false;
          UserSortBean currSortBean = userPageBean.getCurrentSortBean();
          
          // Clicking the column already sorted flips its direction, e.g. user name ascending
          // becomes descending. Clicking any other column, or having no current sort, starts
          // ascending.
          if (currSortBean != null && currSortBean.getColumn().equals(LoginSessionManager.SortColumn.USERNAME))
            asc = !currSortBean.isAscending();
          else
            asc = true;
          
          System.out.println("USERNAME :: " + asc);

          sortBy(new UserSortBean(LoginSessionManager.SortColumn.USERNAME, asc), true);
        }
     };

    userLongNameSortButton = new ImageButton("unameLongSort", userLongNameSortImage) {
        /** Serial version. */
        private static final long serialVersionUID = 1L;

        @Override
        protected void onSubmit() {
          boolean asc = false;
          UserSortBean currSortBean = userPageBean.getCurrentSortBean();

          if (currSortBean != null && currSortBean.getColumn().equals(LoginSessionManager.SortColumn.USERLONGNAME))
            asc = !currSortBean.isAscending();
          else
            asc = true;

          System.out.println("USERLONGNAME :: " + asc);
          
          sortBy(new UserSortBean(LoginSessionManager.SortColumn.USERLONGNAME, asc), true);
        }
    };
  
    ipAddrSortButton = new ImageButton("ipSort", ipAddrSortImage) {
        /** Serial version. */
        private static final long serialVersionUID = 1L;

        @Override
        protected void onSubmit() {
          boolean asc = false;
          UserSortBean currSortBean = userPageBean.getCurrentSortBean();
          
          if (currSortBean != null && currSortBean.getColumn().equals(LoginSessionManager.SortColumn.IPADDRESS))
            asc = !currSortBean.isAscending();
          else
            asc = true;
          
          System.out.println("IPADDRESS :: " + asc);

          sortBy(new UserSortBean(LoginSessionManager.SortColumn.IPADDRESS, asc), true);
        }
    };

    loginSortButton = new ImageButton("loginSort", loginSortImage) {
        /** Serial version. */
        private static final long serialVersionUID = 1L;

        @Override
        protected void onSubmit() {
          boolean asc = false;
          UserSortBean currSortBean = userPageBean.getCurrentSortBean();
          
          if (currSortBean != null && currSortBean.getColumn().equals(LoginSessionManager.SortColumn.LOGIN_TIME))
            asc = !currSortBean.isAscending();
          else
            asc = true;
          
          System.out.println("LOGIN_TIME :: " + asc);

          sortBy(new UserSortBean(LoginSessionManager.SortColumn.LOGIN_TIME, asc), true);
        }
    };

    //add these to page
    add(userNameSortButton);
    add(userLongNameSortButton);
    add(ipAddrSortButton);
    add(loginSortButton);
  }
 
  /**
   * Builds the page buttons, the page-size field and its button, and the page number and count
   * labels, then sets which buttons are enabled from the bean. Callers that already added these
   * must call removePageButtons first, because Wicket rejects a second child with the same id.
   */
  private void addPageButtons()
  {
    firstPageButton = new Button("firstPage", new StringResourceModel("First", this, null)) {
        /** Serial version. */
        private static final long serialVersionUID = 1L;

        @Override
        protected void onSubmit() {
          gotoFirstPage();
        }
    };

    prevPageButton = new Button("prevPage", new StringResourceModel("Prev", this, null)) {
        /** Serial version. */
        private static final long serialVersionUID = 1L;

        @Override
        protected void onSubmit() {
          gotoPrevPage();
        }
    };
  
    nextPageButton = new Button("nextPage", new StringResourceModel("Next", this, null)) {
        /** Serial version. */
        private static final long serialVersionUID = 1L;

        @Override
        protected void onSubmit() {
          gotoNextPage();
        }
    };
  
    lastPageButton = new Button("lastPage", new StringResourceModel("Last", this, null)) {
        /** Serial version. */
        private static final long serialVersionUID = 1L;

        @Override
        protected void onSubmit() {
          gotoLastPage();
        }
    };
    
    add(firstPageButton);
    add(prevPageButton);
    add(nextPageButton);
    add(lastPageButton);
    
    // Only works after the four buttons above exist; it sets their enabled state on the new
    // instances.
    enableDisablePageButtons();
    
    pageSize = new TextField("pagesize", new PropertyModel(userPageBean, "pageSize"), Integer.class);
    // Required and at least 1; since only pageSizeSubmit keeps default form processing, these
    // checks run only when that button or another default-processing button submits.
    pageSize.add(NumberValidator.minimum(1L));
    pageSize.setRequired(true);

    // add pagesize textbox
    add(pageSize);
    
    // add pagesize submit button
    pageSizeSubmit = new Button("pagesizesubmit", new StringResourceModel("Update page size", this, null)) {
        /** Serial version. */
        private static final long serialVersionUID = 1L;

        @Override
        protected void onSubmit() {
          // By this point form processing has already stored the typed value through the
          // PropertyModel; this passes it through setPageSize once more.
          userPageBean.setPageSize(userPageBean.getPageSize());

          AdminSession adminSession = (AdminSession) Session.get();
          // Saving the size in the session lets later UsersForm instances start with it.
          adminSession.setUserPageSize(userPageBean.getPageSize());

          // The label added here is removed and recreated again by removePageButtons and
          // addPageButtons a few lines below.
          UsersForm.this.remove(pageCountLabel);
          pageCountLabel = new Label("pageCount", Integer.toString(userPageBean.getLastPageNum() + 1));
          UsersForm.this.add(pageCountLabel);
          
          // Paging restarts at page 0, since the old page number may not exist under the new size.
          gotoFirstPage();
          UsersForm.this.modelChanged();
          removePageButtons();
          addPageButtons();
        }
    };
    
    // With default processing off, the navigation buttons skip validation and model updates.
    // Paging therefore works even when the page-size field holds invalid text, but checkbox
    // changes made before paging are not written to the beans.
    firstPageButton.setDefaultFormProcessing(false);
    prevPageButton.setDefaultFormProcessing(false);
    nextPageButton.setDefaultFormProcessing(false);
    lastPageButton.setDefaultFormProcessing(false);

    add(pageSizeSubmit);

    // add page label (current page).
    pageNumLabel = new Label("pageNum", Integer.toString(userPageBean.getPageNum() + 1));
    add(pageNumLabel);

    // add last page label
    pageCountLabel = new Label("pageCount", Integer.toString(userPageBean.getLastPageNum() + 1));
    add(pageCountLabel);
  }

  /**
   * Must precede addSortButtons so the new buttons can reuse the same ids.
   */
  private void removeSortButtons()
  {
    remove(userNameSortButton);
    remove(userLongNameSortButton);
    remove(ipAddrSortButton);
    remove(loginSortButton);   
  }
  
  private void removePageButtons()
  {
    remove(firstPageButton);
    remove(prevPageButton);
    remove(nextPageButton);
    remove(lastPageButton);
    remove(pageSize);
    remove(pageSizeSubmit);
    remove(pageNumLabel);
    remove(pageCountLabel);
  }

  /**
   * Collects the session UUIDs of every selected combined user across all pages, not just the
   * visible one; the set drops duplicate UUIDs. With nothing selected it does nothing.
   */
  public final void forceLogoutUsers() {
    //get selected users from the list, logout on server thru login session manager.
    HashSet<String> sessions = new HashSet<String>(89);

    // build up set of selected users
    for (CombinedLoginSessionBean sessionBean: userPageBean.getUsers()) {
      if (sessionBean.selected) {
        for (LoginSession loginSession : sessionBean.getLoginSessions()){
          sessions.add(loginSession.getSessionUUID());
        }
      }
    }

    // if there is anyone in the list, logout them.
    if (sessions.size() > 0) {
      try {
        LoginSessionManager.getInstance().forceLogout(sessions);
        // Reloads the session list from the manager so logged-out users disappear from the bean.
        userPageBean.setUsers(LoginSessionManager.getInstance().getCombinedLoginSessions());
        
        modelChanged();
        usersList.modelChanged();
        getPage().modelChanged();
        // Responds with a freshly built UsersPage, which rereads the sessions and the saved sort
        // and page size.
        setResponsePage(UsersPage.class);
      } catch (AdminException e) {
        // The exception is first handed to EspBasicPage.assertNotLogoutException; if that returns,
        // the message is shown as a form error and the current page stays.
        EspBasicPage.assertNotLogoutException(this, e);
        this.error(e.getMessage());
        e.printStackTrace();
      }
    }
  }

  /**
   * Saves the sort in the session, points exactly one column's image at the up or down arrow, and
   * re-sorts the bean's users. With rebuildUi true it also recreates the sort and page components
   * so the new images and page labels appear.
   */
  private void sortBy(UserSortBean sortBean, boolean rebuildUi) {
    AdminSession adminSession = (AdminSession)Session.get();
    adminSession.setUserSortBean(sortBean);
    
    // set the sort imagery
    switch (sortBean.getColumn()){
      case USERNAME:
        userNameSortImage = sortBean.isAscending() ? SORT_ASCEND : SORT_DESCEND;
        userLongNameSortImage = SORT_INACTIVE;
        ipAddrSortImage = SORT_INACTIVE;
        loginSortImage = SORT_INACTIVE;
        break;
      case USERLONGNAME:
        userNameSortImage = SORT_INACTIVE;
        userLongNameSortImage = sortBean.isAscending() ? SORT_ASCEND : SORT_DESCEND;
        ipAddrSortImage = SORT_INACTIVE;
        loginSortImage = SORT_INACTIVE;
        break;
      case IPADDRESS:
        userNameSortImage = SORT_INACTIVE;
        userLongNameSortImage = SORT_INACTIVE;
        ipAddrSortImage = sortBean.isAscending() ? SORT_ASCEND : SORT_DESCEND;
        loginSortImage = SORT_INACTIVE;
        break;
      case LOGIN_TIME:
        userNameSortImage = SORT_INACTIVE;
        userLongNameSortImage = SORT_INACTIVE;
        ipAddrSortImage = SORT_INACTIVE;
        loginSortImage = sortBean.isAscending() ? SORT_ASCEND : SORT_DESCEND;
        break;
      // Any other column, e.g. CLIENT_TYPE, leaves every arrow inactive.
      default:
        userNameSortImage = SORT_INACTIVE;
        userLongNameSortImage = SORT_INACTIVE;
        ipAddrSortImage = SORT_INACTIVE;
        loginSortImage = SORT_INACTIVE;
        break;
    }

    // Data is re-sorted before the buttons are rebuilt, so the rebuilt page labels and button
    // states reflect the sorted list.
    userPageBean.sortUsersBy(sortBean.getColumn(), sortBean.isAscending());
    userPageBean.setCurrentSortBean(sortBean);

    if (rebuildUi) {
      removeSortButtons();
      addSortButtons();
      removePageButtons();
      addPageButtons();
    }
  } 

  protected void gotoFirstPage() {
    gotoPage(0);
  }

  protected void gotoLastPage() {
    gotoPage(userPageBean.getLastPageNum());
  }

  protected void gotoPrevPage() {
    gotoPage(userPageBean.getPrevPageNum());
  }

  protected void gotoNextPage() {
    gotoPage(userPageBean.getNextPageNum());
  }

  /**
   * Sets the page number in the bean and marks the list and form changed so the rows re-render. It
   * then replaces the page label and rebuilds the page controls so their enabled state matches the
   * new page.
   */
  protected void gotoPage(int pageNum) {
    userPageBean.setPageNum(pageNum);
    // update the user data set (page data)
    usersList.modelChanged();
    // the form (the container for the listview) is told that its model has changed as well
    modelChanged();
    
    // replace page label
    remove(pageNumLabel);
    pageNumLabel = new Label("pageNum", Integer.toString(userPageBean.getPageNum() + 1));
    add(pageNumLabel);

    removePageButtons();
    addPageButtons();
  }
  
  /**
   * Called when the dropdown changes, after the PropertyModel has stored the new client type. All
   * removes the cull; Full culls by a null client-type value and CoreClient by "CoreClient". After
   * a cull the saved sort is applied again, with rebuildUi false.
   */
  private void onClientTypeChanged() {
	  if (userPageBean.getClientType().equals(CLIENT_TYPE_ALL)) {
		  userPageBean.uncullUsers();
	  } else {
		  String cullValue = null;
		  if (userPageBean.getClientType().equals(CLIENT_TYPE_FULL)) {
			  cullValue = null;
		  } else if (userPageBean.getClientType().equals(CLIENT_TYPE_CORECLIENT)) {
			  cullValue = "CoreClient";
		  }
		  
		  userPageBean.cullUsersBy(LoginSessionManager.SortColumn.CLIENT_TYPE, cullValue);
		  
		  sortBy(((AdminSession)Session.get()).getUserSortBean(), false);
	  }
	  
	  // Updates the enabled state of the existing page buttons in place rather than rebuilding
	  // them.
	  enableDisablePageButtons();
	  
	  // update UI
	  remove(pageNumLabel);
	  // The page labels are replaced here because filtering can change both the current page and
	  // the page count.
	  pageNumLabel = new Label("pageNum", Integer.toString(userPageBean.getPageNum() + 1));
	  add(pageNumLabel);
	  
	  remove(pageCountLabel);
	  pageCountLabel = new Label("pageCount", Integer.toString(userPageBean.getLastPageNum() + 1));
	  add(pageCountLabel);
	  
	  usersList.modelChanged();
  }
  
  /**
   * Enables First and Prev except on page 0, and Next and Last except on the last page. With a
   * single page, where both numbers are 0, all four are disabled.
   */
  private void enableDisablePageButtons() {
	  boolean enablePrevAndFirst = userPageBean.getPageNum() != 0;
	  boolean enableNextAndLast = userPageBean.getPageNum() != userPageBean.getLastPageNum();

	  firstPageButton.setEnabled(enablePrevAndFirst);
	  prevPageButton.setEnabled(enablePrevAndFirst);
	  nextPageButton.setEnabled(enableNextAndLast);
	  lastPageButton.setEnabled(enableNextAndLast);
  }
}
