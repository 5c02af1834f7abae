package com.evvato.cafeduet.debug;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.TreeSet;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Starts the Eclipse platform (Equinox and the bundles on the class path, this plug-in among
 * them) and launches an AMX Master debug configuration in debug mode.
 * Arguments: hostname port [NAME=VALUE ...] [VM connector id]; "-" leaves the hostname or port out.
 */
public class AMXMasterDebugStart {

	private static Framework framework;
	private static BiFunction<String[], Predicate<String>, Boolean> launcher;

	public static void main(String[] args) throws Exception {
		boolean launched = false;
		try {
			launched = launcher().apply(args, line -> {
				System.out.println(line);
				return false;
			});
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		((AutoCloseable) launcher).close();
		framework.stop();
		framework.waitForStop(10000);
		System.exit(launched ? 0 : 1);
	}

	/**
	 * Boots the platform once and returns the launcher that runs inside it: it takes the
	 * arguments and a listener of the lines it reports, which cancels the launch by answering true.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized BiFunction<String[], Predicate<String>, Boolean> launcher() throws Exception {
		if (launcher != null) {
			return launcher;
		}
		Path target = Paths.get("target").toAbsolutePath(); //$NON-NLS-1$
		for (String area : new String[] { "workspace", "configuration" }) { //$NON-NLS-1$ //$NON-NLS-2$
			if (Files.exists(target.resolve(area))) {
				try (Stream<Path> paths = Files.walk(target.resolve(area))) {
					paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
				}
			}
		}
		Map<String, String> config = new HashMap<>();
		config.put("osgi.instance.area", target.resolve("workspace").toUri().toString()); //$NON-NLS-1$ //$NON-NLS-2$
		config.put("osgi.configuration.area", target.resolve("configuration").toUri().toString()); //$NON-NLS-1$ //$NON-NLS-2$
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		BundleContext context = framework.getBundleContext();
		List<File> entries = new ArrayList<>();
		List<File> batik = new ArrayList<>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) { //$NON-NLS-1$
			File file = new File(entry);
			String name = file.getName();
			boolean batikJar = name.startsWith("batik-") || name.startsWith("xmlgraphics-commons") || name.startsWith("xml-apis-ext"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			(batikJar ? batik : entries).add(file);
		}
		entries.add(batikBundle(target.resolve("batik"), batik)); //$NON-NLS-1$
		List<Bundle> bundles = new ArrayList<>();
		for (File file : entries) {
			String name = symbolicName(file);
			if (name != null && !name.equals("org.eclipse.osgi")) { //$NON-NLS-1$
				try {
					bundles.add(context.installBundle("reference:" + file.toURI())); //$NON-NLS-1$
				} catch (BundleException e) {
					System.err.println(e.getMessage());
				}
			}
		}
		Bundle start = null;
		for (Bundle bundle : bundles) {
			if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
				try {
					bundle.start(Bundle.START_ACTIVATION_POLICY);
				} catch (BundleException e) {
					System.err.println(e.getMessage());
				}
			}
			if ("com.evvato.cafeduet.debug.start".equals(bundle.getSymbolicName())) { //$NON-NLS-1$
				start = bundle;
			}
		}
		launcher = (BiFunction<String[], Predicate<String>, Boolean>) start.loadClass(AMXMasterDebugStart.class.getPackageName() + ".AMXMasterDebugLaunch").getConstructor().newInstance(); //$NON-NLS-1$
		return launcher;
	}

	/**
	 * Returns the Bundle-SymbolicName of a jar or directory on the class path, or null.
	 */
	private static String symbolicName(File file) throws IOException {
		Manifest manifest;
		if (file.isDirectory()) {
			Path path = file.toPath().resolve(JarFile.MANIFEST_NAME);
			if (!Files.exists(path)) {
				return null;
			}
			try (var in = Files.newInputStream(path)) {
				manifest = new Manifest(in);
			}
		} else {
			try (JarFile jar = new JarFile(file)) {
				manifest = jar.getManifest();
			}
		}
		String name = manifest == null ? null : manifest.getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
		return name == null ? null : name.split(";")[0].trim(); //$NON-NLS-1$
	}

	/**
	 * Wraps the plain Batik jars into the directory bundle org.apache.batik.css that the
	 * platform's CSS bundles require.
	 */
	private static File batikBundle(Path dir, List<File> jars) throws IOException {
		Files.createDirectories(dir.resolve("META-INF")); //$NON-NLS-1$
		TreeSet<String> packages = new TreeSet<>();
		List<String> classPath = new ArrayList<>();
		for (File jar : jars) {
			Files.copy(jar.toPath(), dir.resolve(jar.getName()), StandardCopyOption.REPLACE_EXISTING);
			classPath.add(jar.getName());
			try (JarFile file = new JarFile(jar)) {
				file.stream().filter(e -> e.getName().endsWith(".class") && e.getName().contains("/")) //$NON-NLS-1$ //$NON-NLS-2$
						.forEach(e -> packages.add(e.getName().substring(0, e.getName().lastIndexOf('/')).replace('/', '.')));
			}
		}
		List<String> exports = new ArrayList<>();
		for (String name : packages) {
			exports.add(name.startsWith("org.w3c.css.sac") ? name + ";version=\"1.3.0\"" : name); //$NON-NLS-1$ //$NON-NLS-2$
		}
		Files.writeString(dir.resolve(JarFile.MANIFEST_NAME), "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n" //$NON-NLS-1$
				+ "Bundle-SymbolicName: org.apache.batik.css\nBundle-Version: 1.17.0\nDynamicImport-Package: *\n" //$NON-NLS-1$
				+ "Bundle-ClassPath: " + String.join(",\n ", classPath) + "\nExport-Package: " + String.join(",\n ", exports) + "\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		return dir.toFile();
	}
}
