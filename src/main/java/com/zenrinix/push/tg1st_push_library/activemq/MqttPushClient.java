/*
 * Keeps one process-wide MQTT subscriber on an SSL broker and turns each arriving message into a
 * permission-guarded Android broadcast. getInstance builds the singleton on its first call only,
 * storing the connection settings and starting a background thread that runs connect; later calls
 * return that instance and ignore their arguments. connect creates the Paho client, registers this
 * object as its callback, connects with a persistent session and subscribes to a topic equal to
 * the client id. Paho then drives messageArrived, connectionLost and deliveryComplete, while
 * resubscribe and isConnected read the client that connect left in mqttClient.
 */
package com.zenrinix.push.tg1st_push_library.activemq;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import java.io.UnsupportedEncodingException;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttPushClient implements MqttCallback {
    /**
     * Set by the first getInstance call; connect and resubscribe read the topic and client id
     * through this field rather than through this.
     */
    private static MqttPushClient instance;

    private Context context;
    private String clientId = "";
    /**
     * Quality of service 0 (at most once) is used both for the first subscription and for
     * resubscribe.
     */
    private int qos = 0;
    private String subscribeTopic;
    private String brokerUrl;
    private MqttClient mqttClient;
    private String appId = "";
    private String appSecret = "";
    private String clientSecret = "";
    /**
     * Holds only the text of the latest message; each arrival overwrites it.
     */
    private String receivedMessage = "";
    private String userName = "";
    private String password = "";

    public static MqttPushClient getInstance(final Context context, String clientSecret, String clientId, String keepAliveInterval, String hostName, String userName, String password) {
        // Only the first call configures and connects, so a second call with a different hostName
        // still returns the client bound to the first broker.
        if ( instance == null) {
            instance = new MqttPushClient();
            instance.setSubscribeTopic(clientId); //구독 토픽
            instance.setBrokerUrl("ssl://" + hostName); //ActiveMQ over TLS
            instance.setClientId(clientId);
            instance.setClientSecret(clientSecret);
            instance.setUserName(userName);
            instance.setPassword(password);
            instance.setContext(context);

            Log.e("zenrinix.push", "clientId : " + instance.getClientId());
            Log.e("zenrinix.push", "url : " + instance.brokerUrl);
            // The synchronous MqttClient blocks on the network inside connect, so connect runs on
            // its own thread and getInstance returns before the connection exists.
            Thread mqttThread = new Thread(new Runnable() {
                public void run() {
                    instance.connect(context);
                }
            });
            mqttThread.start();
        }

        return instance;
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        try {
            // The payload bytes are decoded as UTF-8 before being logged and broadcast.
            this.receivedMessage = new String(message.getPayload(), "UTF-8");
            Log.e("zenrinix.push", "topic : " + topic);
            Log.e("zenrinix.push", "message : " + this.receivedMessage);
            Intent intent = new Intent();
            intent.setAction("com.zenrinix.push.RECEIVED");
            intent.putExtra("message", this.receivedMessage);
            intent.putExtra("sendTool", "P");
            // Only receivers holding the named permission get the broadcast; its extras carry the
            // message text and the send-tool marker "P".
            this.context.sendBroadcast(intent, "com.zenrinix.permission.PRIVATE_PUSH");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        // Nothing here reconnects or resubscribes; the loss is only logged, and isConnected then
        // reports the client's own state.
        Log.e("zenrinix.push", "Lost Connection." + cause.getCause());
        Log.e("zenrinix.push", "Lost Connection." + cause.getMessage());
        Log.e("zenrinix.push", "Lost Connection." + cause.toString());
        Log.e("zenrinix.push", "Lost Connection." + isConnected());
    }


    @Override
    public void deliveryComplete(IMqttDeliveryToken cause) {
        Log.e("zenrinix.push", "Message with " + cause + " delivered.");
    }


    public String getPassword() {
        return password;
    }

    public String getSubscribeTopic() {
        return subscribeTopic;
    }

    public String getUserName() {
        return userName;
    }

    public String getClientId() {
        return clientId;
    }

    public boolean isConnected() {
        // Returns false until connect has created the client, so it can be called before the
        // background thread has run.
        return mqttClient == null ? false : mqttClient.isConnected();
    }

    public void connect(Context context) {
        this.context = context;
        // Persistence is in memory, so in-flight delivery state lasts only as long as this
        // process.
        MemoryPersistence persistence = new MemoryPersistence();
        try {
            // Each call builds a new client and replaces any earlier one held in mqttClient.
            mqttClient = new MqttClient(brokerUrl, instance.getClientId(), persistence);

            mqttClient.setCallback(this);
            MqttConnectOptions connectOptions = new MqttConnectOptions();
            // A non-clean session asks the broker to keep this client id's subscription and queued
            // messages across disconnects.
            connectOptions.setCleanSession(false);
            connectOptions.setKeepAliveInterval(60);
            connectOptions.setUserName(getUserName());
            connectOptions.setPassword(getPassword().toCharArray());

            connectOptions.setMaxReconnectDelay(30000);
            Log.i("zenrinix.push", "Connecting to broker: " + brokerUrl);
            mqttClient.connect(connectOptions);
            Log.i("zenrinix.push", "Connected : " + mqttClient.isConnected());
            Log.i("zenrinix.push", "ActiveMQSubscribe topic: " + instance.getSubscribeTopic());
            Log.i("zenrinix.push", "clientId : " + instance.getClientId());
            // A subscription failure is caught on its own here, so the connection stays open and
            // connect still finishes; resubscribe can try again later.
            try {
                mqttClient.subscribe(instance.getSubscribeTopic(), qos);
            } catch (MqttException e) {
                e.printStackTrace();
            }
            SystemClock.sleep(100);
            mqttClient.getPendingDeliveryTokens();
            Log.i("zenrinix.push", "ActiveMQSubscribe topic end");
        } catch (MqttException me) {
            Log.e("zenrinix.push", "reason " + me.getReasonCode());
            Log.e("zenrinix.push", "msg " + me.getMessage());
            Log.e("zenrinix.push", "loc " + me.getLocalizedMessage());
            Log.e("zenrinix.push", "cause " + me.getCause());
            Log.e("zenrinix.push", "excep " + me);
            me.printStackTrace();
        } catch (Exception e) {
            Log.e("zenrinix.push", "Exception :" + e.getMessage());
        }
    }

    public void setBrokerUrl(String brokerUrl) {
        this.brokerUrl = brokerUrl;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSubscribeTopic(String subscribeTopic) {
        this.subscribeTopic = subscribeTopic;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * Needs connect to have created mqttClient first; before that this call throws
     * NullPointerException. Broker errors are only printed.
     */
    public void resubscribe() {
        try {
            mqttClient.subscribe(instance.getSubscribeTopic(), qos);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }
}
