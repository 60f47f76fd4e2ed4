/*
 * Wraps three server endpoints under one base URL: registering a device user, fetching unreceived
 * message sequences and reporting a push status. Each method encodes its fields as key/value pairs
 * with JsonRequestDataEncoder, posts them through a new HttpRequestTask, blocks on get() until the
 * response arrives, then logs and returns the body.
 */
package com.zenrinix.push.tg1st_push_library.api;

import android.content.Context;
import android.util.Log;

import com.zenrinix.push.tg1st_push_library.request.HttpRequestTask;
import com.zenrinix.push.tg1st_push_library.request.data.JsonRequestDataEncoder;
import com.zenrinix.push.tg1st_push_library.request.data.RequestDataEncoder;

public class PushApiClient {
    Context context;
    RequestDataEncoder dataEncoder;
    String baseUrl;

    public PushApiClient(Context context, String baseUrl) {
        this.context = context;
        this.baseUrl = baseUrl;
    }

    /**
     * Null arguments are not checked here; they reach the encoder, which sends them as empty
     * strings.
     */
    public String addUser(String uuId, String tokenVal, String rcvNo, String mobileType) {
        String res = "";
        String url = this.baseUrl + "/api/addUserAPI.action";
        dataEncoder = new JsonRequestDataEncoder();
        // The body becomes
        // {"data":[{"uuid":"...","tokenVal":"...","rcvNo":"...","mobileType":"..."}]}.
        String data = dataEncoder.encode(new String[]{
                "uuid",
                uuId,
                "tokenVal",
                tokenVal,
                "rcvNo",
                rcvNo,
                "mobileType",
                mobileType
        });

        try {
            // get() waits for the background request to finish, so the calling thread blocks; null
            // means the request failed or the wait threw.
            res = new HttpRequestTask().execute(url, data).get();
        } catch (Exception e) {
            e.printStackTrace();
            res = null;
        }

        Log.i("zenrinix.push", "addUserAPI url : " + url);
        Log.i("zenrinix.push", "addUserAPI data : " + data);
        Log.i("zenrinix.push", "addUserAPI result : " + res);
        return res;
    }

    public String unReceiveMessages(String uuId, String rcvNo) {
        String res = "";
        String url = baseUrl + "/api/unReceiveMsgSeq.action";
        // Null ids become empty strings so the request is still sent, e.g. uuid null and rcvNo "7"
        // post {"data":[{"uuid":"","rcvNo":"7"}]}.
        if (rcvNo == null) rcvNo = "";
        if (uuId == null) uuId = "";
        dataEncoder = new JsonRequestDataEncoder();

        String data = dataEncoder.encode(new String[]{
                "uuid",
                uuId,
                "rcvNo",
                rcvNo
        });

        try {
            res = new HttpRequestTask().execute(url, data).get();
        } catch (Exception e) {
            e.printStackTrace();
            res = null;
        }

        Log.i("zenrinix.push", "unReceiveMsgSeq url " + url);
        Log.i("zenrinix.push", "unReceiveMsgSeq data " + data);
        Log.i("zenrinix.push", "unReceiveMsgSeq result " + res);

        return res;
    }

    /**
     * msgSeq is sent under the key "pushSeq", and sendTool is passed through as given.
     */
    public String updatePushStatus(String uuId, String rcvNo, String msgSeq, String sendTool) {
        String result = "";
        String url = baseUrl + "/api/updatePushYn.action";
        dataEncoder = new JsonRequestDataEncoder();

        if (rcvNo == null) rcvNo = "";
        if (uuId == null) uuId = "";

        String data = dataEncoder.encode(new String[]{
                "uuid",
                uuId,
                "rcvNo",
                rcvNo,
                "pushSeq",
                msgSeq,
                "sendTool",
                sendTool
        });

        // The raw response text is returned as is, or null when the request or the wait failed.
        try {
            result = new HttpRequestTask().execute(url, data).get();
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }

        Log.i("zenrinix.push", "updatePushYn url : " + url);
        Log.i("zenrinix.push", "updatePushYn data : " + data);
        Log.i("zenrinix.push", "updatePushYn result : " + result);

        return result;
    }
}
