/*
 * Copies every mapped entity from one database to another through two Hibernate session factories,
 * keeping the source identifiers in the target. load orders the entity names so that associated
 * entities come before the entities that refer to them, optionally starting with names read from a
 * file. It merges each entity's rows into the target in one transaction per entity, merging a
 * row's many-to-one parent just before the row. A second pass rebuilds collection properties by
 * reading each source collection, replacing its elements with target-session instances of the same
 * ids, and updating the owner. Both sessions stay open for the whole run and are closed at the
 * end.
 */
package org.elroro.db;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.elroro.util.FileUtil;
import org.elroro.util.Log;
import org.elroro.util.StringUtil;
import org.hibernate.EntityMode;
import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.cfg.Configuration;
import org.hibernate.classic.Session;
import org.hibernate.criterion.Projections;
import org.hibernate.mapping.KeyValue;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.RootClass;
import org.hibernate.mapping.SimpleValue;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.persister.collection.AbstractCollectionPersister;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.type.CollectionType;
import org.hibernate.type.ManyToOneType;
import org.hibernate.type.Type;

public class LoadRemoteDatabase {
	
	/**
	 * Source factory; it also supplies the metadata used for ordering, parent lookup and
	 * collection discovery.
	 */
	private SessionFactory load;
	/**
	 * Target factory, built with assigned identifiers.
	 */
	private SessionFactory save;
	/**
	 * Per-entity cache of the many-to-one property used as parent; an empty string records that
	 * the entity has none.
	 */
	private HashMap<String,String> parentColumn = new HashMap<String,String>();
	
	public void load(String loadHibernateCfg, String saveHibernateCfg, String loadFirstFile) {
		String logKey = "LoadRemoteDatabase.load() : ";
		this.load = loadSessionFactory(loadHibernateCfg, true);
		this.save = loadSessionFactory(saveHibernateCfg, false);
		
		String[] orderedNames = getOrderedEntities(loadFirstFile);
		Session loadSession = load.openSession();
		Session saveSession = save.openSession();
		List<?> ids = null;
		for(String entity : orderedNames) {
			// Names read from the order file may carry surrounding whitespace, such as a carriage
			// return, which is trimmed here.
			entity = entity.trim();
			Log.console(logKey + "loading [" + entity + "]");
			// The id projection fetches only identifiers, and each object is then loaded by id.
			ids = loadSession.createCriteria(entity).setProjection(Projections.id()).list();
			int count = 0;
			Transaction tx = saveSession.beginTransaction();
			for(Object id : ids) {
				Object next = loadSession.load(entity, (Serializable) id);
				Object parent = loadParent(entity, next);
				// The parent is merged first so the row it refers to already exists in the target.
				if(parent != null) saveSession.merge(parent);
				saveSession.merge(loadObject(entity, next));
				count++;
			}
			// One commit covers all rows of an entity.
			tx.commit();
			Log.console(logKey + "loaded " + count + " entities");
		}
		Map<String, Vector<CollectionWrapper>> map = getCollectionPersisters();
		for(String entity : map.keySet()) {
			Vector<CollectionWrapper> collWraps = map.get(entity);
			Log.console(logKey + "processing " + collWraps.size() + " collections for [" + entity + "]");
			// Ids come from the target, so only owners copied in the first pass are visited.
			ids = saveSession.createCriteria(entity).setProjection(Projections.id()).list();
			int count = 0;
			Transaction tx = saveSession.beginTransaction();
			for(Object id : ids) {
				Log.debug(logKey + " next id [" + id + "]");
				Object load = loadSession.load(entity, (Serializable) id);
				Object save = saveSession.load(entity, (Serializable) id);
				for(CollectionWrapper cw : collWraps) {
					PropertyDescriptor pd = cw.getDescriptor();
					try {
						Object val = pd.getReadMethod().invoke(load);
						Method write = pd.getWriteMethod();
						// The setter's parameter type decides the new collection's kind; a
						// non-Collection type gives null and the property is left alone.
						Collection<?> result = loadCollection(val, cw.getCollectionClass(), write.getParameterTypes()[0], saveSession);
						if(result == null) continue;
						write.invoke(save, result);
					}
					catch(Exception e) {
						// A missing descriptor (null pd) throws inside the try, so it is logged
						// here with a null name and the next collection is processed.
						Log.exception("Unable to call setter [" + (pd == null ? null : pd.getName()) + "]", e);
					}
				}
				saveSession.update(save);
				count++;
				// Logs progress every 100 owners, e.g. at 100, 200 and 300.
				if(count % 100 == 0) Log.console(logKey + "checkpoint " + count + " items");
			}
			tx.commit();
			Log.console(logKey + "processed " + count + " objects");
		}
		saveSession.close();
		loadSession.close();
	}
	
	/**
	 * Run from command line: java org.elroro.db.LoadRemoteDatabase <load config> <save config> [load first file]
	 */
	public static void main(String[] args) {
		// Both configuration files are required and must differ.
		if(args.length < 2 || args[0].equals(args[1])) {
			Log.error("Usage : " + LoadRemoteDatabase.class.getCanonicalName() + " <load hibernate config> <save hibernate config> <load first file>");
			System.exit(1);
		}
		try {
			// An empty path names no existing file, so loadFirst returns an empty list.
			String loadFirst = args.length > 2 ? args[2] : "";
			new LoadRemoteDatabase().load(args[0], args[1], loadFirst);
		}
		catch(HibernateException he) {
			Log.exception("Unable to load database", he);
			System.exit(1);
		}
	}
	
	private SessionFactory loadSessionFactory(String configFileName, boolean generateIds) {
		Log.console("LoadRemoteDatabase.loadSessionFactory() :  loading session factory from [" + configFileName + "]");
		File conf = new File(configFileName);
		if(!conf.exists()) {
			throw new RuntimeException("Config file [" + configFileName + "] does not exist");
		}
		Configuration config = new AnnotationConfiguration().configure(conf);
		// True for the source factory, which keeps its mapped generators.
		if(generateIds) {
			return config.buildSessionFactory();
		}
		// the target keeps the source ids, so identifiers are assigned instead of generated
		config.buildMappings();
		// Only root mappings carry the identifier, which their subclasses share.
		Iterator<?> iter = config.getClassMappings();
		while(iter.hasNext()) {
			PersistentClass map = (PersistentClass)iter.next();
			if(map instanceof RootClass) {
				KeyValue keyVal = ((RootClass) map).getIdentifier();
				if(keyVal != null && keyVal instanceof SimpleValue) {
					((SimpleValue)keyVal).setIdentifierGeneratorStrategy("assigned");
				}
			}
		}
		return config.buildSessionFactory();
	}
	
	private String[] getOrderedEntities(String loadFirst) {
		Collection<String> classNames = loadFirst(loadFirst);
		// Entities are visited in the metadata map's iteration order, so unrelated entities may
		// appear in any order.
		Map<?,?> metadata = load.getAllClassMetadata();
		for(Object keyObj : metadata.keySet()) {
			AbstractEntityPersister value = (AbstractEntityPersister)metadata.get(keyObj);
			String element = value.getEntityName();
			// Each top-level entity starts with an empty path.
			classNames = loadForeignProperties(value, classNames, new Vector<String>());
			// With Order referring to Customer, loadForeignProperties adds Customer before Order
			// is added here.
			if(!classNames.contains(element)) classNames.add(element);
		}
		return classNames.toArray(new String[0]);
	}
	
	private Collection<String> loadFirst(String loadFirst) {
		Collection<String> classNames = new Vector<String>();
		try {
			File loadFirstFile = new File(loadFirst);
			if(!loadFirstFile.exists()) return classNames;
			// Blank lines and duplicate names are skipped; the file's order is kept ahead of every
			// computed name.
			for(String load : FileUtil.readFile(loadFirstFile).split("\n")) {
				if(StringUtil.isEmpty(load)) continue;
				if(!classNames.contains(load)) classNames.add(load);
			}
		}
		catch(Exception e) {
			Log.exception("Unable to read load order file", e);
		}
		return classNames;
	}
	
	/**
	 * Depth-first: an entity's associated entities are added before the entity itself. The parents
	 * argument, the entities on the path down to this one, stops recursion back into any of them,
	 * so a cycle of links such as A to B to C to A does not loop.
	 */
	private Collection<String> loadForeignProperties(EntityPersister persister, Collection<String> classNames, Collection<String> parents) {
		String current = persister.getEntityName();
		// For a collection the element type is examined instead, so a set of Item makes Item a
		// prerequisite.
		for(Type type : persister.getPropertyTypes()) {
			if(type.isAssociationType()) {
				if(type instanceof CollectionType) {
					CollectionType ctype = (CollectionType)type;
					type = ctype.getElementType(persister.getFactory()); 
				}
				String name = type.getReturnedClass().getCanonicalName();
				// Self-references are skipped so an entity is not listed as its own prerequisite.
				if(!persister.getEntityName().equals(name)) {
					AbstractEntityPersister child = (AbstractEntityPersister)load.getClassMetadata(name);
					// a collection of basic values, such as strings, names no entity
					if(child == null) continue;
					if(!parents.contains(name)) {
						// Copying the path keeps one branch's ancestors from leaking into its
						// siblings.
						Collection<String> path = new Vector<String>(parents);
						path.add(current);
						classNames = loadForeignProperties(child, classNames, path);
					}
					if(!classNames.contains(name)) {
						classNames.add(name);
					}
				}
			}
		}
		return classNames;
	}
	
	private Object loadObject(String name, Object obj) {
		ClassMetadata md = load.getClassMetadata(name);
		// Reads every property value and discards the result; the object is returned unchanged.
		md.getPropertyValues(obj, EntityMode.POJO);
		return obj;
	}
	
	/**
	 * Groups collection properties by owning entity name, each recorded with its element class and
	 * owning property descriptor.
	 */
	private Map<String, Vector<CollectionWrapper>> getCollectionPersisters() {
		HashMap<String, Vector<CollectionWrapper>> result = new HashMap<String, Vector<CollectionWrapper>>();
		Map<?,?> metadata = load.getAllCollectionMetadata();
		for(Object key : metadata.keySet()) {
			AbstractCollectionPersister next = (AbstractCollectionPersister)metadata.get(key);
			String name = next.getOwnerEntityName();
			Vector<CollectionWrapper> cw = result.get(name);
			if(cw == null) cw = new Vector<CollectionWrapper>();
			Class<?> rclass = next.getCollectionMetadata().getElementType().getReturnedClass();
			cw.add(new CollectionWrapper(rclass, getMethodDescription(next)));
			result.put(name, cw);
		}
		return result;
	}
	
	/**
	 * Loads the property descriptor of the collection's owning property
	 */
	private PropertyDescriptor getMethodDescription(AbstractCollectionPersister persister) {
		try {
			EntityPersister ep = persister.getOwnerEntityPersister();
			Class<?> _class = ep.getMappedClass(EntityMode.POJO);
			String name = persister.getName();
			// The persister name ends with the property name after the last dot, so
			// "com.x.Order.items" gives "items".
			name = name.substring(name.lastIndexOf('.')+1);
			for(PropertyDescriptor pd : Introspector.getBeanInfo(_class).getPropertyDescriptors()) {
				if(!pd.getName().equals(name)) continue;
				return pd;
			}
		}
		catch(IntrospectionException e) {
			Log.exception("Unable to load method descriptor", e);
		}
		return null;
	}
	
	private Collection loadCollection(Object obj, Class objClass, Class collectionType, org.hibernate.Session saveSession) {
		if(!Collection.class.isAssignableFrom(collectionType)) return null;
		Collection result = null;
		// A Set property gets a HashSet; any other Collection type gets a Vector.
		if(Set.class.isAssignableFrom(collectionType)) {
			result = new HashSet();
		}
		else {
			result = new Vector();
		}
		for(Object next : (Collection)obj) {
			ClassMetadata cmd = save.getClassMetadata(objClass);
			if(next == null) {
				Log.debug("LoadRemoteDatabase.loadCollection() : Null object of type [" + objClass.getName() + "] in collection with " + 
						"count of " + ((Collection)obj).size());
				continue;
			}
			// The element's id, read through the target metadata, is used to load the matching
			// target object, so the new collection points at rows copied in the first pass.
			next = saveSession.load(objClass, cmd.getIdentifier(next, EntityMode.POJO));
			result.add(next);
		}
		return result;
	}
	
	private Object loadParent(String entity, Object next) {
		ClassMetadata md = load.getClassMetadata(entity);		
		String parent = getParentColumn(entity, md);
		if(StringUtil.isEmpty(parent)) return null;
		return md.getPropertyValue(next, parent, EntityMode.POJO);
	}
	
	private String getParentColumn(String entity, ClassMetadata md) {
		// An empty string is not null, so a cached "no parent" answer also returns here.
		if(parentColumn.get(entity) != null) return parentColumn.get(entity);
		// Caches the empty answer first, so an entity without a many-to-one property is not
		// scanned again.
		parentColumn.put(entity, "");
		for(String name : md.getPropertyNames()) {
			Type type = md.getPropertyType(name);
			if(type instanceof ManyToOneType) {
				Log.debug("LoadRemoteDatabase.getParentColumn() : parent column [" + name + "]");
				// With several many-to-one properties, the last one in property-name order wins.
				parentColumn.put(entity, name);
			}
		}
		return parentColumn.get(entity);
	}
	
	/**
	 * Pairs a collection's element class with the bean descriptor whose getter and setter copy it.
	 */
	private class CollectionWrapper {
		private Class<?> _class;
		private PropertyDescriptor descriptor;	
		
		private CollectionWrapper(Class<?> _class, PropertyDescriptor descriptor) {
			this._class = _class;
			this.descriptor = descriptor;
		}
		
		public Class<?> getCollectionClass() {
			return _class;
		}
		
		public PropertyDescriptor getDescriptor() {
			return descriptor;
		}		
	}
}
