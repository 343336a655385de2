// Stand-in for jazzlib's ZipEntry (no registry serves jazzlib): java.util.zip does the work.
package net.sf.jazzlib;

public class ZipEntry extends java.util.zip.ZipEntry {
	public ZipEntry(String name) {
		super(name);
	}
}
