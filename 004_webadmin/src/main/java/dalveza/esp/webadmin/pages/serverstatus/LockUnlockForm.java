/*
 * Form with two image buttons that toggle the session's lock flag, and only the button matching
 * the current flag is visible. unlockButton sets the session locked, hides and disables the nav
 * bar, and clears the markup cache, the session and its page maps. lockButton clears the flag,
 * restores the nav bar and sends the user to the login page. Each click calls modelChanged, and
 * onModelChanged then swaps which button shows.
 */
package dalveza.esp.webadmin.pages.serverstatus;

import dalveza.esp.webadmin.AdminSession;
import dalveza.esp.webadmin.components.NavBar;
import dalveza.esp.webadmin.pages.login.LoginPage;

import wicket.PageMap;
import wicket.ResourceReference;
import wicket.Session;
import wicket.markup.html.form.Button;
import wicket.markup.html.form.Form;
import wicket.markup.html.form.ImageButton;

public class LockUnlockForm extends Form {
	private static final long serialVersionUID = -70998191979325353L;
	NavBar navBar;
	Button lockButton, unlockButton;

	public LockUnlockForm(String componentName, NavBar navBar) {
		super(componentName);
		this.navBar = navBar;

		// Read once here to choose the initial button; the handlers fetch Session.get() again
		// because they run in a later request.
		AdminSession session = (AdminSession) Session.get();
		unlockButton = new ImageButton("unlockButton", new ResourceReference(
				getClass(), "unlocked.png")) {
			public final void onSubmit() {
				AdminSession session = (AdminSession) Session.get();
				session.setLocked(true);
				LockUnlockForm.this.modelChanged();
				LockUnlockForm.this.navBar.setEnabled(false);
				LockUnlockForm.this.navBar.modelChanged();
				LockUnlockForm.this.navBar.setVisible(false);
				// This clears the application-wide markup cache, not just this session's.
				getApplication().getMarkupCache().clear();
				Session.get().clear();
				// Remove all page maps of the session.
				Session.get().visitPageMaps(new Session.IPageMapVisitor() {
					public void pageMap(PageMap map) {
						map.remove();
					}
				});
			}
		};

		lockButton = new ImageButton("lockButton", new ResourceReference(
				getClass(), "locked.png")) {
			public final void onSubmit() {
				AdminSession session = (AdminSession) Session.get();
				session.setLocked(false);
				LockUnlockForm.this.modelChanged();
				LockUnlockForm.this.navBar.setEnabled(true);
				LockUnlockForm.this.navBar.modelChanged();
				LockUnlockForm.this.navBar.setVisible(true);
				setResponsePage(LoginPage.class);
			}
		};

		if (session.isLocked()) {
			unlockButton.setVisible(false);
			lockButton.setVisible(true);
		} else {
			unlockButton.setVisible(true);
			lockButton.setVisible(false);
		}

		add(lockButton);
		add(unlockButton);
	}

	/**
	 * Repeats the constructor's visibility rule, so the two must stay in step.
	 */
	protected void onModelChanged() {
		super.onModelChanged();
		AdminSession session = (AdminSession) Session.get();
		if (session.isLocked()) {
			unlockButton.setVisible(false);
			lockButton.setVisible(true);
		} else {
			unlockButton.setVisible(true);
			lockButton.setVisible(false);
		}
	};

}
