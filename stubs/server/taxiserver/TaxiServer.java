// A stand-in for the game's server, not the real one: it answers the gateway protocol that
// velnerel.lib.Network, Wipi_Ranking and FileTransfer speak, on loopback, and keeps its state in a
// folder: ids.properties, records.properties, rewards.txt ("id amount" lines), cash.txt and the
// ghost files. Start it alone with: java stubs/server/taxiserver/TaxiServer.java PORT FOLDER
package taxiserver;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class TaxiServer implements Runnable {
	static final int[] CRC = new int[256];
	static {
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 0; k < 8; k++)
				c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
			CRC[n] = c;
		}
	}

	final ServerSocket socket;
	final File dir;

	/** Listens on loopback at port (0 takes a free one), keeping its state in dir. */
	public TaxiServer(int port, File dir) throws IOException {
		this.dir = dir;
		dir.mkdirs();
		socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this);
		t.setDaemon(true);
		t.start();
	}

	public int port() {
		return socket.getLocalPort();
	}

	public static void main(String[] a) throws Exception {
		TaxiServer s = new TaxiServer(Integer.parseInt(a[0]), new File(a[1]));
		System.out.println("stand-in taxi server on 127.0.0.1:" + s.port() + ", data in " + a[1]);
		Thread.currentThread().join();
	}

	public void run() {
		try {
			while (true) {
				Socket c = socket.accept();
				new Thread(() -> serve(c)).start();
			}
		} catch (IOException e) {
		}
	}

	/** A request: command, key, 12 phone bytes, 16-bit little-endian length, body. */
	void serve(Socket c) {
		File upload = null;
		try (Socket s = c) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			byte[] head = new byte[16];
			while (true) {
				in.readFully(head);
				byte[] body = new byte[(head[14] & 0xff) | (head[15] & 0xff) << 8];
				in.readFully(body);
				int cmd = head[0] & 0xff;
				// The client encrypts the body of every request but the charge record and data chunks.
				if (cmd != 0x82 && cmd != 0xb5)
					for (int i = 0, sum = 0; i < body.length; i++) {
						sum += "88Light".charAt(i % 7);
						body[i] -= CRC[sum & 0xff];
					}
				String text = new String(body, "EUC-KR");
				switch (cmd) {
				case 0x85: reply(out, 0x01, head[1], url(text).getBytes("EUC-KR")); break;
				case 0x82: append("cash.txt", text); break;
				case 0xb3: upload = new File(dir, text); status(out, 0x33, write(upload, new byte[0], false)); break;
				case 0xb5: status(out, 0x35, upload == null ? 1 : write(upload, body, true)); break;
				case 0xb4: status(out, 0x34, new File(dir, text).delete() ? 0 : 1); break;
				case 0xb6: status(out, 0x36, new File(dir, text).isFile() ? 0 : 1); break;
				case 0xb7:
					File f = new File(dir, text);
					reply(out, 0x37, 0, f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0]);
					break;
				}
			}
		} catch (IOException e) {
		}
	}

	void reply(OutputStream out, int cmd, int key, byte[] body) throws IOException {
		byte[] b = new byte[4 + body.length];
		b[0] = (byte) cmd;
		b[1] = (byte) key;
		b[2] = (byte) body.length;
		b[3] = (byte) (body.length >> 8);
		System.arraycopy(body, 0, b, 4, body.length);
		out.write(b);
		out.flush();
	}

	void status(OutputStream out, int cmd, int status) throws IOException {
		out.write(new byte[] { (byte) cmd, 0, 0, 0, (byte) status, 0, 0, 0 });
		out.flush();
	}

	/** Creates or extends a ghost file: 0, or 1 when it can't be written. */
	int write(File f, byte[] data, boolean append) {
		f.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(f, append)) {
			o.write(data);
			return 0;
		} catch (IOException e) {
			return 1;
		}
	}

	/** Answers a page request with "rank,name,score/" records, each longer than 10 characters. */
	synchronized String url(String u) throws IOException {
		String page = u.substring(0, u.indexOf('?'));
		page = page.substring(page.lastIndexOf('_') + 1);
		Map<String, String> q = new HashMap<>();
		for (String kv : u.substring(u.indexOf('?') + 1).split("&"))
			q.put(kv.split("=", 2)[0], URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), "EUC-KR"));
		String id = q.getOrDefault("id", "");
		switch (page) {
		case "id.asp":
			Properties ids = load("ids.properties");
			if (q.get("key").equals("1")) {
				if (ids.containsKey(id))
					return record(-2, id, 0);
				ids.setProperty(id, q.get("pass"));
				save(ids, "ids.properties");
				return record(-1, id, 0);
			}
			return record(q.get("pass").equals(ids.getProperty(id)) ? 1 : -2, id, 0);
		case "rec.asp":
			return rank(q.get("track"), id, q.get("key").equals("0"), Integer.parseInt(q.get("rec")));
		case "reward.asp":
			id = q.get("getid");
			int amount = 0;
			StringBuilder rest = new StringBuilder();
			File f = new File(dir, "rewards.txt");
			for (String line : f.isFile() ? Files.readAllLines(f.toPath()) : new ArrayList<String>()) {
				String[] w = line.trim().split("\\s+");
				if (w.length == 2 && w[0].equals(id))
					amount += Integer.parseInt(w[1]);
				else
					rest.append(line).append('\n');
			}
			Files.write(f.toPath(), rest.toString().getBytes());
			return record(amount > 0 ? 0 : -1, id, amount);
		case "cash.asp":
			append("cash.txt", id + " " + q.get("pid") + " " + q.get("val"));
			return record(1, id, Integer.parseInt(q.get("val")));
		}
		return record(-1, id, 0);
	}

	/** Keeps the best record per track and id, then answers the caller's rank and the top five. */
	String rank(String track, String id, boolean byTime, int rec) throws IOException {
		Properties recs = load("records.properties");
		String old = recs.getProperty(track + "/" + id);
		if (rec != 0 && (old == null || (byTime ? rec < Integer.parseInt(old) : rec > Integer.parseInt(old)))) {
			recs.setProperty(track + "/" + id, "" + rec);
			save(recs, "records.properties");
		}
		List<String[]> list = new ArrayList<>();
		for (String k : recs.stringPropertyNames())
			if (k.startsWith(track + "/"))
				list.add(new String[] { k.substring(track.length() + 1), recs.getProperty(k) });
		list.sort((a, b) -> (byTime ? 1 : -1) * Integer.compare(Integer.parseInt(a[1]), Integer.parseInt(b[1])));
		String own = record(-1, id, 0);
		StringBuilder top = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			String r = record(i + 1, list.get(i)[0], Integer.parseInt(list.get(i)[1]));
			if (list.get(i)[0].equals(id))
				own = r;
			if (i < 5)
				top.append(r);
		}
		return own + top;
	}

	static String record(int rank, String name, int score) {
		return String.format("%d,%-8s,%d/", rank, name, score);
	}

	Properties load(String name) throws IOException {
		Properties p = new Properties();
		File f = new File(dir, name);
		if (f.isFile())
			try (FileInputStream i = new FileInputStream(f)) {
				p.load(i);
			}
		return p;
	}

	void save(Properties p, String name) throws IOException {
		try (FileOutputStream o = new FileOutputStream(new File(dir, name))) {
			p.store(o, null);
		}
	}

	synchronized void append(String name, String line) throws IOException {
		try (FileWriter w = new FileWriter(new File(dir, name), true)) {
			w.write(line + "\n");
		}
	}
}
