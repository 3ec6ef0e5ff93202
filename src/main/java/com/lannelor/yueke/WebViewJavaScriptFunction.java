package com.lannelor.yueke;

/**
 * js js 注射方法
 * 
 */
public interface WebViewJavaScriptFunction {
	
	/**
	 * Receives one tag string per call; implementers decide what each tag triggers.
	 */
	public void onJsFunctionCalled(String tag);
	
}
