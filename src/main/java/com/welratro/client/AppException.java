/*
 * Wraps failures of the server calls in one checked exception that carries a kind byte and, for
 * bad statuses, the HTTP status code. The factory methods choose the kind: http for a status other
 * than 200, xml for parse failures, and network, which sorts the cause by its class. makeToast
 * turns the kind into a short toast from the string resources, with a generic message as the
 * fallback.
 */
package com.welratro.client;

import android.content.Context;
import android.widget.Toast;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.http.HttpException;

/**
 * The checked exception of the server calls; its kind picks the message shown to the user.
 */
@SuppressWarnings("serial")
public class AppException extends Exception {
	public static final byte TYPE_NETWORK = 0x01;
	public static final byte TYPE_SOCKET = 0x02;
	public static final byte TYPE_HTTP_CODE = 0x03;
	public static final byte TYPE_HTTP_ERROR = 0x04;
	public static final byte TYPE_XML = 0x05;
	public static final byte TYPE_IO = 0x06;
	public static final byte TYPE_RUN = 0x07;

	private byte type;
	/**
	 * The code is set only by http; every other kind carries 0.
	 */
	private int code;

	private AppException(byte type, int code, Exception cause) {
		super(cause);
		this.type = type;
		this.code = code;
	}

	public byte getType() {
		return type;
	}

	public void makeToast(Context ctx) {
		switch (type) {
		case TYPE_HTTP_CODE:
			// The status code fills the format argument of http_status_code_error.
			Toast.makeText(ctx, ctx.getString(R.string.http_status_code_error, code), Toast.LENGTH_SHORT).show();
			break;
		case TYPE_HTTP_ERROR:
			Toast.makeText(ctx, R.string.http_exception_error, Toast.LENGTH_SHORT).show();
			break;
		case TYPE_SOCKET:
			Toast.makeText(ctx, R.string.socket_exception_error, Toast.LENGTH_SHORT).show();
			break;
		case TYPE_NETWORK:
			Toast.makeText(ctx, R.string.network_not_connected, Toast.LENGTH_SHORT).show();
			break;
		case TYPE_XML:
			Toast.makeText(ctx, R.string.xml_parser_failed, Toast.LENGTH_SHORT).show();
			break;
		case TYPE_IO:
			Toast.makeText(ctx, R.string.io_exception_error, Toast.LENGTH_SHORT).show();
			break;
		default:
			Toast.makeText(ctx, R.string.app_run_code_error, Toast.LENGTH_SHORT).show();
			break;
		}
	}

	public static AppException http(int code) {
		return new AppException(TYPE_HTTP_CODE, code, null);
	}

	public static AppException xml(Exception e) {
		return new AppException(TYPE_XML, 0, e);
	}

	/** Sorts a failed request into its kind. */
	public static AppException network(Exception e) {
		// The order matters: ConnectException is a SocketException, and both it and
		// UnknownHostException are IOExceptions. The specific tests must therefore come first, or
		// a refused connection would be filed as TYPE_SOCKET or TYPE_IO.
		if (e instanceof UnknownHostException || e instanceof ConnectException) {
			return new AppException(TYPE_NETWORK, 0, e);
		} else if (e instanceof HttpException) {
			return new AppException(TYPE_HTTP_ERROR, 0, e);
		} else if (e instanceof SocketException) {
			return new AppException(TYPE_SOCKET, 0, e);
		} else if (e instanceof IOException) {
			return new AppException(TYPE_IO, 0, e);
		}
		return new AppException(TYPE_RUN, 0, e);
	}
}
