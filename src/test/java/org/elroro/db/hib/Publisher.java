package org.elroro.db.hib;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

/**
 * A caller's entity for the Hibernate tests: its books (one-to-many), its founder (so author, book
 * and publisher link in a cycle) and its imprints (a collection of strings).
 */
@Entity
public class Publisher {
	private Long id;
	private String name;
	private Set<Book> books = new HashSet<Book>();
	private Author founder;
	private Set<String> imprints = new HashSet<String>();

	@Id
	@GeneratedValue
	public Long getId() { return id; }
	public void setId(Long id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	@OneToMany(mappedBy = "publisher")
	public Set<Book> getBooks() { return books; }
	public void setBooks(Set<Book> books) { this.books = books; }
	@ManyToOne
	public Author getFounder() { return founder; }
	public void setFounder(Author founder) { this.founder = founder; }
	@ElementCollection
	public Set<String> getImprints() { return imprints; }
	public void setImprints(Set<String> imprints) { this.imprints = imprints; }
}
