/*
 * Stand-in for the JPEG codec that older JDKs shipped and current ones lack; no registry serves
 * it. Only the member that ResultsViewer calls is here: it hands out an encoder that writes
 * through javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

public class JPEGCodec {

	public static JPEGImageEncoder createJPEGEncoder(OutputStream out) {
		return new JPEGImageEncoder(out);
	}
}
