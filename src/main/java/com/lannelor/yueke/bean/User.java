/*
 * Bare holder for a user's id, number and token strings; setters store any value, including null,
 * and getters return it unchanged.
 */
package com.lannelor.yueke.bean;

/**
 * 登录用户: 学生姓名, 考号, 令牌
 */
public class User {
	private String userid;
	private String userno;
	private String token;

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getUserno() {
		return userno;
	}

	public void setUserno(String userno) {
		this.userno = userno;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
