/*
 * Sends statistics traffic over OkHttp in two styles. getUpMessage and initDevice post a JSON
 * string to fixed service URLs, with ZentaLiaInterceptor adding signed headers. reportEvent and
 * reportEvents wrap one or many event strings into a records body and post it to an endpoint from
 * stored settings, signed by AwsInterceptor. Every call is sent with enqueue, and results come
 * back only through the listener passed in, parsed by Gson into bean classes. A new OkHttpClient
 * with a 15-second connect timeout is built on each call.
 */
package com.zentalia.statistics.model;

import android.app.Application;
import android.content.Context;
import android.util.Base64;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zentalia.statistics.StatisticConfigure;
import com.zentalia.statistics.bean.DeviceBackData;
import com.zentalia.statistics.bean.EventBackData;
import com.zentalia.statistics.bean.UpEventBean;
import com.zentalia.statistics.bean.UpLoadMessage;
import com.zentalia.statistics.utils.AwsInterceptor;
import com.zentalia.statistics.utils.Constants;
import com.zentalia.statistics.utils.ZentaLiaInterceptor;
import com.zentalia.statistics.utils.LogUtils;
import com.zentalia.statistics.utils.ToolUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 上传和获取数据的业务处理类
 **/

public class StatisticModel {
    /**
     * Application context kept for the object's life; only the two event methods use it, to read
     * the stored upload settings.
     */
    private Context context ;
    /**
     * Takes an Application, so the stored reference outlives any single Activity.
     */
    public StatisticModel(Application app){
        this.context = app ;
    }

    /**
     * Prefix joined straight onto each log message, with no separator between it and the text.
     */
    private static String SECOND_TAG = StatisticModel.class.getSimpleName();

    /**
     * Posts params to the upload-config endpoint, signed by ZentaLiaInterceptor; the listener is
     * always called on the OkHttp callback thread, never the main thread.
     */
    public void getUpMessage(final String project, final String params, final String uuid, final OnGetUpLoadMessageListener onGetUpLoadMessageListener) {
        // The interceptor hashes this same params string, which is also sent as the body below, so
        // the signed hash matches the bytes posted.
        ZentaLiaInterceptor zentaLiaInterceptor = new ZentaLiaInterceptor(project,"android",uuid,params) ;
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15L, TimeUnit.SECONDS)
                .addInterceptor(zentaLiaInterceptor)
                .build();
        // FormBody.create is the static RequestBody.create, so the body is the raw params text
        // tagged application/json, not form-encoded fields.
        RequestBody body = FormBody.create(MediaType.parse("application/json"), params);
        Request request = new Request.Builder()
                .url(Constants.GET_UPLOAD_MSG_URL)
                .post(body)
                .build();
        Call call = client.newCall(request);
        // enqueue returns at once, so this method returns before any listener method runs.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Connection failures, the 15-second connect timeout and cancellation all arrive
                // here, and the listener sees the exception before it is logged.
                onGetUpLoadMessageListener.onFaile(e);
                LogUtils.d(Constants.STATISTICS_TAG, SECOND_TAG + "onError=" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 200) {
                    // A 200 reply is parsed only when the outgoing params contain the substring
                    // id; the response is not checked. Example: params {"id":"x"} is parsed,
                    // params {} is closed and reported as 服务器数据异常. A key such as uuid also passes
                    // this test.
                    if (params.contains("id")) {
                        String json = new String(response.body().bytes());
                        LogUtils.d(Constants.STATISTICS_TAG, SECOND_TAG + "json=" + json);
                        LogUtils.d(Constants.STATISTICS_TAG, SECOND_TAG + "response.headers().=" + response.headers());
                        // Gson returns null for an empty body, so onSuccess can receive null;
                        // malformed JSON throws out of onResponse before any listener call.
                        UpLoadMessage upLoadMessage = new Gson().fromJson(json, UpLoadMessage.class);
                        onGetUpLoadMessageListener.onSuccess(upLoadMessage);
                    } else {
                        // The body is never read on this path, so closing it releases the
                        // connection.
                        response.close();
                        onGetUpLoadMessageListener.onFaile(new Exception("服务器数据异常"));
                    }
                } else {
                    LogUtils.d(Constants.STATISTICS_TAG, SECOND_TAG + "getUpMessage获取数据失败code=" + response.code());
                    response.close();
                    onGetUpLoadMessageListener.onFaile(new Exception("获取失败"));
                }
            }
        });
    }

    /**
     * 向服务报告设备信息
     *
     * @param params
     * @param onUpDeviceListener
     */
    public void initDevice(final String project, final String params, final String UUID, final OnUpDeviceListener onUpDeviceListener) {
        LogUtils.d(Constants.STATISTICS_TAG, SECOND_TAG + "json=" + params);
        // The try covers only building and enqueuing; exceptions thrown later inside the callbacks
        // are not caught here.
        try {
            ZentaLiaInterceptor zentaLiaInterceptor = new ZentaLiaInterceptor(project,"android",UUID,params) ;
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(15L, TimeUnit.SECONDS)
                    .addInterceptor(zentaLiaInterceptor)
                    .build();
            RequestBody body = FormBody.create(MediaType.parse("application/json"), params);
            Request request = new Request.Builder()
                    .url(Constants.URL_UP_DEVICEINFO1)
                    .post(body)
                    .build();
            Call call = client.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Only the message text is passed on, and it may be null.
                    onUpDeviceListener.onError(e.getMessage());
                    LogUtils.e(Constants.STATISTICS_TAG, SECOND_TAG + "e=" + e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.code() == 200) {
                        String json = new String(response.body().bytes());
                        DeviceBackData deviceBackData = new Gson().fromJson(json, DeviceBackData.class);
                        onUpDeviceListener.onSuccess(deviceBackData);
                    } else {
                        // Reading the error body for the log line also closes the response, before
                        // onError gets a fixed message.
                        LogUtils.e(Constants.STATISTICS_TAG, SECOND_TAG + "initDevice获取数据失败" + " code=" + response.code() + "   body=" + new String(response.body().bytes()));
                        onUpDeviceListener.onError("获取失败");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 向服务报告事件信息信息
     *
     * @param params
     * @param onUpEventListener
     */
    public void reportEvent(final String params, final OnUpEventListener onUpEventListener) {
        // Each record gets a trailing newline before Base64 encoding, and reportEvents does the
        // same, so single and batched records have one shape.
        String p_params = params +"\n";
        DeviceBackData.ApiBean.DataBean awsMsg = ToolUtils.ReadAwsMsg(context);
        // With no stored settings the event is dropped: reGetAwsMsg(null) is asked to fetch them
        // and the listener is not called.
        if(awsMsg == null){
            StatisticConfigure.reGetAwsMsg(null);
            return ;
        }
        // An empty value in any of these five fields also drops the event without a callback.
        // These getters must not return null, since equals on null throws NullPointerException.
        // Token, region, service and target are not checked.
        if(awsMsg.getEndpoint().equals("") || awsMsg.getContent_type().equals("") ||
           awsMsg.getId().equals("") || awsMsg.getCert().equals("") || awsMsg.getStreamname().equals("")){
            return ;
        }
        // Credentials are rebuilt from the stored id and cert on each request; refresh does
        // nothing, so an expired token shows up only in the reply text below.
        AWSCredentialsProvider provider = new AWSCredentialsProvider() {
            @Override
            public AWSCredentials getCredentials() {
                return new BasicAWSCredentials(awsMsg.getId(),awsMsg.getCert()) ;
            }

            @Override
            public void refresh() {

            }
        } ;

        AwsInterceptor awsInterceptor = new AwsInterceptor(provider,awsMsg.getService(),awsMsg.getRegion()) ;
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15L, TimeUnit.SECONDS)
                .addInterceptor(awsInterceptor)
                .build();


        Request.Builder builder = new Request.Builder();
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        UpEventBean upEventBean = new UpEventBean(awsMsg.getStreamname());
        List<UpEventBean.RecordsBean> recordsBeans = new ArrayList<>();
        UpEventBean.RecordsBean recordsBean = new UpEventBean.RecordsBean();
        // NO_WRAP keeps the Base64 on one line. Example: params a becomes "a\n", which encodes to
        // YQo=.
        String data = android.util.Base64.encodeToString(p_params.getBytes(), android.util.Base64.NO_WRAP);
        recordsBean.setData(data);
        recordsBeans.add(recordsBean);
        upEventBean.setRecords(recordsBeans);
        String newparams = gson.toJson(upEventBean);
        // A null media type leaves the body without a Content-Type, so the header from the stored
        // settings is the only one sent.
        MediaType mediaType = null;
        RequestBody body = FormBody.create(mediaType, newparams);
        Request request = builder
                .url(awsMsg.getEndpoint())
                .addHeader("X-Amz-Target", awsMsg.getAmz_target())
                .addHeader("Content-Type", awsMsg.getContent_type())

                .addHeader("X-Amz-Security-Token", awsMsg.getToken())
                .post(body).build();

        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onUpEventListener.onError(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 200) {
                    String json = new String(response.body().bytes());
                    // The reply is sorted by substring. Text with FailedPutCount is parsed as
                    // EventBackData. Text naming the security token reports expiry with the
                    // original params so they can be resent. Anything else goes raw to onError.
                    if (json.contains("FailedPutCount")) {
                        EventBackData eventBackData = new Gson().fromJson(json, EventBackData.class);
                        onUpEventListener.onSuccess(eventBackData);
                    } else if (json.contains("The security token included")) {
                        // params is passed back without the appended newline, so resending it
                        // through reportEvent adds the newline only once.
                        onUpEventListener.onExpire(params);
                    } else {
                        onUpEventListener.onError(json);
                    }

                } else {
                    LogUtils.d(Constants.STATISTICS_TAG, SECOND_TAG + "reportEvent 发送失败" + " code=" + response.code());
                    onUpEventListener.onError("获取失败");
                }
            }
        });
    }


    /**
     * 上传多条事件
     * @param jsons
     * @param onUpEventsListener
     */
    public void reportEvents(final List<String> jsons, final OnUpEventsListener onUpEventsListener) {

        // A null or empty list returns early and no listener method is called.
        if(jsons == null || jsons.size() < 1){
            LogUtils.d(Constants.STATISTICS_TAG, SECOND_TAG + "reportEvents 上报事件数据为空 "+" jsons="+jsons);
            return ;
        }
        DeviceBackData.ApiBean.DataBean awsMsg = ToolUtils.ReadAwsMsg(context);
        if(awsMsg == null){
            StatisticConfigure.reGetAwsMsg(null);
            return ;
        }
        if(awsMsg.getEndpoint().equals("") || awsMsg.getContent_type().equals("") ||
                awsMsg.getId().equals("") || awsMsg.getCert().equals("") || awsMsg.getStreamname().equals("")){
            return ;
        }
        AWSCredentialsProvider provider = new AWSCredentialsProvider() {
            @Override
            public AWSCredentials getCredentials() {
                return new BasicAWSCredentials(awsMsg.getId(),awsMsg.getCert()) ;
            }

            @Override
            public void refresh() {

            }
        } ;

        AwsInterceptor awsInterceptor = new AwsInterceptor(provider,awsMsg.getService(),awsMsg.getRegion()) ;
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15L, TimeUnit.SECONDS)
                .addInterceptor(awsInterceptor)
                .build();


        Request.Builder builder = new Request.Builder();
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        UpEventBean upEventBean = new UpEventBean(awsMsg.getStreamname());
        List<UpEventBean.RecordsBean> recordsBeans = new ArrayList<>();

        // One record per string, in list order, each with its own newline. Example: ["a","b"]
        // gives data YQo= and Ygo=.
        for(int i = 0;i < jsons.size();i ++){
            UpEventBean.RecordsBean recordsBean = new UpEventBean.RecordsBean();
            String data = android.util.Base64.encodeToString((jsons.get(i) + "\n").getBytes(), android.util.Base64.NO_WRAP);
            recordsBean.setData(data);
            recordsBeans.add(recordsBean);
        }
        upEventBean.setRecords(recordsBeans);
        String newparams = gson.toJson(upEventBean);
        MediaType mediaType = null;
        RequestBody body = FormBody.create(mediaType, newparams);
        Request request = builder
                .url(awsMsg.getEndpoint())
                .addHeader("X-Amz-Target", awsMsg.getAmz_target())
                .addHeader("Content-Type", awsMsg.getContent_type())
                .addHeader("X-Amz-Security-Token", awsMsg.getToken())
                .post(body).build();

        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onUpEventsListener.onError(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 200) {
                    String json = new String(response.body().bytes());
                    if (json.contains("FailedPutCount")) {
                        EventBackData eventBackData = new Gson().fromJson(json, EventBackData.class);
                        onUpEventsListener.onSuccess(eventBackData);
                    } else if (json.contains("The security token included in the request is invalid.")) {
                        onUpEventsListener.onExpire(jsons);
                    } else {
                        onUpEventsListener.onError(json);
                    }

                } else {
                    LogUtils.d(Constants.STATISTICS_TAG, SECOND_TAG + "reportEvents 发送失败" + " code=" + response.code());
                    // Unlike reportEvent, the status code and error body reach the listener;
                    // reading the body here also closes it.
                    onUpEventsListener.onError("获取失败code=" + response.code() + "   msg=" + new String(response.body().bytes()));
                }
            }
        });
    }

}
