/*
 * Deletes the users and roles picked in a viewer through the RPM web service. setSelection filters
 * the selection into the selected array and sets enablement and label. run() asks for confirmation
 * on the UI thread and then hands over to the inherited run. run(IProgressMonitor) sends one
 * delete request per holder and then notifies update listeners; both run methods do nothing while
 * selected is null.
 */
package com.tallarix.eevee.urm.rice.admin.viewer.actions;

import com.tallarix.eevee.urm.core.impl.rwpservice.IWebServiceResponse;
import com.tallarix.eevee.urm.core.impl.rwpservice.RPMRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.RPMService;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.DeleteRoleRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.DeleteUserRequest;
import com.tallarix.eevee.urm.core.impl.userprofile.DBERole;
import com.tallarix.eevee.urm.core.impl.userprofile.DBEUser;
import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.core.userprofile.IRole;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.rice.admin.URMAdminActivator;
import com.tallarix.urm.rice.admin.viewer.IPermissionHolderNode;
import com.tallarix.urm.rice.admin.viewer.actions.UpdatingAction;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.widgets.Display;

/**
 * Deletes the selected DBE roles/users
 *
 */
public class DBEDeleteUserAction extends UpdatingAction {
	
	/** Permission holders taken from the current selection */
	private IPermissionHolder[] selected;
	
	/**
	 * Set by setSelection and read by run() to pick the dialog title; users win over roles when
	 * both are present.
	 */
	private boolean hasUsers = false;
	private boolean hasRoles = false;

	public DBEDeleteUserAction(StructuredViewer viewer){
		setShowProgress(true);
		
		// A non-structured selection leaves the action disabled with a generic label instead of
		// filtering it.
		if(viewer.getSelection() instanceof IStructuredSelection){
			setSelection((IStructuredSelection)viewer.getSelection());
		}else{
			setText("Delete settings");
			setEnabled(false);
		}
		
		setImageDescriptor(URMAdminActivator.imageDescriptorFromPlugin(
				"com.tallarix.urm.rice.admin", "icons/delete-node.png"));
	}

	@Override
	public void run(IProgressMonitor monitor) {
		boolean updateNeeded = false;
		
		if (selected == null)
			return;

        for (int i = 0; i < selected.length; i++){
            // Cancelling stops before the next request and returns without notifying listeners at
            // all.
            if(monitor.isCanceled()){
            	return;
            }
			IPermissionHolder holder = selected[i];
			// DBERole holders go to the role endpoint; every other holder, including a role that
			// is not a DBERole, is sent as a user deletion.
			if (holder instanceof DBERole) {
				updateNeeded = removeDBERole(holder.getHolderID());
			} else {
				updateNeeded = removeDBEUser(holder.getHolderID());
			}
		}
        
		if (!updateNeeded){
			notifyUpdateListeners(null);
		}else{
			notifyUpdateListeners(selected);
		}
	}
	
	private boolean removeDBEUser(String holderID){
		DeleteUserRequest deleteUserReq = new DeleteUserRequest(holderID);
		IWebServiceResponse<Object> resp = RPMService.getWebService().executeRequest(deleteUserReq);
		return resp.success();
	}
	
	
	private boolean removeDBERole(String holderId){
		// Role ids must be numeric strings, otherwise Integer.valueOf throws
		// NumberFormatException; setSelection has already excluded roles with a null id.
		final RPMRequest deleteRoleReq = new DeleteRoleRequest(Integer.valueOf(holderId));
		IWebServiceResponse<Object> resp = RPMService.getWebService().executeRequest(deleteRoleReq);
		return resp.success();
	}

	public void setSelection(IStructuredSelection selection) {
		hasUsers = false;
		hasRoles = false;
		boolean isLDAP = false;
		
		// LinkedHashSet keeps selection order and drops holders that are equal, so each holder is
		// sent once.
		Collection<IPermissionHolder> col = new LinkedHashSet<IPermissionHolder>();
		Iterator<?> it = selection.iterator();
		while(it.hasNext()){
			Object obj = it.next();
			if(obj instanceof IPermissionHolderNode){
				IPermissionHolder holder = ((IPermissionHolderNode)obj).getPermissionHolder();
				if(holder instanceof IUser){
					hasUsers = true;
					col.add(holder);
					if(holder instanceof DBEUser){
						final DBEUser user=(DBEUser) holder;
						if(user.isLDAP()){
							isLDAP=true;
						}
					}
				}else if(holder instanceof IRole && holder.getHolderID() != null){
					hasRoles = true;
					col.add(holder);
					if(holder instanceof DBERole){
						final DBERole role=(DBERole) holder;
						if(role.isLDAP()){
							isLDAP=true;
						}
					}
				}
			}
		}
		
		selected = col.toArray(new IPermissionHolder[col.size()]);
		
		// A single LDAP user or role disables the whole action, e.g. two local users plus one LDAP
		// role cannot be deleted together.
		setEnabled((hasUsers || hasRoles) && !isLDAP);

		// With neither users nor roles the label is left as it was.
		if (hasUsers){
			setText("Delete user account");
		}else if (hasRoles){
			setText("Delete role");
		}
	}

	@Override
	public void run() {
		if (selected == null || selected.length == 0){
			return;
		}
		String title = null;
		if(hasUsers){
			title = "Delete User"; 
		}else{
			title = "Delete Role";
		}
		// The default role check and the confirmation text both use the first holder, e.g. for
		// three selected users the prompt names only the first.
		if (selected[0].getDisplayName().equals("DashBoard Default Role")) {
			String message = "Can not delete DashBoard Default Role";
			MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Delete Role", message);
			return;
		}
		String message = new StringBuilder("Are you sure you want to permanently delete ")
						.append(selected[0].getDisplayName()).append("?").toString();
		if(MessageDialog.openConfirm(Display.getCurrent().getActiveShell(), title, message)){
			super.run();
		}
	}

	
	
}
