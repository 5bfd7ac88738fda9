/*
 * Abstract base that builds one Hibernate SessionFactory when constructed, either from the default
 * class-path configuration or from a named configuration resource, and hands it to subclasses
 * through getSessionFactory.
 */
package org.elroro.db;

import java.net.URL;

import org.elroro.util.IOUtils;
import org.elroro.util.Log;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.cfg.Configuration;

/**
 * Base class for all database reader/writers that use hibernate
 */
public abstract class HibernateDatabaseSupport {
	
	private SessionFactory sf;

	
	public HibernateDatabaseSupport() {
		// configure() with no argument reads the default hibernate.cfg.xml from the class path.
		this.sf = new AnnotationConfiguration().configure().buildSessionFactory();
	}
	
	public HibernateDatabaseSupport(String configFile) {		
		URL config = IOUtils.classLoadURL(configFile);
		if(config != null) Log.console("HibernateDatabaseSupport() : using configuration [" + config + "]");
		Configuration configuration = 
			(config != null ? new AnnotationConfiguration().configure(config) : new AnnotationConfiguration().configure());
		this.sf = configuration.buildSessionFactory();
	}
	
	public SessionFactory getSessionFactory() {
		return sf;
	}
	
}
