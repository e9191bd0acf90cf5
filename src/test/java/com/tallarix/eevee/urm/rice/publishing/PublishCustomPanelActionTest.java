/*
 * Checks the Publish CustomPanel delegate by feeding it selections through selectionChanged and
 * reading the state it writes into a plain action. The checks cover whether the action is enabled
 * and the text it shows. Before each test the fixture is started, admin is signed into source "1",
 * and an active shell is opened. After each test the service is signed out, the source closed, the
 * shell disposed and server "rpm-1" disconnected. Running the action opens a dialog whose title
 * and message are captured and closed by runAndRead.
 */
package com.tallarix.eevee.urm.rice.publishing;

import static com.tallarix.eevee.urm.rice.RiceFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.tallarix.eevee.urm.core.impl.rwpservice.RPMService;
import com.tallarix.eevee.urm.rice.admin.prodtree.DBEUrmAdminTreeObject;
import com.tallarix.rice.dashboardsuite.tree.FileTreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PublishCustomPanelActionTest {
	private final PublishCustomPanelAction delegate = new PublishCustomPanelAction();
	/**
	 * Action is abstract in JFace, so an empty anonymous subclass gives the delegate a bare action
	 * to set enablement and text on.
	 */
	private final IAction action = new Action() {
	};

	@TempDir
	Path dir;
	private DBEUrmAdminTreeObject source;
	private Shell shell;

	@BeforeEach
	void signInOverRpm() throws Exception {
		start();
		source = dataSource("1");
		signIn(source, "admin", "admin");
		shell = new Shell();
		shell.open();
		shell.forceActive();
	}

	@AfterEach
	void close() {
		service().signOut(false);
		source.close();
		shell.dispose();
		// Runs after every test, including those that never connected rpm-1.
		RPMService.getWebService().disconnectServer("rpm-1");
	}

	@Test
	void publishesTheFirstSelectedFileToRpm() throws Exception {
		// The success message names this URL, so it must match the expected text below.
		RPMService.getWebService().connectServer("rpm-1", "http://rpm.example:8080");
		Path panel = Files.writeString(dir.resolve("panel.xml"), "<panel/>");
		Path other = Files.writeString(dir.resolve("other.xml"), "<other/>");
		// The selection mixes a string, a plain tree object, a directory and two files; only
		// panel.xml, the first file, is published, and other.xml is left out.
		select("text", new TreeObject(), new FileTreeObject(dir.toFile()), new FileTreeObject(panel.toFile()), new FileTreeObject(other.toFile()));
		assertTrue(action.isEnabled());
		assertEquals("Publish CustomPanel", action.getText());
		// runAndRead returns "title | message", so the title is the action name with the file
		// name, and the message is the success text.
		assertEquals("Publish CustomPanel: panel.xml | CustomPanel panel.xml was successfully published to http://rpm.example:8080.", runAndRead());
		assertArrayEquals("<panel/>".getBytes(), RPMService.getWebService().getStore().getFile("panel.xml"));
		assertNull(RPMService.getWebService().getStore().getFile("other.xml"));
	}

	@Test
	void actionIsEnabledForRpmUserAndFileOnly() throws Exception {
		FileTreeObject file = new FileTreeObject(Files.writeString(dir.resolve("panel.xml"), "<panel/>").toFile());
		select("text", new TreeObject(), new FileTreeObject(dir.toFile()));
		// With no file in the selection the action is disabled and its text is the bare name,
		// since the status message is empty.
		assertLabel(false, "");
		service().setActiveUser(null);
		select(file);
		// With no active user, and again after sign-out, the label ends with the invalid-user
		// status; once the source is closed it ends with the unavailable status.
		assertLabel(false, RPMPublishingStatus.RPM_INVALID_USER.getStatusMessage());
		service().signOut(false);
		select(file);
		assertLabel(false, RPMPublishingStatus.RPM_INVALID_USER.getStatusMessage());
		source.close();
		select(file);
		assertLabel(false, RPMPublishingStatus.RPM_UNAVAILABLE.getStatusMessage());
	}

	@Test
	void unreadableFileShowsTheReplacementsMessage() {
		select(new FileTreeObject(dir.resolve("missing.xml").toFile()));
		String read = runAndRead();
		// startsWith is used because more text may follow the reason; the title gains an "Error -
		// " prefix and the message spans lines joined by the platform line separator.
		assertTrue(read.startsWith("Error - Publish CustomPanel: missing.xml | Could not publish CustomPanel: missing.xml to RPM." + System.lineSeparator() + "Could not read missing.xml"), read);
		assertNull(RPMService.getWebService().getStore().getFile("missing.xml"));
	}

	private void select(Object... items) {
		delegate.selectionChanged(action, new StructuredSelection(items));
	}

	private void assertLabel(boolean enabled, String statusMessage) {
		assertEquals(enabled, action.isEnabled());
		// The status message is appended to the name with no separator in between.
		assertEquals("Publish CustomPanel" + statusMessage, action.getText());
	}

	/** Runs the action; returns the title and message of the dialog it opens, which it closes. */
	private String runAndRead() {
		// getCurrent returns the display of the calling thread only, so this must run on the UI
		// thread.
		Display display = Display.getCurrent();
		String[] read = new String[1];
		// The poll is queued before run, so it fires from whichever event loop is turning, whether
		// a dialog's own or the one pump drives below.
		display.timerExec(50, new Runnable() {
			public void run() {
				for (Shell dialog : display.getShells()) {
					// Matching on "Publish CustomPanel" catches both the success title and the
					// "Error - " title.
					if (dialog.isVisible() && dialog.getText().contains("Publish CustomPanel")) {
						// The message is taken as the first label with non-empty text, found by
						// the fixture's find helper.
						read[0] = dialog.getText() + " | " + find(dialog, Label.class, label -> !label.getText().isEmpty()).get(0).getText();
						dialog.close();
						return;
					}
				}
				// If no matching dialog is visible yet, the poll reschedules itself after another
				// 50 ms.
				display.timerExec(50, this);
			}
		});
		delegate.run(action);
		// The fixture's pump turns the event loop until the poll has recorded a dialog.
		pump(() -> read[0] != null);
		return read[0];
	}
}
