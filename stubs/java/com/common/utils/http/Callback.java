// com.common.utils 库的替身 (stand-in), 原库无法获得
package com.common.utils.http;

import java.io.IOException;

public interface Callback {
	void onFailure(Request request, IOException ioException);

	void onResponse(Response response);
}
