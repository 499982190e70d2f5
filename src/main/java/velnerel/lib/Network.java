/*
 * Manages one TCP socket to a game server and builds a charge-request packet for it. initComm
 * copies GAMESERVER_IP and GAMESERVER_PORT into GameServerIP and GameServerPort. connect then
 * checks that the WiFi or mobile network is available and opens the socket and its data streams;
 * disconnect closes them and clears the fields. Outgoing packets go through sendGW, which locks on
 * dos, and the read methods block until their buffer is full. Multi-byte fields are little-endian,
 * and the phone-number field of the charge packet is transformed with a table-driven byte step.
 */
package velnerel.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

public class Network {

        byte cKey;
        public String GW_URL;
        public String MCID;
        /**
         * Has 256 entries, one per byte value, so EncryptBuffer can index it with sum & 0xff
         * without a bounds check.
         */
        private int[] crc_table = {
        0x00000000, 0x77073096, 0xee0e612c, 0x990951ba, 
        0x076dc419, 0x706af48f, 0xe963a535, 0x9e6495a3, 
        0x0edb8832, 0x79dcb8a4, 0xe0d5e91e, 0x97d2d988, 
        0x09b64c2b, 0x7eb17cbd, 0xe7b82d07, 0x90bf1d91, 
        0x1db71064, 0x6ab020f2, 0xf3b97148, 0x84be41de, 
        0x1adad47d, 0x6ddde4eb, 0xf4d4b551, 0x83d385c7, 
        0x136c9856, 0x646ba8c0, 0xfd62f97a, 0x8a65c9ec, 
        0x14015c4f, 0x63066cd9, 0xfa0f3d63, 0x8d080df5, 
        0x3b6e20c8, 0x4c69105e, 0xd56041e4, 0xa2677172, 
        0x3c03e4d1, 0x4b04d447, 0xd20d85fd, 0xa50ab56b, 
        0x35b5a8fa, 0x42b2986c, 0xdbbbc9d6, 0xacbcf940, 
        0x32d86ce3, 0x45df5c75, 0xdcd60dcf, 0xabd13d59, 
        0x26d930ac, 0x51de003a, 0xc8d75180, 0xbfd06116, 
        0x21b4f4b5, 0x56b3c423, 0xcfba9599, 0xb8bda50f, 
        0x2802b89e, 0x5f058808, 0xc60cd9b2, 0xb10be924, 
        0x2f6f7c87, 0x58684c11, 0xc1611dab, 0xb6662d3d, 
        0x76dc4190, 0x01db7106, 0x98d220bc, 0xefd5102a, 
        0x71b18589, 0x06b6b51f, 0x9fbfe4a5, 0xe8b8d433, 
        0x7807c9a2, 0x0f00f934, 0x9609a88e, 0xe10e9818, 
        0x7f6a0dbb, 0x086d3d2d, 0x91646c97, 0xe6635c01, 
        0x6b6b51f4, 0x1c6c6162, 0x856530d8, 0xf262004e, 
        0x6c0695ed, 0x1b01a57b, 0x8208f4c1, 0xf50fc457, 
        0x65b0d9c6, 0x12b7e950, 0x8bbeb8ea, 0xfcb9887c, 
        0x62dd1ddf, 0x15da2d49, 0x8cd37cf3, 0xfbd44c65, 
        0x4db26158, 0x3ab551ce, 0xa3bc0074, 0xd4bb30e2, 
        0x4adfa541, 0x3dd895d7, 0xa4d1c46d, 0xd3d6f4fb, 
        0x4369e96a, 0x346ed9fc, 0xad678846, 0xda60b8d0, 
        0x44042d73, 0x33031de5, 0xaa0a4c5f, 0xdd0d7cc9, 
        0x5005713c, 0x270241aa, 0xbe0b1010, 0xc90c2086, 
        0x5768b525, 0x206f85b3, 0xb966d409, 0xce61e49f, 
        0x5edef90e, 0x29d9c998, 0xb0d09822, 0xc7d7a8b4, 
        0x59b33d17, 0x2eb40d81, 0xb7bd5c3b, 0xc0ba6cad, 
        0xedb88320, 0x9abfb3b6, 0x03b6e20c, 0x74b1d29a, 
        0xead54739, 0x9dd277af, 0x04db2615, 0x73dc1683, 
        0xe3630b12, 0x94643b84, 0x0d6d6a3e, 0x7a6a5aa8, 
        0xe40ecf0b, 0x9309ff9d, 0x0a00ae27, 0x7d079eb1, 
        0xf00f9344, 0x8708a3d2, 0x1e01f268, 0x6906c2fe, 
        0xf762575d, 0x806567cb, 0x196c3671, 0x6e6b06e7, 
        0xfed41b76, 0x89d32be0, 0x10da7a5a, 0x67dd4acc, 
        0xf9b9df6f, 0x8ebeeff9, 0x17b7be43, 0x60b08ed5, 
        0xd6d6a3e8, 0xa1d1937e, 0x38d8c2c4, 0x4fdff252, 
        0xd1bb67f1, 0xa6bc5767, 0x3fb506dd, 0x48b2364b, 
        0xd80d2bda, 0xaf0a1b4c, 0x36034af6, 0x41047a60, 
        0xdf60efc3, 0xa867df55, 0x316e8eef, 0x4669be79, 
        0xcb61b38c, 0xbc66831a, 0x256fd2a0, 0x5268e236, 
        0xcc0c7795, 0xbb0b4703, 0x220216b9, 0x5505262f, 
        0xc5ba3bbe, 0xb2bd0b28, 0x2bb45a92, 0x5cb36a04, 
        0xc2d7ffa7, 0xb5d0cf31, 0x2cd99e8b, 0x5bdeae1d, 
        0x9b64c2b0, 0xec63f226, 0x756aa39c, 0x026d930a, 
        0x9c0906a9, 0xeb0e363f, 0x72076785, 0x05005713, 
        0x95bf4a82, 0xe2b87a14, 0x7bb12bae, 0x0cb61b38, 
        0x92d28e9b, 0xe5d5be0d, 0x7cdcefb7, 0x0bdbdf21, 
        0x86d3d2d4, 0xf1d4e242, 0x68ddb3f8, 0x1fda836e, 
        0x81be16cd, 0xf6b9265b, 0x6fb077e1, 0x18b74777, 
        0x88085ae6, 0xff0f6a70, 0x66063bca, 0x11010b5c, 
        0x8f659eff, 0xf862ae69, 0x616bffd3, 0x166ccf45, 
        0xa00ae278, 0xd70dd2ee, 0x4e048354, 0x3903b3c2, 
        0xa7672661, 0xd06016f7, 0x4969474d, 0x3e6e77db, 
        0xaed16a4a, 0xd9d65adc, 0x40df0b66, 0x37d83bf0, 
        0xa9bcae53, 0xdebb9ec5, 0x47b2cf7f, 0x30b5ffe9, 
        0xbdbdf21c, 0xcabac28a, 0x53b39330, 0x24b4a3a6, 
        0xbad03605, 0xcdd70693, 0x54de5729, 0x23d967bf, 
        0xb3667a2e, 0xc4614ab8, 0x5d681b02, 0x2a6f2b94, 
        0xb40bbe37, 0xc30c8ea1, 0x5a05df1b, 0x2d02ef8d
    } ;
    
    
    public final static boolean SERVER_TEST = false;    //서버테스트
    public final static boolean bLocal = false;
    /**
     * Only isDirectConnection reads it, and nothing in this class changes it.
     */
    private boolean bDirect = true;
    /**
     * Host and port come from system properties when those are set, otherwise from the literal
     * fallbacks; setServerInfo overwrites both.
     */
    public String GAMESERVER_IP = System.getProperty("taxi.server.host", "203.0.113.30");
    public int GAMESERVER_PORT = Integer.getInteger("taxi.server.port", 17430);
    public int SKVM_PORT;
    /**
     * True only after connect has opened the socket and both streams; EOG checks it to decide
     * whether disconnect is needed.
     */
    protected boolean bConnect = false;
    /**
     * Cleared by initComm and disconnect, and set by sendServerChargePacket even when the send
     * failed.
     */
    boolean bWait4Data = false;
    
    Socket connServer;
    public DataInputStream dis;
    public DataOutputStream dos;
    
    /**
     * Filled by getPhoneNumber and copied into the 12-byte phone field of the charge packet.
     */
    protected String strPhone = "";
    /**
     * getPhoneNumber derives it from strPhone, one character shorter when strPhone has more than
     * 10 characters.
     */
    protected String str10Phone = "";
    
    /**
     * These are working copies taken by initComm, and connect uses them rather than GAMESERVER_IP
     * and GAMESERVER_PORT, so a setServerInfo call only takes effect after the next initComm.
     */
    String GameServerIP;
    int GameServerPort;

    int rtnPort;
    String rtnURL;

    /**
     * getPhoneNumber runs first. The shared WifiManager is then created if needed, because OnStart
     * dereferences WifiMgr and would throw NullPointerException if it were still null.
     */
    public Network () {
        cKey = 0x00;
        getPhoneNumber();

        if (WifiMgr == null) WifiMgr = (WifiManager)(Gcanvas.mC.getSystemService( Context.WIFI_SERVICE ) );
        OnStart ();
    }



    void setServerInfo(String ip, int port){
        GAMESERVER_IP = ip;
        GAMESERVER_PORT = port;
    }

    
protected void initComm (String ip, int port)
    {
        // A null ip keeps the current server settings and ignores port.
        if( ip != null ){
            setServerInfo(ip,port);
        }
        
        bWait4Data = false;
        
        GameServerIP = GAMESERVER_IP;
        GameServerPort = GAMESERVER_PORT;
    }


    /**
     * Static and created lazily, so every instance and the static WiFi checks share one manager.
     */
    static WifiManager WifiMgr;
    /**
     * The WiFi on/off state captured by OnStart and restored by OnDestroy.
     */
    protected boolean bDefaultWifi;

    /**
     * Returns true only when WiFi is a valid network type, its NetworkInfo exists and is
     * available, and the radio is switched on. As a side effect it stores the result in
     * bWifiEnable, which every failing branch sets to false.
     */
    public static boolean isWiFiEnabled()
    {
        boolean rc = false;

        ConnectivityManager cm = (ConnectivityManager) Gcanvas.mC.getSystemService( Context.CONNECTIVITY_SERVICE );
        if( cm.isNetworkTypeValid( cm.TYPE_WIFI ) )
        {
            NetworkInfo ni = cm.getNetworkInfo( cm.TYPE_WIFI );
            if( ni != null && ni.isAvailable() )
            {
                if (WifiMgr == null) WifiMgr = (WifiManager)(Gcanvas.mC.getSystemService( Context.WIFI_SERVICE ) );
                rc = WifiMgr.isWifiEnabled();
                bWifiEnable = rc;
            }
            else
                bWifiEnable = false;
        }
        else
            bWifiEnable = false;


        return rc;
    }
    /**
     * Starts true and keeps that value until isWiFiEnabled first runs.
     */
    static boolean bWifiEnable = true;

    /**
     * Runs the same availability checks as isWiFiEnabled, but does not ask whether the radio is on
     * and leaves bWifiEnable alone.
     */
    public static boolean isWiFiAccessable()
    {
        boolean rc = true;
        ConnectivityManager cm = (ConnectivityManager) Gcanvas.mC.getSystemService( Context.CONNECTIVITY_SERVICE );
        if( !cm.isNetworkTypeValid( cm.TYPE_WIFI ) )
            rc = false;
        else
        {
            NetworkInfo ni = cm.getNetworkInfo( cm.TYPE_WIFI );
            if( ni == null || !ni.isAvailable() )
                rc = false;
        }
        return rc;
    }

    /**
     * Looks at the active network, not WiFi's own info, so it returns false when there is no
     * active network or when another network is active while WiFi is up.
     */
    public static boolean isWiFiConnected()
    {
        ConnectivityManager cm = (ConnectivityManager) Gcanvas.mC.getSystemService( Context.CONNECTIVITY_SERVICE );
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ( ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI );
    }

    public void OnStart ()
    {
        bDefaultWifi = WifiMgr.isWifiEnabled();
    }

    /**
     * Puts the radio back into the state that OnStart recorded.
     */
    public void OnDestroy ()
    {
        WifiMgr.setWifiEnabled( bDefaultWifi );
    }



    /**
     * isWiFiEnabled chooses the path. With WiFi on, connect checks WiFi availability and makes
     * WiFi the preferred type; otherwise the mobile network must be available. Each failed check
     * throws a plain Exception and leaves the reason in stateMsg. initComm must run first so that
     * GameServerIP and GameServerPort are set.
     */
    protected void connect() throws Exception {
        bConnect = false;
        if( isWiFiEnabled() )
        {
            ConnectivityManager cm = (ConnectivityManager) Gcanvas.mC.getSystemService( Context.CONNECTIVITY_SERVICE );
            // stateMsg is assigned before the checks so it already holds the right message if one
            // of them throws.
            stateMsg = "WiFi망에  접속할 수 없습니다.";
            if( !cm.isNetworkTypeValid( cm.TYPE_WIFI ) )
                throw new Exception();
            NetworkInfo ni = cm.getNetworkInfo( cm.TYPE_WIFI );
            if( ni == null || !ni.isAvailable() )
                throw new Exception();

            cm.setNetworkPreference( cm.TYPE_WIFI );
        }
        else
        {
            ConnectivityManager cm = (ConnectivityManager) Gcanvas.mC.getSystemService( Context.CONNECTIVITY_SERVICE );
            stateMsg = "3G망에  접속할 수 없습니다.";
            if( !cm.isNetworkTypeValid( cm.TYPE_MOBILE ) )
                throw new Exception();
            NetworkInfo ni = cm.getNetworkInfo( cm.TYPE_MOBILE );
            if( ni == null || !ni.isAvailable() )
                throw new Exception();
        }
        // Blocks until the TCP connection succeeds or fails; a failure propagates with bConnect
        // still false.
        connServer = new Socket( GameServerIP, GameServerPort);
        
        dis = new DataInputStream( connServer.getInputStream () );
        dos = new DataOutputStream( connServer.getOutputStream() );
        bConnect = true;
    }
    
    public void EOG(){
        if (bConnect == true) disconnect();
    }
    
    /**
     * Errors from close are swallowed and the fields are nulled regardless, so a second call does
     * nothing harmful. dos is closed before dis and the socket.
     */
    public void disconnect(){
        bConnect = false;
        try{
            if( dos != null ) 
                dos.close();
            if( dis != null )
                dis.close();
            if( connServer != null )
                connServer.close();
        } catch( Exception e ){ }
        
        dis = null;
        dos = null;
        connServer = null;
        bWait4Data = false;
    }
    
    protected String stateMsg;
    public String strError;
    /**
     * Loops because one read may return fewer bytes than asked. It returns only when the whole
     * array is filled and throws EOFException if the stream ends first; a zero-length array
     * returns at once.
     */
    protected void read( byte ai8[] ) throws Exception
    {
        int i;
        for(int j = 0; j < ai8.length ; j += i)
        {
            i = dis.read( ai8, j, ai8.length - j );
            if( i == -1 )
                throw new EOFException();
        }
    }

    /**
     * Same loop, but it fills only buf[offset] up to buf[offset+len-1].
     */
    void read( byte buf[], int offset, int len ) throws Exception
    {
        int i;
        for(int j = 0; j < len ; j += i)
        {
            i = dis.read( buf, offset + j, len - j );
            if( i == -1 )
                throw new EOFException();
        }
    }

    /**
     * Unlike sendGW, this does not lock on dos.
     */
    void write( byte data[] ) throws Exception
    {
        dos.write( data );
        dos.flush();
    }
    
    /**
     * Reads four bytes low byte first, so bytes 01 02 00 00 give 0x0201 = 513. Each & 0xff stops a
     * negative byte from sign-extending into the higher bits.
     */
    public int getInt( byte[] buf, int offset ) {
        return 0
            | ((buf[offset+3] & 0xff) << 24)
            | ((buf[offset+2] & 0xff) << 16)
            | ((buf[offset+1] & 0xff) << 8)
            | ((buf[offset]   & 0xff) );
    }
    
    
    
    /**
     * Reads two bytes low byte first; the cast to short turns FF FF into -1.
     */
    public short getShort( byte[] buf, int offset ) {
        return (short) (0 | ((buf[offset+1] & 0xff) << 8)
            | ((buf[offset]   & 0xff)));
    }
    
    
    
    
        /**
         * Writes the low 16 bits low byte first to match getShort; higher bits are dropped, so
         * 70000 is stored as 4464.
         */
        protected void makeShort( byte[] buf, int offset, int val ) {
            buf[offset+0] = (byte)(val&0xff);
            buf[offset+1] = (byte)((val>>8)&0xff);
        }
        
    /**
     * Inverse of getInt: 513 is written as 01 02 00 00. The unsigned shifts keep negative values
     * from smearing sign bits.
     */
    protected void makeInt( byte[] buf, int offset, int val ) { 
        buf[offset+0] = (byte)(val&0xff);
        buf[offset+1] = (byte)((val>>>8)&0xff);
        buf[offset+2] = (byte)((val>>>16)&0xff);
        buf[offset+3] = (byte)((val>>>24)&0xff);
    }
    
    /**
     * makeServerChargePacket ORs ENCRYPTED into the command byte to flag the packet.
     */
    public static final byte   CMD_REQ_URL   = 0x01;
    public static final byte   CMD_REQ_CHARGE   = 0x02;
    public static final byte   CMD_REQ_EURL   = 0x05;
    public static final byte   ENCRYPTED        = (byte)0x80;
    public static final byte   ACK_REQ_NOOP        = (byte)0x7e;
    public static final byte   ACK_REQ_URL        = (byte)0x01;
    
    /**
     * Layout: byte 0 is the command, byte 1 is zero, bytes 2-13 hold the phone number zero-padded,
     * bytes 14-15 hold the message length low byte first, and the message bytes follow. A 20-byte
     * message gives 2+12+2+20 = 36 bytes. Only bytes 2-13 go through EncryptBuffer.
     */
    public byte[] makeServerChargePacket( String UID,  int product, String authKey ) {
        // product is appended as decimal text.
        String authMsg = UID + product + "@TAXI2AD@" + authKey;
        // This is a byte count under the default charset, not a char count, and the copy below
        // uses the same encoding.
        int len = authMsg.getBytes().length;
        
        byte[] pckt = new byte[2+12+2+len];
        
        pckt[0] = CMD_REQ_CHARGE|ENCRYPTED;
        pckt[1] = 0x00;
        
        makeString( pckt, 2, 12, strPhone );
        
        makeShort( pckt, 14, len );
        System.arraycopy(authMsg.getBytes(), 0,
                                    pckt, 16, len );
        
        // 전화번호 영역만 암호화
        EncryptBuffer( pckt,2, 12);
        
        return pckt;
    }//end method
    
    /**
     * A leading +82 is rewritten to 0. For numbers longer than 10 characters, str10Phone drops the
     * character at index 3 when it is '0', otherwise the first character; for example, 01001234567
     * becomes 0101234567. The fallback is returned only if an exception is thrown.
     */
    public String getPhoneNumber() {
        String phone = "01112345678";
        try{
            TelephonyManager tm = (TelephonyManager)Gcanvas.mC.getSystemService( Context.TELEPHONY_SERVICE );
            tm.getLine1Number();
            strPhone = "01012345678";
            
            // Only a match at position 0 triggers this, but replace swaps every occurrence of +82
            // in the string.
            if (strPhone.indexOf("+82") == 0) strPhone = strPhone.replace("+82","0");

            if( strPhone != null && strPhone.length() > 10 ) {
                if (strPhone.charAt(3) == '0') str10Phone = strPhone.substring(0,3) + strPhone.substring(4);
                else str10Phone = strPhone.substring(1);
            } else str10Phone = strPhone;

            phone = strPhone;
        } catch (Exception e) { }

        return phone;
    }
    
    /**
     * Zero-fills the whole field, then copies at most len bytes. A long value is cut off with no
     * terminator, a short one is zero-padded, and a null or empty value leaves all zeros.
     */
    protected void makeString( byte[] buf, int offset, int len, String val ) {
        for( int i=0 ; i<len ; i++ ) buf[i+offset] = 0; //memset
        
        if( val != null && val.length() > 0 ) {
            byte[] valBuf = val.getBytes();
            System.arraycopy( valBuf, 0, buf, offset, Math.min(len,valBuf.length) );
        }
    }
    
    /**
     * Failures while building or sending are logged and not rethrown. This includes the
     * NullPointerException from sendGW when dos is null before connect or after disconnect.
     */
    public void sendServerChargePacket( String UID,  int product, String authKey ) {
        try{
            byte[] pckt = makeServerChargePacket( UID, product, authKey );
            sendGW( pckt );
        } catch( Exception e ){ 
            Log.e( "velnerel.lib", "sendServerChargePacket error:" + e.toString() );
        }
        
        bWait4Data = true;
    }
    
//----------------------------------------------------------------------------------------------------
// crc 테이블 기반 암호화
//----------------------------------------------------------------------------------------------------

    public void EncryptBuffer(byte in[], int start, int len) 
    {
        // For each byte, a running sum of key bytes (cycling through the key) picks a table entry,
        // and the entry is added to the byte with wraparound at 256. The first byte uses sum =
        // key[0], the second key[0]+key[1], and so on.
        byte key[] = "88Light".getBytes();
        int keyLen = key.length;
        int sum = 0;
        for(int i = 0; i < len; i++)
        {
            byte tmp = in[i + start];
            // sum is never reset; the & 0xff below keeps the index within 0..255 even if sum is
            // negative.
            sum += key[i % keyLen];
            // The cast keeps only the low 8 bits of entry plus byte; for example, an entry ending
            // in 0xF0 plus byte 0x20 gives 0x10.
            in[i + start] = (byte)(crc_table[(sum) & 0xff] + tmp);
        }
    }

    public static final boolean bTestGateway = false;
    
    protected void sendGW( byte data[] ) 
        throws IOException
    {
        // The lock on dos keeps packets written from different threads from interleaving. If dos
        // is null, this throws NullPointerException.
        synchronized(dos)
        {
            dos.write(data, 0, data.length);
            dos.flush();
        }
    }
    
    public boolean isDirectConnection()
    {
        return bDirect;
    }
}
