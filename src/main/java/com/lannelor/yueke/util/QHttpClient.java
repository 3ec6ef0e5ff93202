/*
 * Builds either a GET with an encoded query and an optional bearer header or a UTF-8 form POST,
 * and runs it through a new DefaultHttpClient; any status but 200 yields an empty string, while
 * network errors are thrown to the caller.
 */
package com.lannelor.yueke.util;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * HTTP 请求: 返回服务器的内容, 状态不是 200 时返回 ""
 */
public class QHttpClient {

	/**
	 * GET 请求, params 以 UTF-8 编码作为查询参数, authorization 不为空时作为认证令牌
	 */
	public String httpGet(String url, Map<String, String> params, String authorization) throws Exception {
		StringBuilder query = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// The separator goes before every pair but the first; {name=张三} encodes to
				// name=%E5%BC%A0%E4%B8%89.
				query.append(query.length() == 0 ? "" : "&");
				query.append(URLEncoder.encode(entry.getKey(), HTTP.UTF_8)).append('=');
				query.append(URLEncoder.encode(entry.getValue(), HTTP.UTF_8));
			}
		}
		if (query.length() > 0) {
			// Joins with & when the URL already has a ?, otherwise starts the query with ?.
			url += (url.indexOf("?") > -1 ? "&" : "?") + query;
		}
		HttpGet get = new HttpGet(url);
		if (StringUtils.isNotEmpty(authorization)) {
			// Token t1 becomes Bearer t1, and a token that already starts with Bearer is left as
			// is.
			if (!authorization.startsWith("Bearer")) {
				authorization = "Bearer " + authorization;
			}
			get.setHeader("Authorization", authorization);//认证令牌
		}
		return execute(get);
	}

	/**
	 * 表单 POST 请求
	 */
	public String httpPost(String url, List<NameValuePair> params) throws Exception {
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
		return execute(post);
	}

	private String execute(HttpUriRequest request) throws Exception {
		HttpResponse response = new DefaultHttpClient().execute(request);
		// Other 2xx codes also give an empty string.
		if (response.getStatusLine().getStatusCode() != 200) {
			return "";
		}
		return EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
	}
}
