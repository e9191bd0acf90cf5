package com.tallarix.eevee.urm.rice.touch;

import com.tallarix.eevee.urm.core.impl.rwpservice.RPMService;
import com.tallarix.gear.urm.PermissionUtils;
import com.tallarix.rice.dashboardsuite.system.DBHelper;
import com.tallarix.rice.dashboardsuite.system.IDashBoardSystem;
import com.tallarix.rice.touch.window.ITouchLockActionDelegate;
import com.tallarix.rice.touch.window.TouchContentArea;
import com.tallarix.rice.touch.window.TouchWorkbenchWindow;
import com.tallarix.urm.core.impl.datasource.CSDataSourceProvider;
import com.tallarix.urm.core.impl.service.AbstractLoginPreferences;
import com.tallarix.urm.core.impl.service.DefaultPermissionsService;
import com.tallarix.urm.core.permission.IMultipleSourceService;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.core.permission.IUserListener;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.core.util.IDataSourceProvider;
import com.tallarix.urm.core.util.ILoginResponse;
import com.tallarix.urm.rice.internal.URMServiceHelper;
import com.tallarix.urm.rice.prodtree.URMTreeObjectRegistry;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link DBEUrmTouchServiceHelper} a {@link URMServiceHelper} subclass
 * used to drive the touch login and logged-in screens against the
 * connected RPM data source.
 * 
 * 
 * 
 */
public class DBEUrmTouchServiceHelper extends URMServiceHelper implements
        LoginScreenPanel.ILoginScreenDelegate, ITouchLockActionDelegate,
        LoggedInScreenPanel.ILoggedInScreenDelegate, IUserListener,
        IDashBoardSystem.ISystemTimeOutListener {
    private static final String SERVER_CONNECTION_ERROR_TITLE = "Server Connection Error";
    private static final String NO_RPM_SERVER_CONNECTED_MSG = "No RPM Server Connected";
    private static final Logger logger = LoggerFactory.getLogger(DBEUrmTouchServiceHelper.class);
    private LoginUIState loginUIState;
    private IDashBoardSystem  dbSystem;

    @Override
    public void setPermissionsService(DefaultPermissionsService service) {
        super.setPermissionsService(service);
        service.addUserListener(this);
        // loginUIState exists only after this runs; the methods below that read it need the
        // permissions service set first.
        loginUIState = new LoginUIState(service);
    }

    /**
     * Prompts for sign in to the current login server.  The login server
     * is the first connected, non-legacy RPM data source.
     * 
     * @param force
     *            - forces the display of the sign in view
     * @param lockUI
     *            - ignored here
     */
    @Override
    public void promptForSignIn(boolean force, boolean lockUI) {
        if (!canDisplayLoginView()) {
            return;
        }
        // An active user and source skip the prompt unless force is set.
        if (loginUIState.isLoggedIn(force)) {
            return;
        }
        // Built and shown on the Swing event thread because it creates Swing panels.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                displayLoginScreen();
            }
        });
    }

    /**
     * returns whether the login view can be displayed
     * 
     * @return whether or not the login view can be displayed
     */
    public boolean canDisplayLoginView() {
        synchronized (this) {
            // Refused only when both the dashboard system and the RPM service are unavailable;
            // isSystemAvailable may also attach the system here.
            if (!isSystemAvailable() && !RPMService.isServiceReady()) {
                return false;
            }
            // Prevents a second login view from opening over one already shown.
            if (loginUIState.isLoginViewActive()) {
                return false;
            }
            return true;
        }
    }

    /**
     * Signs a user in to the current active RPM data source.
     * 
     * @param username
     *            - the user's username
     * @param password
     *            - the users password
     * @return null - if the login was successful, otherwise it returns and
     *         error message
     */
    @Override
    public String login(String username, String password) {
        IDataSourceProvider server = loginUIState.getRPMDataSource();
        DefaultPermissionsService service = loginUIState.service;
        if (server == null || service == null) {
            return createErrorMsg(SERVER_CONNECTION_ERROR_TITLE,
                    NO_RPM_SERVER_CONNECTED_MSG);
        }

        // The RPM source must be active before credentials are checked against its user source.
        if (!service.setActiveSource(server.getSourceID(), false)) {
            return createErrorMsg("Data Source Unavailable",
                    "Your selected server was not available.  Please try again.");
        }

        // Both fields are trimmed, so leading or trailing spaces in a password are dropped.
        ILoginResponse response = service.getUserSource().getLoginResponse(
                username.trim(), password.trim());
        IUser user = response.getUser();

        if (user != null) {
            // A known but inactive user gets its own message instead of the generic failure.
            if (user.isActive()) {
                loginComplete(user);
                return null;
            }
            return createErrorMsg("Account Disabled",
                    "This account has been disabled.  Please contact your system administrator.");
        }
        // Prefers the server's message; otherwise falls back to generic text.
        String msg = response.getResponseMessage() != null ? response
                .getResponseMessage() : "Invalid username or password";
        return createErrorMsg("Login Error", msg);
    }

    /**
     * Logs the user in with the default username
     * 
     * @return null if the login was successful, otherwise it returns and
     *         error message
     */
    @Override
    public String loginAsDefault() {
        IDataSourceProvider server = loginUIState.getRPMDataSource();
        if (server != null) {
            loginUIState.service.setActiveSource(server.getSourceID(), false);
            // Default login hands a null user to setActiveUser.
            loginComplete(null);
            return null;
        }

        logger.error("No valid RPM sources found");
        return createErrorMsg(SERVER_CONNECTION_ERROR_TITLE,
                NO_RPM_SERVER_CONNECTED_MSG);
    }

    /**
     * User pressed the lock button
     */
    @Override
    public void lockButtonSelected() {
        // Shows the login screen when no session is active, otherwise the logged-in panel.
        if (!loginUIState.service.isServiceActive()) {
            displayLoginScreen();
        } else {
            displayLoggedInScreen();
        }
    }

    /**
     * Closes the logged in view
     */
    @Override
    public void closeLoggedInView() {
        closeAndResetViews();
    }

    /**
     * logs the active user out of the DBE service.
     */
    @Override
    public void logout() {
        // Order: close the current view, sign out, then show the login screen.
        closeLoggedInView();
        loginUIState.signOut();
        displayLoginScreen();
    }

    /**
     * Handle the user changed event, this is where we should reset any ui
     * information that depends on the users permission.
     * 
     * @param service
     *            - the service that sent the event
     * @param user
     *            - the user currently logged in
     */
    @Override
    public void userChanged(IPermissionsService service, IUser user) {

        if (user != null) { // must have just logged in or the user changed
            // shouldRefreshView clears the force flag as a side effect, so it is called once per
            // event.
            if (loginUIState.shouldRefreshView(user) && isSystemAvailable()) {
                dbSystem.refreshDashBoardSystemDevice();
            }
            closeAndResetViews();
            if (loginUIState.shouldDisplayLogin()) {
                displayLoginScreen();
            }
        } else { // just loggend out of the system or changed to DEFAULT
            // From here loginUIState starts afresh, and this helper hears no user changes until
            // setPermissionsService runs again; the lock delegate and timeout listener are dropped
            // too, until the dashboard system is attached again.
            loginUIState.service.removeUserListener(this);
            loginUIState = new LoginUIState(loginUIState.service);
            setLockButtonActionDelegate(null);
            if (isSystemAvailable()) {
                dbSystem.setTimeoutListener(null);
                dbSystem.refreshDashBoardSystemDevice();
                dbSystem = null;
            }
        }
    }

    private boolean isSystemAvailable() {

        // Attaches the dashboard system once it reports a device ID; the lock delegate, timeout
        // and listener are registered only on that attach.
        if (dbSystem == null) {
            IDashBoardSystem system = DBHelper.getDefault().getSystem();
            if (system != null && system.getDeviceId() != null) {
                dbSystem = system;
                setLockButtonActionDelegate(this);
                setDeviceTimeoutParam();
                dbSystem.setTimeoutListener(this);
            }
        }
        return dbSystem != null;
    }

    private void setDeviceTimeoutParam() {
        // Pushes the saved timeout to the device, then refreshes it if a refresh is still forced.
        dbSystem.initTimeout(loginPrefs.getTimeout().getValue());
        if (loginUIState.getForceUIRefresh()) {
            dbSystem.refreshDashBoardSystemDevice();
        }
    }

    private void setLockButtonActionDelegate(ITouchLockActionDelegate delegate) {
        TouchContentArea contentArea = TouchWorkbenchWindow.getShared()
                .getContentArea();
        if (contentArea != null) {
            contentArea.setLockActionDelegate(delegate);
        }
    }

    private void displayLoginScreen() {
        if (!canDisplayLoginView()) {
            return;
        }
        closeAndResetViews();
        // Set before display so canDisplayLoginView refuses re-entry.
        loginUIState.setLoginViewActive(true);
        TouchWorkbenchWindow.getShared().displayLoginView(
                new LoginScreenPanel(this));
    }

    private void displayLoggedInScreen() {
        // Uses an empty name when there is no active user.
        String username = loginUIState.service.getActiveUser() != null ? loginUIState.service
                .getActiveUser().getDisplayName() : "";
        LoggedInScreenPanel view = new LoggedInScreenPanel(this, username,
                loginUIState.shouldEnableLogout());
        TouchWorkbenchWindow.getShared().displayLoginView(view);
    }

    private void closeAndResetViews() {
        // Clears the flag so a login view can be shown again.
        loginUIState.setLoginViewActive(false);
        TouchWorkbenchWindow.getShared().hideLoginView();
    }

    private String createErrorMsg(String title, String msg) {

        // For example, "Login Error : Invalid username or password".
        return title + " : " + msg;
    }

    private void loginComplete(IUser user) {
        loginUIState.setActiveUser(user);
        closeAndResetViews();
    }

    @Override
    public void timeoutChanged(int timeoutEnum) {

        // The device reports a raw value; the nearest TimeoutValue is saved to preferences.
        AbstractLoginPreferences.TimeoutValue timeVal = AbstractLoginPreferences.TimeoutValue
                .getClosestTimeout(timeoutEnum);
        loginPrefs.setTimeoutValue(timeVal);
        loginPrefs.save();
    }

    private class LoginUIState {
        public final DefaultPermissionsService service;
        /**
         * Starts true, so the first user allowed both read and write counts as a permission
         * change.
         */
        private boolean curentPermissionDenied = true;
        /**
         * Starts true, so the first user event or device attach refreshes the dashboard once.
         */
        private boolean forceUIRefresh = true;
        private boolean isDefaultUser = true;
        private boolean loginViewActive = false;

        public LoginUIState(DefaultPermissionsService service) {
            super();
            this.service = service;
        }

        public void setLoginViewActive(boolean state) {
            loginViewActive = state;
        }

        public boolean isLoginViewActive() {
            return loginViewActive;
        }

        public boolean shouldDisplayLogin() {
            // Default users and offline default sources never get the login screen.
            if (isDefaultUser || isOfflineDefault()) {
                return false;
            }
            return true;
        }

        public boolean shouldEnableLogout() {
            return !isOfflineDefault();
        }

        public boolean isLoggedIn(boolean force) {
            // force always reports not logged in, so the prompt is shown.
            return !force && service.getActiveUserID() != null
                    && service.getActiveSource() != null;
        }

        public void setActiveUser(IUser user) {
            service.setActiveUser(user);
            isDefaultUser = service.isDefaultUser();
        }

        public void signOut() {
            // With a default user or no user there is nothing to sign out.
            if (service.isDefaultUser() || service.getActiveUserID() == null) {
                return;
            }
            service.signOut(true);
        }

        public boolean shouldRefreshView(IUser user) {
            boolean val = didPermissionChange(user) || forceUIRefresh;
            forceUIRefresh = false;
            return val;
        }

        public boolean getForceUIRefresh() {
            return forceUIRefresh;
        }

        public IDataSourceProvider getRPMDataSource() {
            IDataSourceProvider[] sources = ((IMultipleSourceService) service)
                    .getSources();
            for (IDataSourceProvider source : sources) {
                // Returns the first registered, non-legacy source in getSources order; every
                // source must be a CSDataSourceProvider for the cast.
                if (URMTreeObjectRegistry.getRegistry().getDataSourceTreeObj(
                		source.getSourceID()) != null
                    && !((CSDataSourceProvider)source).getIsLegacy()) {
                    return source;
                }
            }
            return null;
        }

        private boolean isOfflineDefault() {
            return service.isDataSourceProviderOfflineDefault();
        }

        private boolean didPermissionChange(IUser user) {
            // what was denied is different, so return true
            boolean isDenied = isPermissionDenied(user);
            if (isDenied != curentPermissionDenied) {
                // Stores the new state so only transitions count as changes.
                curentPermissionDenied = isDenied;
                return true;
            }

            return false;
        }

        private boolean isPermissionDenied(IUser user) {
            // Without a dashboard system nothing is checked and the state stays as it was; a
            // refusal of either read or write counts as denied.
            IDashBoardSystem system = DBHelper.getDefault().getSystem();
            if (system == null) {
                return curentPermissionDenied;
            }
            String systemId = PermissionUtils.convertHardwareIdentifier(system.getDeviceHardwareId());
            boolean writeDenied = !service.isAllowed(user, systemId,
                    "write");
            boolean readDenied = !service.isAllowed(user, systemId,
                    "read");
            return writeDenied || readDenied;
        }
    }
}
