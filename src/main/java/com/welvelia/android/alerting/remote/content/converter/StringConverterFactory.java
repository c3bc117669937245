/*
 * Retrofit converter factory that handles only String: response bodies are read whole into a
 * String, and String request bodies are sent as text/plain. For any other type both methods return
 * null, which tells Retrofit to try the next registered factory.
 */
package com.welvelia.android.alerting.remote.content.converter;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

public class StringConverterFactory extends Converter.Factory {

    /**
     * Parsed once and shared by every request body this factory creates.
     */
    private static final MediaType TEXT_PLAIN = MediaType.parse("text/plain");

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type,
                               Annotation[] annotations,
                               Retrofit retrofit) {
        return String.class.equals(type)
                ? new Converter<ResponseBody, String>() {
            @Override
            public String convert(ResponseBody value) throws IOException {
                // ResponseBody.string() reads the entire body into memory and decodes it with the
                // charset from the Content-Type, defaulting to UTF-8.
                return value.string();
            }
        }
                : null;
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type,
                                                            Annotation[] parameterAnnotations,
                                                            Annotation[] methodAnnotations,
                                                            Retrofit retrofit) {
        return String.class.equals(type)
                ? new Converter<String, RequestBody>() {
            @Override
            public RequestBody convert(String value) throws IOException {
                return RequestBody.create(TEXT_PLAIN, value);
            }
        }
                : null;
    }

}
