/*
 * Sends one image to a remote image endpoint and returns the processed image as a Bitmap. The
 * image comes from a file path or, if no path is given, from a bitmap compressed to JPEG. The
 * bytes are sent as the raw body of a POST to one of two endpoints chosen by isCorrected. The text
 * of the reply is collected, parsed as JSON and its base64 image decoded. The call blocks on
 * network I/O.
 */
package com.xh.photoplus.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.xh.photoplus.net.HttpConst;
import com.xh.xhcore.common.http.XHServer;
import com.xh.xhcore.common.util.JsonUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class TextInUtil {

    public static Bitmap operate(String path, boolean isCorrected){
        return operate(path,isCorrected,null);
    }

    public static Bitmap operate(Bitmap bitmap, boolean isCorrected){
        return operate(null,isCorrected,bitmap);
    }

    /**
     * When both path and bitmap are given, the path wins; when both are null, imageData stays null
     * and the write below throws, which the catch swallows.
     */
    public static Bitmap operate(String path, boolean isCorrected,Bitmap bitmap){
        byte[] imageData = null;//图片数据

        // isCorrected false selects PHOTO_ERASER_URL, and true selects PHOTO_ENHANCE_URL.
        String url = HttpConst.PHOTO_ERASER_URL;//矫正无印文本接口
        if (isCorrected){
            url = HttpConst.PHOTO_ENHANCE_URL;//矫正文本接口
        }
        String result = "";
        BufferedReader reader = null;
        DataOutputStream out = null;
        if(path != null) {
            imageData = readfile(path);
        }else if(bitmap != null){
            imageData = readbitmap(bitmap);
        }
        try {
            // The endpoint constant is passed through XHServer.redirect before it is opened, so
            // the final host is decided there.
            URL realUrl = new URL(XHServer.redirect(url));
            // 打开和URL之间的连接
            HttpURLConnection conn = (HttpURLConnection) realUrl.openConnection();
            conn.setRequestProperty("connection", "Keep-Alive");
            //上传文件流
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setRequestProperty("x-ti-app-id", "YOUR_APP_ID");
            conn.setRequestProperty("x-ti-secret-code", "YOUR_SECRET_CODE");
            // 发送POST请求必须设置如下两行
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            // 获取URLConnection对象对应的输出流
            out = new DataOutputStream(conn.getOutputStream());
            // 发送请求参数
            out.write(imageData);
            // flush输出流的缓冲
            out.flush();
            out.close();
            // 定义BufferedReader输入流来读取URL的响应
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
            String line;
            // Lines are joined with no separator, which does not change a JSON reply.
            while ((line = reader.readLine()) != null) {
                result += line;
            }
        } catch (Exception e) {
            System.out.println("发送 POST 请求出现异常！" + e);
            e.printStackTrace();
        }
        //使用finally块来关闭输出流、输入流
        finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // The response is read as JSON of the form {"result":{"image":"<base64>"}}, and the
        // decoded image bytes become the returned bitmap; a failed request or a reply without
        // an image gives null.
        Data data = JsonUtil.parseObject(result, Data.class);
        if (data == null || data.getResult() == null || data.getResult().getImage() == null) {
            return null;
        }

        byte[] bitmapArray;
        bitmapArray = Base64.decode(data.getResult().getImage(), Base64.DEFAULT);
        // The bitmap argument is reused for the output, and BitmapFactory returns null if the
        // bytes are not a decodable image.
        bitmap = BitmapFactory.decodeByteArray(bitmapArray,0, bitmapArray.length);

        return bitmap;
    }

    //读取图片
    public static byte[] readfile(String imagePath){
        InputStream in = null;
        byte[] data = null;
        try {
            in = new FileInputStream(imagePath);
            data = new byte[in.available()];
            in.read(data);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    public static byte[] readbitmap(Bitmap bitmap){
        // The service takes an encoded image file, so the bitmap is sent as JPEG.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Quality 100 keeps JPEG loss as low as the encoder allows.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, buffer);

        return buffer.toByteArray();
    }

    /**
     * Data and Result each mirror one level of the reply's nesting; the parser fills their fields
     * by name.
     */
    class Data{
        private Result result;

        public Result getResult() {
            return result;
        }

        public void setResult(Result result) {
            this.result = result;
        }
    }

    class Result{
        private String image;

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }
    }
}
