/*
 * Generates backend media in memory: png fills a 64x48 RGB image with the hex colour after its
 * first character, mime checks the JPEG and PNG leading bytes, and video sizes and seeds its bytes
 * from id and definition.
 */
package com.beldavia.stub.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Media of the backend stand-in, made in memory so that no binary file is committed: solid-colour PNGs
 * for the seed images, md5 content hashes, and deterministic bytes standing for the mp4 videos.
 */
final class Media {
    /** The definitions every video is offered in (PlayInfo "Definition", and the file name in /media/<id>/<def>.mp4). */
    static final String[] DEFS = {"SD", "HD"};

    private Media() {
    }

    /** A 64x48 PNG of one colour, "#RRGGBB". */
    static byte[] png(String colour) {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[64 * 48];
        Arrays.fill(pixels, Integer.parseInt(colour.substring(1), 16));
        image.setRGB(0, 0, 64, 48, pixels, 0, 64);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** Lower-case md5 hex of the bytes: the attachment hash. */
    static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Content type of stored attachment bytes (uploads may be JPEG). */
    static String mime(byte[] b) {
        if (b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) {
            return "image/jpeg";
        }
        return b.length > 3 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G' ? "image/png" : "application/octet-stream";
    }

    /** The "video" file of one definition: a few KB, always the same bytes for the same id and definition. */
    static byte[] video(String videoId, String def) {
        byte[] bytes = new byte[("HD".equals(def) ? 6144 : 3072) + Math.floorMod(videoId.hashCode(), 1024)];
        new Random(videoId.hashCode() * 31L + def.hashCode()).nextBytes(bytes);
        return bytes;
    }
}
