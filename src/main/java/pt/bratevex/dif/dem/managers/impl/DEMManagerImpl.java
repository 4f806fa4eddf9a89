/*
 * Scans a package on the classpath, in jars or folders, and loads its classes without initializing
 * them. A first pass registers the applications and services they declare, and a second pass
 * registers each stage as the object StageClassEnhancer returns. All three kinds are kept in
 * static concurrent maps keyed by lower-case ID. The lookup methods read these same maps, so every
 * instance sees entities registered through any other.
 */
package pt.bratevex.dif.dem.managers.impl;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import pt.bratevex.dif.codegen.StageClassEnhancer;
import pt.bratevex.dif.dem.annotations.entities.ApplicationDefinition;
import pt.bratevex.dif.dem.annotations.entities.ServiceDefinition;
import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.dif.dem.config.IDEMRegistrator;
import pt.bratevex.dif.dem.interfaces.IApplication;
import pt.bratevex.dif.dem.interfaces.IService;
import pt.bratevex.dif.dem.interfaces.IStage;
import pt.bratevex.dif.dem.managers.IDEMManager;
import pt.bratevex.dif.dem.objects.issues.IssueScope;
import pt.bratevex.dif.dem.objects.issues.IssueType;
import pt.bratevex.dif.exception.codegen.DIFCodeGenerationException;

/**
 * The DEM registry: finds the entities of a package on the classpath and generates each stage's
 * classes. Entities are kept for the whole process, by ID in lower case; an entity without an id
 * gets its class's simple name.
 */
public class DEMManagerImpl implements IDEMManager, IDEMRegistrator {

	private static class Application implements IApplication {

		private final String id;
		private final String name;

		Application(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public String getID() {
			return id;
		}

		public String getName() {
			return name;
		}
	}

	private static class Service implements IService {

		private final String applicationID;
		private final String id;
		private final String name;

		Service(String id, String name, String applicationID) {
			this.id = id;
			this.name = name;
			this.applicationID = applicationID;
		}

		public IApplication getApplication() {
			// Resolved on each call, so the application is found even if it was registered after
			// the service. The result is null if it never was.
			return applications.get(applicationID.toLowerCase());
		}

		public String getID() {
			return id;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * These maps are static and shared by every instance. Keys are lower-case, while the stored
	 * entities keep the ID as written.
	 */
	private static final Map<String, IApplication> applications = new ConcurrentHashMap<String, IApplication>();
	private static final Map<String, IService> services = new ConcurrentHashMap<String, IService>();
	private static final Map<String, IStage> stages = new ConcurrentHashMap<String, IStage>();

	private static String getID(String id, Class<?> clazz) {
		// An empty id, the annotation default, falls back to the lower-case simple name: class
		// StudentList gets studentlist. An explicit id is kept as written.
		return id == null || id.isEmpty() ? clazz.getSimpleName().toLowerCase() : id;
	}

	private static List<Class<?>> findClasses(String packageName) throws IOException {
		// Uses the thread's context class loader, or this class's own loader when the thread has
		// none.
		ClassLoader loader = Thread.currentThread().getContextClassLoader() == null ? DEMManagerImpl.class.getClassLoader() : Thread.currentThread().getContextClassLoader();
		String path = packageName.replace('.', '/');
		List<String> classNames = new ArrayList<String>();
		Enumeration<URL> urls = loader.getResources(path);
		while (urls.hasMoreElements()) {
			URL url = urls.nextElement();
			if ("jar".equals(url.getProtocol())) {
				try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
					for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
						String entry = entries.nextElement().getName();
						// The whole jar is scanned, keeping .class entries under the package
						// folder or its sub-folders. Six characters are cut for ".class", so
						// pt/x/A.class becomes pt.x.A.
						if (entry.startsWith(path + "/") && entry.endsWith(".class")) {
							classNames.add(entry.substring(0, entry.length() - 6).replace('/', '.'));
						}
					}
				}
			} else {
				// Any URL that is not a jar is treated as a folder; its path is percent-decoded
				// first so that folders with spaces can be opened.
				findClassNames(new File(URLDecoder.decode(url.getFile(), StandardCharsets.UTF_8.name())), packageName, classNames);
			}
		}
		List<Class<?>> classes = new ArrayList<Class<?>>();
		for (String className : classNames) {
			try {
				// Passing false keeps static initializers from running during the scan. A class
				// that fails to load becomes a load-time warning and the scan goes on.
				classes.add(Class.forName(className, false, loader));
			} catch (ClassNotFoundException | LinkageError e) {
				UsageIssuesManagerImpl.getInstance().addIssue(IssueType.WARN, IssueScope.LOADTIME, className, "Class could not be loaded", null);
			}
		}
		return classes;
	}

	private static void findClassNames(File folder, String packageName, List<String> classNames) {
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					// Each sub-folder extends the package name, so classes of sub-packages are
					// found. A folder whose listing is null is skipped.
					findClassNames(file, packageName + "." + file.getName(), classNames);
				} else if (file.getName().endsWith(".class")) {
					classNames.add(packageName + "." + file.getName().substring(0, file.getName().length() - 6));
				}
			}
		}
	}

	public IApplication getApplication(String applicationID) {
		return applicationID == null ? null : applications.get(applicationID.toLowerCase());
	}

	public IService getService(String serviceID) {
		return serviceID == null ? null : services.get(serviceID.toLowerCase());
	}

	public IStage getStage(String stageID) {
		return stageID == null ? null : stages.get(stageID.toLowerCase());
	}

	public synchronized void registerMetaModelPackage(String packageName) {
		List<Class<?>> classes;
		try {
			classes = findClasses(packageName);
		} catch (IOException e) {
			throw new IllegalStateException("Could not read the package " + packageName, e);
		}
		// A class may declare both an application and a service. A later class with the same ID
		// overwrites the earlier entry.
		for (Class<?> clazz : classes) {
			ApplicationDefinition application = clazz.getAnnotation(ApplicationDefinition.class);
			if (application != null) {
				String id = getID(application.id(), clazz);
				applications.put(id.toLowerCase(), new Application(id, application.name()));
			}
			ServiceDefinition service = clazz.getAnnotation(ServiceDefinition.class);
			if (service != null) {
				String id = getID(service.id(), clazz);
				services.put(id.toLowerCase(), new Service(id, service.name(), service.application()));
			}
		}
		for (Class<?> clazz : classes) {
			StageDefinition stage = clazz.getAnnotation(StageDefinition.class);
			String id = stage == null ? null : getID(stage.id(), clazz);
			// A stage ID that is already registered is skipped, so registering the package again
			// does not regenerate it.
			if (id != null && !stages.containsKey(id.toLowerCase())) {
				try {
					stages.put(id.toLowerCase(), new StageClassEnhancer(clazz).enhance(id, stage.name(), stage.service()));
				} catch (DIFCodeGenerationException e) {
					// A stage whose code cannot be generated is reported as a load-time error and
					// left unregistered, while the remaining stages still register.
					UsageIssuesManagerImpl.getInstance().addIssue(IssueType.ERROR, IssueScope.LOADTIME, clazz.getName(), "The stage's code could not be generated", e);
				}
			}
		}
	}
}
