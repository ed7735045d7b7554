/*
 * An OkHttp interceptor that adds date, uuid, project, origin, payload-hash and Authorization
 * headers to each request passing through. intercept calls sign, which stores the request's
 * method, path and host in fields and then calls getHeaders. getHeaders builds a canonical request
 * from those fields and the constructor's values, and hashes it into a string to sign. It derives
 * a key from the uuid through getSignatureKey and puts the hex HMAC into Authorization. getHeaders
 * reads fields that sign writes, so sign must run first.
 */
package com.zentalia.statistics.utils;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import okio.Buffer;

public class ZentaLiaInterceptor implements Interceptor{

    private static final String TAG = "ZentaLiaInterceptor" ;


    /**
     * The payload hash is always taken from this text, whatever body the request passing through
     * carries.
     */
    private String request_parameters ;
    private String project ; //工程名称
    private String uuid ;
    private String origin ; //设备类型
    /**
     * These three are null until sign runs and are overwritten by every request this instance
     * signs.
     */
    private String host ; //域名
    private String method ; //getOrPos
    private String canonical_uri ;  // 域名后面的路径

    /**
     * project is URL-encoded as UTF-8 and used in that form in both the header and the credential
     * scope. Example: my app becomes my+app.
     */
    public ZentaLiaInterceptor(String project, String origin, String uuid,String request_parameters) {
        String encode = "unkonw";
        try {
            encode = URLEncoder.encode(project, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.d("ZentaLiaInterceptorAABB" ,"projectname="+project) ;
        this.project = encode;
        this.origin = origin;
        this.uuid = uuid;
        this.request_parameters = request_parameters;
    }
    /**
     * addHeader appends, so any same-named header already on the request is kept alongside these.
     */
    private void applyAwsHeaders(
            Request.Builder request,
            Map<String, String> awsHeaders
    ) {
        for (Map.Entry<String, String> header : awsHeaders.entrySet()) {
            request.addHeader(header.getKey(), header.getValue());
        }
    }
    /**
     * Derives the key in a chain: HMAC("LKP1"+key, date), then origin, then project, then
     * "zentalia_request", each step keyed by the one before. Returns null on failure, and then no
     * signature is produced.
     */
    private byte[] getSignatureKey(String key, String dateStamp, String origin, String project){
        byte[] hmacDate = null ;
        try {
            hmacDate = ToolUtils.HmacSHA256(dateStamp, ("LKP1" + key).getBytes("UTF8"));
            byte[] hmacOrigin = ToolUtils.HmacSHA256(origin,hmacDate) ;
            byte[] hmacProject = ToolUtils.HmacSHA256(project,hmacOrigin) ;
            return ToolUtils.HmacSHA256("zentalia_request",hmacProject) ;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    private Request sign(Request input) throws IOException {
        // Create a new builder, we're going to modify it and preserve the original
        Request.Builder signed = input.newBuilder();
        method = input.method();
        // Path only, already percent-encoded; the query string is left out, matching the empty
        // query line in the canonical request.
        canonical_uri = input.url().encodedPath();
        // host() has no port, so a URL with an explicit port signs the bare host name.
        host = input.url().host();
        Buffer body = new Buffer();
        // The body is copied out but never used; the hash comes from request_parameters, so the
        // two must hold the same text. A GET has no body.
        if (input.body() != null) {
            input.body().writeTo(body);
        }


        // getHeaders reads the clock, so each call through this interceptor gets a fresh date and
        // signature.
        Map<String, String> awsHeaders = getHeaders();

        applyAwsHeaders(signed, awsHeaders);

        return signed.build();
    }
    /**
     * Public, but it depends on sign having set method, canonical_uri and host; called earlier,
     * those appear as null in the canonical request.
     */
    public Map<String,String> getHeaders(){
        // Both formats use the device's default time zone, and the Z is literal text. Formatting
        // the same instant keeps logDate and dateStamp on the same day.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        Date now = new Date(System.currentTimeMillis()) ;
        String logDate = sdf.format(now);

        final SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
        String dateStamp = sdf1.format(now);


        // Five lowercase header lines, each ending in \n; signed_headers names the same five in
        // the same order, joined by semicolons.
        String canonical_headers = "host:"+host+"\nx-zentalia-date:"+logDate+"\nx-zentalia-origin:"+origin+"\nx-zentalia-project:"
                +project+"\nx-zentalia-uuid:"+uuid+"\n";
        String signed_headers = "host;x-zentalia-date;x-zentalia-origin;x-zentalia-project;x-zentalia-uuid";

        // This hash is also sent as X-Zentalia-Content.
        String hash_payload = ToolUtils.getSHA256(request_parameters) ;

        // The lines are method, path, an empty query, the header block (its own trailing \n leaves
        // a blank line), the signed header list and the payload hash. Example: a POST to
        // /datav2/log/upload starts POST\n/datav2/log/upload\n\n.
        String canonical_request = method + '\n' + canonical_uri + '\n' + "" + '\n' + canonical_headers + '\n'+signed_headers+'\n'+hash_payload;
        Log.d(TAG,"canonical_request="+canonical_request) ;
        // Example: with origin android, the scope is the day stamp, then android, the encoded
        // project and zentalia_request, joined by slashes.
        String credential_scope = dateStamp+'/'+origin+'/'+project+"/zentalia_request";
        String string_to_sign = "LKP1-HMAC-SHA256\n" +  logDate + '\n' +  credential_scope + '\n' +  ToolUtils.getSHA256(canonical_request);
        Log.d(TAG,"string_to_sign="+string_to_sign) ;
        byte[] signing_key = getSignatureKey(uuid, dateStamp,origin,project);
        Log.d(TAG,"signing_key="+signing_key) ;
        String signature = null;
        try {
            // If HmacSHA256 throws, the trace is printed and signature stays null, which the
            // concatenation below writes as the text null.
            signature = ToolUtils.bytesToHex(ToolUtils.HmacSHA256(string_to_sign,signing_key));
        } catch (Exception e) {
            e.printStackTrace();
        }

        String authorization ="LKP1-HMAC-SHA256 "+"Credential=zentalia/"+credential_scope+", SignedHeaders=" +signed_headers+", Signature=" +signature;

        // LinkedHashMap keeps insertion order, so applyAwsHeaders adds the headers in exactly this
        // order.
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("X-Zentalia-Date", logDate);
        headers.put("X-Zentalia-Uuid", uuid);
        headers.put("X-Zentalia-Project", project);
        headers.put("X-Zentalia-Origin", origin);
        headers.put("X-Zentalia-Content", hash_payload);
        headers.put("Authorization", authorization);

        Log.d(TAG,"Date="+logDate) ;
        Log.d(TAG,"Uuid="+uuid) ;
        Log.d(TAG,"Project="+project) ;
        Log.d(TAG,"Origin="+origin) ;
        Log.d(TAG,"Content="+hash_payload) ;
        Log.d(TAG,"Authorization="+authorization) ;
        return headers ;
    }
    @Override
    public Response intercept(Chain chain) throws IOException {
        // newBuilder copies the request, so only the signed copy goes down the chain and the
        // original is unchanged.
        Request signedRequest = sign(chain.request());
        Log.d("ZentaLiaInterceptorAA" ,"signedRequest.head="+signedRequest.headers()) ;
        return chain.proceed(signedRequest);
    }
}
