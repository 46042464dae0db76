/*
 * Part of the host stand-in (see HostStandIn): the app calls Google (maps.googleapis.com) and Taipei's open-data blob
 * (tcgbusfs.blob.core.windows.net) at fixed https addresses that no setting of the app changes, so this JVM is pointed
 * at the stand-in through its own settings. HostStandIn.start makes one of these: a CONNECT tunnel on this machine that
 * https.proxyHost/https.proxyPort name, which joins those two hosts' port 443 to an HTTPS listener (the JDK's
 * HttpsServer with the stand-in's handler, so their paths are answered beside the others) and gives every other host
 * 502. The listener's self-signed certificate names the two hosts; it is made at the first start of a run with the
 * JDK's keytool in a temporary folder, and HttpsURLConnection's default socket factory trusts it until the stand-in stops.
 */
package hoststandin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class HttpsTunnel {
	/* the hosts joined to the listener, at port 443 */
	public static final List<String> HOSTS = Arrays.asList("maps.googleapis.com", "tcgbusfs.blob.core.windows.net");
	/* the listener's key and certificate, made once a run, and the socket factory that was the default before */
	static SSLContext ssl;
	static SSLSocketFactory before;
	final HttpsServer listener;
	final ServerSocket proxy;
	final ExecutorService pool = Executors.newCachedThreadPool();

	HttpsTunnel(HostStandIn host) throws IOException {
		listener = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		listener.setHttpsConfigurator(new HttpsConfigurator(context()));
		listener.createContext("/", host);
		listener.setExecutor(pool);
		listener.start();
		proxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		pool.execute(this::accept);
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "" + proxy.getLocalPort());
	}

	/* keytool -genkeypair into a temporary PKCS12 store, whose certificate is also the one trusted */
	static synchronized SSLContext context() throws IOException {
		if (ssl != null)
			return ssl;
		File dir = Files.createTempDirectory("hoststandin").toFile(), store = new File(dir, "tls.p12");
		try {
			Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
					"-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "hoststandin", "-alias", "hoststandin",
					"-keyalg", "EC", "-validity", "3650", "-dname", "CN=" + HOSTS.get(0), "-ext", "SAN=dns:" + String.join(",dns:", HOSTS))
					.inheritIO().start();
			if (keytool.waitFor() != 0)
				throw new IOException("keytool failed");
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(store)) {
				keys.load(in, "hoststandin".toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, "hoststandin".toCharArray());
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keys);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			before = HttpsURLConnection.getDefaultSSLSocketFactory();
			return ssl = context;
		} catch (GeneralSecurityException | InterruptedException e) {
			throw new IOException(e);
		} finally {
			store.delete();
			dir.delete();
		}
	}

	void accept() {
		while (!proxy.isClosed()) {
			try {
				Socket client = proxy.accept();
				pool.execute(() -> join(client));
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	/* a request's line and headers, to the blank line */
	static String head(InputStream in) throws IOException {
		StringBuilder head = new StringBuilder();
		for (int c; !head.toString().endsWith("\r\n\r\n") && (c = in.read()) >= 0; )
			head.append((char) c);
		return head.toString();
	}

	/*
	 * "CONNECT host:port HTTP/1.1", headers, a blank line: the two hosts' port 443 is joined to the listener. The
	 * request inside is read through TLS here: a "|" in its path (the directions' transit_mode=bus|rail, which Google
	 * takes) is written on as %7C, since the JDK's server refuses it in a request line, and "Connection: close" makes
	 * the next request come through a new tunnel the same way
	 */
	void join(Socket client) {
		try {
			String[] request = head(client.getInputStream()).split(" ");
			OutputStream out = client.getOutputStream();
			if (request.length < 2 || !request[0].equals("CONNECT") || HOSTS.stream().noneMatch(h -> request[1].equals(h + ":443"))) {
				out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes("ISO-8859-1"));
				close(client);
				return;
			}
			out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
			SSLSocket tls = (SSLSocket) ssl.getSocketFactory().createSocket(client, "127.0.0.1", client.getPort(), true);
			tls.setUseClientMode(false);
			String[] inside = head(tls.getInputStream()).split("\r\n", 2);
			Socket server = ssl.getSocketFactory().createSocket("127.0.0.1", listener.getAddress().getPort());
			server.getOutputStream().write((inside[0].replace("|", "%7C") + "\r\nConnection: close\r\n" + inside[1]).getBytes("ISO-8859-1"));
			pool.execute(() -> pipe(server, tls));
			pipe(tls, server);
		} catch (IOException e) {
			close(client);
		}
	}

	/* copies one way until either side ends, then closes both */
	static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
		} catch (IOException e) {
			// the other way closed them
		}
		close(from);
		close(to);
	}

	static void close(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
		}
	}

	/* the JVM's settings go back unless a later stand-in's tunnel holds them */
	void stop() {
		if (("" + proxy.getLocalPort()).equals(System.getProperty("https.proxyPort"))) {
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
			HttpsURLConnection.setDefaultSSLSocketFactory(before);
		}
		try {
			proxy.close();
		} catch (IOException e) {
		}
		listener.stop(0);
	}
}
