/*
 * Stand-in for the JPEG encoder that older JDKs shipped and current ones lack; no registry serves
 * it. Only the member that ResultsViewer calls is here: encode writes a real JPEG with
 * javax.imageio.ImageIO.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class JPEGImageEncoder {

	private final OutputStream m_Out;

	JPEGImageEncoder(OutputStream out) {
		m_Out = out;
	}

	public void encode(BufferedImage image) throws IOException {
		ImageIO.write(image, "jpg", m_Out);
	}
}
