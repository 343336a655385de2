// Stand-in for jazzlib's ZipOutputStream (no registry serves jazzlib): java.util.zip does the work.
package net.sf.jazzlib;

import java.io.OutputStream;

public class ZipOutputStream extends java.util.zip.ZipOutputStream {
	public ZipOutputStream(OutputStream out) {
		super(out);
	}
}
