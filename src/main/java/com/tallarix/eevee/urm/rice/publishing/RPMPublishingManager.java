package com.tallarix.eevee.urm.rice.publishing;

import com.tallarix.eevee.urm.core.impl.rwpservice.IWebServiceResponse;
import com.tallarix.eevee.urm.core.impl.rwpservice.RPMRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.RPMService;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.UploadFileRequest;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.rice.internal.URMActivator;

import java.io.File;

/**
 * Holds no state; every call reads the shared RPM web service and permissions service.
 */
public class RPMPublishingManager {
	
	/**
	 * Publishes the CustomPanel file to RPM
	 * 
	 * @param customPanel - The CustomPanel file
	 * @return the web service response
	 */
	public IWebServiceResponse<Object> publishCustomPanel(final File customPanel) {
		RPMRequest publishCustomPanelRequest = new UploadFileRequest(
				customPanel);
		return RPMService.getWebService().executeRequest(
				publishCustomPanelRequest);
	}

	/**
	 * Returns whether an active RPM user is logged in and can perform an upload.
	 * 
	 * @return the publishing status.
	 */
	public RPMPublishingStatus getPublishingStatus() {
		IPermissionsService service = URMActivator.getDefault()
		        .getPermissionsService();
		
		// The service is checked before the user, so an uninitialised or missing service reports
		// RPM_UNAVAILABLE even when no user is logged in.
		if (service == null || !service.isSystemInitialised()) {
			return RPMPublishingStatus.RPM_UNAVAILABLE;
		}
		
		IUser currentUser = service.getActiveUser();
		// The default user counts as no valid user for publishing.
		if (currentUser == null || service.isDefaultUser()) {
			return RPMPublishingStatus.RPM_INVALID_USER;
		}
		
		return RPMPublishingStatus.RPM_OK;
	}

	
	/**
	 * Returns the RPM remote node name.
	 * @return name as a string.
	 */
	public String getRPMNodeName() {
		// Returns "RPM" when there is no web service or no base URL; otherwise it returns the base
		// URL itself.
		String rpmNodeName = "RPM";
		if (RPMService.getWebService() == null) {
			return rpmNodeName;
		}
		if (RPMService.getWebService().getBaseUrl() != null){
			rpmNodeName = RPMService.getWebService().getBaseUrl();
		}
			
		return rpmNodeName;
	}
}
