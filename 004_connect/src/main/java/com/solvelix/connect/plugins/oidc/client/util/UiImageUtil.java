/*
 * Converts a Swing icon into a PNG data URL so it can be embedded directly in HTML. A null icon or
 * any conversion failure gives an empty string.
 */
package com.solvelix.connect.plugins.oidc.client.util;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public final class UiImageUtil {

    private UiImageUtil() {}

    public static String toDataUrl(ImageIcon icon) {
        if (icon == null)
            return "";

        try {
            Image img = icon.getImage();

            // Redrawing onto an ARGB BufferedImage lets ImageIO write any kind of Image as a PNG
            // with transparency. If the image size is not yet known, it reports -1, the
            // constructor throws, and the method falls back to the empty string.
            BufferedImage buffered = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = buffered.createGraphics();
            g2d.drawImage(img, 0, 0, null);
            g2d.dispose();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(buffered, "png", baos);
            baos.flush();

            String base64 = Base64.getEncoder().encodeToString(baos.toByteArray());
            baos.close();

            return "data:image/png;base64," + base64;

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
