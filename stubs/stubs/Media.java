/*
 * Stands for: the cameras' pictures and video streams. Made at run time: a JPEG snapshot (ImageIO,
 * headless), an MPEG transport stream of empty packets, an FLV header, and a minimal MP4 (ftyp and
 * an empty moov/mdat). They are what the player and the image loaders fetch from the gateway
 * stand-in; none of them is a recorded file.
 */
package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

final class Media {

    private Media() {
    }

    static byte[] jpeg(int w, int h, int seed) {
        System.setProperty("java.awt.headless", "true");
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color((seed >>> 8) & 0x7f7f7f));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.drawString("stand-in camera " + new java.util.Date(), 10, h - 12);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** {@code packets} MPEG-TS null packets (sync byte 0x47, PID 0x1FFF). */
    static byte[] transportStream(int packets) {
        // The packets are all null packets, which MPEG-TS decoders discard, so unlike a camera's
        // stream this one carries no picture or sound at all, only well-formed framing.
        byte[] b = new byte[188 * packets];
        for (int i = 0; i < packets; i++) {
            int o = i * 188;
            b[o] = 0x47;
            b[o + 1] = 0x1f;
            b[o + 2] = (byte) 0xff;
            b[o + 3] = (byte) (0x10 | (i & 0x0f));
            for (int j = 4; j < 188; j++) {
                b[o + j] = (byte) 0xff;
            }
        }
        return b;
    }

    /** An FLV header (audio and video) and the first PreviousTagSize. */
    static byte[] flv() {
        return new byte[] {'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0};
    }

    /** ftyp, an empty moov with an mvhd, and an empty mdat. */
    static byte[] mp4() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        box(out, "ftyp", concat("isom".getBytes(StandardCharsets.US_ASCII), new byte[] {0, 0, 2, 0},
                "isomiso2mp41".getBytes(StandardCharsets.US_ASCII)));
        byte[] mvhd = new byte[100];
        mvhd[15] = (byte) 0xe8; // timescale 1000
        mvhd[14] = 0x03;
        mvhd[20] = 0x01; // rate 1.0
        mvhd[24] = 0x01; // volume 1.0
        mvhd[36] = 0x01; // matrix
        mvhd[52] = 0x01;
        mvhd[68] = 0x40;
        mvhd[99] = 0x02; // next track id
        ByteArrayOutputStream moov = new ByteArrayOutputStream();
        box(moov, "mvhd", mvhd);
        box(out, "moov", moov.toByteArray());
        box(out, "mdat", new byte[0]);
        return out.toByteArray();
    }

    private static void box(ByteArrayOutputStream out, String type, byte[] body) {
        int size = 8 + body.length;
        out.write(size >>> 24);
        out.write(size >>> 16);
        out.write(size >>> 8);
        out.write(size);
        out.write(type.getBytes(StandardCharsets.US_ASCII), 0, 4);
        out.write(body, 0, body.length);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            o.write(p, 0, p.length);
        }
        return o.toByteArray();
    }
}
