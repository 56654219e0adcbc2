/*
 * Posts one string under a key in a Message's data Bundle to the given Handler, which reads it
 * back with getData().getString(key).
 */
package com.ycanfunc.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class MessageUtil {
	
	/**
	 * 给handler发送一条消息，数据中key对应value
	 */
	public static void sendMsg(Handler handler, String key, String value) {
		Message msg = handler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString(key, value);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
}
