/*
 * Finds Component implementations through ServiceLoader and checks each one's declared
 * dependencies depth-first. A shared set records the names on the current chain so that cycles can
 * be detected. A dependency passes only when its PatchType is SAME or LOWER, and any other result
 * stops validation with a runtime exception.
 */
package com.zoho.versioning;

import com.zoho.versioning.exception.ComponentNotFoundException;
import com.zoho.versioning.exception.VersionDependencyException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Loads the available components and validates their declared dependencies.
 */
public class VersioningService {

	/**
	 * Lazily created single instance, guarded by the synchronized getInstance.
	 */
	private static VersioningService service = null;

	private ServiceLoader<Component> loader = ServiceLoader.load(Component.class);
	private static final Logger LOGGER = Logger.getLogger(VersioningService.class.getName());

	private VersioningService() {
	}

	public static synchronized VersioningService getInstance() {
		if(service == null) {
			service = new VersioningService();
		}
		return service;
	}

	/**
	 * Each top-level component starts with a new empty path. A provider-loading error is only
	 * logged, and it ends the loop for the remaining providers.
	 */
	public void validateDependencies() throws ComponentNotFoundException {
		try {
			LOGGER.info("Validating Dependencies");
			for(Component c : loader) {
				LOGGER.info("Validating dependencies for component : " + c);
				validateDependencies(c.name(), new HashSet<>());
			}
		} catch (ServiceConfigurationError serviceError) {
			LOGGER.log(Level.WARNING,serviceError.getMessage(),serviceError);
		}
	}

	/**
	 * Matches names case-insensitively and returns the first match in loader order. A null name
	 * throws NullPointerException once a provider exists.
	 */
	public Component getComponent(String name) throws ComponentNotFoundException {
		Iterator<Component> iterator = loader.iterator();
		while(iterator.hasNext()) {
			Component c =iterator.next();
			if(name.equalsIgnoreCase(c.name())) {
				return c;
			}
		}
		throw new ComponentNotFoundException("Component "+name+" not found in classpath.");
	}

	private void validateDependencies(String name, Set<String> path) throws ComponentNotFoundException {
		Component c = getComponent(name);
		// path holds the components whose dependencies are being checked; meeting one again is a cycle.
		if(!path.add(c.name().toLowerCase())) {
			throw new VersionDependencyException(name+" depends on itself through its dependencies");
		}
		String[][] dependencies = c.dependencies();
		if(dependencies!=null) {
			for(String[] dname : dependencies) {
				PatchType patchType = validateDependencies(dname[0],dname[1],path);
				if(patchType != PatchType.SAME && patchType != PatchType.LOWER) {
					throw new VersionDependencyException(name+" requires "+dname[0]+" of version "+dname[1]);
				}
			}
		}
		// Removing the name after its subtree is checked lets two branches share a dependency
		// without it being treated as a cycle. For example, A→B, A→C, B→D, C→D passes.
		path.remove(c.name().toLowerCase());
	}

	/**
	 * Recurses into the dependency's own dependencies before classifying its version. For example,
	 * A needs B and B needs A: the path grows to {a, b}, then adding a fails.
	 */
	private PatchType validateDependencies(String name,String version,Set<String> path) throws ComponentNotFoundException {
		Component c = getComponent(name);
		LOGGER.info("Dependency : "+name+", Requires : "+version+", Available : "+c.version());
		validateDependencies(name, path);
		return c.getPatchType(version);
	}

}
