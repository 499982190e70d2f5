/*
 * Uploads, downloads, deletes or checks a file on a server over the Network connection, one
 * request per background thread. Each public call stores the remote path under taxi2/ and a
 * request code in stat, then doNetwork starts run, which connects, sends one request packet and
 * polls for replies until bConnect drops or the deadline passes. An upload sends its first chunk
 * only after the server accepts the create request, and each later chunk after the previous one is
 * acknowledged. Callers watch fState for waiting, done or error.
 */
package velnerel.lib;

import android.content.ContextWrapper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileTransfer extends Network implements Runnable {
	public final int RANK_KEY = 260;
	
	/**
	 * Request codes go in byte 0 of a packet together with ENCRYPTED; _Read matches reply headers
	 * against the bare codes.
	 */
	static public final int	STATE_CREATE_FILE	= 51 ;
	static public final int	STATE_TRANSFER_DATA	= 3 ;
	static public final int	STATE_DELETE_FILE	= 52 ;
	static public final int	STATE_ADD_DATA	= 53 ;
	static public final int	STATE_ISEXIST_FILE	= 54 ;
	static public final int	STATE_TRANS_FILE	= 55 ;
	
	int	stat ;
	public int	fState ;
	
	public static final int STATE_ERROR		= -1 ;		//	실패
	public static final int STATE_CONNECTING = 1 ;		//	서버 접속 중...
	public static final int STATE_WAIT_FOR_DATA = 2 ;
	public static final int STATE_END_OF_DATA = 4 ;		//	모든 데이터 전송 완료;
	
	final String strFolder = "bfp://taxi2\\" ;
	final String makeFolder = "taxi2/" ;
	String	strLink ;
	String	fileName ;
	
	/**
	 * fileO is opened for downloads and fileI for uploads; close() releases whichever is set.
	 */
	FileOutputStream	fileO ;
	FileInputStream	fileI ;
	
	public _ranker[] RankList = new _ranker[11];
	int nLastCommand;
	public int nReadRank = 0;	

	public	FileTransfer () {
		initComm(null, 0);
		fState	= STATE_CONNECTING ;
	}
	
	/**
	 * Ends the session as done and stops the polling loop in run at its next check; callers ending
	 * in error set fState again after calling it.
	 */
	void	close()	{
		try { if( fileI != null )	fileI.close() ;	} catch (IOException e) {e.printStackTrace();	}
		try { if( fileO != null )	fileO.close() ;	} catch (IOException e) {e.printStackTrace();	}
		
		fileO = null ;
		fileI = null ;
		
		bConnect = false ;
		
		fState	= 	STATE_END_OF_DATA ;
	}
	
	/**
	 * Sends the next chunk of at most 16 KB: a 40000-byte file goes out as 16384, 16384 and 7232
	 * bytes, and the call after that finds nothing left and closes with success.
	 */
	private void	transData()	{
		stat	= STATE_TRANS_FILE ;
		byte[]	data ;
		
		try {
			if( fileI.available() > 0	) {
				if (fileI.available() < 1024 * 16)
					data	= new byte[fileI.available()];
				else
					data	= new byte[1024 * 16];
				
				fileI.read(data);
				
				getURL(data) ;
			}	
			else
				close() ;
		} catch (Exception e) {
			// The input stream is closed and the loop stopped, and the transfer ends in error.
			try {	fileI.close() ;	} catch (IOException e1) {e1.printStackTrace();	}
			
			fileI	= null ; 
			bConnect = false;
			fState = STATE_ERROR;
			
			e.printStackTrace();
		}
	}
	
	/**
	 * Reused for every reply: bytes 0-3 hold the header first, then status replies overwrite them
	 * with the 4-byte error code.
	 */
	byte[] _rcvHeader = new byte[4];
	
	public void	create(String name) {
		strLink	= makeFolder +name ;
		
		stat	= STATE_CREATE_FILE ;
		
		ContextWrapper	contextWrapper	= new ContextWrapper(Gcanvas.mC);
		
		try {
			// If the file cannot be opened, the upload ends in error and no request is sent.
			fileI	= contextWrapper.openFileInput(name);
		} catch (FileNotFoundException e) {	e.printStackTrace(); fState = STATE_ERROR; return; } catch (IOException e) {e.printStackTrace();	}
				
		 doNetwork();
	}
	
	/**
	 * Like create(String), but the local file tname is stored remotely as cname.
	 */
	public void	create(String tname, String cname) {
		strLink	= makeFolder +cname ;
		
		stat	= STATE_CREATE_FILE ;
		
		ContextWrapper	contextWrapper	= new ContextWrapper(Gcanvas.mC);
		
		try {
			fileI	= contextWrapper.openFileInput(tname);
		} catch (FileNotFoundException e) {	e.printStackTrace(); fState = STATE_ERROR; return; } catch (IOException e) {e.printStackTrace();	}
				
		 doNetwork();
	}
	
	public void	delete(String name) {
		strLink	= makeFolder+name ;
		
		stat	= STATE_DELETE_FILE ;
		
		doNetwork();
	}

	/**
	 * The new thread reads strLink, stat and the stream fields set just before this call.
	 */
	public void	doNetwork() {
		MainViewT.setLoading(true) ;
				
		_commThread = new Thread(this);
		_commThread.start();
	}
	
	/**
	 * Byte 0 is the command with ENCRYPTED, byte 1 a key only for CMD_REQ_EURL, bytes 2-13 the
	 * phone number passed through EncryptBuffer, bytes 14-15 the body length low byte first, then
	 * the body, also passed through EncryptBuffer. A 300-byte body gives 0x2C and 0x01 and a
	 * 316-byte packet.
	 */
	public void	getURL(String url) throws Exception	{
		String str_request = getPhoneNumber();
		
		byte[] bytURL = url.getBytes("euc-kr");
		int nBodyLen = bytURL.length;
		int nTotalLen = 12 + 4 + nBodyLen;
		byte[] bytPacket = new byte[nTotalLen];

		if(stat == STATE_CREATE_FILE )
			bytPacket[0] = STATE_CREATE_FILE | ENCRYPTED;
		else 	if(stat == STATE_TRANS_FILE )
			bytPacket[0] = STATE_TRANS_FILE | ENCRYPTED;
		else 	if(stat == STATE_DELETE_FILE )
			bytPacket[0] = STATE_DELETE_FILE | ENCRYPTED;			
		else if(stat == STATE_ISEXIST_FILE )
			bytPacket[0] = STATE_ISEXIST_FILE | ENCRYPTED;		
		else {
			bytPacket[0] = CMD_REQ_EURL | ENCRYPTED;
			// _Read compares this incremented cKey with the sub-command of an ACK_REQ_URL reply.
			bytPacket[1] = ++cKey;
		}

		System.arraycopy(str_request.getBytes(), 0, bytPacket, 2, str_request.length());
		EncryptBuffer(bytPacket, 2, 12);
		
		bytPacket[14] = (byte) (nBodyLen & 0xFF);
		bytPacket[15] = (byte) ((nBodyLen >> 8) & 0xFF);
		System.arraycopy(bytURL, 0, bytPacket, 16, nBodyLen);
		EncryptBuffer(bytPacket, 16, nBodyLen);

		dos.write(bytPacket);
		dos.flush();
		fState = STATE_WAIT_FOR_DATA;
	}
	
	/**
	 * Same header layout for an upload chunk, with byte 1 zero and the data not passed through
	 * EncryptBuffer; chunks from transData stay within 16 KB, inside the 16-bit length field.
	 */
	public void	getURL(byte[] data) throws Exception	{
		String str_request = getPhoneNumber();
		int nBodyLen = data.length;
		int nTotalLen = 12 + 4 + nBodyLen;
		byte[] bytPacket = new byte[nTotalLen];

		bytPacket[0] = STATE_ADD_DATA | ENCRYPTED;			
		bytPacket[1] = 0;

		System.arraycopy(str_request.getBytes(), 0, bytPacket, 2, str_request.length());
		EncryptBuffer(bytPacket, 2, 12);
		
		bytPacket[14] = (byte) (nBodyLen & 0xFF);
		bytPacket[15] = (byte) ((nBodyLen >> 8) & 0xFF);
		System.arraycopy(data, 0, bytPacket, 16, nBodyLen);

		dos.write(bytPacket);
		dos.flush();
		fState = STATE_WAIT_FOR_DATA;
	}

	public void	isExist(String url) {
		strLink = makeFolder+url;
		stat = STATE_ISEXIST_FILE;
		doNetwork();
	}
	
	/**
	 * Downloads taxi2/url into a private local file also named url; parse writes the reply body
	 * into it.
	 */
	public void	link(String url) {
		strLink	= makeFolder+url ;
		
		stat	= STATE_TRANS_FILE ;
		
		ContextWrapper	contextWrapper	= new ContextWrapper(Gcanvas.mC);
		
		try {
			fileO	= contextWrapper.openFileOutput(url, ContextWrapper.MODE_PRIVATE);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		doNetwork();
	}
	
	/**
	 * Like link(String), but saves into the local file filename.
	 */
	public void	link(String url, String filename) {
		strLink	= makeFolder+url ;
		
		stat	= STATE_TRANS_FILE ;
		
		ContextWrapper	contextWrapper	= new ContextWrapper(Gcanvas.mC);
		
		try {
			fileO	= contextWrapper.openFileOutput(filename, ContextWrapper.MODE_PRIVATE);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		doNetwork();
	}
	
	/**
	 * Loops because one read may return fewer bytes; it stops at nLen bytes or end of stream, then
	 * writes the body array to the download file.
	 */
	public void	parse(int nLen) throws Exception	{
		byte[] body = new byte[nLen];
		int need_length = nLen, nReadLengthTotal = 0;

		while(nReadLengthTotal < nLen) {
			int nReadLength = dis.read(body, nReadLengthTotal, need_length);
			if(nReadLength == -1)
				break;
			nReadLengthTotal += nReadLength;
			need_length -= nReadLength;
		}
		
		fileO.write(body) ;
	}
	
	/**
	 * A NOOP reply is one byte; any other has a sub-command byte and a 2-byte length at offsets
	 * 2-3, and upload, delete and exists replies add a 4-byte error code. A non-zero code on an
	 * upload step throws, which run turns into an error.
	 */
	public int	_Read() throws Exception {
		read(_rcvHeader, 0, 1);
		int header = _rcvHeader[0];
		if (header == ACK_REQ_NOOP) // first byte
			return header;
		read(_rcvHeader, 1, 3);
		int subCommand = _rcvHeader[1];
		int nLen = getShort(_rcvHeader, 2);
		nLastCommand = header;
		
		switch(header) {
			case ACK_REQ_URL:	{	
					if(subCommand == cKey) 
						AckReqURL(nLen) ;						
			} break;
			
			case STATE_CREATE_FILE:
			case STATE_ADD_DATA:	{
				read(_rcvHeader, 0, 4);
				int	nError	= getInt(_rcvHeader, 0) ;
				
				if( nError == 0 ) {
					// Each acknowledged step sends the next chunk, so chunks never overlap.
					transData() ;
				}else 
					throw new Exception() ;
			} break ;
			
			case STATE_DELETE_FILE:
			case STATE_ISEXIST_FILE:	{
				read(_rcvHeader, 0, 4);
				int	nError	= getInt(_rcvHeader, 0) ;
				
				// Zero means the file exists or was deleted.
				if( nError == 0 ) {
					bConnect = false ;
					fState = STATE_END_OF_DATA ;
				}else {
					bConnect = false ;
					fState = STATE_ERROR ;
				}
			} break ;
			
			case STATE_TRANS_FILE:	{
				AckReqURL(nLen) ;				
			} break ;
		}
		return header;
	}
		
	public void	AckReqURL(int nLen )	{		
		try {
			// The file is written, if the reply has data, and closed; either way the session ends
			// after one reply, in error if the data could not be written.
			if( nLen != 0 ) {
				parse(nLen) ;
			}
			close() ;
		}	catch( Exception e ) {
			close() ;
			fState	=	STATE_ERROR ;	
			bConnect = false ;
			return ;
		}						
		
		// Reached only without an exception; close() has already set this same state.
		fState	=	STATE_END_OF_DATA ;	
		bConnect = false ;
	}

	public Thread _commThread = null;
	long tNoop ;
	
	/**
	 * If connecting or sending fails, close clears bConnect, so the loop below is skipped and the
	 * error state stays.
	 */
	@Override
	public void run()	{
		try {
			connect();
			getURL(strLink) ;
		} catch(Exception e) 
		{
			close();
			fState = STATE_ERROR;
			stateMsg = "접속 장애" + e;
		}
		
		tNoop = System.currentTimeMillis() + 30000 ;
		
		while(bConnect) {
			if ( tNoop < System.currentTimeMillis() ) // give up 30 seconds after connecting
			{	bConnect = false ;			fState = 	STATE_ERROR ;	}	
			try {
				// A reply is read only when bytes are available, with dis locked during the read;
				// otherwise the thread yields and checks again.
				synchronized(dis) {
					if (dis.available() > 0) {
						_Read();
					} else
						Thread.yield();
				}
			} catch (Exception e) {
				// An exception after bConnect was cleared just ends the loop; otherwise the
				// session closes with an error.
				if (!bConnect)
					break;
				close() ;
				fState = STATE_ERROR ;
			}
		}
		// Runs after every session, successful or not, to hide loading and release the connection.
		MainViewT.setLoading(false) ;
		disconnect();
		_commThread = null;
	}
}
