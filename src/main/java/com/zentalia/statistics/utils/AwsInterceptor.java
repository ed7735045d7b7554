/*
 * OkHttp interceptor that rebuilds each outgoing request as an AWS SDK DefaultRequest, signs that
 * copy, and copies the resulting headers back onto the OkHttp request before passing it on. The
 * signature covers the method, URL, headers and body that are then sent, so nothing may change the
 * request between signing and proceed.
 */
package com.zentalia.statistics.utils;

import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.http.HttpMethodName;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

/**
 * Signs each request with AWS Signature Version 4 (the AWS SDK's signer) for the given service and
 * region, with the provider's credentials: the request's headers, path, query and body are signed
 * and the signer's headers (Host, X-Amz-Date, Authorization) are added.
 */
public class AwsInterceptor implements Interceptor {

    private final AWSCredentialsProvider provider;
    private final String serviceName;
    private final String region;

    public AwsInterceptor(AWSCredentialsProvider provider, String serviceName, String region) {
        this.provider = provider;
        this.serviceName = serviceName;
        this.region = region;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request input = chain.request();
        HttpUrl url = input.url();
        DefaultRequest<Void> request = new DefaultRequest<>(serviceName);
        // The endpoint always carries an explicit port (443 for an https URL without one, because
        // HttpUrl fills in the scheme's default); the path and query are set separately below.
        request.setEndpoint(URI.create(url.scheme() + "://" + url.host() + ":" + url.port()));
        // encodedPath keeps the URL's percent-escapes, so the signed path matches the path sent on
        // the wire.
        request.setResourcePath(url.encodedPath());
        request.setHttpMethod(HttpMethodName.fromValue(input.method()));
        for (String name : url.queryParameterNames()) {
            request.addParameters(name, url.queryParameterValues(name));
        }
        for (String name : input.headers().names()) {
            // header(name) gives one value per name, the last one when a header repeats.
            request.addHeader(name, input.header(name));
        }
        // The body is read fully into memory; with no body the content is empty, so the signer
        // hashes an empty payload.
        Buffer body = new Buffer();
        if (input.body() != null) {
            input.body().writeTo(body);
        }
        request.setContent(new ByteArrayInputStream(body.readByteArray()));

        AWS4Signer signer = new AWS4Signer();
        signer.setServiceName(serviceName);
        signer.setRegionName(region);
        // Credentials are fetched for every request, so a provider that refreshes them takes
        // effect on the next call.
        signer.sign(request, provider.getCredentials());

        Request.Builder signed = input.newBuilder();
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            // header() replaces rather than appends, so the headers the request already had are
            // not duplicated.
            signed.header(header.getKey(), header.getValue());
        }
        return chain.proceed(signed.build());
    }
}
