/*
 * Drives the SWT form for viewing and editing one user: a scrollable grid of labelled fields, an
 * Active checkbox, and two tabs that split the user's roles into local and LDAP lists. setUser
 * records the requested user, may prompt to save pending edits, then clears the form, reloads the
 * user and its roles through a web request, and fills the fields and both role tables. Only the
 * local role list can change, through the add dialog or by removing selected rows, and isDirty
 * compares every editable field and that list against the loaded user. saveChanges sends field
 * edits for non-LDAP users, reassigns roles when the local list changed and notifies the update
 * listener. createPropertiesTabUI must run before createListeners and setUser, since both use the
 * widgets it builds.
 */
package com.tallarix.eevee.urm.rice.admin.controller;

import com.tallarix.eevee.urm.core.impl.rwpservice.IWebServiceResponse;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.EditUserRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.GetUserByIdRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.ListRolesRequest;
import com.tallarix.eevee.urm.core.impl.userprofile.DBEUser;
import com.tallarix.eevee.urm.core.impl.userprofile.DBEUserPropertiesBean;
import com.tallarix.eevee.urm.rice.admin.dialogs.DBEAddHolderDialog;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.core.userprofile.IRole;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.rice.admin.dialogs.IDialogUpdateListener;
import com.tallarix.urm.rice.admin.viewer.UserListTable;
import com.tallarix.urm.rice.internal.URMActivator;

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
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DBEUserFormController extends AbstractFormController 
{
	// Maximum number of chars allowed in TextFields
	private static final int FIELD_MAX_SIZE_SHORT = 32;
	/**
	 * Limit for the title and department fields; phone and mobile use the shorter limit.
	 */
	private static final int FIELD_MAX_SIZE_LONG = 128;
	/**
	 * Password field limit, larger than any other text limit in the form.
	 */
	private static final int MAX_PASSWORD_LENGTH = 255;
	
	// Selected holder
	private DBEUser user;
	// Temp user or last selected user
	private DBEUser incomingUser;
	
	/**
	 * Checkbox for the user's active flag; isDirty compares it with user.isActive() and
	 * createUserPropertyBean copies it into the saved bean.
	 */
	private Button	  activeState;
	
	// Table to view the list of roles
	private TableViewer roleListViewer;
	/**
	 * The LDAP table is only filled by populateViewers and cleared by clearForm; every add, remove
	 * and dirty check goes through the local table alone.
	 */
	private TableViewer roleListViewerLDAP;
	
	// Text fields
	private Text domainText;
	// Buttons
	private Button addRoleButton;
	/**
	 * Enabled only while local rows are selected and the user shown is not the signed-in user.
	 */
	private Button removeRoleButton;
	
	/**
	 * Editable fields are filled from the user's properties bean in applyIncomingUser and read
	 * back into a new bean by createUserPropertyBean.
	 */
	private Text userNameText;
	private Text passwordText;
	private Text firstNameText;
	private Text lastNameText;
	private Text titleText;
	private Text departmentText;
	private Text emailText;
	private Text phoneText;
	private Text mobileText;
	
	// Permissions service passed in on construction
	private IPermissionsService permissionsService;
	/**
	 * Model for the LDAP roles tab; holderListTable, from the superclass, backs the local tab.
	 */
	private UserListTable holderListTableLDAP;

	/**
	 * Stores the user and service but builds no widgets and fills nothing; the form shows a user
	 * only after the UI exists and setUser is called.
	 */
	public DBEUserFormController(IDialogUpdateListener updateListener,
			Shell parentShell, DBEUser holder, IPermissionsService permService) 
	{
		super(updateListener, parentShell);
		permissionsService = permService;
		
		user = holder;
		holderListTable = new UserListTable();
		holderListTableLDAP = new UserListTable();
	}
	
	// Buttons for adding and removing roles
	private void createRoleButtons(Composite parent)
	{
		// Composite to contain the buttons
		Composite roleButtonContainer = new Composite(parent, SWT.NONE);
		// Two equal-width columns put the add and remove buttons side by side.
		roleButtonContainer.setLayout(new GridLayout(2, true));
		addRoleButton = new Button(roleButtonContainer, SWT.PUSH);
		addRoleButton.setText("Add Role...");
		GridData gd = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
		addRoleButton.setLayoutData(gd);
		// Both buttons start disabled; applyIncomingUser and the role selection listener enable
		// them once a user and a selection exist.
		addRoleButton.setEnabled(false);
		
		removeRoleButton = new Button(roleButtonContainer, SWT.PUSH);
		removeRoleButton.setText("Remove Role");
		removeRoleButton.setEnabled(false);
		gd = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
		removeRoleButton.setLayoutData(gd);
	}

	/**
	 * Adds several Text form fields to the viewer
	 */
	@Override
	protected Control createPropertiesTabUI(Composite parent, int style) 
	{
		// Vertical scrolling lets the long form fit a small tab; the minimum size set at the end
		// decides when the bar appears.
		ScrolledComposite scrolledComposite = new ScrolledComposite(parent, SWT.V_SCROLL);
		scrolledComposite.setLayoutData(new GridLayout(2, false));
		scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		Composite dialogContents = new Composite(scrolledComposite, style);
		// Two columns: each row below is a label followed by its control.
		GridLayout gl = new GridLayout(2, false);
		dialogContents.setLayout(gl);
		
		GridData gd = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);

		// An empty label fills the first column so the Active checkbox lines up with the text
		// fields.
		Label label = new Label(dialogContents, SWT.NONE);

		label.setText("");
		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		label.setLayoutData(gd);
		
		activeState = new Button(dialogContents, SWT.CHECK);
		activeState.setText("Active");
		gd = new GridData(GridData.FILL, GridData.FILL, true, false, 1, 1);
		activeState.setLayoutData(gd);
		
		// Domain text
		label = new Label(dialogContents, SWT.NONE);

		label.setText("Domain:");
		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		label.setLayoutData(gd);
		domainText = new Text(dialogContents, SWT.BORDER | SWT.SINGLE);
		gd = new GridData(GridData.FILL, GridData.FILL, true, false, 1, 1);
		domainText.setLayoutData(gd);
		// Domain is display-only: it is disabled here and again in setFieldsEnabled, and
		// createUserPropertyBean never reads it.
		domainText.setEnabled(false);
		
		// Username
		Label usernameLabel = new Label(dialogContents, SWT.NONE);
		usernameLabel.setText("Username:");
		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		usernameLabel.setLayoutData(gd);
		userNameText = new Text(dialogContents, SWT.BORDER | SWT.SINGLE);
		userNameText.setTextLimit(FIELD_MAX_SIZE_MIDDLE);
		gd = new GridData(GridData.FILL, GridData.FILL, true, false, 1, 1);
		// The username field's width hint is a tenth of the default screen's width, e.g. 192
		// pixels on a 1920-pixel-wide display.
		GraphicsDevice graphics = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		int width = graphics.getDisplayMode().getWidth();
		gd.widthHint = width / 10;
		userNameText.setLayoutData(gd);
		
		// Password
		Label passwordLabel = new Label(dialogContents, SWT.NONE);
		passwordLabel.setText("Password:");
		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		passwordLabel.setLayoutData(gd);
		passwordText = new Text(dialogContents, SWT.BORDER | SWT.SINGLE | SWT.PASSWORD);
		passwordText.setTextLimit(MAX_PASSWORD_LENGTH);
		// The hint text shows only while the field is empty; setMessage does not set the field's
		// value, so getText stays empty.
		passwordText.setMessage("••••••••••");
		gd = new GridData(GridData.FILL, GridData.FILL, true, false, 1, 1);
		passwordText.setLayoutData(gd);
		
		// First name
		Label firstNameLabel = new Label(dialogContents, SWT.NONE);
		firstNameLabel.setText("First Name:");
		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		firstNameLabel.setLayoutData(gd);
		firstNameText = new Text(dialogContents, SWT.BORDER | SWT.SINGLE);
		firstNameText.setTextLimit(FIELD_MAX_SIZE_MIDDLE);
		gd = new GridData(GridData.FILL, GridData.FILL, true, false, 1, 1);
		firstNameText.setLayoutData(gd);
		
		// Last name
		Label lastNameLabel = new Label(dialogContents, SWT.NONE);
		lastNameLabel.setText("Last Name:");
		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		lastNameLabel.setLayoutData(gd);
		lastNameText = new Text(dialogContents, SWT.BORDER | SWT.SINGLE);
		lastNameText.setTextLimit(FIELD_MAX_SIZE_MIDDLE);
		gd = new GridData(GridData.FILL, GridData.FILL, true, false, 1, 1);
		lastNameText.setLayoutData(gd);
		
		// Title
		Label titleLabel = new Label(dialogContents, SWT.NONE);
		titleLabel.setText("Title:");
		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		titleLabel.setLayoutData(gd);
		titleText = new Text(dialogContents, SWT.BORDER | SWT.SINGLE);
		titleText.setTextLimit(FIELD_MAX_SIZE_LONG);
		gd = new GridData(GridData.FILL, GridData.FILL, true, false, 1, 1);
		titleText.setLayoutData(gd);
		
		// Department
		label = new Label(dialogContents, SWT.NONE);
		label.setText("Department:");
		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		label.setLayoutData(gd);
		departmentText = new Text(dialogContents, SWT.BORDER | SWT.SINGLE);
		departmentText.setTextLimit(FIELD_MAX_SIZE_LONG);
		gd = new GridData(GridData.FILL, GridData.FILL, true, false, 1, 1);
		departmentText.setLayoutData(gd);

		// Email
		label = new Label(dialogContents, SWT.NONE);
		label.setText("Email:");
		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		label.setLayoutData(gd);
		emailText = new Text(dialogContents, SWT.BORDER | SWT.SINGLE);
		emailText.setTextLimit(FIELD_MAX_SIZE_MIDDLE);
		gd = new GridData(GridData.FILL, GridData.FILL, true, false, 1, 1);
		emailText.setLayoutData(gd);
		
		// Phone
		label = new Label(dialogContents, SWT.NONE);
		label.setText("Phone:");
		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		label.setLayoutData(gd);
		phoneText = new Text(dialogContents, SWT.BORDER | SWT.SINGLE);
		phoneText.setTextLimit(FIELD_MAX_SIZE_SHORT);
		gd = new GridData(GridData.FILL, GridData.FILL, true, false, 1, 1);
		phoneText.setLayoutData(gd);
		
		// Mobile
		label = new Label(dialogContents, SWT.NONE);
		label.setText("Mobile:");
		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		label.setLayoutData(gd);
		mobileText = new Text(dialogContents, SWT.BORDER | SWT.SINGLE);
		mobileText.setTextLimit(FIELD_MAX_SIZE_SHORT);
		gd = new GridData(GridData.FILL, GridData.FILL, true, false, 1, 1);
		mobileText.setLayoutData(gd);
		
		label = new Label(dialogContents, SWT.NONE);

		label.setText("Roles assigned to this user");
		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		label.setLayoutData(gd);
		
		// Setup the role list tabs.
		createRoleViewerTabs(dialogContents, style);
		
		createRoleButtons(dialogContents);
		scrolledComposite.setContent(dialogContents);
		scrolledComposite.setExpandVertical(true);
		scrolledComposite.setExpandHorizontal(true);
		
		// The minimum size is the form's full preferred size, so the scroll bar appears once the
		// visible area is shorter than that.
		scrolledComposite.setMinSize(dialogContents.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		
		return scrolledComposite;
	}
	
	private void createRoleViewerTabs(Composite dialogContents, int style)
	{
		
		// Composite to contain the role tabs
		Composite retComposite = createTabArea(dialogContents, style);
		retComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
		// Tab order matters: the local tab is created first and so is index 0, which the tab
		// listener in createListeners uses to show the role buttons only there.
		createTab(tabFolder, "Local Roles", createHolderViewer(tabFolder, SWT.NONE, true));
		createTab(tabFolder, "LDAP Roles", createHolderViewer(tabFolder, SWT.NONE, false));
		
	}
	
	/**
	 * Wraps one role table in its own vertically scrolling area and returns that area as the tab's
	 * content.
	 */
	public Control createHolderViewer(Composite parent, int style, boolean isLocal)
	{
		ScrolledComposite scrolledComposite = new ScrolledComposite(parent, SWT.V_SCROLL);
		scrolledComposite.setLayoutData(new GridLayout(2, false));
		scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		Composite dialogContents = new Composite(scrolledComposite, style);
		GridLayout gl = new GridLayout(2, false);
		dialogContents.setLayout(gl);
		
		createHolderViewer(dialogContents, isLocal);
		
		scrolledComposite.setContent(dialogContents);
		scrolledComposite.setExpandVertical(true);
		scrolledComposite.setExpandHorizontal(true);
		
		scrolledComposite.setMinSize(dialogContents.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		
		return scrolledComposite;
	}
	
	/**
	 * Assigns the new viewer to roleListViewer or roleListViewerLDAP, so both tabs must be built
	 * before createListeners uses roleListViewer.
	 */
	private void createHolderViewer(Composite dialogContents, boolean isLocal)
	{
		if(isLocal) 
		{
			roleListViewer = holderListTable.createViewer(dialogContents, SWT.BORDER | SWT.MULTI, this);
			GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true, 2, 1);
			// Gives the table a preferred height of 100 pixels while still letting it grow with
			// the tab.
			gd.heightHint = 100;
			roleListViewer.getControl().setLayoutData(gd);
		}
		else 
		{
			roleListViewerLDAP = holderListTableLDAP.createViewer(dialogContents, SWT.BORDER | SWT.MULTI, this);
			GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true, 2, 1);
			gd.heightHint = 100;
			roleListViewerLDAP.getControl().setLayoutData(gd);
		}
	}
	
	@Override
	protected void createListeners()
	{
		applyButton.addSelectionListener(new SelectionAdapter() 
			{
				public void widgetSelected(SelectionEvent e) 
				{
					saveChanges();
				}
			}
		);
		
		addRoleButton.addSelectionListener(new SelectionAdapter() 
			{
				public void widgetSelected(SelectionEvent e) 
				{
					showAddRole(addRoleButton.getShell());
				}
			}
		);
		
		removeRoleButton.addSelectionListener(new SelectionAdapter() 
			{
				public void widgetSelected(SelectionEvent e) 
				{
					// Only the local table's selection is removed; the LDAP tab has no remove
					// path.
					removeRolesFromList(roleListViewer.getSelection());
					
				}
			}
		);
		
		// Allows for removal of roles when the del key is pressed while focused
		// on the role list table.
		roleListViewer.getControl().addKeyListener(new KeyAdapter() 
			{
				public void keyPressed(KeyEvent e) 
				{
					// Checking the button's enabled state applies the same rule as the button: no
					// removal with an empty selection or while the signed-in user is shown.
					if(e.character == SWT.DEL && removeRoleButton.getEnabled())
						removeRolesFromList(roleListViewer.getSelection());
				}
			}
		);
		
		roleListViewer.addSelectionChangedListener(new ISelectionChangedListener()
		{

			@Override
			public void selectionChanged(SelectionChangedEvent event)
			{
				if(roleListViewer.getSelection().isEmpty())
				{
					removeRoleButton.setEnabled(false);
				}
				else 
				{
					// The signed-in user may not change their own role list, so removal stays off
					// for that account even with rows selected.
					removeRoleButton.setEnabled(!isActiveUserSelected());
				}
			}
			
		});
		
		// Also hands the selection to removeRoles when the del key is pressed
		// on the role list table.
		roleListViewer.getControl().addKeyListener(new KeyAdapter()
		 {
			 public void keyPressed(KeyEvent e)
			 {
				 if(e.character == SWT.DEL)
					 removeRoles(roleListViewer.getSelection());
			 }
		 }
		);
		
		tabFolder.addSelectionListener(new SelectionAdapter() 
			{
				public void widgetSelected(SelectionEvent event) 
				{
					
					// Index 0 is the local-roles tab created first in createRoleViewerTabs; on the
					// LDAP tab the add and remove buttons are hidden.
					if(tabFolder.getSelectionIndex() == 0)
					{
						addRoleButton.setVisible(true);
						removeRoleButton.setVisible(true);
					}
					else
					{
						removeRoleButton.setVisible(false);
						addRoleButton.setVisible(false);
					}
				}
			}
		);
	}
	
	private boolean isActiveUserSelected()
	{
		// Calls equals on user, so a user must be loaded first; applyIncomingUser relies on
		// short-circuit evaluation to meet this.
		return user.equals(permissionsService.getActiveUser());
	}
	
	/**
	 * Returns true if there are pending changes on this user, false otherwise
	 * @return {@link Boolean}
	 */
	public boolean hasPendingChanges()
	{
		// Returns false either when nothing changed or when promptForSave returns 0; any other
		// prompt result reports changes as still pending.
		if(isDirty())
		{
			// There's pending changes, determine if the user wants to cancel
			// or lose them.
			if(promptForSave(user) == 0)
				return false;
			return true;
		}
		return false;
	}
	
	public void setUser(DBEUser newUser)
	{
		incomingUser = newUser;
		
		// Prompts only when leaving a dirty form for a user with a different holder ID; choosing
		// the same user again, or null, goes straight to reloading, so unsaved field values are
		// replaced.
		if(user != null && isDirty() && newUser != null && !newUser.getHolderID().equals(user.getHolderID()))
		{
			promptForSave(user);
		}
		// Runs whatever the prompt returned.
		applyIncomingUser();
	}
	
	/**
	 * Finishes setting up the form state to align to a user
	 */
	private void applyIncomingUser() 
	{
		// Clear the form and the user
		clearForm();
		// user is reset before loading so that, when incomingUser is null, the form stays empty
		// and the buttons below end up disabled.
		user = null;
		if(incomingUser != null)
		{
			// loadUserRoles fetches fresh details and roles by web request and returns the same
			// object, now reloaded.
			user = loadUserRoles(incomingUser);
			populateViewers();
			
			DBEUserPropertiesBean props = user.getUserProperties();
			
			// Users active state
			activeState.setSelection(user.isActive());

			// setFieldsEnabled runs afterwards and sets activeState's enabled state again, so its
			// rule is the one that remains.
			lockActiveStateSelf();
			
			// A null property leaves its field blank, since clearForm already emptied it.
			if(props.getDomain() != null)
				domainText.setText(props.getDomain());
			if(props.getUserName() != null)
				userNameText.setText(props.getUserName());
			if(props.getPassword() != null)
				passwordText.setText(props.getPassword());
			if(props.getFirstName() != null)
				firstNameText.setText(props.getFirstName());
			if(props.getLastName() != null)
				lastNameText.setText(props.getLastName());
			if(props.getTitle() != null)
				titleText.setText(props.getTitle());
			if(props.getDepartment() != null)
				departmentText.setText(props.getDepartment());
			if(props.getEmail() != null)
				emailText.setText(props.getEmail());
			if(props.getPhone() != null)
				phoneText.setText(props.getPhone());
			if(props.getMobile() != null)
				mobileText.setText(props.getMobile());
			setFieldsEnabled();	
		}
		
		boolean enableButtons = user != null;
		
		applyButton.setEnabled(enableButtons);
		// Short-circuit evaluation keeps isActiveUserSelected from running while user is null.
		addRoleButton.setEnabled(enableButtons && !isActiveUserSelected());
	}
	
	private void populateViewers()
	{
		// The user's roles are split by isLDAP: local roles go to the editable table, LDAP roles
		// to the second tab.
		holderListTable.setPermissionHolders(filterRoles(user.getRoles(), false));
		holderListTableLDAP.setPermissionHolders(filterRoles(user.getRoles(), true));
	}
	
	private void lockActiveStateSelf()
	{
		URMActivator activator = URMActivator.getDefault();
		// Without an activator or a service, the checkbox's enabled state is left as it was.
		if(activator != null)					
		{
			// Get the active users service
			IPermissionsService service = activator.getPermissionsService();
			if(service != null)	
			{
				// Get the active user and check if they are the same
				IUser activeUser = service.getActiveUser();
				// Compared by holder ID rather than by equals, unlike isActiveUserSelected.
				if(activeUser.getHolderID().equals(user.getHolderID()))
				{
					// Make the active state button disabled so the active user cant deactivate their self
					activeState.setEnabled(false);
				}
				else
				{
					activeState.setEnabled(true);
				}
			}
		}
	}
	
	/**
	 * Based on if the user selected is LDAP or not will determine what fields are disabled
	 */
	private void setFieldsEnabled()
	{
		// LDAP users get every field disabled; for local users all fields but domain are editable,
		// except that the signed-in user cannot change their own active flag or username.
		boolean isLocalUser = !user.isLDAP();
		boolean isActiveUserSelected = isActiveUserSelected();
		
		domainText.setEnabled(false);

		activeState.setEnabled(isLocalUser && !isActiveUserSelected);
		userNameText.setEnabled(isLocalUser&& !isActiveUserSelected);
		passwordText.setEnabled(isLocalUser);
		firstNameText.setEnabled(isLocalUser);
		lastNameText.setEnabled(isLocalUser);
		titleText.setEnabled(isLocalUser);
		departmentText.setEnabled(isLocalUser);
		emailText.setEnabled(isLocalUser);
		phoneText.setEnabled(isLocalUser);
		mobileText.setEnabled(isLocalUser);
	}
	
	/**
	 * Clears the data from the UI form
	 */
	private void clearForm()
	{
		// Also empties both role tables, so neither list shows the previous user's roles while a
		// new user loads.
		activeState.setSelection(false);
		domainText.setText("");
		userNameText.setText("");
		passwordText.setText("");
		
		firstNameText.setText("");
		lastNameText.setText("");
		titleText.setText("");
		departmentText.setText("");
		emailText.setText("");
		phoneText.setText("");
		mobileText.setText("");
		holderListTable.setPermissionHolders(null);
		holderListTableLDAP.setPermissionHolders(null);
	}
	
	/**
	 * Checks past data to current text fields, if anything is different it returns true,
	 * otherwise returns false
	 * @return {@link Boolean}
	 */
	public boolean isDirty()
	{
		if (user != null)
		{
			if (isRoleListDirty())
			{
				return true;
			}
			
			// (!selected) == active is true exactly when the checkbox and the stored flag differ,
			// e.g. an unticked box for an active user gives true == true, so the form is dirty.
			if(!activeState.getSelection() == user.isActive())
				return true;
			
			// Domain is not compared, matching that it cannot be edited.
			DBEUserPropertiesBean props = user.getUserProperties();
			
			// Fields are checked in order and the first difference ends the check.
			if(isTextFieldDirty(userNameText, props.getUserName()))
				return true;
			if(isTextFieldDirty(passwordText, props.getPassword()))
				return true;
			if(isTextFieldDirty(firstNameText, props.getFirstName()))
				return true;
			if(isTextFieldDirty(lastNameText, props.getLastName()))
				return true;
			if(isTextFieldDirty(titleText, props.getTitle()))
				return true;
			if(isTextFieldDirty(departmentText, props.getDepartment()))
				return true;
			if(isTextFieldDirty(emailText, props.getEmail()))
				return true;
			if(isTextFieldDirty(phoneText, props.getPhone()))
				return true;
			if(isTextFieldDirty(mobileText, props.getMobile()))
				return true;
			
		}
		return false;
	}
	
	/**
	 * @return True if the list of roles is dirty, false otherwise
	 */
	private boolean isRoleListDirty()
	{
		// Only local roles count; the LDAP list is never compared.
		return isHolderListDirty(user.getRoles());
	}

	@Override
	protected boolean isHolderListDirty(IPermissionHolder[] initialHolders) {
		// List.equals is order-sensitive: loaded roles [A, B] against table rows [B, A] count as
		// dirty, while adding C ([C, A, B]) and then removing it ([A, B]) counts as clean again.
		List<IPermissionHolder> tempList = Arrays.asList(holderListTable.getPermissionHolders());
		List<IPermissionHolder> tempInitialRoles = Arrays.asList(filterRoles(initialHolders, false));
		return !(tempInitialRoles.equals(tempList));
	}

	protected void removeRoles(ISelection selection)
	{
	}
	
	/**
	 * Creates and returns a DBEUserPropertiesBean with the values from
	 * the text fields
	 * @return {@link DBEUserPropertiesBean}
	 */
	private DBEUserPropertiesBean createUserPropertyBean()
	{
		DBEUserPropertiesBean newProps = new DBEUserPropertiesBean();
		newProps.setUserId(Integer.valueOf(user.getHolderID()));
		// Every text field is copied as-is, so an empty password field becomes an empty string in
		// the bean.
		newProps.setActive(activeState.getSelection());
		newProps.setUserName(userNameText.getText());
		newProps.setPassword(passwordText.getText());
		newProps.setFirstName(firstNameText.getText());
		newProps.setLastName(lastNameText.getText());
		newProps.setTitle(titleText.getText());
		newProps.setDepartment(departmentText.getText());
		newProps.setEmail(emailText.getText());
		newProps.setPhone(phoneText.getText());
		newProps.setMobile(mobileText.getText());
		return newProps;
	}
	
	private void showAddRole(Shell shell) 
	{
		// Setup a new Add User Dialog, passing in the props (which
		// contains the requests) and the DBEUser that is currently selected.
		HashMap<String, Object> props = new HashMap<>();
		// Specify that Roles are what we want to add
		props.put("type","Roles");
		// Request listing the available roles
		props.put("request", new ListRolesRequest());
		
		// The dialog gets the selected user and a map naming the holder type and the request used
		// to list available roles.
		DBEAddHolderDialog<IRole> dialog = new DBEAddHolderDialog<IRole>(shell, user, props);
		// Create a temp list with the current holders in it
		Collection<IPermissionHolder> existingList = new HashSet<IPermissionHolder>();
		// Roles already in the local table are passed as hidden so the dialog can leave them out.
		if(this.holderListTable.getPermissionHolders() != null)
			existingList.addAll(Arrays.asList(this.holderListTable.getPermissionHolders()));
		
		// Set the hidden users to the list we create above
		dialog.setHiddenUsers(existingList);

		if(dialog.open() == Dialog.OK)
		{
			dialog.dispose();
			// Get the newly added holders from the "Add Dialog"
			IPermissionHolder[] newHolders = dialog.getSelectedUsers();
			if(newHolders != null)
			{
				IPermissionHolder[] oldHolders = this.holderListTable.getPermissionHolders();
				List<IPermissionHolder> oldHolderList = Arrays.asList(oldHolders != null ? oldHolders : new IPermissionHolder[]{});
				List<IPermissionHolder> newHolderList = Arrays.asList(newHolders != null ? newHolders : new IPermissionHolder[]{});
				
				// Create a Set to hold the temp newly ordered data
				Set<IPermissionHolder> newCombined = new LinkedHashSet<IPermissionHolder>();
				// Add the newly created lists to our temp List
				newCombined.addAll(newHolderList);
				// New roles go first and old ones after; LinkedHashSet keeps that order and drops
				// repeats, e.g. old [A, B] plus new [C, A] gives [C, A, B].
				newCombined.addAll(oldHolderList);
				
				// Set them all into the table viewer
				holderListTable.setPermissionHolders(newCombined.toArray(new IPermissionHolder[newCombined.size()]));
				roleListViewer.refresh();
			}
		}
	}
	
	private DBEUser loadUserRoles(DBEUser incomingUser) 
	{
		// Roles are emptied before the request, so a failed request or parse leaves the user with
		// no roles rather than stale ones.
		incomingUser.setRoles(new IRole[]{});
		Integer userId = Integer.valueOf(incomingUser.getHolderID());
		GetUserByIdRequest getUserRequest = new GetUserByIdRequest(userId);
		IWebServiceResponse<Map<String, Object>> response = webService.executeRequest(getUserRequest);
		
		//check if web service succeeded
		if(response.success()) {
			try {
				//set user details and roles
				incomingUser.parsePayload(response.getPayLoad());
			} catch (Exception e) {
				// Parse errors are logged, not thrown, so the form still opens for this user.
				logger.error("Failed to parse user with roles", e);
			}
		}
		else {
			logger.error("Failed to load role list", response.getAllMessages());
		}
		return incomingUser;
	}
	
	/**
	 * Removes the selected roles from the list
	 * 
	 * @param selection
	 *            ISelection object from the table viewer
	 */
	private void removeRolesFromList(ISelection selection) 
	{
		// Any selection that is not a structured selection is ignored.
		if(selection != null && selection instanceof IStructuredSelection) 
		{
			// Roles to remove from the list
			Collection<IPermissionHolder> roles = new LinkedList<IPermissionHolder>();
			// Creating the new list with all old roles
			Collection<IPermissionHolder> newRoles = new LinkedList<IPermissionHolder>();

			IStructuredSelection struc = (IStructuredSelection) selection;
			Iterator<?> it = struc.iterator();
			
			while(it.hasNext()) 
			{
				Object obj = it.next();
				// Selected items that are not permission holders are skipped.
				if (obj instanceof IPermissionHolder) 
				{
					roles.add((IPermissionHolder) obj);
				}
			}
			
			newRoles.addAll(Arrays.asList(holderListTable.getPermissionHolders()));
			// removeAll drops every equal entry and keeps the rest in order, e.g. rows [A, B, C]
			// with B selected leave [A, C]; nothing reaches the server until saveChanges runs.
			newRoles.removeAll(roles);
			holderListTable.setPermissionHolders(newRoles.toArray(new IPermissionHolder[newRoles.size()]));
		}
	}

	@Override
	public void saveChanges() 
	{
		// Nothing is sent when the form matches the loaded user.
		if (!isDirty()) 
		{
			return;
		}

		// An LDAP user's details are never sent; only their local roles can be saved.
		if(!user.isLDAP())
			saveUsersDetails();
		
		if (isRoleListDirty())
		{
			// Role assignment is attempted only when the local role list differs from the loaded
			// one.
			assignSelectedHolders(user, filterRoles(user.getRoles(), false));
		}
		// Tell the listener that changes were made, passing null.
		updateListener.dialogUpdated(null);
	}
	
	/**
	 * Returns false after passing the response messages to displayError when the edit request
	 * fails.
	 */
	private boolean saveUsersDetails() 
	{
		// Perform a web service call to change the details of the current user
		EditUserRequest editUserRequest = new EditUserRequest(createUserPropertyBean());
		IWebServiceResponse<Object> response = webService.executeRequest(editUserRequest);

		if(response.success())
		{
			return true;
		}

		displayError("Update user failed", response.getAllMessages());
		return false;
	}
	
	private IPermissionHolder[] filterRoles(IPermissionHolder[] holderList, boolean isLDAP)
	{
		// Keeps the entries whose isLDAP matches the flag, in their original order, e.g. [L1, D1,
		// L2] with isLDAP false gives [L1, L2].
		return Arrays.asList(holderList)
		.stream()
		.filter((r) -> isLDAP ? r.isLDAP() : !r.isLDAP())
		.toArray(IPermissionHolder[]::new);
	}
}
