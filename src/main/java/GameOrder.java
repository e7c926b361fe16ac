/*
 * Runs a one-time game activation flow on a 240x320 screen: handleKeys drives a static state
 * machine, paint draws whatever screen the current state calls for, and a background thread
 * started by the constructor sends an empty HTTP POST through the CMWAP gateway and turns the
 * reply's status code into a result screen. The static state field is the hand-off between that
 * thread and the key and paint callers: 2 while the request runs, 3 after codes 1300 or 1301, 4 on
 * any other outcome. A single byte in record 1 of the "buyGame" record store remembers activation,
 * so later launches skip the prompt.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameOrder implements Runnable
{
	/**
	 * Scrolled upward on the state 1 prompt screen, one line every 20 pixels.
	 */
	private static final String titleLines[] = { "《重装机兵-红狼传说》", "请激活游戏，收费：10元", "一次激活终身使用", "需要使用CMWAP 联网激活", "如您曾激活过本游戏", "则此次激活不扣费" };
	private static final String successLines[] = { "", "您已购买成功", "请继续游戏。", "", "扣除话费10元", "", "状态码：1300" };
	/**
	 * Shown in state 3 when the status was 1301, that is when purchased is false.
	 */
	private static final String failLines[] = { "", "激活成功", "本次激活不扣费", "请继续游戏", "", "", "状态码：1301" };
	/**
	 * Chooses between successLines and failLines in state 3; run sets it true for 1300 and false
	 * for 1301.
	 */
	private static boolean purchased = true;
	/**
	 * Top of the centred text blocks; line i is drawn at textY + 20 * i.
	 */
	private static int textY = 10;
	/**
	 * Set when a confirm key starts a request, so further key presses in that flow start no second
	 * thread; states 3 and 4 clear it.
	 */
	private static GameOrder instance = null;
	private static final String loadingLines[] = { "", "", "", "", "", "正在连接网络", "请稍候……", "" };
	/**
	 * The state 4 screen; run writes the reason into indexes 6 to 8, or index 5 for unknown codes,
	 * and reset blanks indexes 5 to 8, while index 2 keeps the fixed heading.
	 */
	private static final String resultLines[] =
	{ "", "", "激活失败", "", "", "", "", "", "" };
	static boolean activated = false;
	public static String statusCode = "";

	/**
	 * -1 until the first reset; handleKeys and paint act on 0 to 5, and 6 marks the flow as
	 * finished.
	 */
	public static int state = -1;
	/**
	 * Y of the first title line; 280 is the top of the bottom bar, so the text rises from under
	 * it.
	 */
	private static int scrollY = 280;

	/**
	 * Building an instance starts the request at once.
	 */
	public GameOrder()
	{
		(new Thread(this)).start();
	}

	/**
	 * An empty or non-numeric code throws NumberFormatException, which run's catch shows as the
	 * network-setup message.
	 */
	private static int parseCode(String code)
	{
		Integer integer = Integer.valueOf(code);
		return integer.intValue();
	}

	public final void run()
	{
		String hRet;
		Object connectionObject = null;
		HttpConnection connection = null;
		InputStream stream = null;

		String url = "http://billing.example/bizcontrol/OrderSingleGame?sender=202&cpId=YOUR_CP_ID&cpServiceId=YOUR_SERVICE_ID&channelId=1000";

		String host = null;
		int hostStart = 0;
		int pathStart = 0;
		// 通过CMWAP网关访问，真实主机放在X-Online-Host中
		hostStart = url.indexOf("//");
		if (hostStart != -1)
		{
			hostStart += 2;
			if ((pathStart = url.indexOf('/', hostStart)) != -1)
			{
				host = url.substring(hostStart, pathStart);
				url = "http://" + RA.instance.getAppProperty("CMWAP-Gateway") + url.substring(pathStart);
			}
			else
			{
				host = url.substring(hostStart);
				url = "http://" + RA.instance.getAppProperty("CMWAP-Gateway");
			}
		}

		try
		{

			// Mode 1 is Connector.READ; the last argument asks for timeout exceptions.
			connection = (HttpConnection) Connector.open(url, 1, true);

			if (host != null)
			{
				connection.setRequestProperty("X-Online-Host", host);
			}
			connection.setRequestMethod("POST");
			connection.setRequestProperty("accept", "application/vnd.oma.dd+xml, */*");
			connection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
			connection.setRequestProperty("Content-Length", "0");
			connection.setRequestProperty("Content-Language", "en-US");
			int responseCode = connection.getResponseCode();

			// The stream is opened only on a 200 reply.
			if (responseCode == 200)
			{
				stream = connection.openInputStream();
			}
			int length = 0;
			// getLength returns -1 when the length is unknown; then no body is read, statusCode
			// stays "" and parseCode throws further down.
			if ((length = (int) connection.getLength()) > 0)
			{
				int offset = 0,
				readCount = 0;
				byte[] buffer = new byte[length];
				// read may return fewer bytes than asked, so the loop repeats until the buffer is
				// full or the stream ends.
				while ((offset != length) && (readCount != -1))
				{
					readCount = stream.read(buffer, offset, length - offset);
					offset += readCount;
				}
				String response = new String(buffer);
				// For a body "hRet=0\r\nstatus=1300\r\n" this yields hRet "0" and statusCode
				// "1300"; each value ends at the next carriage return, and a missing one makes
				// substring throw into the catch.
				hRet = response.substring(response.indexOf("hRet=") + 5);
				int lineEnd = hRet.indexOf("\r");
				hRet = hRet.substring(0, lineEnd);

				String status = response.substring(response.indexOf("status=") + 7);
				lineEnd = status.indexOf("\r");
				statusCode = status.substring(0, lineEnd);
			}
			// The exact codes are tested first, so parseCode is reached only for codes none of
			// them match.
			if (statusCode.equals("1300")) // 激活成功
			{
				purchased = true;
				state = 3;
				activated = true;
				// Writes the flag so the next loadActivation skips the prompt.
				saveActivation();
			}
			else if (statusCode.equals("1301")) // 激活成功，本次不扣费
			{
				purchased = false;
				state = 3;
				activated = true;
				saveActivation();
			}
			else if (statusCode.equals("1316"))
			{
				// Each known failure code fills the last three lines of the result screen and
				// moves to state 4.
				resultLines[(resultLines.length - 3)] = "请确认您已经";
				resultLines[(resultLines.length - 2)] = "定购了包月套餐";
				resultLines[(resultLines.length - 1)] = "状态码：1316";
				state = 4;
			}
			else if (statusCode.equals("115"))
			{
				resultLines[(resultLines.length - 3)] = "您还没有订购本";
				resultLines[(resultLines.length - 2)] = "业务，请先订购";
				resultLines[(resultLines.length - 1)] = "状态码：115";
				state = 4;
			}
			else if (statusCode.equals("118"))
			{
				resultLines[(resultLines.length - 3)] = "您已经订购本";
				resultLines[(resultLines.length - 2)] = "业务";
				resultLines[(resultLines.length - 1)] = "状态码：118";
				state = 4;
			}
			else if (statusCode.equals("139"))
			{
				resultLines[(resultLines.length - 3)] = "您的手机号码无";
				resultLines[(resultLines.length - 2)] = "法使用本业务";
				resultLines[(resultLines.length - 1)] = "状态码：139";
				state = 4;
			}
			else if (statusCode.equals("140"))
			{
				resultLines[(resultLines.length - 3)] = "您没有点播本";
				resultLines[(resultLines.length - 2)] = "业务";
				resultLines[(resultLines.length - 1)] = "状态码：140";
				state = 4;
			}
			else if (statusCode.equals("141"))
			{
				resultLines[(resultLines.length - 3)] = "您的手机号码无";
				resultLines[(resultLines.length - 2)] = "法使用本业务";
				resultLines[(resultLines.length - 1)] = "状态码：141";
				state = 4;
			}
			else if (statusCode.equals("1832"))
			{
				resultLines[(resultLines.length - 3)] = "此业务未上线，";
				resultLines[(resultLines.length - 2)] = "敬请期待";
				resultLines[(resultLines.length - 1)] = "状态码：1832";
				state = 4;
			}
			else if (statusCode.equals("1836"))
			{
				// This code and 1877 use only two lines and blank the last.
				resultLines[(resultLines.length - 3)] = "此业务待测试";
				resultLines[(resultLines.length - 2)] = "状态码：1836";
				resultLines[(resultLines.length - 1)] = "";
				state = 4;
			}
			else if (statusCode.equals("1874"))
			{
				resultLines[(resultLines.length - 3)] = "您的手机号码无";
				resultLines[(resultLines.length - 2)] = "法使用本业务";
				resultLines[(resultLines.length - 1)] = "状态码：1874";
				state = 4;
			}
			else if (statusCode.equals("1875"))
			{
				resultLines[(resultLines.length - 3)] = "无法获取您的手";
				resultLines[(resultLines.length - 2)] = "机号请稍候再试";
				resultLines[(resultLines.length - 1)] = "状态码：1875";
				state = 4;
			}
			else if (statusCode.equals("1877"))
			{
				resultLines[(resultLines.length - 3)] = "请使用手机访问";
				resultLines[(resultLines.length - 2)] = "状态码：1877";
				resultLines[(resultLines.length - 1)] = "";
				state = 4;
			}
			else if (parseCode(statusCode) >= 9000)
			{
				resultLines[(resultLines.length - 3)] = "系统繁忙,";
				resultLines[(resultLines.length - 2)] = "请您稍后再试";
				resultLines[(resultLines.length - 1)] = ("状态码：" + parseCode(statusCode));
				state = 4;
			}
			else
			{
				// Only index 5 is written here, so indexes 6 to 8 keep whatever reset left in
				// them.
				resultLines[(resultLines.length - 4)] = ("错误号:" + statusCode);
				state = 4;
			}
			if (stream != null)
			{
				stream.close();
			}
			if (connection != null)
			{
				connection.close();
			}
			return;
		}
		catch (Exception e)
		{
			// Any exception, from connecting, reading, cutting the reply or parsing the code, ends
			// here with a prompt to check the phone's network setup.
			state = 4;
			resultLines[(resultLines.length - 3)] = "请确认您已经";
			resultLines[(resultLines.length - 2)] = "正确地配置了";
			resultLines[(resultLines.length - 1)] = "手机的上网方式";

            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (IOException ioException)
                {
                    ioException.printStackTrace();
                }
            }
            if (connection != null)
            {
                try
                {
                    connection.close();
                }
                catch (IOException ioException)
                {
                    ioException.printStackTrace();
                }
            }
        }
    }

	/**
	 * Opens the store without creating it and writes one byte, 1 or 0, into record 1; if the store
	 * or record is absent the exception is printed and nothing is saved, so loadActivation creates
	 * them first.
	 */
	private static void saveActivation()
	{
		byte[] record = new byte[2];
		try
		{
			RecordStore store = RecordStore.openRecordStore("buyGame", false);
			record[0] = (byte) (activated ? 1 : 0);
			store.setRecord(1, record, 0, 1);
			store.closeRecordStore();
			return;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * If the store is missing it is created with a single zero byte, which becomes record 1, and
	 * false is then saved; any other failure is printed and the current flag is returned.
	 */
	protected static boolean loadActivation()
	{
		byte[] record = new byte[1];
		try
		{
			RecordStore store = RecordStore.openRecordStore("buyGame", false);
			record = store.getRecord(1);
			activated = record[0] == 1;
			return activated;
		}
		catch (RecordStoreNotFoundException notFound)
		{
			try
			{
				RecordStore store = RecordStore.openRecordStore("buyGame", true);
				store.addRecord(record, 0, 1);
				store.closeRecordStore();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			activated = false;
			saveActivation();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return activated;
	}

	/**
	 * keyStatus is a bit mask; returns 6 once the flow is done, -2 after the app is destroyed and
	 * 0 otherwise.
	 */
	protected static int handleKeys(int keyStatus)
	{
		switch (state)
		{
		case 0:
			loadActivation();
			if (activated)
			{
				state = 6;

				return 6;
			}
			else
				state = 1;
			scrollY = 280;
			break;
		case 1:
			// Either bit 0x10 or bit 0x20 starts activation, and bit 0x40 quits the app.
			if (((keyStatus & 0x10) != 0) || ((keyStatus & 0x20) != 0))
			{
				state = 2;
				if (instance == null)
				{
					instance = new GameOrder();
				}
			}
			if ((keyStatus & 0x40) != 0)
			{
				reset();
				RA.instance.destroyApp(true);
				return -2;
			}

			break;
		case 2:
			// Keys are ignored until run moves to state 3 or 4.
			break;
		case 3:
			// The request thread has finished, so a later confirm may start a new one.
			instance = null;
			if (((keyStatus & 0x10) != 0) || ((keyStatus & 0x20) != 0))
			{
				reset();
				state = 6;

				return 6;
			}

			break;
		case 4:
			instance = null;
			// Any of the three bits returns to the prompt and restarts the title scroll.
			if (((keyStatus & 0x10) != 0) || ((keyStatus & 0x20) != 0) || ((keyStatus & 0x40) != 0))
			{
				reset();
				state = 1;
				scrollY = 280;
			}
			break;
		case 5:
		}
		return 0;
	}

	private static void reset()
	{
		state = 0;
		statusCode = "";
		String str = "";
		resultLines[(resultLines.length - 4)] = str;
		resultLines[(resultLines.length - 3)] = str;
		resultLines[(resultLines.length - 2)] = str;
		resultLines[(resultLines.length - 1)] = str;
	}

	/**
	 * Draws states 1 to 4 only; anchor 0x14 is TOP|LEFT and 17 is TOP|HCENTER, centred on x 120 of
	 * the 240-pixel width.
	 */
	public static void paint(Graphics g)
	{
		int baseX = 120;
		int i=0;
		g.setFont(Font.getFont(0, 0, 8));
		switch (state)
		{
		case 1:
			clearScreen(g);
			g.setColor(16777215);
			int y = 0;
			for (i = 0; i < titleLines.length; i++)
			{
				y = i * 20 + scrollY;
				g.drawString(titleLines[i], 5, y, 0x14);
			}
			// The last title line sits at scrollY + 100, so it reaches y 20 once scrollY is -80,
			// about 180 frames after 280, and the scroll restarts.
			scrollY -= 2;
			// 最后一行滚出顶部后重新开始滚动
			if (y <= 20)
			{
				scrollY = 280;
			}
			g.setColor(0x000000);
			// Black bands over the top 40 and bottom 40 pixels frame the scrolling text and hold
			// the key labels.
			g.fillRect(0, 0, 240, 40);
			g.fillRect(0, 280, 240, 320);
			g.setColor(16776960);
			g.drawString("确认", 2, 290, 0);
			String exitGameStr = "退出游戏";
			// Right-aligns the label 2 pixels from the right edge.
			g.drawString(exitGameStr, 238 - g.getFont().stringWidth(exitGameStr), 290, 0);
			break;
		case 2:
			clearScreen(g);
			g.setColor(16777215);
			for (i = 0; i < loadingLines.length; i++)
			{
				g.drawString(loadingLines[i], baseX, textY + i * 20, 17);
			}

			break;
		case 3:
			clearScreen(g);
			g.setColor(16777215);
			if (purchased)
			{
				for (i = 0; i < successLines.length; i++)
				{
					g.drawString(successLines[i], baseX, textY + i * 20, 17);
				}
			}
			else
			{
				for (i = 0; i < failLines.length; i++)
				{
					g.drawString(failLines[i], baseX, textY + i * 20, 17);
				}
			}
			g.setColor(16776960);
			String enterTip = "请按确认键继续";
			// Sits at y 150, below the seventh text line at y 130.
			g.drawString(enterTip, baseX, textY + 100 + 40, 17);
			g.setColor(16776960);
			g.drawString("确认", 2, 290, 0);
			break;
		case 4:
			clearScreen(g);
			g.setColor(16777215);
			for (i = 0; i < resultLines.length; i++)
			{
				g.drawString(resultLines[i], baseX, textY + i * 20, 17);
			}
			g.setColor(16776960);
			g.drawString("返回", 2, 290, 0);
			break;
		}
	}

	private static void clearScreen(Graphics graphics)
	{
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
	}
}
