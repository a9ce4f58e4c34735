/*
 * The Eclipse 4.30 IDE host, assembled from the jars Maven resolves for this module (host/bundles.txt).
 *
 * start.sh: "java -cp host/target/classes host.Host CONFIG BUNDLE..." writes the configuration area CONFIG
 * (config.ini, the wrapped jars) with the given bundle folders or jars added, and prints the framework jar
 * to start org.eclipse.core.runtime.adaptor.EclipseStarter from.
 *
 * Tests: Host.run(SomeBody.class) starts the platform once per JVM (the IDE workbench on its own thread,
 * under target/host*: a new workspace and configuration; bundles: system property host.bundles, whose last
 * folder, target/test-classes, is the fragment com.cyralix.debug.tests of com.cyralix.debug, and JUnit's API).
 * It then loads the class of that name (public, with a public no-argument constructor) through
 * com.cyralix.debug's class loader, so inside the platform, and calls it on the caller's thread: a Runnable,
 * or a Callable whose result it returns. What the body throws (AssertionError from JUnit's Assertions;
 * checked exceptions wrapped) comes out of run. UI work in a body goes through
 * PlatformUI.getWorkbench().getDisplay().syncExec.
 * Example: StartTest in com.cyralix.debug/src/test/java.
 */
package host;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;

public final class Host {

	private static final Map<String, String> START = Map.of("org.eclipse.equinox.common", "@2:start",
			"org.apache.felix.scr", "@2:start", "org.eclipse.equinox.event", "@2:start",
			"org.eclipse.core.runtime", "@start");

	private static final String[] JUNIT = { "org.junit.jupiter.api.Assertions",
			"org.junit.platform.commons.util.ReflectionUtils", "org.opentest4j.AssertionFailedError",
			"org.apiguardian.api.API" };

	private static Thread workbench;

	private static Bundle plugin;

	public static void main(String[] args) throws IOException {
		System.out.println(configure(Path.of(args[0]), Arrays.copyOfRange(args, 1, args.length)));
	}

	/**
	 * Writes the configuration area; returns the framework jar.
	 */
	static String configure(Path dir, String... extra) throws IOException {
		Path conf = Files.createDirectories(dir).toAbsolutePath();
		String framework = null;
		List<String> bundles = new ArrayList<>(), unbundled = new ArrayList<>();
		byte[] list = Host.class.getResourceAsStream("bundles.txt").readAllBytes();
		for (String jar : new String(list).trim().split(File.pathSeparator)) {
			Attributes main;
			try (JarFile file = new JarFile(jar)) {
				main = file.getManifest() == null ? new Attributes() : file.getManifest().getMainAttributes();
			}
			String name = main.getValue("Bundle-SymbolicName");
			name = name == null ? null : name.split(";")[0].trim();
			if (jar.contains("xml-apis-ext"))
				bundles.add(wrap(conf, "org.w3c.css.sac", "1.3.0", List.of(jar)));
			else if (name == null)
				unbundled.add(jar);
			else if (name.equals("org.eclipse.osgi"))
				framework = jar;
			else if (name.equals("org.apache.commons.jxpath")) // its manifest imports javax.servlet
				bundles.add(wrap(conf, name, main.getValue("Bundle-Version"), List.of(jar)));
			else
				bundles.add(jar + START.getOrDefault(name, ""));
		}
		bundles.add(wrap(conf, "org.apache.batik.css", "1.17.0", unbundled)); // batik, xmlgraphics, commons-logging
		for (String path : extra)
			bundles.add(Path.of(path).toAbsolutePath().normalize().toString());
		Files.writeString(conf.resolve("config.ini"), "osgi.bundles="
				+ bundles.stream().map(b -> "reference:file:" + b).collect(Collectors.joining(","))
				+ "\nosgi.bundles.defaultStartLevel=4\nosgi.clean=true\neclipse.application=org.eclipse.ui.ide.workbench\n");
		return framework;
	}

	/**
	 * Writes one bundle of the jars' content: every package exported, every other imported dynamically.
	 */
	private static String wrap(Path conf, String name, String version, List<String> jars) throws IOException {
		Set<String> packages = new TreeSet<>(), written = new HashSet<>();
		for (String jar : jars)
			try (ZipFile zip = new ZipFile(jar)) {
				zip.stream().map(ZipEntry::getName).filter(n -> n.endsWith(".class") && n.indexOf('/') > 0)
						.forEach(n -> packages.add(n.substring(0, n.lastIndexOf('/')).replace('/', '.')));
			}
		packages.removeIf(p -> p.startsWith("META-INF"));
		Manifest manifest = new Manifest();
		Attributes main = manifest.getMainAttributes();
		main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		main.putValue("Bundle-ManifestVersion", "2");
		main.putValue("Bundle-SymbolicName", name);
		main.putValue("Bundle-Version", version);
		main.putValue("Export-Package",
				packages.stream().map(p -> p + ";version=" + version).collect(Collectors.joining(",")));
		main.putValue("DynamicImport-Package", "*");
		Path out = conf.resolve(name + "_" + version + ".jar");
		try (JarOutputStream target = new JarOutputStream(Files.newOutputStream(out), manifest)) {
			for (String jar : jars)
				try (ZipFile zip = new ZipFile(jar)) {
					for (ZipEntry entry : Collections.list(zip.entries()))
						if (!entry.isDirectory() && !entry.getName().startsWith("META-INF/") && written.add(entry.getName())) {
							target.putNextEntry(new ZipEntry(entry.getName()));
							zip.getInputStream(entry).transferTo(target);
						}
				}
		}
		return out.toString();
	}

	/**
	 * Runs the body of the given class's name inside the platform (see the top of this file).
	 */
	public static synchronized Object run(Class<?> body) {
		try {
			if (workbench == null)
				start();
			if (plugin == null)
				throw new IllegalStateException("The platform did not start with com.cyralix.debug, see the log");
			Object instance = plugin.loadClass(body.getName()).getConstructor().newInstance();
			if (instance instanceof Callable<?> callable)
				return callable.call();
			((Runnable) instance).run();
			return null;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void start() throws Exception {
		Path area = Files.createTempDirectory(Files.createDirectories(Path.of("target")), "host");
		List<String> extra = new ArrayList<>(List.of(System.getProperty("host.bundles").split(",")));
		for (String name : JUNIT) {
			Class<?> type = Class.forName(name, false, Host.class.getClassLoader());
			extra.add(Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI()).toString());
		}
		String conf = area.resolve("configuration").toString();
		configure(Path.of(conf), extra.toArray(String[]::new));
		String[] args = { "-configuration", conf, "-data", area.resolve("workspace").toString(), "-consoleLog" };
		workbench = new Thread(() -> {
			try {
				EclipseStarter.run(args, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, "workbench");
		workbench.setDaemon(true);
		workbench.start();
		String workbenchBundle = "org.eclipse.ui.workbench";
		await(() -> bundle(workbenchBundle) != null && bundle(workbenchBundle).getState() == Bundle.ACTIVE);
		Class<?> ui = bundle(workbenchBundle).loadClass("org.eclipse.ui.PlatformUI");
		await(() -> (Boolean) ui.getMethod("isWorkbenchRunning").invoke(null));
		Object wb = ui.getMethod("getWorkbench").invoke(null);
		await(() -> (Integer) wb.getClass().getMethod("getWorkbenchWindowCount").invoke(wb) > 0);
		plugin = bundle("com.cyralix.debug");
	}

	private static Bundle bundle(String name) {
		return EclipseStarter.getSystemBundleContext() == null ? null
				: Arrays.stream(EclipseStarter.getSystemBundleContext().getBundles())
						.filter(b -> name.equals(b.getSymbolicName())).findFirst().orElse(null);
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 300_000; !condition.call(); Thread.sleep(200))
			if (System.currentTimeMillis() > end || !workbench.isAlive())
				throw new IllegalStateException("The IDE workbench did not start (no DISPLAY? use xvfb-run), see the log");
	}
}
