package com.talrovan.Intelsys.api

import java.lang.reflect.Type
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

/**
 * Reads the reply of a call marked [Json] with [json] and of one marked [Xml] with [xml]; other
 * calls are left to the factories registered after this one.
 */
class JsonXmlConverterFactory(private val json: Converter.Factory, private val xml: Converter.Factory) : Converter.Factory() {

    override fun responseBodyConverter(type: Type, annotations: Array<Annotation>, retrofit: Retrofit): Converter<ResponseBody, *>? {
        for (annotation in annotations) {
            when (annotation) {
                is Json -> return json.responseBodyConverter(type, annotations, retrofit)
                is Xml -> return xml.responseBodyConverter(type, annotations, retrofit)
            }
        }
        return null
    }
}
