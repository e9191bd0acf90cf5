/*
 * Plain stand-in for the user-rights framework's updating action.
 */
package com.tallarix.urm.rice.admin.viewer.actions;

import com.tallarix.urm.rice.admin.dialogs.IDialogUpdateListener;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Display;

/**
 * An action whose work runs through run(IProgressMonitor), in a progress dialog when progress is
 * shown; its update listeners are told on the UI thread.
 */
public abstract class UpdatingAction extends Action {
	private final List<IDialogUpdateListener> listeners = new CopyOnWriteArrayList<>();
	private boolean showProgress;

	public void setShowProgress(boolean showProgress) {
		this.showProgress = showProgress;
	}

	public abstract void run(IProgressMonitor monitor);

	@Override
	public void run() {
		if (!showProgress) {
			run(new NullProgressMonitor());
			return;
		}
		try {
			new ProgressMonitorDialog(Display.getDefault().getActiveShell()).run(true, true, this::run);
		} catch (InvocationTargetException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	public void addUpdateListener(IDialogUpdateListener listener) {
		listeners.add(listener);
	}

	protected void notifyUpdateListeners(Object updatedObject) {
		listeners.forEach(listener -> Display.getDefault().asyncExec(() -> listener.dialogUpdated(updatedObject)));
	}
}
