package com.welvelia.android.alerting.remote.content.converter;

import c.aa;
import c.ac;
import c.u;

import e.d_2;
import e.l;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

/**
 * Handles String types only and returns null for every other type, declining it.
 */
public class StringConverterFactory extends d_2.a_2 {

    /**
     * Request bodies built from Strings carry the text/plain media type.
     */
    private static final u TEXT_PLAIN = u.a("text/plain");

    @Override
    public d_2<ac, ?> a(Type type,
                               Annotation[] annotations,
                               l retrofit) {
        // Response converter: reads the whole body as a String when the target type is String.
        return String.class.equals(type)
                ? new d_2<ac, String>() {
            @Override
            public String a(ac value) throws IOException {
                return value.g();
            }
        }
                : null;
    }

    @Override
    public d_2<?, aa> a(Type type,
                                                            Annotation[] parameterAnnotations,
                                                            Annotation[] methodAnnotations,
                                                            l retrofit) {
        // Request converter: wraps a String parameter as a text/plain body.
        return String.class.equals(type)
                ? new d_2<String, aa>() {
            @Override
            public aa a(String value) throws IOException {
                return aa.a(TEXT_PLAIN, value);
            }
        }
                : null;
    }

}
