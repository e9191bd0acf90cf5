/*
 * Publishes a CustomPanel file from a view's selection to RPM. selectionChanged checks
 * RPMPublishingManager's status, stores the selection, and enables the action only when a selected
 * item adapts to an IFileTreeObject backed by a non-directory file; the status message is appended
 * to the label. run re-checks the status and uploads the first such file in a SwingWorker, whose
 * done handler posts result dialogs back to the SWT display and logs failures.
 */
package com.tallarix.eevee.urm.rice.publishing;

import com.tallarix.eevee.urm.core.impl.rwpservice.IWebServiceResponse;
import com.tallarix.rice.dashboardsuite.tree.IFileTreeObject;

import java.io.File;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.swing.SwingWorker;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublishCustomPanelAction  extends Action implements IViewActionDelegate {
	/** Creates a logger instance */
	private static final Logger LOGGER = LoggerFactory
	        .getLogger(PublishCustomPanelAction.class);
	
	private static final String BASE_LABEL_TEXT = "Publish CustomPanel";
	/**
	 * Last structured selection seen by selectionChanged; it stays null until one arrives, and run
	 * does nothing then.
	 */
	private IStructuredSelection selection;
	
	@Override
	public void init(IViewPart view) {
	}

	@Override
	public void selectionChanged(IAction action, ISelection incomingSel) {
		// The status is checked before the selection type, so an unavailable service or invalid
		// user disables the action and keeps the earlier stored selection.
		RPMPublishingStatus status = checkPublishingStatus();
		
		if (!status.isSuccess()) {
			updateActionEnablement(false, status, action);
			return;
		}
		
		// A non-structured selection returns without touching the enablement or the stored
		// selection.
		if (!(incomingSel instanceof IStructuredSelection)) {
			return;
		}

		selection = (IStructuredSelection) incomingSel;
		boolean enabled = false;
		Iterator<?> selIt = selection.iterator();

		while (selIt.hasNext()) {
			Object selectedObject = selIt.next();
			if (!(selectedObject instanceof IAdaptable)) {
				continue;
			}
			IAdaptable adaptable = (IAdaptable) selectedObject;
			IFileTreeObject fileTreeObject = adaptable.getAdapter(IFileTreeObject.class);
			if (fileTreeObject == null) {
				continue;
			}
			File file = fileTreeObject.getFile();
			if (checkValidFile(file)) {
				//Enable action if file is valid
				enabled = true;
				break;
			}
		}
		updateActionEnablement(enabled, status, action);
		
	}

	@Override
	public void run(IAction action) {
		// The status is queried again here rather than relying on the enablement set during the
		// last selection event.
		if (selection == null || !(checkPublishingStatus().isSuccess())) {
			return;
		}
		
		Iterator<?> it = selection.iterator();
		while (it.hasNext()) {
			Object selectedObject = it.next();
			if (!(selectedObject instanceof IAdaptable)) {
				continue;
			}
			IAdaptable adaptable = (IAdaptable) selectedObject;
			IFileTreeObject fileTreeObject = adaptable.getAdapter(IFileTreeObject.class);
			if (fileTreeObject == null) {
				continue;
			}
			
			File file = fileTreeObject.getFile();
			if (checkValidFile(file)) {
				//utilize only first valid selection
				publishCustomPanel(file);
				break;
			}
		}
	}

	private void updateActionEnablement(boolean isEnabled,
			RPMPublishingStatus status, IAction action) {
		// Without an action or status nothing is updated, not even this Action's own enablement.
		if (action == null || status == null) {
			return;
		}
		
		this.setEnabled(isEnabled);
		action.setEnabled(isEnabled);
		// The label is BASE_LABEL_TEXT directly followed by the status message, with no separator
		// added here.
		action.setText(BASE_LABEL_TEXT + status.getStatusMessage());
	}

	/**
	 * Checks to see if the selected CustomPanel file is valid
	 * 
	 * @param file - The CustomPanel file selected
	 */
	private boolean checkValidFile(final File file) {
		// Only null and directories are rejected; a path that does not exist still passes, since
		// isDirectory is false for it.
		if (file == null || file.isDirectory()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Methods checks if permissions service is available to upload the custom panel
	 * 
	 * @return the status of publishing
	 */
	private RPMPublishingStatus checkPublishingStatus() {
		RPMPublishingManager manager = new RPMPublishingManager();
		return manager.getPublishingStatus();
	}

	/**
	 * Returns a human readable error message.
	 */
	private String getHumanReadableErrorMessage(final String errorMessage) {
		if (errorMessage == null) {
			return errorMessage;
		}
		String newErrorMessage = errorMessage;
		// Errors that mention the CustomPanelNamespace parentId property are replaced by a fixed
		// hint about the RPM version; any other message passes through unchanged.
		if (newErrorMessage != null && newErrorMessage.contains(
						"com.tallarix.constellation.custompanel.CustomPanelNamespace.parentId")) {
			newErrorMessage = "Unable to upload CustomPanel on RPM. Please ensure RPM version is 3.10 or above.";
		}
		return newErrorMessage;
	}
	
	/**
	 * Method allows the CustomPanel to be uploaded to RPM
	 * 
	 * 
	 * @param file - The CustomPanel file
	 */
	private void publishCustomPanel(final File file) {
		if (!checkValidFile(file)) {
			return;
		}
		// The shell is taken here on the SWT thread, because Display.getCurrent returns null on
		// the worker and Swing threads used below.
		final Shell shell = Display.getCurrent().getActiveShell();
		final SwingWorker<IWebServiceResponse<Object>, Void> swingWorker = new SwingWorker<IWebServiceResponse<Object>, Void>() {
	    	private String fileName;
	    	private String dialogTitle;
	    	private String nodeName;
	    	
			@Override
			protected IWebServiceResponse<Object> doInBackground() throws TimeoutException, ExecutionException, InterruptedException {
				RPMPublishingManager manager = new RPMPublishingManager();
				// These fields are filled on the background thread and read by done; if
				// getRPMNodeName throws, nodeName is still null in the error text.
				fileName = file.getName();	
				dialogTitle = "Publish CustomPanel: " + fileName;
				nodeName = manager.getRPMNodeName();
				return manager.publishCustomPanel(file);
			}

			@Override
			protected void done() {
				try {	
					// A cancelled worker shows and logs nothing.
					if (!isCancelled()) {
						// get rethrows any exception from doInBackground wrapped in an
						// ExecutionException, which the catch below turns into an error dialog.
						final IWebServiceResponse<Object> response = get();
						if (response.success()) {
							// done runs on the Swing event thread, so the SWT dialog is queued to
							// the SWT display with asyncExec instead of being opened directly.
							Display.getDefault().asyncExec( () -> MessageDialog.openInformation(
									shell, dialogTitle, String.format("CustomPanel %s was successfully published to %s.", fileName, nodeName)));
						}
						else {
							String responseErrorMessage = response.getAllMessages();
							responseErrorMessage = getHumanReadableErrorMessage(responseErrorMessage);
							String errorMessage = String.format("Could not publish CustomPanel: %s to %s.%n%s", fileName, nodeName, responseErrorMessage);
							displayErrorDialog(errorMessage, null);
						}
					}
				} catch (ExecutionException | InterruptedException exception) {
					String errorMessage = String.format("Could not publish CustomPanel: %s to %s.%n%s", fileName, nodeName, exception.getMessage());
					displayErrorDialog(errorMessage, exception);
				}
			}
			
	        /**
	         * Displays an error dialog and log.
	         *
	         * @param errorMessage - String error message to be displayed.
	         * @param exception - Exception that was thrown. Null if error was
	         *            thrown without an exception.
	         */
	        private void displayErrorDialog(final String errorMessage, final Exception exception) {
	            // The dialog is queued while the log entry is written at once, so logging does not
	            // wait for the user to close the dialog.
	            Display.getDefault().asyncExec(
	                    () -> MessageDialog.openError(shell,
	                            "Error - " + dialogTitle, errorMessage));
	            if (exception == null) {
					LOGGER.error(errorMessage);
	            } else {
					LOGGER.error(errorMessage, exception);
	            }
	        }
	    };
	    swingWorker.execute();
	}
}
