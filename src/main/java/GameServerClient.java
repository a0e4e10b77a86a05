/*
 * Sends game requests to a server on a background thread and parses the replies into static fields
 * that the rest of the game reads. startRequest records the request kind and copies screen data
 * into the request state, then starts a thread whose run method either posts the body from
 * buildRequestBody through sendRequest and parseResponse, or, for kind 2, follows the URL and key
 * that an earlier header reply stored. Each stage can start the other through startRequest, so one
 * action may chain several threads over the same static fields.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class GameServerClient implements Runnable { 
	/**
	 * Sent as the third int of every request body; startRequest leaves it unchanged.
	 */
	public static int requestType = 0;

	/** 手机号码.*/
	public static String phoneNumber = "";
	/** 验证码.*/
	public static String verifyCode = "";

	public static Form primaryForm;
	public static Form secondaryForm;
	public static TextField phoneField;
	public static TextField codeField;

	/** 是否正在显示输入表单.*/
	public static boolean busy = false;

	/**
	 * Header fields filled by parseResponse for reply codes 56 and 115; run reads them to build
	 * the follow-up HttpClient and to choose between a prompt and a chained kind-2 request.
	 */
	private static byte response_Type = -1;
	private static String response_Message = null;
	private static String response_Url = null;
	private static byte response_KeyLength = -1;
	private static byte[] response_Key = null;
	/** 下一次请求使用的地址，为空时使用默认服务器地址. */
	private static String nextUrl;

	private static String serverUrl = "http://gameserver.example/gs/gameserver.do";

	public static String serverText = null;
	/** 与服务器的通讯是否加密. */
	public static boolean useEncryption = true;

	public static final byte[] _MESSAGE = {
			0, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1
	};

	public static byte mode = 0;
	/**
	 * 999 marks a request in progress; run stores 99 on failure, otherwise the value from
	 * sendRequest, which is -1 when no reply could be parsed or else the reply's first byte value,
	 * for example 56 for '8'.
	 */
	public static int resultCode = 999;
	public static Game gameData;
	public static int statusCode = -1;
	public static int lastStatus = -1;
	public static int requestChannel = -1;
	public static int userId;
	public static int numericResult = 0;

	public static int screenType;
	/** 请求附带的数据，也用于存放服务器返回的数据. */
	public static byte[] extraData;
	/** Server 返回的状态码. */
	private static int http_Response_Value = -1;

	public static boolean running = false;

	public static byte requestKind = -1;

	/**
	 * Set by startRequest just before the thread starts and read once at the top of run; 2 selects
	 * the follow-up stage, any other value the main request.
	 */
	private static int taskKind = -1;
	private static Thread task = null;

	/** 记录上一次发出的请求及其结果.*/
	private static String lastUrl = "null";
	/**
	 * Hold the URL and raw reply of the last sendRequest, or a short error text, until the kind-1
	 * stage copies them into a log request and resets them to the text "null".
	 */
	private static byte[] lastResponse = "null".getBytes();

	/**
	 * Applies to the next parseResponse only: every parse clears it, and on screen type 3 it makes
	 * a 49 payload be read as hex.
	 */
	private static boolean http_Response_Encoded = false;
	private static HttpClient client;
	private static byte response_EncryptFlag = -1;
	/**
	 * Both come from the reply header; in run, log flag 0 turns logging off, 1 logs only failures
	 * and 2 logs every outcome.
	 */
	private static byte response_LogFlag = -1;

	/**
	 * 
	 * @param message
	 *            显示的提示信息
	 * @param phoneNumberVisible
	 *            是否显示手机号码和验证码输入框
	 * @param passwordVisible
	 *            未使用
	 * @param skipVisible
	 *            是否显示返回命令
	 * @return 创建的表单
	 */
	public static Form buildInputForm(String message, boolean phoneNumberVisible, boolean passwordVisible,
			boolean skipVisible) {
		// Builds and shows a form with the message, the two input fields when asked, an OK command
		// and an optional back command; GameEngine becomes the listener and both commands are kept
		// in its fields.
		Screen.display.forceOccurDaemon();
		busy = true;

		Screen.display.forceDestroyDaemon();
		Form form = new Form("");

		// The fields are recreated on every call and prefilled from the static values, limited to
		// 14 numeric and 12 free characters.
		phoneField = new TextField("\u624b\u673a\u53f7\u7801", phoneNumber, 14, TextField.NUMERIC);
		codeField = new TextField("\u9a8c\u8bc1\u7801", verifyCode, 12, TextField.ANY);

		form.append(message);
		if (phoneNumberVisible) {
			form.append(phoneField);
			form.append(codeField);
		}

		GameMIDlet.engine.okCommand = new Command(Screen.getString(6), Command.OK, 1);
		form.addCommand(GameMIDlet.engine.okCommand);
		if (skipVisible) {
			GameMIDlet.engine.backCommand = new Command(Screen.getString(7), Command.BACK, 1);
			form.addCommand(GameMIDlet.engine.backCommand);
		}

		form.setCommandListener(GameMIDlet.engine);
		GameEngine.display.setCurrent(form);
		return form;
	}

	/**
	 * Maps screenType 1 to the main screen and 2 to the shop screen; any other type yields null.
	 */
	public static Screen getCurrentPage() {
		Screen page = null;
		switch (screenType) {
		case 1:
			page = gameData.mainScreen;
			break;
		case 2:
			page = gameData.shopScreen;
			break;
		default:
			break;
		}
		return page;
	}

	private static byte[] buildRequestBody(int channelId, int gameId, int requestTypeValue) {
		byte[] buf = null;
		ByteArrayOutputStream bos;
		DataOutputStream dos;
		try {
			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream(bos);
			// Body layout: six big-endian 4-byte ints, then phoneNumber and verifyCode each as a
			// 2-byte length plus modified UTF-8, then extraData raw with no length, so it runs to
			// the end of the body; with both strings empty the fixed part is 24 + 2 + 2 = 28
			// bytes.
			dos.writeInt(channelId);
			dos.writeInt(gameId);
			dos.writeInt(requestTypeValue);

			dos.writeInt(userId);
			dos.writeInt(screenType);
			dos.writeInt(requestChannel); 
			dos.writeUTF(phoneNumber);
			dos.writeUTF(verifyCode);
			if (extraData != null && extraData.length > 0)
				dos.write(extraData);

			buf = bos.toByteArray();
			dos.close();
		} catch (Exception e) {
			// Any write failure, such as a null phoneNumber in writeUTF, makes the body null.
			buf = null;
		}
		return buf;
	}

	/**
	 * 生成一个与服务器通讯的线程，参数代表需要进行的任务种类
	 * 
	 * @param kind
	 */
	public static void startRequest(byte kind) {
		running = true;
		requestKind = kind;
		// Clears the previous reply's payload and hex flag so this request starts without extra
		// data.
		http_Response_Encoded = false;
		extraData = null;

		if (1 == kind) {
			if (2 == screenType || 1 == screenType) {
				// For kind 1 on screens 1 and 2 the focused list index goes in the userId slot;
				// screen 2 also sends the exported game data, or nothing if the export throws.
				userId = gameData.itemList.focusIndex;
			}
			if (2 == GameServerClient.screenType) {
				try {
					extraData = gameData.exportData();
				} catch (Exception e) {
				}
			}
		}
		gameData.resumeState = gameData.gameState;
		// One instance is created lazily and reused as the Runnable for every thread, since all
		// state it touches is static.
		if (gameData.serverClient == null)
			gameData.serverClient = new GameServerClient();
		// Also reset when run chains a stage, so after a chained start the value reads pending
		// again until that stage stores its result.
		resultCode = 999;
		taskKind = kind;
		task = new Thread(gameData.serverClient);
		task.start(); 
		Screen.display.showNotice(null, Screen.getString(9));
	}

	public final void run() {
		try {
			if (taskKind == 2) {
				Screen.display.forceDestroyDaemon();
				int result;
				// This stage relies on the header fields the preceding kind-1 parse left. A 115
				// header fetches response_Url with a key length one less than received and reads
				// the reply as text; a 56 header uses the full key length and parses the reply
				// like a server answer; any other code ends with 99.
				if (http_Response_Value == 115) {
					client = new HttpClient(response_Url, useEncryption, (byte) (response_KeyLength - 1), response_Key, response_EncryptFlag);
					client.connect();
					HttpResponse resp = client.getResponse();
					byte[] data = null;
					if (resp != null) {
						data = resp.getData();
					}
					int status;
					if (data == null) {
						status = 99;
					} else {
						String url = decodeResponseText(resp);
						if (url == null) {
							status = 99;
						} else {
							HttpRequest next = client.nextRequest(url, 1);
							if (next == null) {
								System.out.println("next request == null!");
								status = 99;
							} else if ((response_Url = next.getUrl()) == null) {
								status = 99;
							} else {
								int index = response_Url.indexOf("MISC_U=");
								if (index < 0) {
									status = 99;
								} else {
									// Everything after MISC_U= becomes the next server URL, for
									// example a?MISC_U=xyz gives xyz, and the chained kind-1
									// request posts there.
									nextUrl = response_Url.substring(index + "MISC_U=".length());
									startRequest((byte) 1);
									status = 999;
								}
							}
						}
					}

					// && binds tighter than ||: log when flag is 1 and the stage failed, or
					// whenever flag is 2; the last argument is 0 for success and 1 for failure.
					if (response_LogFlag == 1 && status != 999 || response_LogFlag == 2)
						client.sendLog(17, 51, (status == 999) ? 0 : 1);
					result = status;
				} else {
					int status = 99;
					if (http_Response_Value == 56) {
						client = new HttpClient(response_Url, useEncryption, response_KeyLength, response_Key, response_EncryptFlag);
						byte response_ok = client.connect();
						// connect returning anything but 1 leaves status at 99.
						if (1 == response_ok) {
							HttpResponse resp = client.getResponse();
							if (resp == null || resp.getData() == null) {
								resultCode = 99;
								return;
							}
							byte[] data = resp.getData();
							// Set just before parsing because parseResponse clears it again on
							// exit.
							http_Response_Encoded = true;
							status = parseResponse(data);
						}
						if (response_LogFlag != 0) {
							boolean failed = response_ok != 1;
							if (response_LogFlag == 1 && failed || response_LogFlag == 2)
								client.sendLog(17, 51, (response_ok == 1) ? 0 : 1);
						}
					}
					result = status;
				}
				// 999 leaves the result to the chained request, which may already have stored it.
				if (result != 999)
					resultCode = result;
				// As kind 1 does, the stage gives the canvas and the loop back when it ends.
				Screen.display.forceRequestDaemon();
			} else {
				Screen.display.forceDestroyDaemon();
				// Cleared so that a request that never reaches parseResponse leaves no older code
				// to drive the branches below.
				http_Response_Value = -1;
				// A URL taken from a MISC_U reply is used once and then cleared, so later requests
				// go back to serverUrl.
				String url = (nextUrl == null) ? serverUrl : nextUrl;
				resultCode = sendRequest(url, 17, 51, requestType);
				nextUrl = null;
				Screen.display.forceRequestDaemon();
				// The follow-up thread started below parses into the same fields, so the log reads
				// this request's code and flag from here.
				int responseValue = http_Response_Value;
				byte logFlag = response_LogFlag;
				// On screen type 4 a 56 reply only shows its message; otherwise response type 0
				// chains the kind-2 stage, types 1 and 3 show a prompt with false as the last
				// argument, type 2 with true, and other types do nothing.
				if (http_Response_Value == 56 || http_Response_Value == 115) {

					if (screenType == 4 && http_Response_Value == 56) {
						gameData.prompt = gameData.createPrompt(response_Message, true, true);
					} else {
						if (response_Type == 0) {
							startRequest((byte) 2);
						} else {
							if (response_Type == 1 || response_Type == 3) {
								gameData.prompt = gameData.createPrompt(response_Message, true, false);
							} else if (response_Type == 2) {
								gameData.prompt = gameData.createPrompt(response_Message, true, true);
							}
						}
					}
				}

				// The initial flag -1 passes the != 0 test but matches neither 1 nor 2, so nothing
				// is logged until a header has set it; flag 1 logs only codes other than 56, 115
				// and 49.
				if (responseValue != 116 && logFlag != 0) {
					boolean toLog = (responseValue != 56 && responseValue != 115 && responseValue != 49);
					if (logFlag == 1 && toLog || logFlag == 2) {
						HttpClient logClient = new HttpClient(null, useEncryption, (byte) 0, null, (byte) 0);
						logClient.setLogUrl(lastUrl);
						logClient.setLogData(lastResponse);
						// Reset after copying so the next log does not resend this exchange.
						lastUrl = "null";
						lastResponse = "null".getBytes();
						logClient.sendLog(17, 51,
								(responseValue != 56 && responseValue != 115) ? 1 : 0);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			// A failed stage ends the request and gives the loop back, so the game stops waiting.
			resultCode = 99;
			Screen.display.forceRequestDaemon();
		}
	}

	public static void stopRequest() {
		// Acts only while a thread reference is held; it clears the flags and drops the reference
		// but does not interrupt the thread.
		if (task != null) {
			running = false;
			requestKind = -1;
			task = null;
			Screen.display.forceRequestDaemon();
		}
	}

	/**
	 * 发送HTTP请求.
	 */
	private static int sendRequest(String url, int channelId, int gameId, int requestTypeValue) {
		byte[] buffer;
		HttpRequest request;
		HttpResponse response;
		buffer = buildRequestBody(channelId, gameId, requestTypeValue);
		request = new HttpRequest(url, "POST", buffer, null);

		byte[] responseBuffer = null;
		int responseValue = -1;

		try {
			if ((response = HttpClient.execute(request, useEncryption, null)) != null)
				responseBuffer = response.getData();

			lastUrl = url;
			// One retry: a non-empty reply that fails to parse is fetched and parsed once more; a
			// missing or empty reply, or a second failure, returns -1 and stores a short text in
			// lastResponse for the log.
			if (responseBuffer != null && responseBuffer.length > 0) {
				responseValue = parseResponse(responseBuffer);
				if (responseValue == -1) { // 解析失败则再试一次
					if ((response = HttpClient.execute(request, useEncryption, null)) != null)
						responseBuffer = response.getData();
					else
						responseBuffer = null;
					if (responseBuffer != null && responseBuffer.length > 0) {
						responseValue = parseResponse(responseBuffer);
						if (responseValue == -1) {
							lastResponse = "doServer twice error!".getBytes();
							return -1;
						}
					} else {
						lastResponse = "doServlet twice return null".getBytes();
						return -1;
					}
				}
			} else {
				lastResponse = "doServlet once return  null!".getBytes();
				return -1;
			}
			lastResponse = responseBuffer;
		} catch (Exception e) {
			// An exception returns -1 and leaves lastResponse as it was.
			return -1;
		}

		return responseValue;
	}

	private static int parseResponse(byte[] rcvData) {
		byte[] output = null;
		DataInputStream dis = toDataStream(rcvData);
		int ret = -1;
		http_Response_Value = -1;
		try {
			char firstChar = (char) dis.read();// 读第一个byte 查看返回的标记字符
			http_Response_Value = firstChar;
			// '8' has code 56, so this matches the header replies that run tests as 56 and 115.
			// Header: one skipped byte, type byte, message and URL as writeUTF strings, a signed
			// key length byte followed by that many key bytes, encrypt flag, log flag and one
			// skipped byte.
			if (firstChar == '8' || http_Response_Value == 115) {
				dis.readByte();
				response_Type = dis.readByte();
				response_Message = dis.readUTF();
				response_Url = dis.readUTF();
				response_KeyLength = dis.readByte();
				// A negative length byte makes this allocation throw, which the catch turns into
				// -1.
				response_Key = new byte[response_KeyLength];
				for (int i = 0; i < response_KeyLength; i++) {
					response_Key[i] = dis.readByte();
				}
				response_EncryptFlag = dis.readByte();
				response_LogFlag = dis.readByte();
				dis.readByte();

			} else {
				// Any non-header reply drops the request's extra data first, so extraData then
				// holds only this reply's payload or stays null.
				GameServerClient.extraData = null;
				if (49 == http_Response_Value) {
					int tempByte;
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// Code 49: the rest of the buffer is the payload, passed through a String in
					// the default charset.
					while ((tempByte = dis.read()) != -1) {
						baos.write((byte) tempByte);
					}
					output = baos.toByteArray();
					baos.close();

					String temp = new String(output);
					if (3 == GameServerClient.screenType && http_Response_Encoded) {
						output = hexToBytes(temp.toCharArray());
					} else {
						output = temp.getBytes();
					}

					if (4 == GameServerClient.screenType) {
						// On screen type 4 the payload is a decimal number, for example "250"
						// gives 250; anything else throws and the parse returns -1.
						numericResult = Integer.parseInt(new String(output));
					} else {
						GameServerClient.extraData = output;
					}

				} else {
					// Other codes carry one writeUTF string. An empty buffer reads -1 as char
					// 0xFFFF, matches no code and fails here, returning -1.
					GameServerClient.serverText = dis.readUTF();
				}
			}
			http_Response_Encoded = false;
			ret = http_Response_Value;
		} catch (Exception e) {
			http_Response_Encoded = false;
			closeStream(dis);
			return -1;
		}

		closeStream(dis);
		return ret;
	}

	private static byte[] hexToBytes(char[] hex) {
		// Two hex digits per byte, high digit first, and an odd trailing digit is ignored; for
		// example "1fff" gives 31 and then 255, stored as -1.
		int length = hex.length / 2;
		byte[] raw = new byte[length];
		for (int i = 0; i < length; i++) {

			int high = Character.digit(hex[i << 1], 16);

			int low = Character.digit(hex[(i << 1) + 1], 16);

			int value = (high << 4) | low;

			if (value > 127)
				value -= 256;

			raw[i] = (byte) value;
		}
		return raw;
	}

	private static DataInputStream toDataStream(byte[] input) {
		// A null input makes the stream constructor throw, so null is returned and the caller's
		// first read fails into its own catch.
		DataInputStream dis = null;
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(input);
			dis = new DataInputStream(bis);
		} catch (Exception e) {
		}
		return dis;
	}

	private static void closeStream(InputStream is) {
		try {
			if (is != null) {
				is.close();
			}
		} catch (Exception e) {
		}
	}

	private static String decodeResponseText(HttpResponse response) throws IOException {
		if (response == null) {
			return null;
		}
		byte[] responseBuffer = null;
		if ((responseBuffer = response.getData()) == null) {
			return null;
		}
		String responseText = null;
		String contentType;
		// WAP binary XML content types are decoded by HttpClient.decodeWbxml, whose null is passed
		// on; anything else is read as UTF-8, falling back to the default charset if that encoding
		// is unavailable.
		if ((contentType = response.getContentType()) != null
				&& (contentType.indexOf("application/vnd.wap.wmlc") >= 0 || contentType
						.indexOf("application/vnd.wap.wbxml") >= 0)) {
			if ((responseText = HttpClient.decodeWbxml(responseBuffer)) == null) {
				return null;
			}
		} else {
			try {
				responseText = new String(responseBuffer, "UTF-8");
			} catch (Exception ex) {
				ex.printStackTrace();
				responseText = new String(responseBuffer);
			}
		}
		return responseText;
	}
}
