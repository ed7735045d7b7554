/*
 * Wraps OkHttp for GET, POST, PUT and DELETE calls and posts results back to the Android main
 * thread. Each public method delegates to a private enqueue method. That method builds a Request,
 * creates a Call on the shared httpClient and enqueues it. The OkHttp callback converts the
 * Response with toResponseItem, then dispatchSuccess or dispatchFailure posts the outcome through
 * mainHandler. getSync is the only blocking path. Static helpers pick a client and build the
 * command URL from a RequestItem's security string and IP.
 */
package com.zentalia.network;

import android.os.Handler;
import android.os.Looper;

import com.zentalia.request.RequestItem;

import java.io.File;
import java.io.IOException;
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

public class BaseHttpClient {
    /**
     * Public so callers can reuse it. Within this class it types PUT JSON bodies only; postJson
     * sends its text without a media type.
     */
    public static final MediaType JSON_MEDIA_TYPE =
            MediaType.parse("application/json; charset=utf-8");
    private static final MediaType OCTET_STREAM_MEDIA_TYPE =
            MediaType.parse("application/octet-stream");
    /**
     * Appended after the host by buildBaseUrl; callers add the command text after the trailing
     * '='.
     */
    public static final String COMMAND_PATH = "/httpapi.asp?command=";

    /**
     * Bound to the main looper, so every ResponseCallback method runs on the main thread,
     * whichever OkHttp worker thread finished the call.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Timeouts are read from NetworkConfig when the instance is created, so later changes to
     * NetworkConfig do not reach an existing client. CertificateHttpClient replaces this client in
     * its constructor.
     */
    protected OkHttpClient httpClient = new OkHttpClient.Builder()
            .readTimeout(NetworkConfig.getReadTimeout(), TimeUnit.SECONDS)
            .writeTimeout(NetworkConfig.getWriteTimeout(), TimeUnit.SECONDS)
            .connectTimeout(NetworkConfig.getConnectTimeout(), TimeUnit.SECONDS)
            .build();

    /**
     * Protected so instances come from subclasses, which selectClient obtains through their
     * getInstance methods.
     */
    protected BaseHttpClient() {
    }

    /**
     * Plain GET with no headers; the outcome reaches the callback only through the main-thread
     * dispatch methods.
     */
    private void enqueueGet(String url, final ResponseCallback callback) {
        Request request = new Request.Builder()
                .url(url)
                .build();
        if (request == null) {
            dispatchFailure(callback, new Exception("okhttp Request is nullponter"));
            return;
        }
        Call call = httpClient.newCall(request);
        if (call == null) {
            dispatchFailure(callback, new Exception("okhttp call is nullponter"));
            return;
        }
        // OkHttp invokes these methods on its own dispatcher thread. Converting the response there
        // keeps the body read off the main thread; only the finished item is posted.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                dispatchFailure(callback, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                OkHttpResponseItem responseItem = toResponseItem(response);
                dispatchSuccess(callback, responseItem);
            }
        });
    }

    /**
     * Blocks the calling thread until the response arrives, so it must be called off the main
     * thread. Any exception, including an I/O failure, is printed and turned into a null return
     * rather than thrown.
     */
    private OkHttpResponseItem executeGet(String url) {
        Request request = new Request.Builder()
                .url(url)
                .build();
        if (request == null) {
            return null;
        }

        Call call = httpClient.newCall(request);
        try {
            Response response = call.execute();
            return toResponseItem(response);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the whole body into memory with bytes(), which also consumes the body. If that read
     * throws an IOException, the exception message becomes the bytes. Headers then stay null and
     * code keeps OkHttpResponseItem's default of 200, because the assignments after the failed
     * read never run. Returns null only for a null response.
     */
    private OkHttpResponseItem toResponseItem(Response response) {
        if (response == null)
            return null;
        OkHttpResponseItem item = new OkHttpResponseItem();
        try {
            item.bytes = response.body().bytes();
            item.headers = response.headers();
            item.code = response.code();
        } catch (IOException e) {
            item.bytes = e.getMessage().getBytes();
        } finally {
            return item;
        }
    }

    /**
     * Each Header becomes an HTTP header through addHeader, so repeated names are all sent rather
     * than replaced; a null list sends none.
     */
    private Request buildGetRequest(String url, List<Header> headers) {
        Request.Builder builder = new Request.Builder();
        if (headers != null) {
            for (Header header : headers) {
                builder.addHeader(header.name, header.value);
            }
        }

        return builder.url(url).build();
    }

    /**
     * Unlike buildGetRequest, the second list is encoded into an application/x-www-form-urlencoded
     * body. A null or empty params list produces an empty form body, and the POST is still sent.
     */
    private Request buildFormPostRequest(String url, List<Header> headers, List<Header> params) {
        Request.Builder builder = new Request.Builder();
        if (headers != null) {
            for (Header header : headers) {
                builder.addHeader(header.name, header.value);
            }
        }
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        if (params != null) {
            for (Header header : params) {
                bodyBuilder.add(header.name, header.value);
            }
        }
        FormBody body = bodyBuilder.build();

        return builder.url(url).post(body).build();
    }

    /**
     * Same header and form handling as buildFormPostRequest, but sent with the PUT method.
     */
    private Request buildFormPutRequest(String url, List<Header> headers, List<Header> params) {
        Request.Builder builder = new Request.Builder();
        if (headers != null) {
            for (Header header : headers) {
                builder.addHeader(header.name, header.value);
            }
        }
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        if (params != null) {
            for (Header header : params) {
                bodyBuilder.add(header.name, header.value);
            }
        }
        FormBody body = bodyBuilder.build();

        return builder.url(url).put(body).build();
    }

    /**
     * Body text is sent as UTF-8 JSON under JSON_MEDIA_TYPE; headers are added as given.
     */
    private Request buildPutJsonRequest(String url, List<Header> headers, String jsonData) {
        Request.Builder builder = new Request.Builder();
        if (headers != null) {
            for (Header header : headers) {
                builder.addHeader(header.name, header.value);
            }
        }
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, jsonData);

        return builder.url(url).put(body).build();
    }

    /**
     * The body is created with a null media type, so its Content-Type comes only from the headers
     * passed in. For example, passing NetworkConfig.getDefaultHeaders() gives "Content-Type:
     * application/json".
     */
    private Request buildPostRequest(String url, List<Header> headers, String postText) {
        Request.Builder builder = new Request.Builder();
        if (headers != null) {
            for (Header header : headers) {
                builder.addHeader(header.name, header.value);
            }
        }
        RequestBody body = RequestBody.create(null, postText);

        return builder.url(url).post(body).build();
    }

    /**
     * Streams the file as the PUT body with application/octet-stream, read when OkHttp writes the
     * request.
     */
    private Request buildPutFileRequest(String url, List<Header> headers, File file) {
        Request.Builder builder = new Request.Builder();
        if (headers != null) {
            for (Header header : headers) {
                builder.addHeader(header.name, header.value);
            }
        }
        RequestBody body = RequestBody.create(OCTET_STREAM_MEDIA_TYPE, file);

        return builder.url(url).put(body).build();
    }

    /**
     * DELETE with no body; the headers are applied the same way as in buildGetRequest.
     */
    private Request buildDeleteRequest(String url, List<Header> headers) {
        Request.Builder builder = new Request.Builder();
        if (headers != null) {
            for (Header header : headers) {
                builder.addHeader(header.name, header.value);
            }
        }

        return builder.url(url).delete().build();
    }

    /**
     * Posting rather than calling directly moves the failure onto the main thread. A null callback
     * makes the result go nowhere instead of throwing.
     */
    private void dispatchFailure(final ResponseCallback callback, final Exception e) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onFailure(e);
                }
            }
        });
    }

    /**
     * Counterpart of dispatchFailure. The item may carry a non-2xx code, because OkHttp reports
     * every received response as a success here.
     */
    private void dispatchSuccess(final ResponseCallback callback, final OkHttpResponseItem item) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(item);
                }
            }
        });
    }

    /**
     * The list is named headers but each entry becomes a form field in the POST body, not an HTTP
     * header. So postForm's headers argument ends up in the body.
     */
    private Request buildSimpleFormRequest(String url, List<Header> headers) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        if (headers != null) {
            for (Header header : headers) {
                formBuilder.add(header.name, header.value);
            }
        }
        FormBody formBody = formBuilder.build();
        return new Request.Builder()
                .url(url)
                .post(formBody)
                .build();
    }

    /**
     * Used by postNoData, which passes a null list, and by postForm. Both send a form-encoded
     * POST.
     */
    private void enqueueFormPost(String url, final ResponseCallback callback,
                                 List<Header> headers) {
        Request request = buildSimpleFormRequest(url, headers);
        if (request == null) {
            dispatchFailure(callback, new Exception("okhttp Request is nullponter"));
            return;
        }

        Call call = httpClient.newCall(request);
        if (call == null) {
            dispatchFailure(callback, new Exception("okhttp Call is nullponter"));
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                dispatchFailure(callback, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                OkHttpResponseItem responseItem = toResponseItem(response);
                dispatchSuccess(callback, responseItem);
            }
        });
    }

    /**
     * Backs postJson: a POST whose raw text body carries no media type of its own.
     */
    private void enqueuePostBody(String url,
                                 final ResponseCallback callback,
                                 List<Header> headers,
                                 String bodyText) {
        Request request = buildPostRequest(url, headers, bodyText);
        if (request == null) {
            dispatchFailure(callback, new Exception("okhttp Request is nullponter"));
            return;
        }

        Call call = httpClient.newCall(request);
        if (call == null) {
            dispatchFailure(callback, new Exception("okhttp Call is nullponter"));
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                dispatchFailure(callback, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                OkHttpResponseItem responseItem = toResponseItem(response);
                dispatchSuccess(callback, responseItem);
            }
        });
    }

    /**
     * Backs postFormData: HTTP headers and form fields come from separate lists.
     */
    private void enqueueFormPostData(String url,
                                     final ResponseCallback callback,
                                     List<Header> headers,
                                     List<Header> params
    ) {
        Request request = buildFormPostRequest(url, headers, params);
        if (request == null) {
            dispatchFailure(callback, new Exception("okhttp Request is nullponter"));
            return;
        }
        Call call = httpClient.newCall(request);
        if (call == null) {
            dispatchFailure(callback, new Exception("okhttp Call is nullponter"));
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                dispatchFailure(callback, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                OkHttpResponseItem responseItem = toResponseItem(response);
                dispatchSuccess(callback, responseItem);
            }
        });
    }

    /**
     * Backs putFormData; bodys supplies the form fields of the PUT body.
     */
    private void enqueueFormPut(String url,
                                final ResponseCallback callback,
                                List<Header> headers,
                                List<Header> bodys
    ) {
        Request request = buildFormPutRequest(url, headers, bodys);
        if (request == null) {
            dispatchFailure(callback, new Exception("okhttp Request is nullponter"));
            return;
        }
        Call call = httpClient.newCall(request);
        if (call == null) {
            dispatchFailure(callback, new Exception("okhttp Call is nullponter"));
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                dispatchFailure(callback, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                OkHttpResponseItem responseItem = toResponseItem(response);
                dispatchSuccess(callback, responseItem);
            }
        });
    }


    /**
     * Backs putJson: a PUT whose body is typed as UTF-8 JSON.
     */
    private void enqueuePutJson(String url,
                                final ResponseCallback callback,
                                List<Header> headers,
                                String jsonData) {

        Request request = buildPutJsonRequest(url, headers, jsonData);
        if (request == null) {
            dispatchFailure(callback, new Exception("okhttp Request is nullponter"));
            return;
        }
        Call call = httpClient.newCall(request);
        if (call == null) {
            dispatchFailure(callback, new Exception("okhttp Call is nullponter"));
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                dispatchFailure(callback, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                OkHttpResponseItem responseItem = toResponseItem(response);
                dispatchSuccess(callback, responseItem);
            }
        });
    }

    /**
     * Backs putFile: the file is uploaded as an octet-stream PUT body.
     */
    private void enqueuePutFile(String url,
                                final ResponseCallback callback,
                                List<Header> headers,
                                File file) {
        Request request = buildPutFileRequest(url, headers, file);
        if (request == null) {
            dispatchFailure(callback, new Exception("okhttp Request is nullponter"));
            return;
        }

        Call call = httpClient.newCall(request);
        if (call == null) {
            dispatchFailure(callback, new Exception("okhttp Call is nullponter"));
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                dispatchFailure(callback, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                OkHttpResponseItem responseItem = toResponseItem(response);
                dispatchSuccess(callback, responseItem);
            }
        });
    }

    /**
     * Takes headers as its first argument, unlike the other enqueue methods, matching the public
     * getWithHeaders.
     */
    private void enqueueGetWithHeaders(List<Header> headers,
                                       String url,
                                       final ResponseCallback callback) {
        Request request = buildGetRequest(url, headers);
        if (request == null) {
            dispatchFailure(callback, new Exception("okhttp Request is nullponter"));
            return;
        }
        Call call = httpClient.newCall(request);
        if (call == null) {
            dispatchFailure(callback, new Exception("okhttp call is nullponter"));
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                dispatchFailure(callback, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                OkHttpResponseItem responseItem = toResponseItem(response);
                dispatchSuccess(callback, responseItem);
            }
        });
    }

    /**
     * The public deleteWithHeaders takes headers first, and they are moved to last when this
     * method is called.
     */
    private void enqueueDeleteWithHeaders(String url,
                                          final ResponseCallback callback,
                                          List<Header> headers) {
        Request request = buildDeleteRequest(url, headers);
        if (request == null) {
            dispatchFailure(callback, new Exception("okhttp Request is nullponter"));
            return;
        }
        Call call = httpClient.newCall(request);
        if (call == null) {
            dispatchFailure(callback, new Exception("okhttp Call is nullponter"));
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                dispatchFailure(callback, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                OkHttpResponseItem responseItem = toResponseItem(response);
                dispatchSuccess(callback, responseItem);
            }
        });
    }

    /**
     * DELETE without headers; it builds the request inline instead of through buildDeleteRequest.
     */
    private void enqueueDelete(String url, final ResponseCallback callback) {
        Request request = new Request.Builder()
                .url(url)
                .delete()
                .build();
        if (request == null) {
            dispatchFailure(callback, new Exception("okhttp Request is nullponter"));
            return;
        }
        Call call = httpClient.newCall(request);
        if (call == null) {
            dispatchFailure(callback, new Exception("okhttp Call is nullponter"));
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                dispatchFailure(callback, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                OkHttpResponseItem responseItem = toResponseItem(response);
                dispatchSuccess(callback, responseItem);
            }
        });
    }

    /**
     * Asynchronous GET; returns at once, and the result arrives later on the main thread.
     */
    public void get(String url, final ResponseCallback callback) {
        enqueueGet(url, callback);
    }

    /**
     * Synchronous variant; it returns null when the call fails instead of reporting through a
     * callback.
     */
    public OkHttpResponseItem getSync(String url) {
        return executeGet(url);
    }

    /**
     * Each entry is sent as a real HTTP header.
     */
    public void getWithHeaders(List<Header> headers,
                               String url,
                               final ResponseCallback callback) {
        enqueueGetWithHeaders(headers, url, callback);
    }

    /**
     * Sends a POST with an empty form body and no extra headers.
     */
    public void postNoData(String url, final ResponseCallback callback) {
        enqueueFormPost(url, callback, null);
    }

    /**
     * The list becomes form fields in the body, as done in buildSimpleFormRequest.
     */
    public void postForm(String url,
                         final ResponseCallback callback,
                         List<Header> headers) {
        enqueueFormPost(url, callback, headers);
    }

    /**
     * The text is sent as-is with no body media type, so the caller supplies Content-Type through
     * the headers if the server needs it.
     */
    public void postJson(String url,
                         final ResponseCallback callback,
                         List<Header> headers,
                         String postText) {
        enqueuePostBody(url, callback, headers, postText);
    }


    /**
     * Use this when both real HTTP headers and form fields are needed.
     */
    public void postFormData(String url,
                             final ResponseCallback callback,
                             List<Header> headers,
                             List<Header> params) {
        enqueueFormPostData(url, callback, headers, params);
    }

    /**
     * PUT counterpart of postFormData.
     */
    public void putFormData(String url,
                            final ResponseCallback callback,
                            List<Header> headers,
                            List<Header> bodys) {
        enqueueFormPut(url, callback, headers, bodys);
    }

    /**
     * Unlike postJson, the body is typed application/json itself.
     */
    public void putJson(String url,
                        final ResponseCallback callback,
                        List<Header> headers,
                        String jsonData) {
        enqueuePutJson(url, callback, headers, jsonData);
    }

    /**
     * The file is read when the request body is written, on the OkHttp thread.
     */
    public void putFile(String url,
                        final ResponseCallback callback,
                        List<Header> headers,
                        File file) {
        enqueuePutFile(url, callback, headers, file);
    }

    /**
     * Same argument order as getWithHeaders; the headers go out as HTTP headers.
     */
    public void deleteWithHeaders(List<Header> headers,
                                  String url, final ResponseCallback callback) {
        enqueueDeleteWithHeaders(url, callback, headers);
    }

    /**
     * DELETE with no headers.
     */
    public void delete(String url, final ResponseCallback callback) {
        enqueueDelete(url, callback);
    }

    /**
     * Chooses a shared client by the request's security string. For example, "https" gives
     * OldCertificateHttpClient and "https/2.0" gives NewCertificateHttpClient. Any other value,
     * including null, gives PlainHttpClient. The comparisons are exact and case-sensitive.
     */
    public static BaseHttpClient selectClient(RequestItem requestItem) {
        if (BaseHttpClient.isSecureScheme(requestItem.getSecurity())) {
            if (BaseHttpClient.isHttps(requestItem.getSecurity())) {
                return OldCertificateHttpClient.getInstance();
            } else {
                return NewCertificateHttpClient.getInstance();
            }
        } else {
            return PlainHttpClient.getInstance();
        }
    }

    public static String buildBaseUrl(RequestItem requestItem) {
        return (BaseHttpClient.isSecureScheme(requestItem.getSecurity()) ? "https://" : "http://")
                        + requestItem.getIp() + BaseHttpClient.COMMAND_PATH;
    }

    /**
     * True only for the two exact strings tested by isHttps and isHttp2Scheme.
     */
    private static boolean isSecureScheme(String scheme) {
        return isHttps(scheme) || isHttp2Scheme(scheme);
    }

    /**
     * Uses equals on the literal, so a null scheme returns false instead of throwing.
     */
    private static boolean isHttps(String scheme) {
        return "https".equals(scheme);
    }

    /**
     * Likewise null-tolerant; this exact string is what sends selectClient to
     * NewCertificateHttpClient.
     */
    private static boolean isHttp2Scheme(String scheme) {
        return "https/2.0".equals(scheme);
    }


    /**
     * Exactly one of the two methods is invoked per request, always on the main thread.
     */
    public abstract static class ResponseCallback {
        public abstract void onSuccess(OkHttpResponseItem item);

        public abstract void onFailure(Exception e);
    }

    /**
     * A plain name/value pair. Depending on the method it becomes an HTTP header or a form field.
     * Its fields are package-private, so code outside this package sets them only through the
     * two-argument constructor.
     */
    public static class Header {
        String name;
        String value;

        public Header(){
        }

        public Header(String name, String value){
            this.name = name;
            this.value = value;
        }
    }
}
