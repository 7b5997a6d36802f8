/*
 * Holds one share action's handler, body and raw URL, all reset together by clear; the copy
 * constructor lets a filled action be passed on while the original is reused.
 */
package com.lanmetra.util.actionsheet;

import com.lanmetra.util.StringUtils;

/**
 * The backing data store for an action found in an actionsheet.
 * 
 */
public class ShareAction {
	
	private String body = null;
	private String handler = null;
	private String rawUrl = null;
	
	public ShareAction(){
		
	}
	
	public String getBody(){
		return body;
	}
	
	public String getHandler(){
		return handler;
	}
	
	public String getRawUrl(){
		return rawUrl;
	}
	
	public boolean isValid(){
		// Example: a handler with an empty body but a raw URL is valid, while a body with no
		// handler is not.
		return (StringUtils.isNotEmpty(handler) && (StringUtils.isNotEmpty(body) || StringUtils.isNotEmpty(rawUrl)));
	}
	
	public void clear(){
		body = null;
		handler = null;
		rawUrl = null;
	}
	
	public void setBody(String body){
		this.body = body;
	}
	
	public void setHandler(String handler){
		this.handler = handler;
	}
	
	public void setRawUrl(String rawUrl){
		this.rawUrl = rawUrl;
	}
	
	/**
	 * Copy constructor
	 */
	public ShareAction(ShareAction original){
		this.body = original.getBody();
		this.handler = original.getHandler();
		this.rawUrl = original.getRawUrl();
	}

}
