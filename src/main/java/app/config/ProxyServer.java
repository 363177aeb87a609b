/*
 * Defines the shared base for proxy listeners and the slave connections they spawn. Every instance
 * shares one static thread pool and one static `slaves` registry. Instances join the registry
 * through `registerSlave` and leave it through `onShutdown`. Settings flow from
 * `init`/`initSettings` and `updateFromTable` into the port, host and a list of pause intervals,
 * and `saveSettings` writes the port back. The send and receive helpers all funnel into
 * `sendBytesRange` or `receiveBytesRange`, which subclasses override to do real I/O. `startServer`
 * runs `run()` on a new thread, and `stopServer` interrupts that thread.
 */
package app.config;

import threading.ThreadPool;
import threading.ThreadPools;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import app.admin.util.TimeRange;
import app.admin.util.TimeRangeList;
import app.admin.util.ProxyUtil;
import app.admin.util.StringUtils2;

/**
 * 代理服务器的基类
 *
 */
public abstract class ProxyServer extends AbstractServer implements Cloneable,
														Runnable {

	/**
	 * One pool shared by every ProxyServer instance, created once when the class loads.
	 */
	protected static  ThreadPool threadPool = null;
	/**
	 * Registry of slave instances, shared by every ProxyServer; the constructor creates it lazily.
	 */
	protected static Vector slaves;
	
	static {
		threadPool = ThreadPools.create("", 0, 200 * 1000,
				60 * 1000L, 1);
		if (log.isDebugEnabled()) {
			log.debug("Created proxy server common thread pool successfully!");
		}
		// Left null here so that the first constructor call creates the Vector.
		slaves = null;
	}

	protected InetAddress bindAddress;
	protected String host;
	/*
	 * 用于输入数据的数据缓冲
	 *
	 */
	protected byte[] inputBuffer;
	/*
	 * 输入数据的有效数据的长度
	 *
	 */
	protected int inputLength;
	protected int listenPort;
	protected int bytesReceived;
	protected int clientPort;
	protected int remotePort;
	/*
	 * 远端地址
	 *
	 */
	protected InetAddress remoteAddress;
	/*
	 * 输入输出时使用了多少字节的缓存量。
	 *
	 */
	protected int rxBufferSize, txBufferSize;
	protected int rxBufferCapacity, txBufferCapacity;
	protected boolean enabled = false;
	/**
	 * Defaults to this instance; subclasses synchronize on it, so `setOwner` changes which object
	 * serves as the lock.
	 */
	protected Object  owner;
	protected String  errorMessage;
	/**
	 * Time-of-day ranges during which a listener stops accepting data; after construction this is
	 * never null.
	 */
	protected TimeRangeList pauseIntervals;
	protected final static String PAUSE_TEMPLATE_BEGIN = "<!-- PAUSE_INTERVAL_TEMPLATE_BEGIN -->";
	protected final static String PAUSE_TEMPLATE_END = "<!-- PAUSE_INTERVAL_TEMPLATE_END -->";
	protected boolean startPaused;
	protected boolean started;
	protected int bytesSent;
	protected byte outputBuffer[];
	protected int outputLength;
	protected byte sendBuffer[];
	protected int sendLength;
	protected int receiveLength;
	protected byte receiveBuffer[];
	/**
	 * Drives `isRunning` (returns it) and `isListener` (returns its negation); `registerSlave`
	 * sets it to true.
	 */
	public boolean slave = false;
	private Thread serverThread = null;

	public ProxyServer() {
		super();
		bindAddress = null;
		host = null;
		inputBuffer = null;
		inputLength = 0;
		listenPort = 0;
		bytesReceived = 0;
		clientPort = 0;
		remotePort = 0;
		remoteAddress = null;
		rxBufferSize = 8192;
		txBufferSize = 8192;
		rxBufferCapacity = 16384;
		txBufferCapacity = 16384;
		owner = this;
		errorMessage = "";
		pauseIntervals = null;
		startPaused = false;
		started = false;
		outputBuffer = null;
		outputLength = 0;
		bytesSent = 0;
		sendBuffer = null;
		sendLength = 0;
		receiveBuffer = null;
		receiveLength = 0;
		slave = false;
		if (slaves == null)
			slaves = new Vector(5, 1);
		// The field was set to null just above, so this always installs an empty list.
		if (pauseIntervals == null)
			pauseIntervals = new TimeRangeList();
	}

	/**
	 * 增加新的停顿的时间段。
	 *
	 * @param data 该数据应包含的项为：
	 *        "new_from_hour"、"new_from_minute"、"new_to_hour"、"new_to_minute"
	 *
	 * @return 返回是否添加成功
	 *
	 */
	public boolean addPauseInterval(Hashtable data) {
		// A missing key reads as 0, so a request missing every key becomes 0:00–0:00 and is
		// rejected below.
		int hourFrom = getInt(data, "new_from_hour", 0);
		int minuteFrom = getInt(data, "new_from_minute", 0);
		int hourTo = getInt(data, "new_to_hour", 0);
		int minuteTo = getInt(data, "new_to_minute", 0);
		// Hours must lie in 0..24 and minutes in 0..60, and an all-zero range is refused; for
		// example 8:30–25:00 fails on the hour, while 8:30–9:00 passes.
		if (hourFrom > 24 || hourTo > 24 || hourFrom < 0 || hourTo < 0
				|| minuteFrom > 60 || minuteTo > 60 || minuteFrom < 0
				|| minuteTo < 0 || hourFrom == 0 && hourTo == 0
				&& minuteFrom == 0 && minuteTo == 0)
			return false;
		TimeRange temp = new TimeRange(hourFrom, minuteFrom, hourTo, minuteTo);
		// Only the two endpoints are tested against existing ranges; if 8:00–10:00 exists, a new
		// 9:00–11:00 is refused because 9:00 is already covered.
		if (!pauseIntervals.contains(hourFrom, minuteFrom)
				&& !pauseIntervals.contains(hourTo, minuteTo)) {
			pauseIntervals.addRange(temp);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 使用指定的Hashtable的数据来更新ProxyServer对象的设置。
	 *
	 */
	@Override
	public void updateFromTable(Hashtable data) {
		super.updateFromTable(data);
		// The `running` flag is taken from the "StartPaused" entry and becomes false when the key
		// is absent.
		running = getBoolean(data, "StartPaused", false);
		listenPort = getInt(data, "Port", listenPort);
		host = getString(data, "Host", host);
	}

	@Override
	public void onShutdown() {
		super.onShutdown();
		// Removes only the first occurrence of this instance from the shared registry.
		slaves.removeElement(this);
	}

	protected void closeSlaves() {
		if (slaves == null)
			return;
		log.debug("Close slave connection");
		// Enumerates a copy, because `onShutdown` removes entries from `slaves` while the loop
		// runs.
		Enumeration connections = new Vector(slaves).elements();
		ProxyServer connection = null;
		while (connections.hasMoreElements()) {
			connection = (ProxyServer) connections.nextElement();
			// `getConnectionLimit` returns `listenPort`, so this matches running slaves bound to
			// the same port as this listener.
			if (connection.getConnectionLimit() == listenPort
					&& connection.isRunning())
				connection.onShutdown();
		}

	}

	public InetAddress getBindAddress() {
		return bindAddress;
	}

	public byte[] getInputBuffer() {
		return inputBuffer;
	}

	public int getInputLength() {
		return inputLength;
	}

	public int getBytesSent() {
		return bytesSent;
	}

	public String getAddressString() {
		return "NA:NA";
	}

	public int getClientPort() {
		return clientPort;
	}

	@Override
	public String getMissingHostMessage() {
		return host;
	}

	public TimeRangeList getPauseIntervals() {
		return pauseIntervals;
	}

	/**
	 * 从HTML模版渲染停顿时间段的页面。
	 * @param template_dir 渲染时所需要的模版文件的根路径
	 * @return 返回渲染好的Html页。
	 */
	public String renderPauseIntervals(String template_dir) {
		// The directory string is concatenated directly, so it must end with a path separator.
		String raw_data = ProxyUtil.readFileAsString(template_dir
				+ "pause_intervals.htm");
		if (raw_data == null)
			return null;
		if (raw_data.length() <= 0) {
			return raw_data;
		} else {
			StringBuffer sb = new StringBuffer();
			// The text before the begin marker and after the end marker is copied once, and the
			// section between them is repeated once per interval.
			int begin_index = raw_data.indexOf("<!-- PAUSE_INTERVAL_TEMPLATE_BEGIN -->");
			int end_index = raw_data.indexOf("<!-- PAUSE_INTERVAL_TEMPLATE_END -->");
			String begin_html = raw_data.substring(0, begin_index);
			sb.append(begin_html);
			String template = raw_data.substring(begin_index
					+ "<!-- PAUSE_INTERVAL_TEMPLATE_BEGIN -->".length(), end_index);
			Enumeration trs = pauseIntervals.elements();
			while (trs.hasMoreElements()) {
				TimeRange interval = (TimeRange) trs.nextElement();
				if (interval == null)
					continue;
				// For an interval of 8:30–9:00 the row receives "8", "30", "9" and "0"; minutes
				// are not zero-padded.
				String row = StringUtils2.replaceAll(template, "_from_hour_", "" + interval.getStartHour());
				row = StringUtils2.replaceAll(row, "_from_minute_", "" + interval.getStartMinute());
				row = StringUtils2.replaceAll(row, "_to_hour_", "" + interval.getEndHour());
				row = StringUtils2.replaceAll(row, "_to_minute_", "" + interval.getEndMinute());
				sb.append(row);
			}

			String end_html = raw_data.substring(
					end_index + "<!-- PAUSE_INTERVAL_TEMPLATE_END -->".length(),
					raw_data.length());
			sb.append(end_html);
			template = sb.toString();
			// The instance's hash code is placed in the page so that forms can refer back to this
			// specific server.
			String proxy_hcode_s = "" + hashCode();
			template = StringUtils2.replaceAll(template, "_servername_", serverName);
			template = StringUtils2.replaceAll(template, "_proxy_hcode_", proxy_hcode_s);
			return template;
		}
	}

	@Override
	public int getConnectionLimit() {
		return listenPort;
	}

	public Vector getSlaves() {
		return slaves;
	}

	public InetAddress getRemoteAddress() {
		return remoteAddress;
	}

	public byte[] getOutputBuffer() {
		return outputBuffer;
	}

	public int getOutputLength() {
		return outputLength;
	}

	public int getBytesReceived() {
		return bytesReceived;
	}

	public String getRemoteAddressString() {
		return "NA:NA";
	}

	public int getRemotePort() {
		return remotePort;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public byte[] getSendBuffer() {
		return sendBuffer;
	}

	public int getSendLength() {
		return sendLength;
	}

	public byte[] getReceiveBuffer() {
		return receiveBuffer;
	}

	public int getReceiveLength() {
		return receiveLength;
	}

	public void addBytesSent(int bytes) {
		bytesSent += bytes;
	}

	public void addBytesSentCount(int bytes) {
		bytesSent += bytes;
	}

	public void addBytesReceived(int bytes) {
		bytesReceived += bytes;
	}

	public void addBytesReceivedCount(int bytes) {
		bytesReceived += bytes;
	}

	public boolean isRunning() {
		// Reports the slave flag, not whether a thread is active.
		return slave;
	}

	public boolean isListener() {
		return !slave;
	}

	public boolean isStartPaused() {
		return startPaused;
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * 初始化ProxyServer对象。
	 * @param cfg 代理服务器的配置
	 * @param prefix 配置项的前缀
	 * @throws ConfigException 配置信息解析出错。
	 */
	@Override
	public void init(Properties cfg, String prefix) throws ConfigException {
		super.init(cfg, prefix);
		// Replaces the list created by the constructor with ranges parsed from the
		// "PauseIntervals" setting.
		pauseIntervals = new TimeRangeList();
		pauseIntervals.parseRanges(getString("PauseIntervals"));
	}

	public void onError(String err) {
	}

	/**
	 * 初始化ProxyServer对象的参数。
	 * @throws ConfigException 配置信息解析出错。
	 */
	@Override
	public void initSettings() throws ConfigException {
		super.initSettings();
		serverName = getString("serverName", serverName);
		// `stopped` copies whatever `running` holds at this point.
		stopped = running;
		listenPort = getInt("listenPort", listenPort);
		// Zero is accepted; a subclass can then bind an ephemeral port.
		if (listenPort < 0)
			throw new ConfigException("Wrong property value for 'Port'");
		// Defaults to the wildcard address when no host was configured.
		if (host == null)
			host = "0.0.0.0";
	}

	public void onStatus(String sts) {
	}

	/**
	 * 删除已存在的停顿的时间段。
	 *
	 * @param data 该数据应包含的项为："from_hour"、"from_minute"、"to_hour"、"to_minute"
	 *
	 * @return 返回是否删除成功
	 *
	 */
	public boolean removePauseInterval(Hashtable data) {
		int hourFrom = getInt(data, "from_hour", 0);
		int minuteFrom = getInt(data, "from_minute", 0);
		int hourTo = getInt(data, "to_hour", 0);
		int minuteTo = getInt(data, "to_minute", 0);
		// Removes only the first matching range and stops, so a duplicate range survives one call.
		Enumeration trs = pauseIntervals.elements();
		while (trs.hasMoreElements()) {
			TimeRange interval = (TimeRange) trs.nextElement();
			if (interval != null
					&& interval.matches(hourFrom, minuteFrom, hourTo, minuteTo)) {
				pauseIntervals.removeRange(interval);
				return true;
			}
		}
		return false;
	}

	@Override
	public abstract void run();

	public boolean sendAllBytes(byte buffer[]) throws IOException {
		// A null buffer yields false instead of an exception.
		if (buffer == null)
			return false;
		else
			return sendBytesRange(buffer, 0, buffer.length);
	}

	/**
	 * 通过与proxy的连接通道发送数据。
	 * @param buffer 待发送的数据缓冲
	 * @param length 需要发送的数据长度
	 * @return 如果数据发送成功，返回true；否则返回false
	 * @throws java.io.IOException 发送数据有错
	 */
	public boolean sendBytes(byte buffer[], int length) throws IOException {
		return sendBytesRange(buffer, 0, length);
	}

	/**
	 * 通过与proxy的连接通道发送数据。
	 * @param buffer 待发送的数据缓冲区
	 * @param offset 需要发送的数据的起始起始位置
	 * @param length 需要网络发送的数据长度
	 * @return 返回是否成功发送数据。
	 * @throws java.io.IOException 发送数据有错
	 */
	public boolean sendBytesRange(byte[] buffer, int offset, int length)
			throws IOException {
		// The base version sends nothing and reports failure; `UdpServer` overrides it, and
		// `sendAllBytes`, `sendBytes` and `sendString` all end up here.
		return false;
	}

	/**
	 * 通过与proxy的连接通道发送字串。
	 * @param response 待发送的字串信息
	 * @return 返回是否成功发送信息。
	 * @throws java.io.IOException 发送数据有错
	 */
	public boolean sendString(String response) throws IOException {
		if (response == null || response.length() <= 0) {
			return false;
		} else {
			// Encodes with the platform default charset.
			byte[] bytes = response.getBytes();
			return sendBytes(bytes, bytes.length);
		}
	}

	public boolean receiveAllBytes(byte buffer[]) throws IOException {
		if (buffer == null)
			return false;
		else
			return receiveBytesRange(buffer, 0, buffer.length);
	}

	public boolean receiveBytes(byte buffer[], int length) throws IOException {
		return receiveBytesRange(buffer, 0, length);
	}

	public boolean receiveBytesRange(byte buffer[], int offset, int length)
			throws IOException {
		// The base version receives nothing and reports failure; each receive helper ends up here.
		return false;
	}

	public boolean receiveString(String response) throws IOException {
		if (response == null || response.length() <= 0)
			return false;
		else
			return receiveBytes(response.getBytes(), response.getBytes().length);
	}

	public void setBindAddress(InetAddress addr) {
		bindAddress = addr;
	}

	public void setInputBuffer(byte buffer[]) {
		if (buffer != null)
			inputBuffer = buffer;
	}

	public void setInputLength(int length) {
		// `inputBuffer` must be set first; a length larger than the buffer is ignored without
		// error.
		if (length <= inputBuffer.length)
			inputLength = length;
	}

	public void setClientPort(int port) {
		clientPort = port;
	}

	public void setOwner(Object owner_) {
		owner = owner_;
	}

	/**
	 * 保存ProxyServer对象的设置。
	 */
	@Override
	public void saveSettings() {
		super.saveSettings();
		setLong("listenPort", listenPort);
	}

	public void registerSlave() {
		slave = true;
		// Each call appends again; `onShutdown` removes only one occurrence.
		slaves.addElement(this);
	}

	public void setRemoteAddress(InetAddress addr) {
		remoteAddress = addr;
	}

	public void setOutputBuffer(byte buffer[]) {
		if (buffer != null)
			outputBuffer = buffer;
	}

	public void setOutputLength(int length) {
		if (length <= outputBuffer.length)
			outputLength = length;
	}

	public void setRemotePort(int port) {
		remotePort = port;
	}

	public void setStarted(boolean status) {
		// Logs only when the value actually changes.
		if (started != status) {
			started = status;
			if (log.isDebugEnabled())
				if (started)
					log.debug(this + "is set to START!");
				else
					log.debug(this + "is set to START NOT PAUSED!");
		}
	}

	public void setSendBuffer(byte buffer[]) {
		if (buffer != null)
			sendBuffer = buffer;
	}

	public void setSendLength(int length) {
		if (length <= sendBuffer.length)
			sendLength = length;
	}

	public void setReceiveBuffer(byte buffer[]) {
		if (buffer != null)
			receiveBuffer = buffer;
	}

	public void setReceiveLength(int length) {
		if (length <= receiveBuffer.length)
			receiveLength = length;
	}

	public void startServer() {
		// Each call creates a new thread running `run()` and replaces the stored reference.
		serverThread = new Thread(this);
		serverThread.start();
		if (!slave)
			;
	}

	public void stopServer() {
		// Requires a prior `startServer`; interrupting only signals the thread, and `run()` must
		// notice the signal.
		serverThread.interrupt();
		if (!slave)
			;
	}

	public String getDescription() {
		return getConfigSection();
	}

}
