package org.elroro.db.hib;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToMany;

/** A caller's entity for the Hibernate tests: authors and their books, many to many. */
@Entity
public class Author {
	private Long id;
	private String name;
	private Set<Book> books = new HashSet<Book>();

	@Id
	@GeneratedValue
	public Long getId() { return id; }
	public void setId(Long id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	@ManyToMany
	public Set<Book> getBooks() { return books; }
	public void setBooks(Set<Book> books) { this.books = books; }
}
