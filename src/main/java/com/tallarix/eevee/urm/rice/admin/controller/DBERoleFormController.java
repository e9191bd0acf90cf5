/*
 * Builds and drives a role-editing form: a properties tab with domain, name, three flag checkboxes
 * and an assigned-user list, plus a permissions tab supplied by a separate form. setRole loads a
 * role into the widgets, locks fields the active user may not edit, fetches the role's users
 * through a web service request, and disables editing for LDAP roles. isDirty compares the widgets
 * against the loaded role, and Apply saves the permissions form, then the role properties, then
 * the user assignments before notifying the update listener. The widget fields are dereferenced
 * without null checks, so createPropertiesTabUI must have run before the listeners are added or
 * setRole is called.
 */
package com.tallarix.eevee.urm.rice.admin.controller;

import com.tallarix.eevee.urm.core.impl.rwpservice.IWebServiceResponse;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.ListUsersRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.SaveRoleRequest;
import com.tallarix.eevee.urm.core.impl.userprofile.DBERole;
import com.tallarix.eevee.urm.core.impl.userprofile.DBEUser;
import com.tallarix.eevee.urm.rice.admin.dialogs.DBEAddHolderDialog;
import com.tallarix.eevee.urm.rice.admin.dialogs.DBEPermHolderForm;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.core.userprofile.IRole;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.rice.admin.dialogs.IDialogUpdateListener;
import com.tallarix.urm.rice.admin.viewer.UserListTable;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DBERoleFormController extends AbstractFormController {

	/** The title of the permissions holder tab. */
	private static final String TAB_PERMISSIONS_TITLE = "Permissions";

	/** The minimum number of pixels the dialog must be taller than to reorganize the Active, Admin, and RA checkboxes. */
	private static final int MIN_CHECKBOX_COL_HEIGHT = 600;

	/** The minimum height of the user list. */
	private static final int MIN_USERLIST_HEIGHT = 75;

	/** The form that is used to handle the role permissions. */
	private final DBEPermHolderForm permissionHolderForm;

	/** The role with the relevant data. */
	private DBERole			role;

	/* Main tab widgets. */
	private Text			displayNameText;
	private Button			activeStateButton;
	private Button			administrativeButton;
	private Button			remotelyAssignableButton;
	private Text			domainText;

	/* User list widgets. */
	private TableViewer userListViewer;
	private Button addUsersButton;
	private Button removeUsersButton;
	private IPermissionsService permissionsService;


	/**
	 * Keeps the services and assigns the inherited holderListTable, which backs the user list
	 * viewer and every add or remove of users.
	 */
	public DBERoleFormController(IDialogUpdateListener updateListener, Shell parentShell, DBEPermHolderForm permissionHolderForm, IPermissionsService permService) {
		super(updateListener, parentShell);
		this.permissionsService = permService;

		this.permissionHolderForm = permissionHolderForm;

		this.holderListTable = new UserListTable();
	}

	@Override
	public Control createDialogArea(Composite parent, int style) {
		// The base dialog area is built first because the Permissions tab is added to the
		// tabFolder it creates.
		Control retComposite = super.createDialogArea(parent, style);

		createTab(tabFolder, TAB_PERMISSIONS_TITLE, this.permissionHolderForm.createComposite(tabFolder, SWT.NONE));

		return retComposite;
	}

	@Override
	protected Control createPropertiesTabUI(final Composite parent, int style) {
		/* Main ui container. */
		Composite dialogContents = new Composite(parent, style);
		// Two columns: a label on the left and its control on the right; the user list and button
		// rows span both.
		GridLayout gl = new GridLayout(2, false);
		dialogContents.setLayout(gl);

		/* Domain row. */
		GridData gd = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);

		Label label = new Label(dialogContents, SWT.NONE);
		label.setText("Domain:");
		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		label.setLayoutData(gd);

		// The domain is read-only and only filled in by setRole.
		domainText = new Text(dialogContents, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		domainText.setLayoutData(gd);
		domainText.setText("");
		domainText.setEnabled(false);


		/* Display name row. */
		label = new Label(dialogContents, SWT.NONE);
		label.setText("Name:");
		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		label.setLayoutData(gd);

		displayNameText = new Text(dialogContents, SWT.SINGLE | SWT.BORDER);
		displayNameText.setTextLimit(FIELD_MAX_SIZE_MIDDLE);
		gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		// The name field's width hint is one tenth of the default screen's width, read through
		// AWT; on a 1920-pixel display it asks for 192 pixels.
		GraphicsDevice graphics = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		int width = graphics.getDisplayMode().getWidth();
		gd.widthHint = width/10;
		displayNameText.setLayoutData(gd);
		// role is usually still null when the tab is built, so the name stays empty until setRole
		// fills it.
		if (role != null)
			displayNameText.setText(role.getDisplayName());

		// Active checkbox column.
		label = new Label(dialogContents, SWT.NONE);
		// The empty label occupies the left column so the checkbox row lines up under the text
		// fields.
		label.setText("");
		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		label.setLayoutData(gd);

		Composite checkboxComposite = new Composite(dialogContents, style);
		final RowLayout checkboxRowLayout = new RowLayout(SWT.HORIZONTAL);
		checkboxComposite.setLayout(checkboxRowLayout);
		// One RowData instance is shared by all three checkboxes.
		RowData checkboxRD = new RowData();

		// Active checkbox
		activeStateButton = new Button(checkboxComposite, SWT.CHECK);
		activeStateButton.setText("Active");
		activeStateButton.setLayoutData(checkboxRD);

		// Admin checkbox
		administrativeButton = new Button(checkboxComposite, SWT.CHECK);
		administrativeButton.setText("Administrative");
		administrativeButton.setLayoutData(checkboxRD);

		// RA checkbox
		remotelyAssignableButton = new Button(checkboxComposite, SWT.CHECK);
		remotelyAssignableButton.setText("Remotely Assignable");
		remotelyAssignableButton.setLayoutData(checkboxRD);

		// Every shell resize re-evaluates whether the checkboxes are laid out in a row or a
		// column.
		parent.getShell().addListener(SWT.Resize, new Listener() {
			@Override
			public void handleEvent(Event e) {
				switchLayout(parent, checkboxRowLayout);
			}
		});

		label = new Label(dialogContents, SWT.NONE);
		label.setText("Users assigned to this role");
		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		label.setLayoutData(gd);

		// User list table
		this.userListViewer = this.holderListTable.createViewer(dialogContents, SWT.BORDER | SWT.MULTI, this);
		// The list spans both columns and takes spare vertical space, never shrinking below
		// MIN_USERLIST_HEIGHT.
		gd = new GridData(SWT.FILL, SWT.FILL, true, true,2,1);
		gd.heightHint = MIN_USERLIST_HEIGHT;
		gd.minimumHeight = MIN_USERLIST_HEIGHT;
		this.userListViewer.getControl().setLayoutData(gd);


		/*
		 * Create the grid for the Add/Remove User buttons.
		 */
		gd = new GridData(SWT.LEFT, SWT.FILL, false, false, 2, 1);
		Composite addRemoveUserButtons = new Composite(dialogContents, style);
		GridLayout grid = new GridLayout (2, true);
		addRemoveUserButtons.setLayout(grid);
        addRemoveUserButtons.setLayoutData(gd);

		// Add user button
		this.addUsersButton = new Button(addRemoveUserButtons, SWT.PUSH);
		this.addUsersButton.setText("Add User...");
		// Both user buttons start disabled; setRole enables Add, and Remove follows the list
		// selection.
		this.addUsersButton.setEnabled(false);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		this.addUsersButton.setLayoutData(gd);


		// Remove User button
		this.removeUsersButton = new Button(addRemoveUserButtons, SWT.PUSH);
		this.removeUsersButton.setText("Remove User");
		this.removeUsersButton.setEnabled(false);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		this.removeUsersButton.setLayoutData(gd);


		return dialogContents;
	}

	/**
	 * Switches the layout for the active, administrative, and remotely assignable checkboxes based on the rowlayout type
	 * @param parent
	 * @param checkboxRowLayout
	 */
	private void switchLayout(Composite parent, RowLayout checkboxRowLayout) {
		// A shell 600 pixels tall or less lays the checkboxes out horizontally; a 650-pixel shell
		// stacks them vertically. The type is written only when it differs from the current one.
		if (parent.getShell().getSize().y <= MIN_CHECKBOX_COL_HEIGHT && checkboxRowLayout.type != SWT.HORIZONTAL) {
			checkboxRowLayout.type = SWT.HORIZONTAL;
		} else if (parent.getShell().getSize().y > MIN_CHECKBOX_COL_HEIGHT && checkboxRowLayout.type != SWT.VERTICAL) {
			checkboxRowLayout.type = SWT.VERTICAL;
		}
	}

	@Override
	protected void createListeners() {
		// Apply Button
		this.applyButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The permissions form saves before saveChanges, and it saves even when
				// saveChanges returns early because nothing on this tab is dirty.
				permissionHolderForm.saveSettings();
				saveChanges();
			}
		});

		// Add User Button
		this.addUsersButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				showAddUser(addUsersButton.getShell());
			}
		});

		// Remove User Button
		this.removeUsersButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				removeUsersFromList(userListViewer.getSelection());
			}
		});

		// Listener that determines if the active user is selected, and sets the enabled state of the remove button.
		this.userListViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				ISelection selection = userListViewer.getSelection();
				if(selection.isEmpty()) {
					removeUsersButton.setEnabled(false);
				} else {
					// Removal is allowed only if the selection excludes the signed-in user and the
					// role is not LDAP-backed, so users cannot remove themselves from a role.
					removeUsersButton.setEnabled(!isActiveUserSelected(selection) && !role.isLDAP());
				}
			}
		});

		// Listener that determines if the Delete key was pressed, and removes selected users.
		this.userListViewer.getControl().addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// if the delete character is pressed and the Remove button allows it (a role is loaded, it is not represented in LDAP and the active user is not selected), remove the user from the list of users assigned to that role.
				if(e.character == SWT.DEL && removeUsersButton.getEnabled()) {
					removeUsersFromList(userListViewer.getSelection());
				}
			}
		});
	}

	/**
	 * Walks the selection and reports true as soon as any IUser equals the service's active user;
	 * a null or unstructured selection yields false.
	 */
	private boolean isActiveUserSelected(ISelection selection) {
		boolean activeUserSelected = false;
		if(selection != null && selection instanceof IStructuredSelection) {
			IStructuredSelection selectedUsers = (IStructuredSelection)selection;
			Iterator<?> it = selectedUsers.iterator();
			while(it.hasNext()) {
				Object obj = it.next();
				if(obj instanceof IUser) {
					IUser user = (IUser)obj;
					IUser activeUser = permissionsService.getActiveUser();
					if(user.equals(activeUser)) {
						activeUserSelected = true;
						break;
					}
				}

			}
		}

		return activeUserSelected;
	}

	/**
	 * Rebuilds the table contents as the current holders minus the selected ones; the role on the
	 * server is unchanged until saveChanges. removeAll matches by equals, so every equal entry
	 * goes.
	 */
	protected void removeUsersFromList(ISelection selection) {
		if(selection != null && selection instanceof IStructuredSelection){
			Collection<IPermissionHolder> users = new LinkedList<IPermissionHolder>();
			Collection<IPermissionHolder> newUsers = new LinkedList<IPermissionHolder>();
			IStructuredSelection struc = (IStructuredSelection)selection;
			Iterator<?> it = struc.iterator();
			while (it.hasNext()) {
				Object obj = it.next();
				if(obj instanceof IPermissionHolder){
					users.add((IPermissionHolder)obj);
				}
			}

			if (this.holderListTable.getPermissionHolders() != null) {
				// A null holder array, as after clearForm, is treated as an empty list.
				newUsers.addAll(Arrays.asList(this.holderListTable.getPermissionHolders()));
			}
			newUsers.removeAll(users);
			this.holderListTable.setPermissionHolders(newUsers.toArray(new IPermissionHolder[newUsers.size()]));
		} else {
			// A selection that is not structured leaves the list untouched.
			return;
		}
	}

	/**
	 * A null role is ignored and the current form stays as it is.
	 */
	public void setRole(DBERole newRole) {
		if (newRole == null)
			return;

		// Prompt to save previous role before changing to a new role.
		if (role != null && isDirty() && !newRole.getHolderID().equals(role.getHolderID()))
			promptForSave(role);

		// The prompt only appears when switching to a different holder ID; reloading the same role
		// discards unsaved edits without asking.
		clearForm();
		role = newRole;
		removeUsersButton.setEnabled(false);
		if (role != null) {
			addUsersButton.setEnabled(true);
			applyButton.setEnabled(true);
			activeStateButton.setSelection(role.isActive());
			administrativeButton.setSelection(role.isAdministrative());
			remotelyAssignableButton.setSelection(role.isRemotelyAssignable());
			if (role.getDomain() != null)
				domainText.setText(role.getDomain());
			if (role.getDisplayName() != null)
				displayNameText.setText(role.getDisplayName());
			// lockRole runs before disableLDAPRole so that, for an LDAP role, the final disabling
			// wins over anything lockRole enabled.
			lockRole();
			loadUsersAssignedToRole();
			disableLDAPRole();
		} else {
			addUsersButton.setEnabled(false);
			applyButton.setEnabled(false);
		}
	}

	/**
	 * A role is read-only when its display name is the dashboard default, or when the signed-in
	 * user holds it, so users cannot edit their own roles. Without a permissions service only the
	 * name check applies. role must already be set.
	 */
	private boolean isRoleEditable() {

		if ("DashBoard Default Role".equals(this.role.getDisplayName()))
			return false;

		if (permissionsService != null) {
			IUser activeUser = permissionsService.getActiveUser();
			IRole[] roles = activeUser.getRoles();

			for (IRole iRole : roles) {
	    		if (iRole.getHolderID().equals(role.getHolderID())) {
	    			return false;
	    		}
	    	}
		}
		return true;
	}

	private void disableLDAPRole() {
		if (role.isLDAP()) {
			activeStateButton.setEnabled(false);
			displayNameText.setEnabled(false);
			administrativeButton.setEnabled(false);
			remotelyAssignableButton.setEnabled(false);
			addUsersButton.setEnabled(false);
			removeUsersButton.setEnabled(false);
		}
	}


	/**
	 * Each flag check uses !a == b, which is true when checkbox and role disagree: a checked box
	 * (true) against an inactive role (false) gives false == false, so the form is dirty.
	 */
	public boolean isDirty() {
		if (role != null) {
			if (isUserListDirty()) {
				return true;
			}
			if (!activeStateButton.getSelection() == role.isActive()) {
				return true;
			}
			if (!administrativeButton.getSelection() == role.isAdministrative()) {
				return true;
			}
			if (!remotelyAssignableButton.getSelection() == role.isRemotelyAssignable()) {
				return true;
			}
			if (isTextFieldDirty(displayNameText, role.getDisplayName())) {
				return true;
			}
		}
		return false;
	}

	private boolean isUserListDirty() {
		// Compares the table contents with the users stored on the role by
		// loadUsersAssignedToRole.
		return isHolderListDirty(role.getUsers());
	}

	/**
	 * Passing null to the table empties the user list.
	 */
	private void clearForm() {
		activeStateButton.setSelection(false);
		administrativeButton.setSelection(false);
		remotelyAssignableButton.setSelection(false);
		domainText.setText("");
		displayNameText.setText("");
		holderListTable.setPermissionHolders(null);

	}

	private void loadUsersAssignedToRole() {
		// get list of users and roles
		String holderId = role.getHolderID();
		// The request carries the true flag and the role's holder ID, asking for the users
		// assigned to that role.
		ListUsersRequest listRequest = new ListUsersRequest(true, holderId);
		final IWebServiceResponse<Object[]> response = webService.executeRequest(listRequest);
		if(response.success()) {
            IUser[] users = null;
            try {
                // If parsing throws, users stays null, so the table is emptied and the role's user
                // list is set to null.
                users = DBEUser.parseUsersPayloadWithPropertis(role.getPermissionSource(), response.getPayLoad());
            } catch (Exception e) {
                logger.error("Failed to parse user with roles");
            e.printStackTrace();
                displayError("User list failed", e.getMessage());
            }
            holderListTable.setPermissionHolders(users);

            // Storing the loaded users on the role gives isUserListDirty and saveChanges their
            // baseline.
            role.setUsers(users);

        } else {
            // On a failed response the table stays empty from clearForm and the role keeps its
            // previous users.
            displayError("User list failed", response.getAllMessages());
        }
    }

	@Override
	public void saveChanges() {
		// Properties are saved first; if that request fails, the user assignments are not sent and
		// the listener is not notified.
		if (!isDirty()) return;

		if (!saveRoleProperties()) return;
		// Sends the table's holders for the role, passing the users loaded for it as the previous
		// assignment.
		assignSelectedHolders(role, role.getUsers());
		updateListener.dialogUpdated(null);
	}

	private boolean saveRoleProperties() {
		HashMap<String, Object> propsMap = new HashMap<String, Object>();

    	// The role is saved by holder ID with the current name and flag values; the domain is not
    	// sent.
    	propsMap.put("id", role.getHolderID());
    	propsMap.put("name", displayNameText.getText());
    	propsMap.put("active", activeStateButton.getSelection());
    	propsMap.put("administrative", administrativeButton.getSelection());
    	propsMap.put("remotelyAssignable", remotelyAssignableButton.getSelection());

    	// Sends a request with all the data to be saved
    	SaveRoleRequest request = new SaveRoleRequest(propsMap);
    	IWebServiceResponse<Object> response= webService.executeRequest(request);

    	if (response.success()) {
    		return true;
    	} else {
    		displayError("Failed to save role", response.getAllMessages());
    		return false;
    	}
	}

	/**
     * create and open AddUserDialog
     */
    protected void showAddUser(Shell parent) {
    	try {

    	// The dialog is told to list users, using a list request with the false flag, unlike the
    	// role-scoped request in loadUsersAssignedToRole.
    	HashMap<String, Object> props = new HashMap<String, Object>();
		props.put("type", "Users");
		props.put("request", new ListUsersRequest(false));

		DBEAddHolderDialog<IUser> dialog = new DBEAddHolderDialog<IUser>(parent, role, props);

		// Restrict the user list so that a user can't be added to a role that it is already assigned to.
		Collection<IPermissionHolder> existingList = new HashSet<IPermissionHolder>();
		if (holderListTable.getPermissionHolders() != null) {
			existingList.addAll(Arrays.asList(holderListTable .getPermissionHolders()));
		}
		// Users already in the table are hidden, so a user cannot be picked for the role twice.
		dialog.setHiddenUsers(existingList);

        if (dialog.open() == Window.OK) {
        	dialog.dispose();
    		// The selection is read after dispose, so the dialog must keep its chosen users after
    		// it is disposed.
    		IPermissionHolder[] newHolders = dialog.getSelectedUsers();
	        	if (newHolders != null) {

	            IPermissionHolder[] oldHolders = holderListTable.getPermissionHolders();
	            List<IPermissionHolder> oldHolderList = Arrays.asList((oldHolders != null) ? oldHolders : new IPermissionHolder[0]);
	            List<IPermissionHolder> newHolderList = Arrays.asList((newHolders != null) ? newHolders : new IPermissionHolder[0]);

	            // create a de-duped set combining newHolders and oldHolders
	            Set<IPermissionHolder> newCombined = new LinkedHashSet<IPermissionHolder>();
	            // Newly chosen holders go first and duplicates keep their first position: new [C]
	            // with old [A, B] gives [C, A, B].
	            newCombined.addAll(newHolderList);
	            newCombined.addAll(oldHolderList);

	            IPermissionHolder[] newCombinedArray = newCombined.toArray(new IPermissionHolder[newCombined.size()]);
	            holderListTable.setPermissionHolders(newCombinedArray);

	            // The table changes only locally; saveChanges sends the combined list to the
	            // server.
	            this.userListViewer.refresh();
        	}
        }

    	} catch (RuntimeException e) {
			// The trace is printed and the exception rethrown, so callers still see the failure.
			e.printStackTrace();
			throw e;
		}
    }

    private void lockRole() {
    	// Only the name and the three flags follow editability; the domain stays disabled and the
    	// user buttons are left as they are.
    	boolean isRoleEditable = isRoleEditable();
    	displayNameText.setEnabled(isRoleEditable);
    	activeStateButton.setEnabled(isRoleEditable);
    	administrativeButton.setEnabled(isRoleEditable);
    	remotelyAssignableButton.setEnabled(isRoleEditable);
    }
}
