/*
 * Lets an administrator search for permission holders of one kind and pick some to add. The props
 * map supplies the "type" word used in the title and button, and the ListHolderRequest under
 * "request". Each search sets the filter on that request, sends it through RPMService, parses the
 * payload with the given parser, drops LDAP roles, the "Local Administrators" role and any holder
 * passed to setHiddenUsers, and loads the rest into a UserListTable. Every selection change in the
 * table rewrites selectedList, which getSelectedUsers returns after the dialog closes.
 * setHiddenUsers has to be called before the first search.
 */
package com.tallarix.eevee.urm.rice.admin.dialogs;

import com.tallarix.eevee.urm.core.impl.rwpservice.IDataParser;
import com.tallarix.eevee.urm.core.impl.rwpservice.IWebServiceResponse;
import com.tallarix.eevee.urm.core.impl.rwpservice.RPMService;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.ListHolderRequest;
import com.tallarix.eevee.urm.core.impl.userprofile.DBERole;
import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.rice.admin.viewer.IPermissionHolderNode;
import com.tallarix.urm.rice.admin.viewer.UserListTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * T is the raw item type the parser works on; the dialog itself only handles the IPermissionHolder
 * objects the parser turns it into.
 */
public class DBEAddHolderDialog <T> extends Dialog {

	private Text filterText = null;
	
	private Image titleImage;
	
	/**
	 * Null until the first selection event; after that it holds the holders currently picked, in
	 * selection order, or null when the selection is not structured.
	 */
	private IPermissionHolder[] selectedList;
	private StructuredViewer holderViewer;
	/**
	 * Holders that are already present elsewhere; search results are compared against them with
	 * equals.
	 */
	private Collection<IPermissionHolder> usersToHide;
	private UserListTable ult;
	
	private IDataParser<T> parser;
	private HashMap<String, Object> props;
	
    /**
     * The label and its GridData work as a pair: exclude drops the label from the layout so it
     * takes no space while hidden, and visible hides the widget itself.
     */
    private Label noResultLabel = null;
    private GridData noResultControl = null;
	private static final String NO_RESULTS_FOUND = "No results found.";
    	
	public DBEAddHolderDialog(Shell parentShell, IDataParser<T> parser, HashMap<String, Object> props) {
		super(parentShell);
		this.parser = parser;
		this.props = props;
	}

	@Override
	protected boolean isResizable() {
		return true;
	}
	
	// Creates the panel, including list of all users, and buttons at bottom
	@Override
	protected Control createDialogArea(Composite parent) {
		// Content will be the main body area, then buttons
		final Composite retContents = (Composite) super.createDialogArea(parent);

		// Three columns: the filter text and the search button sit on the first row, while the
		// no-result label and the viewer each ask for two columns.
		retContents.setLayout(new GridLayout(3, false));
		
		// Create search text for users
		filterText = new Text(retContents, SWT.SINGLE | SWT.BORDER);
		filterText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, 
				false, 1, 1));
		
		// Create button to query holders
        Button searchHolderButton = new Button(retContents, SWT.PUSH);
        searchHolderButton.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, 
				false, false, 1, 1));
        
    	searchHolderButton.setText("Search " + props.get("type"));
        searchHolderButton.addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent e) {
        		// Search holders using the filter string
        		queryHolders(filterText.getText());
        		
        		// Check if there is no result and show prompt
        		showNoResultMessage(retContents);
        	}
        });

        // No users found label, displayed only when there are no results
        noResultControl = new GridData(SWT.FILL, SWT.FILL, true, 
				false, 2, 1);
        // Starts excluded so the hidden label reserves no row until a search comes back empty.
        noResultControl.exclude = true; 
        noResultLabel = new Label(retContents, SWT.NONE);
    	noResultLabel.setVisible(false);
    	noResultLabel.setLayoutData(noResultControl);
    	noResultLabel.setText(NO_RESULTS_FOUND);
		 
        // Create list of all users
		ult = new UserListTable();
		// SWT.MULTI allows several holders to be selected and added in one go.
		holderViewer = ult.createViewer(retContents, 
				SWT.MULTI | SWT.BORDER, null);

		holderViewer.getControl().setLayoutData(new GridData(SWT.FILL, 
				SWT.FILL, true,
				true, 2, 1));

		// Keeps selectedList in step with the table, so pressing Add returns whatever was selected
		// last.
		holderViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				updateSelectedUsers(event.getSelection());
			}
		});

		return retContents;
	}
	
	
	/**
	 * Runs on the calling thread, which is the UI thread when the search button triggers it, so
	 * the dialog waits for the web request. The request object is shared through props, so its
	 * filter stays set to the last search text.
	 */
	protected void queryHolders(String filterText) {
		ListHolderRequest request = 
				(ListHolderRequest) props.get("request");
		request.setFilter(filterText);
		
		IWebServiceResponse<Object[]> response = 
				RPMService.getWebService().executeRequest(request);
		
		// Failures while parsing or filtering are only printed; the table then keeps its previous
		// contents, and the no-result check runs against those.
		try {
			List<IPermissionHolder> filteredHolders = new ArrayList<>();
			// Arrays.asList returns a fixed-size list that cannot remove elements, so the result
			// is copied into a LinkedList before removeIf runs.
			List<IPermissionHolder> allHolderList = 
				    new LinkedList<>(Arrays.asList(parser.parseHolderList(response.getPayLoad())));
			
			// remove LDAP or Local Admin
			allHolderList.removeIf(holder -> isLDAPOrLocalAdminRole(holder));
			filteredHolders.addAll(allHolderList);
			
			// remove users already in the list
			filteredHolders.removeAll(usersToHide);

			// put back in the viewer
			ult.setPermissionHolders(filteredHolders
					.toArray(new IPermissionHolder[filteredHolders.size()]));
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Matches only DBERole holders: a role in the "LDAP" domain, or one whose display name is
	 * exactly "Local Administrators". Users and other holder types are always kept.
	 */
	private boolean isLDAPOrLocalAdminRole(IPermissionHolder holder) {
		if (holder instanceof DBERole) {
			DBERole role = (DBERole) holder;
			if (role.getDomain().equals("LDAP")) {
				return true;
			} else if (role.getDisplayName().equals("Local Administrators")) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Displays the search result message when there are no results.
	 * @param parent the parent composite.
	 */
    private void showNoResultMessage(Composite parent) {
    	// Check viewer results and for first query
        if ((ult.getPermissionHolders().length == 0) && !noResultLabel.isVisible()) {
        	// Show and add label
        	noResultControl.exclude = false;
        	// The state only flips when needed: the label is shown on an empty result when it is
        	// not already showing, and hidden on a non-empty result when it is showing; other
        	// cases leave it as is.
        	noResultLabel.setVisible(true);
        } else if (ult.getPermissionHolders().length > 0 && noResultLabel.isVisible()) {
            // Hide
        	noResultControl.exclude = true;
        	noResultLabel.setVisible(false);
        }
        // layout(true, true) recomputes the whole tree of children so that the exclude change
        // takes effect.
        parent.layout(true, true);
    }
	
	/**
	 * The caller's collection is stored as is, so later changes to it affect the next search.
	 */
	public void setHiddenUsers(Collection<IPermissionHolder> existingList)
	{
		this.usersToHide = existingList;
	}
	
	public IPermissionHolder[] getSelectedUsers() {
		return selectedList;
	}
	
	/**
	 * A null or non-structured selection sets selectedList to null, while an empty structured
	 * selection gives an empty array. Rows may be IPermissionHolderNode wrappers or holders
	 * themselves; either way, holders with a null or empty holder ID are skipped, and the
	 * LinkedHashSet drops duplicates while keeping selection order.
	 */
	protected void updateSelectedUsers(ISelection selection) {
		// Update list of users
		IPermissionHolder[] selectedUsers = null;

		if ((selection != null) && (selection instanceof IStructuredSelection)) 
		{
			Collection<IPermissionHolder> holders = new LinkedHashSet<IPermissionHolder>();
			for (Iterator<?> it = ((IStructuredSelection) selection).iterator(); it.hasNext();) 
			{
				Object obj = it.next();

				if (obj instanceof IPermissionHolderNode) 
				{
					IPermissionHolder holder = ((IPermissionHolderNode) obj).getPermissionHolder();
					// Ignore permission holders without a holder ID
					if ((holder.getHolderID() != null) && (holder.getHolderID().length() > 0)) 
					{
						holders.add(holder);
					}
				} else if ((obj instanceof IPermissionHolder) && 
						((((IPermissionHolder) obj).getHolderID() != null) && 
						(((IPermissionHolder) obj).getHolderID().length() > 0))) 
				{	
					holders.add((IPermissionHolder) obj);
				}
			}

			selectedUsers = holders.toArray(new IPermissionHolder[holders.size()]);
		}
		selectedList = selectedUsers;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is relabelled Add and is the default button; closing with it leaves selectedList
		// holding the last selection.
		createButton(parent, IDialogConstants.OK_ID, "Add", true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}
	
	// Set the title of the dialog
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// The props "type" value also names the window; for example, a type of "Role" gives "Add
		// Role".
		newShell.setText("Add " + props.get("type"));

	}
	
	public void dispose() {
		if ((titleImage != null) && !titleImage.isDisposed()) {
			titleImage.dispose();
			titleImage = null;
		}
	}
	
	// Overridden so we can specify initial size
	@Override
	protected Point getInitialSize() {
		// A fixed starting size in pixels; isResizable lets the user enlarge it.
		return new Point(400, 350);
	}
}
