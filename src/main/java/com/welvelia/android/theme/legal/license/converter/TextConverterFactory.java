/*
 * Retrofit converter factory that turns String request and response bodies into plain text and
 * back. For any other type it returns null, so Retrofit tries the next registered factory.
 */
package com.welvelia.android.theme.legal.license.converter;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

/**
 * Conversion des corps de requête et de réponse en texte brut.
 */
public class TextConverterFactory extends Converter.Factory {

    private static final MediaType TEXT_PLAIN = MediaType.parse("text/plain");

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        if (String.class.equals(type)) {
            return new Converter<ResponseBody, String>() {
                // string() reads the whole body into memory, decoding it with the charset from its
                // Content-Type (UTF-8 when none is given), and closes the body.
                @Override public String convert(ResponseBody value) throws IOException {
                    // The converter reads the whole value with string() and returns it as the String.
                    return value.string() ;
                }
            };
        } else {
            return null ;
        }
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] annotations, Annotation[] parameterAnnotations, Retrofit retrofit) {
        if (String.class.equals(type)) {
            return new Converter<String, RequestBody>() {
                @Override public RequestBody convert(String value) throws IOException {
                    // The text/plain type has no charset, so OkHttp encodes the String as UTF-8
                    // and labels the body "text/plain; charset=utf-8".
                    return RequestBody.create(TEXT_PLAIN, value) ;
                }
            };
        }
        return null;
    }

    @Override
    public Converter<?, String> stringConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // Delegates to the base Factory, which returns null, so @Query, @Path and similar
        // parameters still use Retrofit's built-in toString conversion.
        return super.stringConverter(type, annotations, retrofit);
    }

}
