// com.common.utils 库的替身 (stand-in), 原库无法获得
package com.common.utils.http;

public class Response {
	/** 2xx 应答的内容 */
	public byte[] responseContent;
}
