/*
 * Plugs into Retrofit as a Converter.Factory. Returning null for a type or parameter it does not
 * handle lets Retrofit try the next registered factory. Responses are read whole as text and
 * parsed. @PartMap values are sent as plain-text parts.
 */
package com.pelvavio.rainbow.topg.com.JSONConverterFactory;

import com.pelvavio.rainbow.topg.util.CLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.http.PartMap;

/**
 * Retrofit converters of the app:
 * - a response body to org.json.JSONObject; a body that is no JSON object gives null, so the
 *   caller sees response.body() == null.
 * - each @PartMap value to a text/plain part holding value.toString() (no JSON quotes).
 */
public class JSONConverterFactory extends Converter.Factory {

	private static final MediaType TEXT_PLAIN = MediaType.parse("text/plain; charset=UTF-8");

	public static JSONConverterFactory create() {
		return new JSONConverterFactory();
	}

	private JSONConverterFactory() {
	}

	@Override
	public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
		// This is an identity check on the Class, so only a declared return type of exactly
		// JSONObject is handled.
		if (type != JSONObject.class) {
			return null;
		}
		return new Converter<ResponseBody, JSONObject>() {
			@Override
			public JSONObject convert(ResponseBody value) throws IOException {
				try {
					// string() reads the whole body into memory before parsing.
					return new JSONObject(value.string());
				} catch (JSONException e) {
					CLog.d("JSONConverterFactory not a json object:" + e.getMessage());
					return null;
				} finally {
					// The body is closed on success and on a parse failure. An IOException from
					// reading still reaches the caller after the close.
					value.close();
				}
			}
		};
	}

	@Override
	public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
			Annotation[] methodAnnotations, Retrofit retrofit) {
		boolean isPartMap = false;
		for (Annotation annotation : parameterAnnotations) {
			// Only the parameter's own annotations are checked, not the method's.
			if (annotation instanceof PartMap) {
				isPartMap = true;
			}
		}
		if (!isPartMap) {
			return null;
		}
		return new Converter<Object, RequestBody>() {
			@Override
			public RequestBody convert(Object value) throws IOException {
				// String.valueOf turns a null value into the text "null" instead of throwing.
				return RequestBody.create(TEXT_PLAIN, String.valueOf(value));
			}
		};
	}
}
