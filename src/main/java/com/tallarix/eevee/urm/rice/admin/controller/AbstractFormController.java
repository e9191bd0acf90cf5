package com.tallarix.eevee.urm.rice.admin.controller;

import com.tallarix.eevee.urm.core.impl.rwpservice.IWebServiceResponse;
import com.tallarix.eevee.urm.core.impl.rwpservice.RPMService;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.AssignRoleBulkRequest;
import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.core.userprofile.IRole;
import com.tallarix.urm.rice.admin.dialogs.IDialogUpdateListener;
import com.tallarix.urm.rice.admin.viewer.UserListTable;
import com.tallarix.urm.rice.admin.viewer.util.IDirtyStateProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides some of the common behavior used by form controllers that are used to provide front ends to the RPM web
 * service. This class is abstract and cannot be instantiated.
 *
 */
@SuppressWarnings({"unused","unchecked","boxing"})
abstract class AbstractFormController implements IDirtyStateProvider {

	protected static final String TAB_PROPERTIES_TITLE = "Properties";

	protected static final String ADD_OPERATION = "add";
	protected static final String REMOVE_OPERATION = "remove";

	protected static final int FIELD_MAX_SIZE_MIDDLE = 64;

	protected static Logger logger = LoggerFactory.getLogger(AbstractFormController.class);

	protected final IDialogUpdateListener updateListener;

	protected final Shell shell;

	protected Button applyButton;

	protected TabFolder tabFolder;

	/** The list of users assigned to a role or vice-versa */
	protected UserListTable holderListTable;

	protected RPMService webService;

	// The web service is fetched once here and reused for every request this controller makes.
	protected AbstractFormController(IDialogUpdateListener updateListener, Shell parentShell) {
		this.updateListener = updateListener;
		this.shell = parentShell;

		webService = RPMService.getWebService();
	}

	// Order matters. createTabArea assigns tabFolder before the tab is added. The apply button
	// goes in after the tab folder, so it lands in the next grid row. Listeners come last so every
	// control they attach to already exists.
	public Control createDialogArea(Composite parent, int style) {
		Composite retComposite = createTabArea(parent, style);

		createTab(tabFolder, TAB_PROPERTIES_TITLE, createPropertiesTabUI(tabFolder, SWT.NONE));

		applyButton = createApplyButton(retComposite);

		createListeners();

		return retComposite;
	}

	protected Composite createTabArea(Composite parent, int style) {
		Composite retComposite = new Composite(parent, style);
		// Four equal columns. The tab folder spans all four, and the apply row fills them as 1 + 2
		// filler columns plus the button, so Apply sits in the rightmost column.
		GridLayout gl = new GridLayout(4, true);
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		retComposite.setLayout(gl);

		tabFolder = new TabFolder(retComposite, style);
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));

		return retComposite;
	}

	@Override
	public int isDirty(Object element) {
		// By default no element is ever reported dirty.
		return SWT.NONE;
	}

	public void setApplyEnabled(boolean state) {
		if(applyButton != null) {
			applyButton.setEnabled(state);
		}
	}

	protected abstract Control createPropertiesTabUI(Composite parent, int style);

	/**
	 * Create any listeners that are required to handle any user actions
	 */
	protected abstract void createListeners();

	/**
	 * Save any changes made in the form.
	 */
	public abstract void saveChanges();

	/**
	 * Ask the user if they would like to save changes made to the permission holder
	 *
	 * @return 1 if the dialog was cancelled by the user and should not close, otherwise 0.
	 */
	protected int promptForSave(IPermissionHolder holder) {
		StringBuilder sb = new StringBuilder("Would you like to save changes to ").append(holder.getDisplayName()).append("?");
		// Default button index 2 is Cancel. The answer indexes map to the switch below.
		MessageDialog dialog = new MessageDialog(shell, "Save Changes", null, sb.toString(), MessageDialog.QUESTION, new String[] {"Yes", "No", "Cancel"}, 2);
		int result = dialog.open();

		switch(result) {
			case 0: // Yes
				saveChanges();
				return SWT.NONE;

			case 1: // No
				return SWT.NONE;

			default: // Cancel, or dialog closed using X button
				return 1;
		}
	}


	/**
	 * Determine if a role field is dirty
	 *
	 * @param textfield
	 *            The textField that has been edited
	 * @param existingText
	 *            The text that was in the TextField before it was edited.
	 * @return
	 *         True if the textfield is dirty otherwise false.
	 */
	protected boolean isTextFieldDirty(Text textfield, String existingText) {
		// A null original counts as empty, so an empty field over a null value is not dirty.
		existingText = (existingText == null) ? "" : existingText;
		return !textfield.getText().equals(existingText);
	}

	protected void displayError(String title, String message) {
		MessageDialog.openError(shell, title, message);
	}

	/**
	 * Determine if the list of assigned users has been edited by the user.
	 *
	 * @return
	 *         True if the user list was changed. False otherwise.
	 */
	protected boolean isHolderListDirty(IPermissionHolder[] initialHolders) {
		// List equality is order-sensitive. The same holders in a different order also count as
		// dirty.
		List tempList = Arrays.asList(holderListTable.getPermissionHolders());
		List tempInitialRoles = Arrays.asList(initialHolders);

		return !tempInitialRoles.equals(tempList);
	}

	public TabFolder getTabFolder() {
		return tabFolder;
	}


	/**
	 * Assign and remove the listed holders to a particular holder.
	 *
	 * @param holderToAssignTo
	 *            The holder you wish to assign the listed holders to.
	 */
	protected void assignSelectedHolders(IPermissionHolder holderToAssignTo, IPermissionHolder[] currentHolders) {
		// Set difference of before and after. For example, initial [A,B] and table [B,C] give add
		// [C] and remove [A]. Adds are sent before removes.
		List<IPermissionHolder> initialHolders = new ArrayList<IPermissionHolder>(Arrays.asList(currentHolders));

		List<IPermissionHolder> holdersToRemove = new ArrayList<IPermissionHolder>(initialHolders);
		List<IPermissionHolder> newHolders = new ArrayList<IPermissionHolder>(Arrays.asList(holderListTable.getPermissionHolders()));
		List<IPermissionHolder> holdersToAdd = new ArrayList<IPermissionHolder>(newHolders);

		holdersToAdd.removeAll(initialHolders);
		holdersToRemove.removeAll(newHolders);

		saveAssignedHolders(holderToAssignTo, holdersToAdd, ADD_OPERATION, currentHolders);
		saveAssignedHolders(holderToAssignTo, holdersToRemove, REMOVE_OPERATION, currentHolders);
	}

	/**
	 * Make the web service call to assign users to a role or vice versa.
	 *
	 * @param holderToAssignTo
	 *            The holder that the others will be assigned to.
	 * @param toBeAssigned
	 *            The holders to be assigned.
	 * @param operation
	 *            The operation for the web service to perform (i.e add or remove) Please use the
	 *            provided public static final Strings' ADD_OPERATION or REMOVE_OPERATION.
	 */
	@SuppressWarnings("rawtypes")
	protected void saveAssignedHolders(IPermissionHolder holderToAssignTo, Collection<IPermissionHolder> toBeAssigned, String operation, IPermissionHolder[] currentHolders) {
		// Nothing to change means no request is sent.
		if(toBeAssigned.isEmpty()) {
			return;
		}

		String roleList;
		String userList;
		// The target is sent as a single ID and the others are comma-joined. For role R1 with
		// users u1 and u2, userList is "u1,u2" and roleList is "R1"; for a user target the two
		// roles are reversed.
		if(holderToAssignTo instanceof IRole) {
			roleList = holderToAssignTo.getHolderID();
			// For each item in the array Collect it to a comma separated list
			userList = toBeAssigned.stream().map(n -> n.getHolderID()).collect(Collectors.joining(","));
		}
		else {
			// List of roles that we will be assigning to the user
			userList = holderToAssignTo.getHolderID();
			roleList = toBeAssigned.stream().map(n -> n.getHolderID()).collect(Collectors.joining(","));
		}

		AssignRoleBulkRequest request = new AssignRoleBulkRequest(userList, roleList, operation);
		IWebServiceResponse<Object> response = webService.executeRequest(request);

		// The payload is read as a map from holder ID to the IDs that failed. Any non-empty
		// payload is shown as an error even when the response reports success; a failed response
		// without one shows its own messages.
		HashMap<String, Object[]> payload = response == null ? null : (HashMap<String, Object[]>) response.getPayLoad();
		if(response == null || !response.success() || (payload != null && !payload.isEmpty())) {
			String errors = payload != null ? parseAssignErrors(holderToAssignTo, payload, currentHolders) : (response == null ? null : response.getAllMessages());
			displayError("Failed to assign", errors);
		}
	}

	/**
	 * Build the error message for the holders that could not be assigned to or removed from the given holder.
	 *
	 * @return The error message, or null if there are no failures for the given holder.
	 */
	protected String parseAssignErrors(IPermissionHolder holderToAssignTo, HashMap<String, Object[]> failedOps, IPermissionHolder[] currentHolders) {
		String holderId = holderToAssignTo.getHolderID();

		// Only failures keyed by the target holder's own ID are reported. Failures under any other
		// key produce null.
		if(failedOps.containsKey(holderId) && (failedOps.get(holderId).length != 0)) {
			String[] strings = Arrays.stream(failedOps.get(holderId)).map(Object::toString).toArray(String[]::new);
			StringBuilder errorMessage = new StringBuilder("Could not assign the following to ").append(holderToAssignTo.getDisplayName()).append(": ").append(String.join(",", getDisplayNames(strings, currentHolders)));

			return errorMessage.toString();
		}
		return null;
	}

	/**
	 * Get the text that will be displayed for the user about the status of the assign operation.
	 *
	 * @param ids
	 *            The object IDs you wish to get the display names for.
	 * @return
	 *         A list of strings containing the objects' display name.
	 */
	private List<String> getDisplayNames(String[] ids, IPermissionHolder[] currentHolders) {
		List<String> displayNames = new ArrayList<String>();

		// Get all of the possible holders that we can do a look up by either checking if they are in the current list
		// or are newly added users.
		Set<IPermissionHolder> allHolders = new HashSet<IPermissionHolder>(Arrays.asList(holderListTable.getPermissionHolders()));
		allHolders.addAll(Arrays.asList(currentHolders));

		// For all of the IDs find their display names. IDs that do not match any current or newly added holder
		// are skipped.
		for(String id : ids) {
			// First match wins. Unmatched IDs add nothing, so the message can list fewer names
			// than there were failures.
			for(IPermissionHolder holder : allHolders) {
				if(holder.getHolderID().equals(id)) {
					displayNames.add(holder.getDisplayName());
					break;
				}
			}
		}
		return displayNames;
	}

	public static void createTab(TabFolder folder, String name, Control control) {
		TabItem tabItem = new TabItem(folder, SWT.NONE);
		tabItem.setText(name);
		tabItem.setControl(control);
	}

	// Two filler labels (1 and 2 columns) take the first three columns of the four-column grid.
	// The button starts disabled until something enables it through setApplyEnabled.
	public static Button createApplyButton(Composite parent) {
		Label filler = new Label(parent, SWT.NONE);
		filler.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));

		filler = new Label(parent, SWT.NONE);
		filler.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));

		Button apply = new Button(parent, SWT.PUSH);
		apply.setText("Apply");
		apply.setEnabled( false );
		apply.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));

		return apply;
	}
}
