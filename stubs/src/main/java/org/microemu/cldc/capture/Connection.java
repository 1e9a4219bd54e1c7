package org.microemu.cldc.capture;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.microedition.io.InputConnection;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the device's camera, which MicroEmulator lacks: the connection "capture://video"
 * (MicroEmulator's connector finds it on the class path by its scheme) hands back a picture, a
 * small PNG that differs from one shot to the next. The MIDlet asks for a camera only where the
 * system property supports.video.capture is "true".
 */
public final class Connection implements ClosedConnection, InputConnection {

    private static int shots;

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (!name.startsWith("capture://video")) throw new IOException("no such camera: " + name);
        return new Connection();
    }

    public InputStream openInputStream() throws IOException {
        int shot;
        synchronized (Connection.class) { shot = ++shots; }
        BufferedImage picture = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(new Color(40 + shot * 50 % 200, 90, 160));
        g.fillRect(0, 0, 64, 48);
        g.setColor(Color.WHITE);
        g.fillOval(8 + shot * 7 % 32, 10, 20, 20);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        return new ByteArrayInputStream(png.toByteArray());
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    public void close() {
    }
}
