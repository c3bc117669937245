package com.welvelia.android.theme.legal.license.converter;

import c.aa;
import c.ac;
import c.u;

import e.d_2;
import e.l;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

/**
 * Conversion des corps de requête et de réponse en texte brut.
 */
public class TextConverterFactory extends d_2.a_2 {

    /**
     * Request bodies built from a String use the media type string "text/plain".
     */
    private static final u TEXT_PLAIN = u.a("text/plain");

    /**
     * Returns a converter only when the target type is exactly String, and null for every other
     * type.
     */
    @Override
    public d_2<ac, ?> a(Type type, Annotation[] annotations, l retrofit) {
        if (String.class.equals(type)) {
            return new d_2<ac, String>() {
                @Override public String a(ac value) throws IOException {
                    // The converter reads the whole value with g() and returns it as the String.
                    return value.g() ;
                }
            };
        } else {
            return null ;
        }
    }

    @Override
    public d_2<?, aa> a(Type type, Annotation[] annotations, Annotation[] parameterAnnotations, l retrofit) {
        if (String.class.equals(type)) {
            return new d_2<String, aa>() {
                @Override public aa a(String value) throws IOException {
                    return aa.a(TEXT_PLAIN, value) ;
                }
            };
        }
        return null;
    }

    @Override
    public d_2<?, String> b(Type type, Annotation[] annotations, l retrofit) {
        // No override of its own: this defers to the parent unchanged.
        return super.b(type, annotations, retrofit);
    }

}
