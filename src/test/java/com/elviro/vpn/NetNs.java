package com.elviro.vpn;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import com.sun.jna.Library;
import com.sun.jna.Native;

/**
 * Network namespaces for the VPN tests (root and /dev/net/tun only): made with "ip netns", loopback
 * up; code runs in one on a thread of its own (sockets it opens stay in the namespace).
 */
public class NetNs {

	interface LibC extends Library {
		int open(String path, int flags);

		int setns(int fd, int nstype);

		int close(int fd);
	}

	public static boolean available() {
		return "root".equals(System.getProperty("user.name")) && new File("/dev/net/tun").canRead()
				&& (new File("/usr/bin/ip").canExecute() || new File("/sbin/ip").canExecute() || new File("/bin/ip").canExecute());
	}

	/** this JVM's class path, for the JVMs the tests start (the JUnit launchers load the tests through a class loader of their own) */
	public static String classPath() {
		String cp = System.getProperty("java.class.path");
		if (NetNs.class.getClassLoader() instanceof URLClassLoader)
			for (URL u : ((URLClassLoader) NetNs.class.getClassLoader()).getURLs())
				cp += File.pathSeparator + u.getPath();
		return cp;
	}

	public static void sh(String command) throws Exception {
		Process p = new ProcessBuilder("sh", "-c", command).inheritIO().start();
		if (!p.waitFor(20, TimeUnit.SECONDS) || p.exitValue() != 0)
			throw new IllegalStateException("failed: " + command);
	}

	public static String create(String name) throws Exception {
		sh("ip netns del " + name + " 2>/dev/null; ip netns add " + name + " && ip -n " + name + " link set lo up");
		return name;
	}

	public static void delete(String name) throws Exception {
		if (name != null)
			sh("ip netns del " + name);
	}

	/** runs the call in the namespace (null: here) */
	public static <T> T in(String name, Callable<T> call) throws Exception {
		if (name == null)
			return call.call();
		FutureTask<T> task = new FutureTask<T>(() -> {
			LibC libc = Native.load("c", LibC.class);
			int fd = libc.open("/var/run/netns/" + name, 0);
			if (fd < 0 || libc.setns(fd, 0x40000000) != 0)
				throw new IllegalStateException("setns " + name);
			libc.close(fd);
			return call.call();
		});
		new Thread(task).start();
		return task.get(20, TimeUnit.SECONDS);
	}
}
