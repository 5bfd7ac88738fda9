/*
 * Maps a book with a generated id, a title and a many-to-one link to its publisher. The
 * annotations sit on the getters, so Hibernate reads and writes these properties through the
 * accessors.
 */
package org.elroro.db.hib;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/** A caller's entity for the Hibernate tests: each book has its publisher. */
@Entity
public class Book {
	private Long id;
	private String title;
	private Publisher publisher;

	@Id
	@GeneratedValue
	public Long getId() { return id; }
	public void setId(Long id) { this.id = id; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	@ManyToOne
	public Publisher getPublisher() { return publisher; }
	public void setPublisher(Publisher publisher) { this.publisher = publisher; }
}
