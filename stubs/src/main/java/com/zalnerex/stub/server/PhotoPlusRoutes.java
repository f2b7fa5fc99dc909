// Stand-in for the photo component's services on the server stand-in: the component service CB010014
// (question recognition: one box per photo, the bounds of its dark pixels) and the TextIn image API
// (handwriting erase and crop-enhance answer the image they got). Training-data uploads go to the
// file-server route of XhStubServer.
package com.zalnerex.stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

final class PhotoPlusRoutes {

    private PhotoPlusRoutes() {
    }

    /** Answers {"success":true,"answers":[{"bbox":[l,t,r,b],"num":1,"text":""}],"rect_img":null}; no dark pixel, no answer. */
    static void recognizeCut(HttpExchange ex, XhStubServer s) throws IOException {
        BufferedImage image = read(ex);
        if (image == null) {
            XhStubServer.send(ex, 400, "image expected");
            return;
        }
        int l = Integer.MAX_VALUE, t = Integer.MAX_VALUE, r = -1, b = -1;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                int lum = (((rgb >> 16) & 0xff) * 299 + ((rgb >> 8) & 0xff) * 587 + (rgb & 0xff) * 114) / 1000;
                if (lum < 128) {
                    l = Math.min(l, x);
                    t = Math.min(t, y);
                    r = Math.max(r, x + 1);
                    b = Math.max(b, y + 1);
                }
            }
        }
        String answers = r < 0 ? "" : "{\"bbox\":[" + l + "," + t + "," + r + "," + b + "],\"num\":1,\"text\":\"\"}";
        XhStubServer.send(ex, 200, "{\"success\":true,\"answers\":[" + answers + "],\"rect_img\":null}");
    }

    /** handwritten_erase / dewarp: {"code":200,"result":{"image":"<the image sent>"}} */
    static void textInImage(HttpExchange ex, XhStubServer s) throws IOException {
        byte[] body = XhStubServer.readAll(ex.getRequestBody());
        XhStubServer.send(ex, 200, "{\"code\":200,\"result\":{\"image\":\"" + Base64.getEncoder().encodeToString(body) + "\"}}");
    }

    /** crop_enhance_image: the image sent, its four corners as position, angle 0. */
    static void textInCropEnhance(HttpExchange ex, XhStubServer s) throws IOException {
        byte[] body = XhStubServer.readAll(ex.getRequestBody());
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(body));
        if (image == null) {
            XhStubServer.send(ex, 400, "image expected");
            return;
        }
        int w = image.getWidth(), h = image.getHeight();
        XhStubServer.send(ex, 200, "{\"code\":200,\"result\":{\"image_list\":[{\"image\":\"" + Base64.getEncoder().encodeToString(body)
                + "\",\"position\":[0,0," + w + ",0," + w + "," + h + ",0," + h + "],\"angle\":0}]}}");
    }

    private static BufferedImage read(HttpExchange ex) throws IOException {
        return ImageIO.read(new ByteArrayInputStream(XhStubServer.readAll(ex.getRequestBody())));
    }
}
