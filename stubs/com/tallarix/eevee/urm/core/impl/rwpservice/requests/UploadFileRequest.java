/*
 * Working replacement for the DBE core bundle's RPM request of this name, carried out on the
 * in-memory RPMStore.
 */
package com.tallarix.eevee.urm.core.impl.rwpservice.requests;

import com.tallarix.eevee.urm.core.impl.rwpservice.RPMRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.RPMStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Uploads a file: the store keeps its name and bytes.
 */
public class UploadFileRequest extends RPMRequest<Object> {
	private final File file;

	public UploadFileRequest(File file) {
		this.file = file;
	}

	@Override
	protected Object execute(RPMStore store) {
		try {
			store.putFile(file.getName(), Files.readAllBytes(file.toPath()));
			return file.getName();
		} catch (IOException e) {
			throw new IllegalArgumentException("Could not read " + file.getName() + ": " + e);
		}
	}
}
