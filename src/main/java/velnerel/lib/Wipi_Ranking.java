/*
 * Client for rankings, accounts and rewards. Each public request builds a query URL, and doNetwork
 * then clears RankList and starts run on a new thread. run connects, sends the charge packet if
 * one is set, sends the URL as an encrypted packet, and polls the input until a reply is parsed,
 * an error occurs or 30 seconds pass. Replies are split into records ending in '/' with fields
 * separated by ','. Callers poll fState and getResult, and a rank of -10 in RankList[0] marks
 * failure.
 */
package velnerel.lib;

public class Wipi_Ranking extends Network implements Runnable {
	final String strServer = "http://203.0.113.10/Taxi2/taxi2_";
	String strLink;
	public final int RANK_KEY = 231;
	public int fState;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_WAIT_FOR_DATA = 2;
	public static final int STATE_TRANSFER_DATA = 3;
	public static final int STATE_END_OF_DATA = 4;
	public static final int STATE_ERROR = -1;
	/**
	 * Result slots, filled in order at index nReadRank by parse.
	 */
	public _ranker RankList[] = new _ranker[11];
	public int nReadRank = 0;
	int nLastCommand;
	public Thread _commThread = null;
	long tNoop;
	byte[] _rcvHeader = new byte[4];
	byte[] chargePacket;

	public Wipi_Ranking() {

		int i;
		for (i = 0; i < 11; i++)
			RankList[i] = new _ranker();
		initComm(null, 0);
		fState = STATE_CONNECTING;
	}

	public void AckReqURL(int len) {
		try {
			// Whether parse succeeds or throws, the exchange ends: clearing bConnect stops the
			// polling loop in run.
			parse(len);
		} catch (Exception e) {
			fState = STATE_END_OF_DATA;
			bConnect = false;
			return;
		}
		fState = STATE_END_OF_DATA;
		bConnect = false;
	}

	public int _Read() throws Exception {

		int cCommand;
		int cLen;
		int cKey;

		// Reads only the command byte first, because a NOOP reply carries no key or length.
		read(_rcvHeader, 0, 1);

		cCommand = _rcvHeader[0];
		if (cCommand == ACK_REQ_NOOP)
			return cCommand;

		// The next three bytes hold the key and a 16-bit length. Only an ACK_REQ_URL whose key
		// matches the one getURL incremented and sent is parsed; other replies are ignored.
		read(_rcvHeader, 1, 3);
		cKey = _rcvHeader[1];
		cLen = getShort(_rcvHeader, 2);

		nLastCommand = cCommand;
		switch (cCommand) {
		case ACK_REQ_URL:
			if (cKey == this.cKey)
				AckReqURL(cLen);
			break;
		default:
			break;
		}

		return cCommand;
	}

	public void cashReg(String strID, String strPID, int iVALUE) {
		strLink = "http://203.0.113.10/Taxi2/taxi2_cash.asp?id=" + enc(strID)
				+ "&pid=" + enc(strPID) + "&val=" + iVALUE;
		// The record packet is sent by run() once the connection is open.
		chargePacket = makeServerChargePacket("RECORD", iVALUE, strPID);
		doNetwork();
	}

	@Override
	public void disconnect() {
		super.disconnect();
		// run calls this at the end of every exchange, so nReadRank is back to 0 once run
		// finishes.
		nReadRank = 0;
	}

	public void doNetwork() {
		fState = STATE_CONNECTING;
		// Fresh records keep results from an earlier request from showing through getResult.
		for (int i = 0; i < 11; i++)
			RankList[i] = new _ranker();
		_commThread = new Thread(this);
		_commThread.start();
	}

	public void getRank(String track, String id, int key, int score) {
		// The only difference between the branches is the key value in the query, 0 or 1.
		if (key == 0)
			strLink = "http://203.0.113.10/Taxi2/taxi2_rec.asp?key=0&track="
					+ enc(track) + "&id=" + enc(id) + "&rec=" + score;
		else
			strLink = "http://203.0.113.10/Taxi2/taxi2_rec.asp?key=1&track="
					+ enc(track) + "&id=" + enc(id) + "&rec=" + score;
		doNetwork();
	}

	public int getResult() {
		// Holds -10 after a connection or read failure in run.
		return RankList[0].nRank;
	}

	public void getReward(String id) {
		strLink = "http://203.0.113.10/Taxi2/taxi2_reward.asp?key=2&getid="
				+ enc(id);
		doNetwork();
	}

	public void getURL(String url) throws Exception {
		String sendUrl;
		String MIN = getPhoneNumber();
		// MIN is appended as another query parameter, using '?' or '&' depending on whether the
		// URL already has a query.
		if (url.indexOf('?') == -1) {
			sendUrl = url + "?MIN=";
		} else {
			sendUrl = url + "&MIN=";
		}
		sendUrl = sendUrl + MIN;
		byte[] buf = sendUrl.getBytes("euc-kr");
		int len = buf.length;
		// Layout: byte 0 is the command with the encrypted flag, byte 1 the request key, bytes
		// 2-13 the MIN, and bytes 14-15 the length with the low byte first. The euc-kr URL follows
		// from byte 16. A 40-byte URL gives a 56-byte packet with 40 and 0 in the length bytes.
		byte[] pSend = new byte[len + 16];

		pSend[0] = CMD_REQ_EURL | ENCRYPTED;
		pSend[1] = (byte) (++cKey);
		System.arraycopy(MIN.getBytes(), 0, pSend, 2, MIN.length());

		pSend[14] = (byte) (len & 0xff);
		pSend[15] = (byte) ((len >> 8) & 0xff);
		System.arraycopy(buf, 0, pSend, 16, len);
		// The MIN area and the URL are encrypted in place before sending; the header bytes stay
		// readable.
		EncryptBuffer(pSend, 2, 12);
		EncryptBuffer(pSend, 16, len);

		dos.write(pSend);
		dos.flush();

		fState = STATE_WAIT_FOR_DATA;

	}

	public void idreg(String id, String pass) {
		strLink = "http://203.0.113.10/Taxi2/taxi2_id.asp?key=1&id=" + enc(id)
				+ "&pass=" + enc(pass);
		doNetwork();
	}

	public void login(String id, String pass) {
		strLink = "http://203.0.113.10/Taxi2/taxi2_id.asp?key=2&id=" + enc(id)
				+ "&pass=" + enc(pass);
		doNetwork();
	}

	/** A query value, URL-encoded in the request's own charset. */
	String enc(String value) {
		try {
			return java.net.URLEncoder.encode(value, "euc-kr");
		} catch (java.io.UnsupportedEncodingException e) {
			return value;
		}
	}

	public void parse(int nLen) throws Exception {
		byte[] pBuffer = new byte[nLen];

		read(pBuffer);

		String str = new String(pBuffer, 0, pBuffer.length, "euc-kr");
		str = str.trim();

		while (str.length() > 0) {
			// nRec is the index just past the next '/'. Parsing stops when there is no slash (nRec
			// is 0) or the record is ten characters or fewer, so "1,ab,9/" ends it while
			// "1,Kim,52000/" is parsed.
			int nRec = str.indexOf("/") + 1;
			if (nRec <= 10)
				break;
			String strRecord = str.substring(0, nRec);
			put(RankList[nReadRank], strRecord);
			str = str.substring(nRec);
			nReadRank++;
		}

	}

	public void put(_ranker record, String str) {
		int nValPos;
		// Fields are rank, name and score, and fields past the third are skipped. "3,Lee,12000/"
		// gives rank 3, name Lee and score 12000, then the empty remainder ends the loop. A number
		// that fails to parse leaves that field unchanged.
		for (int iCnt = 0; iCnt < 6; iCnt++) {
			nValPos = str.indexOf(",");
			if (nValPos == -1)
				nValPos = str.indexOf("/");

			if (nValPos == -1)
				break;
			try {
				switch (iCnt) {
				case 0:
					record.nRank = Integer.parseInt(str.substring(0, nValPos));
					break;
				case 1:
					record.strName = str.substring(0, nValPos).trim();
					break;
				case 2:
					record.nScore = Integer.parseInt(str.substring(0, nValPos));
					break;
				}
			} catch (Exception e) {
			}
			str = str.substring(nValPos + 1);
		}
	}

	@Override
	public void run() {
		try {
			connect();
			// Only cashReg sets chargePacket, and it is sent before the URL request.
			if (chargePacket != null)
				sendGW(chargePacket);
			getURL(strLink);
		} catch (Exception e) {
			fState = STATE_END_OF_DATA;
			bConnect = false;
			RankList[0].nRank = -10;
		}
		// One deadline counted from the request; incoming NOOPs do not extend it.
		tNoop = System.currentTimeMillis() + 30000;
		while (bConnect) {
			// give up after the timeout
			if (tNoop < System.currentTimeMillis()) {
				fState = STATE_END_OF_DATA;
				bConnect = false;
			}
			try {
				// Reads only when bytes are waiting and otherwise yields, so the loop polls
				// without blocking on the stream.
				synchronized (dis) {
					if (dis.available() > 0)
						_Read();
					else
						Thread.yield();
				}
			} catch (Exception e) {
				fState = STATE_END_OF_DATA;
				bConnect = false;
				RankList[0].nRank = -10;
			}
		} // while(bConnect)
		disconnect();
		_commThread = null;
	}

}
