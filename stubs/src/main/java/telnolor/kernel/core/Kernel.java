// Stand-in for the host server's bean kernel.
package telnolor.kernel.core;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Stream;

import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Initializable;
import telnolor.kernel.beans.Inject;
import telnolor.kernel.beans.RegistrarBean;
import telnolor.kernel.beans.selector.ClusterModeRequired;
import telnolor.kernel.beans.selector.ServerBeanSelector;

/**
 * An in-memory bean kernel. A component (a class with {@code @Bean(parent = Kernel.class)}) gets a child
 * kernel holding itself as "service" and the beans found for it on the class path, which are made,
 * injected and initialized there. Lookups go on to the ancestors; null when none.
 */
public class Kernel {

	private static final List<Class<?>> SCANNED = scan();

	private final String name;
	private Kernel parent;
	private final Map<String, Object> beans = new LinkedHashMap<>();
	private final Map<String, Class<?>> definitions = new LinkedHashMap<>();

	public Kernel(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Kernel getParent() {
		return parent;
	}

	public Builder registerBean(String beanName) {
		return new Builder(this, beanName, null);
	}

	public Builder registerBean(Class<?> cls) {
		return new Builder(this, cls, null);
	}

	/** Makes the bean of that name from the given class in component kernels made below this one. */
	public void setBeanClass(String beanName, Class<?> cls) {
		beans.put(beanName + "#CLASS", cls);
	}

	public <T> T getInstance(Class<T> cls) {
		return cls.cast(all(cls).stream().findFirst().orElse(null));
	}

	@SuppressWarnings("unchecked")
	public <T> T getInstance(String beanName) {
		return beans.get(beanName) != null || parent == null ? (T) beans.get(beanName) : parent.getInstance(beanName);
	}

	/** A registration of a ready object under a name, or of a bean class. */
	public record Builder(Kernel kernel, Object key, Object instance) {

		/** The object gets no injection. */
		public Builder asInstance(Object instance) {
			return new Builder(kernel, key, instance);
		}

		/** Registers the object, or the class: in a kernel not yet started, or as a component. */
		public void exec() {
			if (!(key instanceof Class<?> cls)) {
				kernel.beans.put((String) key, instance);
			} else if (cls.getAnnotation(Bean.class).parent() == Kernel.class) {
				kernel.registerComponent(cls);
			} else {
				kernel.definitions.put(cls.getAnnotation(Bean.class).name(), cls);
			}
		}
	}

	private void registerComponent(Class<?> cls) {
		String beanName = cls.getAnnotation(Bean.class).name();
		Object component = create(cls);
		Kernel child = new Kernel(beanName);
		child.parent = this;
		child.beans.put("service", component);
		beans.put(beanName, component);
		beans.put(beanName + "#KERNEL", child);
		if (component instanceof RegistrarBean registrar) {
			registrar.register(child);
		}
		for (Class<?> found : SCANNED) {
			Bean bean = found.getAnnotation(Bean.class);
			ClusterModeRequired mode = found.getAnnotation(ClusterModeRequired.class);
			Class<?> old = child.definitions.get(bean.name());
			Class<?> oldParent = old == null ? Object.class : old.getAnnotation(Bean.class).parent();
			// Of two beans with one name, the one with the more specific parent wins.
			if (bean.active() && bean.parent().isAssignableFrom(cls)
					&& (mode == null || mode.active() == ServerBeanSelector.getClusterMode(child))
					&& oldParent != bean.parent() && oldParent.isAssignableFrom(bean.parent())) {
				child.definitions.put(bean.name(), found);
			}
		}
		child.definitions.replaceAll((definition, found) ->
				getInstance(definition + "#CLASS") instanceof Class<?> swap ? swap : found);
		Map<String, Object> created = new LinkedHashMap<>();
		child.definitions.forEach((definition, found) -> created.put(definition, create(found)));
		child.beans.putAll(created);
		created.put("service", component);
		created.forEach(child::inject);
		created.values().stream().filter(Initializable.class::isInstance).forEach(bean -> ((Initializable) bean).initialize());
	}

	private static Object create(Class<?> cls) {
		try {
			return cls.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void inject(String beanName, Object bean) {
		for (Class<?> c = bean.getClass(); c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				Inject inject = field.getAnnotation(Inject.class);
				if (inject == null) {
					continue;
				}
				Object value = !inject.bean().isEmpty() ? getInstance(inject.bean())
						: field.getType() != List.class ? getInstance(field.getType())
						: all((Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0]);
				if (value != null) {
					set(bean, field, value);
				} else if (!inject.nullAllowed()) {
					throw new IllegalStateException("No value for " + beanName + "." + field.getName());
				}
			}
		}
	}

	private List<Object> all(Class<?> cls) {
		return Stream.iterate(this, k -> k != null, k -> k.parent).flatMap(k -> k.beans.values().stream())
				.filter(cls::isInstance).toList();
	}

	/** Prefers a public {@code set<FieldName>} method that takes the value. */
	private static void set(Object bean, Field field, Object value) {
		try {
			for (Method method : bean.getClass().getMethods()) {
				if (method.getName().equalsIgnoreCase("set" + field.getName()) && method.getParameterCount() == 1
						&& method.getParameterTypes()[0].isInstance(value)) {
					method.invoke(bean, value);
					return;
				}
			}
			field.setAccessible(true);
			field.set(bean, value);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The {@code @Bean} classes under package telnolor in the class path's file: directories. */
	private static List<Class<?>> scan() {
		TreeSet<String> names = new TreeSet<>();
		List<Class<?>> found = new ArrayList<>();
		try {
			for (URL url : Collections.list(Kernel.class.getClassLoader().getResources("telnolor"))) {
				if ("file".equals(url.getProtocol())) {
					Path dir = Path.of(url.toURI());
					Files.walk(dir).map(file -> dir.getParent().toUri().relativize(file.toUri()).getPath())
							.filter(file -> file.endsWith(".class"))
							.forEach(file -> names.add(file.replace(".class", "").replace('/', '.')));
				}
			}
			for (String className : names) {
				Class<?> cls = Class.forName(className, false, Kernel.class.getClassLoader());
				if (cls.isAnnotationPresent(Bean.class)) {
					found.add(cls);
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return found;
	}
}
