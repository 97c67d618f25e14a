/*
 * Sends a local image file to WeChat through its open SDK. The two public methods differ only in
 * the scene: the chat session or the timeline. sendImage creates the API, returns false if WeChat
 * is not installed, registers the app id, and wraps the path in an image message with a thumbnail,
 * title and description. Otherwise it returns the result of sendReq.
 */
package com.welbelix.lib;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.welbelix.changtu.UIApplication;

/**
 * Sends images to WeChat, to a chat or to the moments; nothing happens where WeChat is absent.
 */
public class WeixinManager {

    // The app's id at WeChat's open platform.
    public static final String APP_ID = "YOUR_WEIXIN_APP_ID";

    private static final WeixinManager manager = new WeixinManager();

    public static WeixinManager sharedManager() {
        return manager;
    }

    public boolean sendImageReqToWeixin(String path, byte[] thumbData, String title, String description) {
        return sendImage(path, thumbData, title, description, SendMessageToWX.Req.WXSceneSession);
    }

    public boolean sendImageReqToSquare(String path, byte[] thumbData, String title, String description) {
        return sendImage(path, thumbData, title, description, SendMessageToWX.Req.WXSceneTimeline);
    }

    private boolean sendImage(String path, byte[] thumbData, String title, String description, int scene) {
        // A new API object is created for each send, and nothing is kept between calls.
        IWXAPI api = WXAPIFactory.createWXAPI(UIApplication.getApp(), APP_ID, true);
        if (!api.isWXAppInstalled()) {
            return false;
        }
        // The app id is registered with the SDK before any request is sent.
        api.registerApp(APP_ID);
        WXImageObject image = new WXImageObject();
        image.setImagePath(path);
        WXMediaMessage message = new WXMediaMessage(image);
        message.thumbData = thumbData;
        message.title = title;
        message.description = description;
        SendMessageToWX.Req request = new SendMessageToWX.Req();
        // The current millisecond marks the request; two sends in the same millisecond would share
        // the same transaction value.
        request.transaction = "img" + System.currentTimeMillis();
        request.message = message;
        // scene is the only thing that sets a chat send apart from a timeline send.
        request.scene = scene;
        return api.sendReq(request);
    }
}
