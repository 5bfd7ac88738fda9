/*
 * Runs the Hibernate helpers against H2 with the test entities. fill writes, in one transaction, a
 * publisher, two books of that publisher and an author of both books, and returns the author,
 * first book and publisher ids in that order. The second test checks that LoadRemoteDatabase keeps
 * those ids and links.
 */
package org.elroro.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.elroro.db.hib.Author;
import org.elroro.db.hib.Book;
import org.elroro.db.hib.Publisher;
import org.elroro.util.HibernateUtil;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.junit.Test;

/** HibernateDatabaseSupport, HibernateUtil and LoadRemoteDatabase against H2. */
public class HibernateTest {

	/**
	 * Exposes HibernateDatabaseSupport's default-configuration constructor and its named-file
	 * constructor.
	 */
	static class Support extends HibernateDatabaseSupport {
		Support() {
		}

		Support(String config) {
			super(config);
		}
	}

	static Long[] fill(SessionFactory sf) {
		Session s = sf.openSession();
		Transaction tx = s.beginTransaction();
		Publisher p = new Publisher();
		p.setName("Ace");
		s.save(p);
		Book b1 = new Book();
		b1.setTitle("One");
		b1.setPublisher(p);
		Book b2 = new Book();
		b2.setTitle("Two");
		b2.setPublisher(p);
		s.save(b1);
		s.save(b2);
		Author a = new Author();
		a.setName("Ann");
		a.getBooks().add(b1);
		a.getBooks().add(b2);
		s.save(a);
		tx.commit();
		s.close();
		return new Long[] {a.getId(), b1.getId(), p.getId()};
	}

	private static long count(Session s, String entity) {
		return (Long) s.createQuery("select count(*) from " + entity).uniqueResult();
	}

	@Test
	public void utilitiesOnTheDefaultConfiguration() throws Exception {
		SessionFactory sf = new Support().getSessionFactory();
		Long[] ids = fill(sf);
		Session s = sf.openSession();

		Transaction tx = s.beginTransaction();
		s.save(new Publisher());
		HibernateUtil.revertTransaction(tx);
		HibernateUtil.revertTransaction(null);
		// The publisher saved in the reverted transaction is rolled back, which leaves only the
		// one from fill. The null call must not throw.
		assertEquals(1, count(s, "Publisher"));

		HibernateUtil.cleanManyToMany(s, Author.class, "setBooks", "books");
		// Evicts the session cache so the author is reloaded from the database, where
		// cleanManyToMany emptied the join rows.
		s.clear();
		assertEquals(0, ((Author) s.get(Author.class, ids[0])).getBooks().size());

		HibernateUtil.deleteData(s, "Author", "authors");
		HibernateUtil.deleteObjects(s, Book.class, "books");
		assertEquals(0, count(s, "Author"));
		assertEquals(0, count(s, "Book"));
		assertEquals(1, count(s, "Publisher"));
		s.close();
	}

	@Test
	public void loadRemoteDatabaseCopiesEntitiesWithIdsAndCollections() throws Exception {
		String dir = "src/test/resources/";
		SessionFactory source = new Support("hibernate-source.cfg.xml").getSessionFactory();
		fill(source);
		// Two fills give 2 authors and 4 books. The ids come from the second fill, so a copy that
		// renumbered rows from 1 would fail the lookups below.
		Long[] ids = fill(source);

		LoadRemoteDatabase.main(new String[] {dir + "hibernate-source.cfg.xml", dir + "hibernate-target.cfg.xml"});

		// Setting hbm2ddl.auto to none stops this factory from altering the copied schema or data
		// when it opens.
		Session t = new org.hibernate.cfg.AnnotationConfiguration().configure(new java.io.File(dir + "hibernate-target.cfg.xml"))
				.setProperty("hibernate.hbm2ddl.auto", "none").buildSessionFactory().openSession();
		assertEquals(2, count(t, "Author"));
		assertEquals(4, count(t, "Book"));
		Author a = (Author) t.get(Author.class, ids[0]);
		assertEquals("Ann", a.getName());
		assertEquals(2, a.getBooks().size());
		Book b = (Book) t.get(Book.class, ids[1]);
		assertEquals(ids[2], b.getPublisher().getId());
		assertTrue(a.getBooks().contains(b));
		t.close();
	}
}
