/*
 * Calls a remote glue web service and copies its JSON reply into the context. runActivity collects
 * the configured paramN context values into a JSON object and sends it through GlueWebServiceProxy
 * with the service name and method. It then walks the top-level reply keys: nested objects become
 * Maps via convertJsonObject, arrays become Lists via convertJsonArray, and scalars become
 * Strings. The names of the keys it stored are written, as one list string, under resultkey.
 */
package com.zentalin.glue.biz.activity;

import client.soap.glue.poscoict.com.GlueWebServiceProxy;

import com.zentalin.glue.PosException;
import com.zentalin.glue.context.PosContext;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

/**
 * Web Service Call Activity
 * 
 */
public class PosCallWebService extends PosActivity {

	/**
	 * @param ctx PosContext
	 * return String
	 */
	public String runActivity(PosContext ctx) {
		
		// When url-address-name is set, a context value under that name replaces the fixed
		// url-address; a String[] value contributes its first element.
		String urlAddress = getProperty("url-address");
		String urlAddressKey = getProperty("url-address-name");
		if (urlAddressKey != null && urlAddressKey.length() > 0) {
			Object anyObj = ctx.get(urlAddressKey);
			if (anyObj != null && anyObj instanceof String) {
				urlAddress = (String) anyObj;
			} else if (anyObj != null && anyObj instanceof String[]) {
				urlAddress = ((String[]) anyObj)[0];
			}
		}
		String method = getProperty("method");
		if (method == null) {
			method = "callGlueService";
		}
		String resultkey = getProperty("resultkey");
		if (resultkey == null) {
			resultkey = urlAddress + "_resultkey";
		}
		String ServiceName = getProperty("ServiceName");
		int paramCount = Integer.parseInt(getProperty("param-count"));
		JSONObject params = new JSONObject();
		String paramName = null;
		Object object = null;
		// param-count says how many param0..paramN-1 properties to read. Each one names a context
		// key that also serves as the JSON field name. Values other than String or String[] are
		// logged and left out of the request.
		for (int i=0; i<paramCount; i++) {
			paramName = getProperty("param" + i);
			object = ctx.get(paramName);

			if (object instanceof String) {
				params.put(paramName, (String) ctx.get(paramName));				
			} else if (object instanceof String[]) {
				params.put(paramName, (String[]) ctx.get(paramName));				
			} else {
				logger.logError("["+paramName+"] cannot be used. change type to String/String[]");
			}
		}
		String jsonstr = params.toString();
		
		String webResult = null;
		try {
			logger.logDebug("Client Side : " + ServiceName + ", " + jsonstr + ", " + method);
			logger.logInfo("Start Call Web Service..... [" + urlAddress + "]");
			String result = new GlueWebServiceProxy(urlAddress).callGlueService(ServiceName, jsonstr, method);
			webResult = result;
			logger.logInfo("End Call Web Service.....");
			logger.logDebug("Client Side Result: " + result);
		} catch (RemoteException e) {
			e.printStackTrace();
			// A RemoteException becomes a PosException carrying the URL, and the context is left
			// unchanged.
			throw new PosException("Failed to call web service. [" + urlAddress + "] " + e.getMessage());
		}

		JSONObject json = JSONObject.fromObject(webResult);
		Iterator<String> keys = json.keys();
		List keyList = new ArrayList();
		String key = null;
		Object value = null;
		while (keys.hasNext()) {
			key = keys.next();
			value = json.get(key);
			if (value instanceof JSONObject) {
				// Empty objects, empty arrays and JSON nulls are neither stored in the context nor
				// added to keyList.
				if (((JSONObject)value).isEmpty()) continue;
				keyList.add(key);
				ctx.put(key, convertJsonObject((JSONObject)value));
			} else if (value instanceof JSONArray) {
				if (((JSONArray)value).isEmpty()) continue;
				keyList.add(key);
				ctx.put(key, convertJsonArray((JSONArray)value));
			} else if (value instanceof JSONNull) {
				// null values are skipped
			} else {
				keyList.add(key);
				ctx.put(key, value.toString());
			}
		}
		// keyList.toString gives e.g. "[a, b]" when keys a and b were stored.
		ctx.put(resultkey, keyList.toString());
		return "success";
	}
	
	/**
	 * Flattens one JSON object into a map of String values, and rejects nested objects or arrays
	 * with PosException. A JSON null is stored as the JSONNull object itself, not as a String.
	 */
	private Map convertJsonObject(JSONObject jsonObj) {
		Map map = new HashMap();
		Iterator<String> keys = jsonObj.keys();
		String key = null;
		Object value = null;
		while (keys.hasNext()) {
			key = keys.next();
			value = jsonObj.get(key);
			if (value instanceof JSONObject) {
				throw new PosException("JSON data, its value is not allowed. Failed to create Map<String, String>."+jsonObj);
			} else if (value instanceof JSONArray) {
				throw new PosException("JSON data, its value is not allowed. Failed to create Map<String, String>."+jsonObj);
			} else if (value instanceof JSONNull) {
				map.put(key, value);
			} else {
				map.put(key, value.toString());				
			}
		}
		return map;
	}
	
	/**
	 * Converts an array into either a list of Maps (from object elements) or a list of Strings,
	 * where JSON null becomes "". Nested arrays are rejected. The mcount/scount tallies reject a
	 * mix of the two: e.g. [{"a":1},"x"] gives mcount 1 and scount 1, and throws.
	 */
	private List convertJsonArray(JSONArray jsonArray) {
		List list = new ArrayList();
		int mcount = 0;
		int scount = 0;
		int size = jsonArray.length();
		Object value = null;
		
		for (int i=0; i<size; i++) {
			value = jsonArray.get(i);
			if (value instanceof JSONObject) {
				list.add(convertJsonObject((JSONObject)value));
				mcount++;
			} else if (value instanceof JSONArray) {
				throw new PosException("JSON data, its value is not allowed. Failed to create List<Map> or List<String>."+jsonArray);
			} else if (value instanceof JSONNull) {
				list.add("");
				scount++;
			} else {
				list.add(value.toString());
				scount++;
			}
		}
		if (mcount > 0 && scount > 0) {
			throw new PosException("JSON data, its value is not allowed. Failed to create List<Map> or List<String>."+jsonArray);			
		}
		return list;
	}
}
