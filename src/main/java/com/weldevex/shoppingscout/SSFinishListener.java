/*
 * Callback reporting whether an async operation succeeded, plus its response text.
 */
package com.weldevex.shoppingscout;

public interface SSFinishListener {

	public void onFinish(boolean success, String response);

}
