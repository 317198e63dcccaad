/*
 * Receives the registration, login and forced-exit events that Tools reports.
 */
package com.zenratra.antiaddiction;

public interface Listener {
	void regError(); // 注册失败
	void regSuccess(String id); //注册成功
	void loginError(); 
	void loginSuccess();
	void exit(); //退出
}
