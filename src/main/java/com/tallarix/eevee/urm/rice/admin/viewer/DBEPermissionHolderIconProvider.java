/*
 * Maps a permission holder to one of eight icons from PermissionHolderIconUtil, chosen by three
 * flags: user or role, from LDAP or not, and active or not. Callers share the single INSTANCE
 * through getInstance.
 */
package com.tallarix.eevee.urm.rice.admin.viewer;

import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.core.userprofile.IRole;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.rice.admin.dialogs.IPermissionHolderIconProvider;
import com.tallarix.urm.rice.admin.viewer.PermissionHolderIconUtil;

import org.eclipse.swt.graphics.Image;

/**
 * Icon provider for all compatible IPermissionsHolder implementations
 * 
 * @see IUser
 * @see IRole
 *
 */
public class DBEPermissionHolderIconProvider implements IPermissionHolderIconProvider {

	private static final DBEPermissionHolderIconProvider INSTANCE = new DBEPermissionHolderIconProvider();
	
	/**
	 * Retrieve instance of the provider
	 */
	public static DBEPermissionHolderIconProvider getInstance(){
		return INSTANCE;
	}
	
	
	@Override
	public Image getIcon(IPermissionHolder permissionHolder){
		// Anything that is not an IUser is cast to IRole, so only users and roles may be passed;
		// any other type throws ClassCastException.
		if(permissionHolder instanceof IUser){
			return getUserIcon((IUser)permissionHolder);
		}else{
			return getRoleIcon((IRole)permissionHolder);
		}
	}
	
	private Image getRoleIcon(IRole role){
		// Inactive holders get the disabled variant, e.g. an inactive LDAP role gets
		// getGroupLdapIconDis.
		if(role.isActive()){
			return role.isLDAP() ? PermissionHolderIconUtil.getGroupLdapIcon()	: PermissionHolderIconUtil.getGroupIcon();
		}else{
			return role.isLDAP() ? PermissionHolderIconUtil.getGroupLdapIconDis() : PermissionHolderIconUtil.getGroupIconDis();
		}
	}
	
	private Image getUserIcon(IUser user){
		if(user.isActive()){
			return user.isLDAP() ? PermissionHolderIconUtil.getUserLdapIcon() : PermissionHolderIconUtil.getUserIcon();
		}else{
			return user.isLDAP() ? PermissionHolderIconUtil.getUserLdapIconDis() : PermissionHolderIconUtil.getUserIconDis();
		}
	}
	
	
	
}
