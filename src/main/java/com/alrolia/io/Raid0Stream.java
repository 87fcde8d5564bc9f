/*
 * An output stream whose write discards every byte it receives.
 */
package com.alrolia.io;

import java.io.IOException;
import java.io.OutputStream;

public class Raid0Stream extends OutputStream {

	@Override
	public void write(int oneByte) throws IOException {
	}

}
