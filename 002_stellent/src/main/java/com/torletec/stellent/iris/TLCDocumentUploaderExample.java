package com.torletec.stellent.iris;

import intradoc.server.IdcServer;

import java.io.File;
import java.util.Hashtable;

/**
 * Does the uploader's part for one file: the TLCDocumentUploader checks it in as a TLC_APDocument
 * in the content server started from IntradocDir (system property idc.dir, default stubs/idc).
 * <br/>Usage: TLCDocumentUploaderExample file title dUser [dDocAccount]
 */
public class TLCDocumentUploaderExample {

	public static void main(String[] args) throws Exception {
		// The fourth argument, the account, is optional; fewer than three arguments exits with
		// status 2.
		if (args.length < 3) {
			System.err.println("Usage: TLCDocumentUploaderExample file title dUser [dDocAccount]");
			System.exit(2);
		}
		// Started before the uploader so it has a server to check in to, and stopped even when the
		// save throws.
		IdcServer server = IdcServer.start(new File(System.getProperty("idc.dir", "stubs/idc")), null);
		try {
			Hashtable attributes = new Hashtable();
			attributes.put("dUser", args[2]);
			if (args.length > 3) attributes.put("dDocAccount", args[3]);

			TLCDocumentUploader uploader = new TLCDocumentUploader();
			uploader.initialise(args[0]);
			uploader.setTitle(args[1]);
			uploader.setAttributes(attributes);
			System.out.println("saved: " + uploader.save(new File(args[0])));
		} finally {
			server.stop();
		}
	}
}
