// Stand-in for the host server's bean kernel.
package telnolor.kernel.core;

import java.io.File;
import java.lang.reflect.*;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Initializable;
import telnolor.kernel.beans.Inject;
import telnolor.kernel.beans.RegistrarBean;
import telnolor.kernel.beans.selector.ClusterModeRequired;
import telnolor.kernel.beans.selector.ServerBeanSelector;

/**
 * A small in-memory bean kernel. A root kernel holds ready objects. A component (a class with
 * {@code @Bean(parent = Kernel.class)}) gets a child kernel holding itself as "service" and the
 * beans found for it on the class path, which are made, injected and initialized there.
 */
public class Kernel {

	private static final Logger log = Logger.getLogger(Kernel.class.getName());
	private static final Map<ClassLoader, List<Class<?>>> SCANS = new ConcurrentHashMap<>();

	private final String name;
	private final Kernel parent;
	private final Map<String, Object> beans = Collections.synchronizedMap(new LinkedHashMap<>());
	private final Map<String, Class<?>> definitions = new LinkedHashMap<>();
	private final Map<String, Class<?>> swaps = new ConcurrentHashMap<>();
	private boolean started;

	/** Creates a root kernel. */
	public Kernel(String name) {
		this(name, null);
	}

	private Kernel(String name, Kernel parent) {
		this.name = name;
		this.parent = parent;
		this.started = parent == null;
	}

	/** Returns the kernel's name. */
	public String getName() {
		return name;
	}

	/** Returns the parent kernel, or null for a root kernel. */
	public Kernel getParent() {
		return parent;
	}

	/** Starts the registration of a ready object under the given name. */
	public Builder registerBean(String beanName) {
		return new Builder(beanName, null);
	}

	/** Starts the registration of a bean class; the name comes from its {@code @Bean}. */
	public Builder registerBean(Class<?> cls) {
		return new Builder(null, cls);
	}

	/** Makes the bean of that name from the given class in component kernels made below this one. */
	public void setBeanClass(String beanName, Class<?> cls) {
		swaps.put(beanName, cls);
	}

	/** Returns the first bean of the given type, looking here and then in the ancestors; null when none. */
	public <T> T getInstance(Class<T> cls) {
		List<Object> found = all(cls);
		return found.isEmpty() ? null : cls.cast(found.get(0));
	}

	/** Returns the bean of the given name, looking here and then in the ancestors; null when none. */
	@SuppressWarnings("unchecked")
	public <T> T getInstance(String beanName) {
		for (Kernel k = this; k != null; k = k.parent) {
			Object bean = k.beans.get(beanName);
			if (bean != null) {
				return (T) bean;
			}
		}
		return null;
	}

	/** Builds one registration, which {@link #exec()} performs. */
	public class Builder {

		private final String beanName;
		private final Class<?> beanClass;
		private Object instance;

		private Builder(String beanName, Class<?> beanClass) {
			this.beanName = beanName;
			this.beanClass = beanClass;
		}

		/** Sets the ready object to register, which gets no injection (null removes a named bean). */
		public Builder asInstance(Object instance) {
			this.instance = instance;
			return this;
		}

		/** Performs the registration. */
		public void exec() {
			if (instance != null) {
				beans.put(beanName != null ? beanName : nameOf(beanClass), instance);
			} else if (beanName != null) {
				beans.remove(beanName);
			} else {
				register(beanClass);
			}
		}
	}

	private static String nameOf(Class<?> cls) {
		Bean bean = cls.getAnnotation(Bean.class);
		String simple = cls.getSimpleName();
		return bean != null ? bean.name() : Character.toLowerCase(simple.charAt(0)) + simple.substring(1);
	}

	private void register(Class<?> cls) {
		Bean bean = cls.getAnnotation(Bean.class);
		if (bean != null && bean.parent() == Kernel.class) {
			registerComponent(bean.name(), cls);
		} else {
			definitions.put(nameOf(cls), cls);
			if (started) {
				start(null);
			}
		}
	}

	private void registerComponent(String beanName, Class<?> cls) {
		Object component = create(cls);
		Kernel child = new Kernel(beanName, this);
		child.beans.put("service", component);
		beans.put(beanName, component);
		beans.put(beanName + "#KERNEL", child);
		if (component instanceof RegistrarBean registrar) {
			registrar.register(child);
		}
		boolean clusterMode = ServerBeanSelector.getClusterMode(child);
		for (Class<?> found : SCANS.computeIfAbsent(Kernel.class.getClassLoader(), Kernel::scan)) {
			Bean bean = found.getAnnotation(Bean.class);
			ClusterModeRequired mode = found.getAnnotation(ClusterModeRequired.class);
			if (bean.active() && bean.parent() != Kernel.class && bean.parent().isAssignableFrom(cls)
					&& (mode == null || mode.active() == clusterMode)) {
				child.define(bean.name(), found, bean.parent());
			}
		}
		for (Map.Entry<String, Class<?>> definition : child.definitions.entrySet()) {
			for (Kernel k = this; k != null; k = k.parent) {
				if (k.swaps.containsKey(definition.getKey())) {
					definition.setValue(k.swaps.get(definition.getKey()));
					break;
				}
			}
		}
		child.start(component);
	}

	/** Adds a found definition unless one of that name has the same or a more specific parent. */
	private void define(String beanName, Class<?> cls, Class<?> beanParent) {
		Bean old = definitions.containsKey(beanName) ? definitions.get(beanName).getAnnotation(Bean.class) : null;
		if (!definitions.containsKey(beanName)
				|| (old != null && old.parent() != beanParent && old.parent().isAssignableFrom(beanParent))) {
			definitions.put(beanName, cls);
		}
	}

	/** Makes the defined beans, injects them (and the service, when given), then initializes them. */
	private void start(Object service) {
		Map<String, Object> created = new LinkedHashMap<>();
		definitions.forEach((beanName, cls) -> created.put(beanName, create(cls)));
		definitions.clear();
		beans.putAll(created);
		if (service != null) {
			created.put("service", service);
		}
		created.forEach(this::inject);
		started = true;
		for (Object bean : created.values()) {
			if (bean instanceof Initializable initializable) {
				initializable.initialize();
			}
		}
	}

	private static Object create(Class<?> cls) {
		try {
			Constructor<?> constructor = cls.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create bean of " + cls.getName(), e);
		}
	}

	private void inject(String beanName, Object bean) {
		for (Class<?> c = bean.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				Inject inject = field.getAnnotation(Inject.class);
				Object value = inject == null ? null : valueFor(field, inject);
				if (value != null) {
					set(bean, field, value);
				} else if (inject != null && !inject.nullAllowed()) {
					throw new IllegalStateException("No value in kernel " + name + " for bean " + beanName
							+ ", field " + c.getName() + "." + field.getName());
				}
			}
		}
	}

	private Object valueFor(Field field, Inject inject) {
		if (!inject.bean().isEmpty()) {
			Object value = getInstance(inject.bean());
			return field.getType().isInstance(value) ? value : null;
		}
		if (field.getType() != List.class) {
			return getInstance(field.getType());
		}
		Type arg = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
		Class<?> element = arg instanceof ParameterizedType p ? (Class<?>) p.getRawType() : (Class<?>) arg;
		return all(element);
	}

	private List<Object> all(Class<?> cls) {
		Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		List<Object> list = new ArrayList<>();
		for (Kernel k = this; k != null; k = k.parent) {
			for (Object bean : new ArrayList<>(k.beans.values())) {
				if (cls.isInstance(bean) && seen.add(bean)) {
					list.add(bean);
				}
			}
		}
		return list;
	}

	/** Sets the value through a public {@code set<FieldName>} method that accepts it, else the field. */
	private static void set(Object bean, Field field, Object value) {
		String setter = "set" + Character.toUpperCase(field.getName().charAt(0)) + field.getName().substring(1);
		try {
			for (Method method : bean.getClass().getMethods()) {
				if (method.getName().equals(setter) && method.getParameterCount() == 1
						&& method.getParameterTypes()[0].isInstance(value)) {
					method.setAccessible(true);
					method.invoke(bean, value);
					return;
				}
			}
			field.setAccessible(true);
			field.set(bean, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot inject " + field, e);
		}
	}

	/** Finds the instantiable {@code @Bean} classes under package telnolor in the file: directories. */
	private static List<Class<?>> scan(ClassLoader loader) {
		Set<String> names = new TreeSet<>();
		try {
			for (URL url : Collections.list(loader.getResources("telnolor"))) {
				if ("file".equals(url.getProtocol())) {
					Path dir = Path.of(url.toURI());
					try (Stream<Path> files = Files.walk(dir)) {
						files.map(file -> dir.getParent().relativize(file).toString())
								.filter(file -> file.endsWith(".class") && !file.matches(".*\\$\\d.*"))
								.forEach(file -> names.add(file.substring(0, file.length() - 6)
										.replace(File.separatorChar, '.')));
					}
				}
			}
		} catch (Exception e) {
			log.log(Level.WARNING, "Class path scan failed", e);
		}
		List<Class<?>> found = new ArrayList<>();
		for (String className : names) {
			try {
				Class<?> cls = Class.forName(className, false, loader);
				Bean bean = cls.getAnnotation(Bean.class);
				int mod = cls.getModifiers();
				if (bean != null && bean.parent() != null && !cls.isInterface() && !Modifier.isAbstract(mod)
						&& (!cls.isMemberClass() || Modifier.isStatic(mod))) {
					found.add(cls);
				}
			} catch (Throwable e) {
				log.log(Level.FINEST, "Skipped " + className, e);
			}
		}
		return found;
	}
}
