/*
 * Adapts the shared AdminDialog for this backend, where the base user tree lists roles and a
 * separate Users tab lists users. Titles are renamed to "Role" and "Roles", the base tree ignores
 * users, and role nodes are built without the base role initialization. Each tab is tied to its
 * own form controller through tabToEditorMap, and selection listeners push the picked DBEUser or
 * DBERole into those controllers. refreshUserTreeData rebuilds both trees on a background thread
 * while the controls are disabled, then reselects whatever dialogUpdated last recorded. dispose
 * nulls the trees and controllers, and the listeners, the worker and okPressed check fields for
 * null before using them.
 */
package com.tallarix.eevee.urm.rice.admin.dialogs;

import com.tallarix.eevee.urm.core.impl.userprofile.DBERole;
import com.tallarix.eevee.urm.core.impl.userprofile.DBEUser;
import com.tallarix.eevee.urm.rice.admin.controller.DBERoleFormController;
import com.tallarix.eevee.urm.rice.admin.controller.DBEUserFormController;
import com.tallarix.eevee.urm.rice.admin.viewer.actions.DBEDeleteUserAction;
import com.tallarix.rice.dashboardsuite.ui.NameViewerFilter;
import com.tallarix.urm.core.admin.IPermissionsAdministration;
import com.tallarix.urm.core.permission.IPermissionObject;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.core.userprofile.IRole;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.rice.admin.dialogs.AdminDialog;
import com.tallarix.urm.rice.admin.dialogs.IDialogUpdateListener;
import com.tallarix.urm.rice.admin.dialogs.PermHolderForm;
import com.tallarix.urm.rice.admin.viewer.IPermissionHolderNode;
import com.tallarix.urm.rice.admin.viewer.RoleNode;
import com.tallarix.urm.rice.admin.viewer.UserNode;
import com.tallarix.urm.rice.admin.viewer.UserTree;
import com.tallarix.urm.rice.admin.viewer.UserTreeConfigurableFilter;
import com.tallarix.urm.rice.internal.URMActivator;

import java.util.Arrays;
import java.util.Iterator;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

public class DBEAdminDialog extends AdminDialog {
	/**
	 * A role node whose init does nothing, so none of the base role setup runs when a node is
	 * created.
	 */
	private class DBERoleNode extends RoleNode {

		public DBERoleNode(IRole role) {
			super(role);
		}

		@Override
		protected void init(IRole role) {
			// Skips the default role initialization
		}
	}

	/**
	 * A tree that builds its role entries as DBERoleNode; it is used for the Users tab tree and is
	 * also what createUserTree returns.
	 */
	private class DBEUserTree extends UserTree {

		@Override
		protected RoleNode createRoleNode(final IRole role) {
			return new DBERoleNode(role);
		}
	}

	/**
	 * A single shared instance, so removeFilter removes exactly the filter that addFilter put in.
	 */
	private ViewerFilter onlyShowConfigurable = new UserTreeConfigurableFilter();
	private UserTree systemUserTree = new DBEUserTree();
	private DBEUserFormController userFormController;
	private DBERoleFormController roleFormController;
	private DBEPermHolderForm permissionHolderForm;
	/**
	 * Pending selections recorded by dialogUpdated; the UI runnable in refreshUserTreeData
	 * reselects them and then sets them back to null.
	 */
	private DBEUser selectedUser;
	private DBERole selectedRole;
	private IPermissionsService permService;
	
	public DBEAdminDialog(
		final Shell parent, 
		final IPermissionsAdministration permAdmin, 
		final IPermissionsService permService, 
		final String layout) 
	{
		super(parent, permAdmin, permService, layout);
		this.permService = permService;
		
		initDBESettings();
	}

	public DBEAdminDialog(
		final Shell parent, 
		final IPermissionsAdministration adminService,
		final IPermissionsService permService,
		final IPermissionObject permObj, 
		final String layout) 
	{
		this(parent, adminService, permService, layout);
		
		initDBESettings();
	}
	
	/**
	 * Renames the base user labels to role wording and tells the base tree to leave users out,
	 * since users appear in their own tab.
	 */
	private void initDBESettings() {
		setUserTitle("Role");
		setUsersTitle("Roles");
		setBlankUserTitle("Role: [none]");
		
		if (userRoleTree != null)
		{
			userRoleTree.setIgnoreUsers(true);
		}
	}
	
	@Override
	protected PermHolderForm createUserDialog(
		final IPermissionsAdministration permAdmin, 
		final IPermissionsService permService,
		final IDialogUpdateListener updateListener) 
	{
		// The form is built once and then reused on later calls; roleFormController is given the
		// same instance.
		if(permissionHolderForm == null)
		{
			permissionHolderForm = new DBEPermHolderForm(permAdmin,permService ,updateListener);
		} 
		return permissionHolderForm;
	}

	@Override
	protected void createOtherTabContent(TabItem otherItem, Composite parent) {
		// The otherItem argument is replaced by a new tab, labelled Users, that is appended to
		// tabFolder.
		otherItem = new TabItem(tabFolder, SWT.NONE);
		otherItem.setText("Users");
		
		// Add the users tab
		Composite userTabContent = createUserTabContent(tabFolder, SWT.V_SCROLL | SWT.BORDER);
		otherItem.setControl(userTabContent);
		
		userFormController = new DBEUserFormController(this, getShell(), null, permService);
		// tabToEditorMap links each tab to its editor: the new Users tab to the user form, and the
		// base usersItem tab, which lists roles here, to the role form.
		tabToEditorMap.put(otherItem, userFormController.createDialogArea(editorArea, SWT.NONE));
		
		// This receives permissionHolderForm as it stands at this point, which is null unless
		// createUserDialog has already run.
		roleFormController = new DBERoleFormController(this,getShell(),permissionHolderForm, permService);
		tabToEditorMap.put(usersItem, roleFormController.createDialogArea(editorArea, SWT.NONE));
		
		//Add a listener to the tree to listen when to update the roleFormController.
		userRoleTree.getTreeViewer().addSelectionChangedListener(new ISelectionChangedListener(){
			public void selectionChanged(
				final SelectionChangedEvent event) 
			{
				final ISelection sel = event.getSelection();
				
				if (sel instanceof IStructuredSelection) 
				{
					// Only the first selected element drives the role form. The holder is cast to
					// DBERole, so a role node wrapping any other holder type would throw
					// ClassCastException.
					final Object firstElement = ((IStructuredSelection)sel).getFirstElement();
					if (firstElement instanceof RoleNode) {
						if (roleFormController != null) {
							DBERole role = (DBERole) ((RoleNode)firstElement).getPermissionHolder();
							roleFormController.setRole(role);
						}
					}
					
				}
			}
			
		});
		
	}
	
	@Override
	protected void populateUserContextMenu(
		final TreeViewer viewer, 
		final IMenuManager manager) 
	{
		// With nothing selected, no menu entries are added.
		if (viewer.getSelection().isEmpty()) {
			return;
		}

		// The delete action is always added. It is then disabled if any selected role belongs to
		// the active user, or if any selected user is the active user; once disabled, it stays
		// disabled for the rest of the loop.
		DBEDeleteUserAction action = new DBEDeleteUserAction(viewer);
		action.addUpdateListener(this);
		manager.add(action);
		
		IStructuredSelection selection = (IStructuredSelection)viewer.getSelection();
		
		for (Iterator<?> it = 
			selection.iterator(); it.hasNext();) 
		{
			Object obj = it.next();
			if (obj instanceof IPermissionHolderNode) 
			{
				IPermissionHolder holder = ((IPermissionHolderNode) obj).getPermissionHolder();
				// Holders with a null holder ID are left out of both checks.
				if (holder instanceof IRole && 
					holder.getHolderID() != null) 
				{
					IRole selectedRole = (IRole) holder;
					URMActivator activator = URMActivator.getDefault();
					
					if (activator != null)
					{
						IPermissionsService service = activator.getPermissionsService();
						if (service != null)
						{
							IUser activeUser = service.getActiveUser();
							// Role membership is tested with equals against the active user's role
							// array.
							if (Arrays.asList(activeUser.getRoles()).contains(selectedRole))
							{
								action.setEnabled(false);
							}								
						}
					}
				}
				else if (holder instanceof IUser && 
					holder.getHolderID() != null) 
				{
					IUser selectedUser = (IUser) holder;
					URMActivator activator = URMActivator.getDefault();
					
					if (activator != null)
					{
						IPermissionsService service = activator.getPermissionsService();
						if (service != null)
						{
							IUser activeUser = service.getActiveUser();
							// Users are compared by holder ID; for example, an active user ID "42"
							// and a selected ID "42" disable the action.
							if (activeUser.getHolderID().equals(selectedUser.getHolderID()))
							{
								action.setEnabled(false);
							}								
						}
					}
				}
					
			}
		}
	}
	
	@Override
	protected boolean includeAddUserButton() {
		// Hides the base add-user button; the Users tab supplies its own Create User button
		// instead.
		return false;
	}			

	@Override
	public void dispose() {
		// Only references are dropped here. The listeners and the UI runnable check these fields
		// and skip their work once they are null.
		if (systemUserTree != null) {
			systemUserTree = null;			
		}
		if (userRoleTree != null) {
			userRoleTree = null;
		}
		if(userFormController != null)
		{
			userFormController = null;
		}
		if(roleFormController != null)
		{
			roleFormController =null;
		}
		
		super.dispose();
	}

	/**
	 * Creates the tab content for the users tab
	 * 
	 * @param parent The parent composite
	 * @param treeStyle The style of the tree control 
	 * 
	 * @return A composite with all of the controls inside
	 */
	private Composite createUserTabContent(Composite parent, int treeStyle) {
		// A one-column stack: the filter text, the optional checkbox, the tree, and then the
		// Create User button.
		Composite top = new Composite(parent, SWT.NONE);
		top.setLayout(new GridLayout(1, true));
		
		// Create name filter for the users
		final NameViewerFilter filter = new NameViewerFilter();
		
		// Create search text for users
		final Text filterText = new Text(top, SWT.SINGLE | SWT.BORDER);
		filterText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		
		// Listener for search field
		filterText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (filter != null) {
					// Each keystroke updates the name filter and refreshes the tree, so filtering
					// happens as the user types.
					filter.setName(filterText.getText());
					
					// Refresh viewer
					if (systemUserTree != null)
					{
						systemUserTree.getTreeViewer().refresh();						
					}
				}
			}
		});
		
		// Create a filter button for only showing configurable users 
		// (filter only applicable if user is licensed)		
		if (permAdmin.getNumLicensedUsersAllowed() != 0)
		{		
			// The checkbox exists only when the licensed user count is not zero; when it is zero,
			// the configurable filter is never applied.
			final Button applyButton = new Button(top, SWT.CHECK);
			applyButton.setText("Only configurable users");
			applyButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
			applyButton.setSelection(false);
			applyButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					if (systemUserTree == null) {
						return;
					}
					
					// Add or remove the configurable filter when clicked
					if (applyButton.getSelection() == true) 
					{
						systemUserTree.getTreeViewer().addFilter(onlyShowConfigurable);
					}
					else 
					{
						systemUserTree.getTreeViewer().removeFilter(onlyShowConfigurable);
					}
				}
			});
		}
		
		// Create tree of users
		TreeViewer viewer = systemUserTree.createTreeViewer(top, treeStyle, null);
		viewer.addFilter(filter);
		viewer.getControl().setLayoutData(new GridData(SWT.FILL, 
				SWT.FILL, true, true, 1, 1));
		
		super.createUserContextMenu(viewer);
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(final SelectionChangedEvent event) {
				final ISelection sel = event.getSelection();
				
				if (sel instanceof IStructuredSelection) {
					final Object firstElement = ((IStructuredSelection)sel).getFirstElement();
					// An empty selection or a non-user node sends null to setUser rather than
					// keeping the previous user.
					DBEUser user = null;
					if (firstElement instanceof UserNode) {
						user = (DBEUser) ((UserNode)firstElement).getPermissionHolder();
					}
					if (userFormController != null) {
						userFormController.setUser(user);
					}
				}
			}
		});
		
		// Add the "Create User" button
		final Button addUserButton = new Button(top, SWT.PUSH);
		addUserButton.setText("Create User");
		addUserButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		addUserButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The click does nothing while the user form has pending changes or the controller
				// has been cleared by dispose.
				if ((userFormController != null) && 
						!userFormController.hasPendingChanges()) 
				{
					// No pending changes on the user currently shown,
					// so show the user form for creation
					userDialog.createUser();
				}
			}
		});
				
		return top;
	}
	
	@Override
	protected void createOtherDialog() {
		// Intentionally left empty
	}

	/**
	 * Remembers an updated user or role before passing the object on to the base handler, so the
	 * next tree rebuild can reselect it. A null object records nothing.
	 */
	public void dialogUpdated(Object updatedObject)
	{
		if (updatedObject != null)
		{
			if (updatedObject instanceof DBEUser)
			{
				selectedUser = (DBEUser)updatedObject;
			}
			
			if (updatedObject instanceof DBERole)
			{
				selectedRole = (DBERole)updatedObject;
			}
		}
		super.dialogUpdated(updatedObject);
	}
	
	@Override
	protected void refreshUserTreeData() 
	{
			
		// After dispose, the tree fields are null and no rebuild starts.
		if (systemUserTree == null || 
			userRoleTree == null) 
		{
			return;
		}

		// Rebuild the users tree on a separate thread and disable the tree controls
		markBusy("Building User List");
		
		// Rebuild the tree on a separate thread so we don't freeze up the app
		Thread userBuildThread = new Thread(new Runnable() {
			@Override
			public void run() {	
				// The trees are read once each, since dispose may clear the fields meanwhile.
				UserTree users = systemUserTree;
				UserTree roles = userRoleTree;
				try {
					if (users != null)
					{
						// The users tree is rebuilt before the role tree; if the first build
						// throws, the role tree is not rebuilt, but the finally block still runs.
						users.buildTree(null, permAdmin.getAllUsers(null), null, false);
					}
					
					if (roles != null)
					{
						roles.buildFromPermissionsAdmin(permAdmin);
					}
				} finally {
					// Re-enabling and reselection touch widgets, so they are queued to the UI thread.
					// They run even when a build failed, so the dialog is not left busy.
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							// Runs on the UI thread after the build and undoes the
							// setUIEnabled(false) below.
							setUIEnabled(true);
							// Each pending selection is applied once and then cleared, so a later
							// refresh does not select it again.
							if (selectedUser != null && systemUserTree != null){
								systemUserTree.setSelectedHolder(selectedUser);
								selectedUser = null;
							}
							if (selectedRole != null && userRoleTree != null){
								userRoleTree.setSelectedHolder(selectedRole);
								selectedRole = null;
							}
						}
					});
					
					// This is called from the worker thread right after the runnable is queued, so
					// it can run before the controls are re-enabled.
					markComplete("Building User List");
				}
			}
		});
		// Made a daemon so a running build does not keep the JVM alive at shutdown.
		userBuildThread.setDaemon(true);
		userBuildThread.start();
		
		// setUIEnabled touches widgets, so this method runs on the UI thread; the queued re-enable
		// cannot run until this call returns, so disabling after start still happens first.
		setUIEnabled(false);
	}
	
	/**
	 * Handles the enabling of the tree controls
	 * @param state
	 */
	private void setUIEnabled(boolean state) {
		// Both trees and both Apply buttons change together, and any part that is null is skipped.
		if (systemUserTree != null)
		{
			systemUserTree.setEnabled(state);
		}
		
		if (userRoleTree != null)
		{
			userRoleTree.setEnabled(state);			
		}
		
		if (userFormController != null)
			userFormController.setApplyEnabled(state);
		
		if (roleFormController != null)
			roleFormController.setApplyEnabled(state);
	}
	
	@Override
	protected void okPressed() 
	{
		// If either controller is missing, the dialog stays open.
		if ((userFormController == null) || roleFormController == null) 
		{
			return;
		}
		
		if (userFormController.isDirty() || roleFormController.isDirty()) {
			// Show a message dialog asking if we should apply the changes to the current user
			MessageDialog dg = new MessageDialog(getShell(), "Confirm changes", 
					null, "Do you wish to apply your changes?", MessageDialog.QUESTION_WITH_CANCEL, 
						new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL, 
						IDialogConstants.CANCEL_LABEL }, 0);

			// Buttons are indexed 0 Yes, 1 No, 2 Cancel. Yes saves the role form first, then the
			// user form, and closes; Cancel returns and keeps the dialog open; No and any other
			// return code close without saving.
			switch (dg.open()) {
				case 0:
					// Yes
					roleFormController.saveChanges();
					userFormController.saveChanges();
					break;

				case 2:
					// Cancel
					return;
					
				case 1:
					// No, do nothing
				default:
					break;
			}
		}
		
		// Close dialog
		super.okPressed();
	}
	
	@Override
	protected UserTree createUserTree() {
		// Returns the same tree type as the Users tab, so trees built through this factory create
		// DBERoleNode entries for roles.
		return new DBEUserTree();
	}
	
	
}
